import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

// Starts the applet through the host stand-in, and drives it with presses as a user does
abstract class palmHarness {
    AppletViewer viewer;
    palmulator p;

    @Before
    public void open() throws Exception {
        viewer = AppletViewer.open();
        p = viewer.applet;
    }

    @After
    public void close() throws InterruptedException {
        halt(p.Iceblox.game, p.Iceblox::stop);
        halt(warpCanvas.game, p.Warp::stop);
        halt(p.timer, p::stop);
        viewer.dispose();
    }

    // Waits for a condition that the threads bring about, at most ms milliseconds
    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void press(Component c, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    // A key pressed (KEY_PRESSED) or let go (KEY_RELEASED)
    static void key(Component c, int id, int code) {
        c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    static int rgb(Image i, int x, int y) {
        return ((BufferedImage) i).getRGB(x, y) & 0xffffff;
    }

    // True when some pixel of the area has the colour
    static boolean shows(Image i, int colour, int x, int y, int w, int h) {
        for (int a = x; a < x + w; a++)
            for (int b = y; b < y + h; b++)
                if (rgb(i, a, b) == colour) return true;
        return false;
    }

    // Taps a game's icon on the All screen and waits until the game fills the applet
    Component openGame(int x, int y) throws InterruptedException {
        press(p, x, y);
        waitFor("the game", 8000, () -> p.countComponents() == 1 && p.getComponent(0).isVisible());
        Component game = p.getComponent(0);
        waitFor("the game's layout", 2000, () -> game.getWidth() == 160 && game.getHeight() == 160);
        return game;
    }

    // Stops a thread and waits until it has ended, so that a case can be laid out. It is stopped
    // while it sleeps between ticks, so that it is stopped holding none of AWT's locks.
    static void halt(Thread t, Runnable stop) throws InterruptedException {
        while (t != null && t.isAlive() && t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        stop.run();
        if (t != null) t.join(2000);
    }
}
