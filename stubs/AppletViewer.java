// A plain stand-in for the applet's host (a browser or an applet viewer, which JDK 17 lacks):
// a Frame that holds palmulator at 160x160 and is its AppletStub and AppletContext.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext, WindowListener {
    palmulator applet = new palmulator();
    URL base; // Folder holding palmdata.gif and the other placeholders: document and code base

    public static void main(String[] args) throws MalformedURLException {
        open();
    }

    // Opens the applet as a host does: init() once the frame is packed, then start()
    static AppletViewer open() throws MalformedURLException {
        AppletViewer v = new AppletViewer();
        v.base = new URL(palmulator.class.getResource("palmdata.gif"), ".");
        v.applet.setStub(v);
        v.applet.setPreferredSize(new Dimension(160, 160));
        v.add("Center", v.applet);
        v.setResizable(false);
        v.addWindowListener(v);
        v.pack(); // createImage returns null until the applet is displayable
        v.applet.init();
        v.applet.start();
        v.setVisible(true);
        return v;
    }

    public AppletViewer() {
        super("palmulator");
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }

    // The host stops the applet while its window is iconified, and for good when it is closed
    public void windowIconified(WindowEvent e) { applet.stop(); }
    public void windowDeiconified(WindowEvent e) { applet.start(); }
    public void windowClosing(WindowEvent e) {
        applet.stop();
        System.exit(0);
    }
    public void windowOpened(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
