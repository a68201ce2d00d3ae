import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;
import org.junit.Test;

public class palmulatorTest extends palmHarness {
    static final int BLACK = 0, BRIGHT = 0x7b8c5a, BLANK = 0xc0c0c0; // BLANK: the placeholder art

    // Job 1: the All screen, on the last page of icons
    @Test
    public void startShowsTheAllScreen() {
        assertEquals(palmulator.ALL_APPS_SCREEN, p.mode);
        assertEquals(1, p.sPos);
        assertEquals(160, p.getWidth());
        assertEquals(160, p.getHeight());
        assertEquals(BLACK, rgb(p.background, 1, 7)); // clock box
        assertTrue(shows(p.background, BRIGHT, 2, 2, 44, 11)); // its time
        assertTrue(shows(p.background, BLACK, 149, 1, 11, 9)); // "All"
        assertEquals(BLACK, rgb(p.background, 80, 14)); // divider
        assertEquals(BLACK, rgb(p.background, 156, 100)); // scrollbar knob
        assertEquals(BLANK, rgb(p.background, 156, 40)); // track above it
        assertEquals(BLANK, rgb(p.background, 20, 30)); // Expense, the first icon of the page
        assertEquals(BLANK, rgb(p.background, 120, 130)); // Warp, the last
        assertTrue(shows(p.background, BLACK, 0, 44, 150, 8)); // the first row's names
        assertTrue(shows(p.background, BLACK, 0, 149, 150, 8)); // the last row's names
    }

    // Job 2: the clock thread redraws the time, written as h:mm am/pm
    @Test
    public void clockIsRedrawn() throws Exception {
        p.bg.setColor(p.bright);
        p.bg.fillRect(0, 0, 47, 15);
        p.tempS = null;
        String before = clockText();
        waitFor("the clock", 6000, () -> rgb(p.background, 1, 7) == BLACK && p.tempS != null);
        String shown = p.tempS;
        assertTrue(shown, shown.equals(before) || shown.equals(clockText()));
        assertTrue(shown, shown.matches("([0-9]|1[01]):[0-5][0-9] [ap]m"));
        p.counter = 0; // ticks come about 10 a second, so the 40 take about 4 seconds
        Thread.sleep(1000);
        assertTrue("ticks in a second: " + p.counter, p.counter <= 13);
    }

    static String clockText() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + (c.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
    }

    // Job 3: pages up above the knob and down below it, clamped to the first and the last page
    @Test
    public void scrollbarPages() {
        press(p, 156, 100); // on the knob
        assertEquals(1, p.sPos);
        press(p, 156, 30);
        assertEquals(0, p.sPos);
        assertEquals(BLACK, rgb(p.background, 156, 30)); // the knob moved up
        assertEquals(BLANK, rgb(p.background, 156, 140));
        press(p, 156, 140);
        assertEquals(1, p.sPos);
        assertEquals(BLACK, rgb(p.background, 156, 140));
    }

    // Job 4: an icon with no application only clicks; a press between icons hits nothing
    @Test
    public void iconsWithoutApplication() throws Exception {
        p.selected = -1;
        press(p, 45, 30); // between Expense and Graffiti
        press(p, 24, 50); // below Expense, above Iceblox
        assertEquals(-1, p.selected);
        press(p, 70, 95); // Memo Pad
        assertEquals(0, p.selected);
        Thread.sleep(800); // longer than the delay before the loading screen
        assertEquals(palmulator.ALL_APPS_SCREEN, p.mode);
        assertEquals(0, p.countComponents());
    }

    // Job 5: Iceblox opens after the KVM loading screen
    @Test
    public void icebloxOpens() throws Exception {
        press(p, 24, 66);
        waitFor("the loading screen", 2000, () -> p.mode == palmulator.KVM_DELAY_SCREEN);
        assertEquals(BRIGHT, rgb(p.background, 1, 7));
        assertTrue(shows(p.background, BLACK, 70, 35, 20, 9)); // "KVM"
        assertTrue(shows(p.background, BLACK, 0, 117, 160, 9)); // "Loading & verifying..."
        assertEquals(0, p.countComponents());
        assertEquals(p.Iceblox, openGame(24, 66));
        waitFor("the title", 2000, () -> p.Iceblox.gameMode == 1);
    }

    // Job 6: Warp opens the same way
    @Test
    public void warpOpens() throws Exception {
        press(p, 126, 136);
        waitFor("the loading screen", 2000, () -> p.mode == palmulator.KVM_DELAY_SCREEN);
        assertEquals(p.Warp, openGame(126, 136));
        waitFor("the title", 2000, () -> warpCanvas.gameMode == 1);
    }

    // Job 7: Exit stops the game and brings the All screen back; each game opens again
    @Test
    public void exitReturnsToTheAllScreen() throws Exception {
        for (int[] icon : new int[][]{{24, 66}, {126, 136}, {24, 66}}) {
            Component game = openGame(icon[0], icon[1]);
            Thread thread = game == p.Iceblox ? p.Iceblox.game : warpCanvas.game;
            press(game, 148, 152);
            thread.join(2000);
            assertFalse(thread.isAlive());
            assertEquals(0, p.countComponents());
            assertFalse(game.isVisible());
            waitFor("the All screen", 2000, () -> p.mode == palmulator.ALL_APPS_SCREEN && rgb(p.background, 1, 7) == BLACK);
        }
    }

    // Job 8: the host's stop() ends the clock thread and start() begins another
    @Test
    public void stopAndStart() throws Exception {
        Thread clock = p.timer;
        p.stop();
        clock.join(2000);
        assertFalse(clock.isAlive());
        assertNull(p.timer);
        p.start();
        assertTrue(p.timer.isAlive());
        p.bg.setColor(Color.white);
        p.bg.fillRect(0, 0, 47, 15);
        waitFor("the clock", 6000, () -> rgb(p.background, 1, 7) == BLACK);
    }
}
