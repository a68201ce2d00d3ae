import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Abstract class that serves as common inheritance for all the different modules
 * palmulator has.
 *
 */

abstract class palmCanvas extends Canvas {
    palmulator owner;
    
    // Font to draw with
    Font f;
    FontMetrics fm;
    
    Color avocado;
    
    // True if the specific module uses KVM
    public boolean usesKVM;
    
    /**
     * The owner's font, metrics and colour must be set before any module is constructed.
     */
    public palmCanvas(palmulator o) {
        owner = o;
        this.setVisible(false); // Hide the canvas until we start on it
    
        f = owner.f;
        fm = owner.fm;
        avocado = owner.bright;
    }        
    
    void click() {
        owner.playClick();
    }
    
    void beep() {
        owner.playBeep();
    }
    
    /**
     * Releases the module and hides it; validate refreshes layout after the visibility change.
     */
    void deactivate() {
        owner.clearUp();
        setVisible(false);
        validate();            
    }
    
    public abstract void init();
}
