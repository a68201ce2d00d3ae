import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class palmulator extends Applet implements MouseListener, Runnable {
    int idx, count, cur, iconEnd, slot;
    //Screen mode constants
    static final int ALL_APPS_SCREEN = 0, // All apps screen
            DELAY_SCREEN = 1, // Screen delay screen
            KVM_DELAY_SCREEN = 2, // KVM loading screen
            KVM_SCREEN = 3; // KVM Screen
    final int[] pX,// Piece bounds
            pY,
            pW,
            pH;
    final String[] iconNames, // Names of the application icons
            various, // Screen delay text
            soundNames; // Names of sounds
    final int[] appNums; // Types of applications
    Image[] icons; // Icon images
    Image[] pieces; // Individual pieces of the palm
    Image background; // Drawing area for the real screen
    Graphics bg; // Graphics of the off-screen image
    Color bright; // Gray
    Calendar cal; // Used for getting the date
    StringBuffer tempSB; // Temporary string buffer
    String tempS; // Temporary string
    MediaTracker mt; // Used for making sure all images are loaded
    Font f, fb; // Small plain and bold fonts
    FontMetrics fm, fbm; // Their respective FontMetrics
    Thread timer; // Time thread
    long nextTime, nowTime;  // Used for delaying to get 10 frames per second
    AudioClip beep, click; // Sound effects
    int mode; // 0 = main, 1 = delay, 2 = kvm screen, 3 = application
    int nextMode; // The mode to change to after the delay is up
    int counter; // Used in screen delays to count frames
    int selected; //0=all screen, 1=blox, 2=warp
    int playing = -1;
    int sPos, // Scrollbar position
            sBot, // Number of rows of icons
            sUp, // Upper bound of the scrollbar knob
            sLow, // Lower bound of the scrollbar knob
            iconIdx, hitEnd, hitSlot, hitIdx; // Stuff for determining which icon was clicked
    int mx, my; // Coordinates of mouse click
    warpCanvas Warp; //For the application
    bloxCanvas Iceblox; //For the application

    public void init() {
        /* Setup the background color */
        setBackground(bright);
        /* Setup off-screen buffers */
        background = createImage(163, 160);
        bg = background.getGraphics();
        /* Load all the necessary image pieces */
        pieces = new Image[pX.length];
        mt = new MediaTracker(this);
        InputStream is = getClass().getResourceAsStream("palmdata.gif");
        Image tempImage; // Full Image
        try (is) {
            byte[] tempBytes = is.readAllBytes();
            tempImage = Toolkit.getDefaultToolkit().createImage(tempBytes);
        } catch (IOException ieo) {
            // A blank 1x1 image lets the cropping below go ahead when the resource can't be read.
            tempImage = createImage(1, 1);
        }
        mt.addImage(tempImage, 0); // Wait for the full image to load
        try {
            // The full image must be loaded before its source is cropped into pieces and icons.
            mt.waitForID(0);
        } catch (InterruptedException ine) {
        }
        ImageProducer ip = tempImage.getSource();
        // Load the pieces of the visible palm
        for (idx = 0; idx < pX.length; ++idx) {
            pieces[idx] = createImage(new FilteredImageSource(ip, new CropImageFilter(pX[idx], pY[idx], pW[idx], pH[idx])));
            mt.addImage(pieces[idx], 1); // Keep the pieces loaded
        }
        // Load the icons
        icons = new Image[iconNames.length];
        for (idx = 0; idx < iconNames.length; ++idx) {
            // Icons lie below the 60-pixel-high piece at y 10, in a grid three 24-pixel cells wide
            // from y 70. Icon 7 is cropped at (24, 118).
            icons[idx] = createImage(new FilteredImageSource(ip, new CropImageFilter(24 * (idx % 3), 70 + 24 * (idx / 3), 24, 24)));
            mt.addImage(icons[idx], 1); // Keep the icons loaded
        }
        try {
            mt.waitForID(1);
        } catch (InterruptedException ine) {
        }
        /* Setup Fonts */
        f = new Font("Helvetica", 0, 9);
        fm = getFontMetrics(f);
        fb = new Font("Helvetica", 1, 9);
        fbm = getFontMetrics(fb);
        /* Setup the applet and draw the screen for the first time */
        setBackground(bright);
        // Rows of three icons, rounded up, so 15 names give 5 rows.
        sBot = (iconNames.length + 2) / 3;
        // Four rows fit on screen, so this starts on the last page. sPos is kept between 0 and
        // sBot - 4.
        sPos = sBot - 4;
        click = getAudioClip(getCodeBase(), "click.au");
        click.play();
        beep = getAudioClip(getCodeBase(), "beep.au");
        beep.play();
        click.stop(); // Silence sounds
        beep.stop();
        // One cell, so the single application canvas added later fills the applet.
        setLayout(new GridLayout(1, 1, 0, 0));
        Iceblox = new bloxCanvas(this);
        Iceblox.setVisible(false);
        Warp = new warpCanvas(this);
        Warp.setVisible(false);
        addMouseListener(this);
        initiateScreen();
    }

    //Plays click.au
    public void playClick() {
        // Stopping first makes a clip that is already playing start again from the beginning.
        click.stop();
        click.play();
    }

    //Plays beep.au
    public void playBeep() {
        beep.stop();
        beep.play();
    }

    //Sets a delay to switch screens
    public void delayMode(int nextMode) {
        this.nextMode = nextMode;
        // run() moves to nextMode once counter passes 4, about half a second.
        mode = DELAY_SCREEN;
        counter = 0;
    }

    // Draws the whole All Screen
    public void initiateScreen() {
        bg.setColor(bright); // Set background color
        bg.fillRect(0, 0, 160, 160); // Fill background
        // Six 30-pixel tiles of the 3-pixel track piece cover the full 160-pixel height.
        for (idx = 0; idx < 6; ++idx) bg.drawImage(pieces[4], 160, 30 * idx, this); // Draw scrollbar background
        bg.setColor(Color.black); // Black
        bg.fillRect(0, 13, 160, 2); // Chunky divider
        bg.drawImage(pieces[1], 137, 5, this); // Drop arrow
        bg.drawImage(pieces[0], 53, 1, this); // Application text
        bg.setFont(f); // Set small font
        bg.drawString("All", 149, 9); // Draw All thing
        // Draw the time, scrollbar and icons
        drawTime();
        drawScrollbar();
        drawIcons();
        mode = ALL_APPS_SCREEN; // Set to main
    }

    // Draws the rounded rectangle containing the time
    public void drawTime() {
        cal = Calendar.getInstance();
        tempSB.setLength(0);
        // Calendar.HOUR runs from 0 to 11.
        tempSB.append(cal.get(Calendar.HOUR));
        tempSB.append(':');
        int minute = cal.get(Calendar.MINUTE);
        // Minutes are written as two digits, so 7 shows as 07.
        tempSB.append(minute / 10);
        tempSB.append(minute % 10);
        tempSB.append(' ');
        if (cal.get(Calendar.AM_PM) == Calendar.AM) tempSB.append('a');
        else tempSB.append('p');
        tempSB.append('m');
        tempS = tempSB.toString();
        bg.setColor(Color.black);
        bg.fillRoundRect(0, 0, 47, 15, 5, 5);
        bg.setColor(bright);
        bg.setFont(fb);
        // Centres the text on x 23 inside the 47-pixel box.
        bg.drawString(tempS, 23 - fbm.stringWidth(tempS) / 2, 10);
    }

    // Adjusts the scroll bar
    public void drawScrollbar() {
        // If the scroll bar isn't inactive
        if (sPos > 0 || sPos < sBot - 4) {
            bg.drawImage(pieces[2], 153, 19, this); // Draw up arrow
            bg.drawImage(pieces[3], 153, 153, this); // Draw down arrow
            sUp = 24; // Top of knob
            sLow = 152; // Bottom of knob
            // If the scroll position is greater than 0, it is not the topmost position
            if (sPos > 0) {
                // Copies the plain track strip at x 160 five pixels left over the old knob area
                // above the new knob. With sPos 1 and sBot 5, 128 * 1 / 5 = 25, so rows 24 to 48
                // are erased and the knob starts at 50.
                bg.copyArea(160, 24, 3, 128 * sPos / sBot, -5, 0); // Copy area to remove knob image
                sUp = 25 + 128 * sPos / sBot;
            }
            if (sPos < sLow - 4) {
                // The knob bottom is proportional to the last visible row. With sPos 0 and sBot 5
                // it is 24 + 128 * 4 / 5 = 126, and rows 127 to 151 are erased.
                sLow = 24 + 128 * (sPos + 4) / sBot;
                bg.copyArea(160, sLow + 1, 3, 151 - sLow, -5, 0); // Copy area to remove knob image
            }
            bg.setColor(Color.black); // Black
            bg.fillRect(155, sUp, 3, sLow - sUp); // Draw scroll knob
        }
    }

    // Draw the icons
    public void drawIcons() {
        // At most four rows of three icons are shown, starting at row sPos.
        iconEnd = Math.min(iconNames.length, sPos * 3 + 12); // Adjusted iconEnd depends on scroller position
        bg.setFont(f);
        bg.setColor(Color.black);
        slot = 0;
        for (cur = sPos * 3; cur < iconEnd; ++slot, ++cur) {
            bg.drawImage(icons[cur], 13 + 51 * (slot % 3), 20 + 35 * (slot / 3), this); // Draw icon
            bg.drawString(iconNames[cur], 24 + 51 * (slot % 3) - fm.stringWidth(iconNames[cur]) / 2, 51 + 35 * (slot / 3)); // Draw icon name
        }
    }

    // Draw the KVM loading screen
    public void drawKVMScreen() {
        bg.setColor(bright);
        bg.fillRect(0, 0, 160, 160);
        bg.setColor(Color.black);
        bg.drawImage(pieces[5], 50, 50, this);
        bg.setFont(f);
        bg.drawString(various[0], 80 - fm.stringWidth(various[0]) / 2, 43);
        bg.drawString(various[1], 80 - fm.stringWidth(various[1]) / 2, 125);
        // Restarts the frame count so the loading screen shows for about 2 seconds before the
        // application is added.
        counter = 0;
    }

    // Clear the applet and remove the running application
    public void clearUp() {
        bg.setColor(bright);
        bg.fillRect(0, 0, 160, 160);
        nextMode = ALL_APPS_SCREEN;
        mode = DELAY_SCREEN;
        counter = 0;
        count = countComponents();
        // The running application is the only child component, so removing index 0 removes it.
        if (count > 0) remove(getComponent(0));
    }

    // Ignore MouseEntered,Exited,Released,Clicked
    public void mouseEntered(MouseEvent m) {
    }

    public void mouseExited(MouseEvent m) {
    }

    public void mouseReleased(MouseEvent m) {
    }

    public void mouseClicked(MouseEvent m) {
    }

    // Main method for telling what was clicked
    public void mousePressed(MouseEvent m) {
        if (mode == ALL_APPS_SCREEN) {
            mx = m.getX();
            my = m.getY();
            // If the mouse is in the scroll bar
            if (mx > 152 && mx < 160 && my > 24 && my < 152) {
                // If the mouse is above the knob
                if (my < sUp) {
                    // Pages up by four rows, clamped to the first row.
                    sPos = Math.max(0, sPos - 4);
                    bg.setColor(bright);
                    // Clears everything below the divider before redrawing.
                    bg.fillRect(0, 15, 160, 145);
                    // Redraw the scrollbar and icons
                    drawScrollbar();
                    drawIcons();
                    repaint();
                } else if (my > sLow) {
                    // Clamped so the last page still shows four rows.
                    sPos = Math.min(sBot - 4, sPos + 4);
                    bg.setColor(bright);
                    bg.fillRect(0, 15, 160, 145);
                    // Redraw the scrollbar and icons
                    drawScrollbar();
                    drawIcons();
                    repaint();
                }
            } else {
                // Find out which icon was pushed, if any
                hitEnd = Math.min(iconNames.length, sPos * 3 + 12);
                hitSlot = 0;
                hitIdx = -1;
                iconIdx = 3 * sPos;
                while (iconIdx < hitEnd) {
                    // Tests the 23x23 area of each icon cell, with the same 51 by 35 spacing that
                    // drawIcons uses.
                    if (mx >= 13 + 51 * (hitSlot % 3) && my >= 20 + 35 * (hitSlot / 3) && mx < 36 + 51 * (hitSlot % 3) && my < 43 + 35 * (hitSlot / 3)) hitIdx = iconIdx;
                    ++hitSlot;
                    ++iconIdx;
                }
                if (hitIdx >= 0) {
                    click.stop();
                    click.play();
                    selected = appNums[hitIdx]; // Get the number of the application
                    // appNums is 0 for icons with no application, so those only click.
                    if (selected > 0) {
                        nextMode = KVM_DELAY_SCREEN;
                        mode = DELAY_SCREEN;
                        counter = 0;
                    }
                }
            }
        }
    }

    // Method used for every frame of the applet, including animation and delays
    public void run() {
        for (; ; ) {
            ++counter;
            nowTime = System.currentTimeMillis();
            try {
                // Sleeps until 100 ms after the previous frame started, but never less than 20 ms,
                // so frames run about 10 per second. Counter thresholds below are frame counts, so
                // 40 frames is about 4 seconds.
                Thread.sleep(Math.max(20, nextTime - nowTime)); // Sleep for 100 milliseconds between frames
            } catch (InterruptedException ine) {
            }
            // On the first pass nextTime is 0, so that sleep is the 20 ms minimum.
            nextTime = System.currentTimeMillis() + 100;
            switch (mode) {
                case ALL_APPS_SCREEN:
                    // Redraw the time every 4 seconds
                    if (counter > 40) {
                        counter = 0;
                        drawTime();
                        repaint();
                    }
                    break;
                case DELAY_SCREEN:
                    // If delay is over, change screen to nextMode
                    if (counter > 4) {
                        mode = nextMode;
                        if (mode == KVM_DELAY_SCREEN) drawKVMScreen();
                        else if (mode == ALL_APPS_SCREEN) initiateScreen();
                        repaint();
                    }
                    break;
                case KVM_DELAY_SCREEN:
                    if (counter > 20) {
                        mode = KVM_SCREEN;
                        // Any selection other than 1 opens Warp.
                        if (selected == 1) {
                            add(Iceblox);
                            Iceblox.init();
                            Iceblox.setVisible(true);
                        } else {
                            add(Warp);
                            Warp.init();
                            Warp.setVisible(true);
                        }
                        // Lays out the newly added canvas so the one-cell grid sizes it to the
                        // applet.
                        validate();
                    }
                    break;
            }
        }
    }

    public void start() {
        if (timer == null) {
            timer = new Thread(this);
            timer.start();
        }
    }

    public void stop() {
        if (timer != null && timer.isAlive()) timer.stop();
        // Cleared so the next start() creates a new thread.
        timer = null;
    }

    // Needed double buffering
    public void paint(Graphics g) {
        g.drawImage(background, 0, 0, this);
    }

    /**
     * Draws the buffer without clearing first, so each repaint replaces the whole screen without
     * flicker.
     */
    public void update(Graphics g) {
        g.drawImage(background, 0, 0, this);
    }


    /**
     * The arrays are filled here because init() reads them; pX and pY entries that are not set
     * stay 0.
     */
    public palmulator() {
        // Piece bounds
        pX = new int[6];
        pX[1] = 60;
        pX[2] = 60;
        pX[3] = 60;
        pX[4] = 60;
        pY = new int[6];
        pY[1] = 10;
        pY[2] = 14;
        pY[3] = 18;
        pY[4] = 22;
        pY[5] = 10;
        pW = new int[]{34, 8, 7, 7, 3, 60};
        pH = new int[]{10, 4, 4, 4, 30, 60};
        // The names of the applications
        iconNames = new String[]{"Address", "Calc", "Date Book", "Expense", "Graffiti", "HotSync", "Iceblox", "KVM", "KVMutil", "Mail", "Memo Pad", "Prefs", "Security", "To Do List", "Warp"};
        // Other text
        various = new String[]{"KVM", "Loading & verifying class files..."};
        // Names of sound clips
        soundNames = new String[]{"click.au", "beep.au"};
        // Parallel to iconNames. Index 6 is Iceblox (1) and 14 is Warp (2); all others stay 0.
        appNums = new int[15];
        appNums[6] = 1;
        appNums[14] = 2;
        bright = new Color(123, 140, 90);
        tempSB = new StringBuffer(10);
    }
}
