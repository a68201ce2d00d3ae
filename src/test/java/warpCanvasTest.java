import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class warpCanvasTest extends palmHarness {
    warpCanvas w;

    @Before
    public void openWarp() throws Exception {
        w = (warpCanvas) openGame(126, 136);
        waitFor("the title", 2000, () -> warpCanvas.gameMode == 1);
    }

    // Starts a game and waits for the ship to take its place on level 1
    void play() throws InterruptedException {
        key(w, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        waitFor("the glide", 3000, () -> warpCanvas.gameMode == 2);
        waitFor("level 1", 10000, () -> warpCanvas.gameMode == 3);
        waitFor("the ship", 3000, () -> warpCanvas.oType[0] == 3 && warpCanvas.oY[0] == 72);
    }

    // Stops the game's thread to lay out a case
    void halt() throws InterruptedException {
        halt(warpCanvas.game, w::stop);
    }

    // Job 12: the title's ground scrolls and its ship flies and fires, and a key starts
    @Test
    public void titleFliesAndFires() throws Exception {
        assertEquals(1, warpCanvas.oType[0]);
        int x = warpCanvas.scX1;
        waitFor("a shot", 5000, () -> warpCanvas.fBullets > 0);
        assertTrue(warpCanvas.scX1 != x);
        assertEquals(0xc0c0c0, rgb(w.background, 60, 10)); // logo
        assertTrue(shows(w.background, 0x7b8c5a, 115, 36, 40, 19)); // credits
        play();
        assertEquals(1, warpCanvas.level);
        assertEquals(3, warpCanvas.lives);
    }

    // Job 13: the arrows move the ship a row, other keys fire two shots at most, and ground comes
    @Test
    public void shipMovesAndFires() throws Exception {
        play();
        key(w, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
        waitFor("a row up", 2000, () -> warpCanvas.oY[0] == 56);
        key(w, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN);
        waitFor("a row down", 2000, () -> warpCanvas.oY[0] == 72);
        key(w, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        waitFor("a shot", 2000, () -> warpCanvas.fBullets == 1);
        for (int i = 0; i < 5; i++) key(w, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        waitFor("the second shot", 2000, () -> warpCanvas.fBullets == 2);
        for (int i = 0; i < 10; i++) {
            assertTrue(warpCanvas.fBullets <= 2);
            Thread.sleep(50);
        }
        waitFor("ground of blocks", 10000, () -> {
            for (int cell = 0; cell < 320; cell++) if (warpCanvas.map[cell] == 3 || warpCanvas.map[cell] == 6) return true;
            return false;
        });
        int ticks = warpCanvas.counter; // a tick each 110 ms
        Thread.sleep(1100);
        assertTrue("ticks in 1.1 s: " + (warpCanvas.counter - ticks), warpCanvas.counter - ticks <= 12);
    }

    // Job 14: a solid block under the ship past the last life ends the game, then the title comes back
    @Test
    public void gameOver() throws Exception {
        play();
        halt();
        warpCanvas.lives = 0;
        int column = warpCanvas.oPos[0] & 0xff0;
        for (int row = 1; row < 10; row++) warpCanvas.map[column + row] = warpCanvas.map[(column + 16) % 320 + row] = 3;
        w.start();
        waitFor("GAME OVER", 8000, () -> warpCanvas.lives == -1 && warpCanvas.gameMode == 11);
        assertTrue(shows(w.background, 0x7b8c5a, 50, 68, 60, 9));
        waitFor("the title", 8000, () -> warpCanvas.gameMode == 1);
    }

    // The two screen buffers wrap over the 320-pixel world, and objects take world positions in it
    @Test
    public void worldWraps() throws Exception {
        halt();
        warpCanvas.scX1 = -158;
        warpCanvas.scX2 = 2;
        w.scroll(2);
        assertEquals(160, warpCanvas.scX1);
        assertEquals(0, warpCanvas.scX2);
        assertEquals(160, warpCanvas.baseX);
        w.scroll(2);
        assertEquals(158, warpCanvas.scX1);
        assertEquals(162, warpCanvas.baseX);
        warpCanvas.scX2 = -158;
        w.scroll(2);
        assertEquals(160, warpCanvas.scX2);
        assertEquals(0, warpCanvas.baseX);
        warpCanvas.baseX = 300;
        w.addObject(4, 40, 72, 0);
        assertEquals(20, warpCanvas.oPos[warpCanvas.freeSlot]);
    }

    // Lays out level 1 with an empty field, the world's left edge at x 0, and the ship at x 16, y 72
    void lay() throws InterruptedException {
        halt();
        warpCanvas.scX1 = 0;
        warpCanvas.scX2 = 160;
        warpCanvas.level = 1;
        warpCanvas.lives = 3;
        warpCanvas.newscore = 0;
        w.prepareLife();
    }

    // A shot breaks a property-1 block for 10 points and only sparks on a property-2 one
    @Test
    public void shotsAtBlocks() throws Exception {
        lay();
        warpCanvas.map[53] = 1; // the cell of x 48, y 72
        w.addObject(4, 40, 72, 0);
        w.handleObjects();
        assertEquals(5, warpCanvas.oType[1]); // a spark
        assertEquals(warpCanvas.expA, warpCanvas.expB);

        lay();
        warpCanvas.map[53] = 3;
        w.addObject(4, 40, 72, 0);
        w.handleObjects();
        assertEquals(6, warpCanvas.oType[1]);
        w.start();
        waitFor("the broken block", 2000, () -> warpCanvas.map[53] == 5 && warpCanvas.newscore == 10);
    }

    // A shot on an enemy of a wave scores 25 and counts toward the wave's kills
    @Test
    public void shotOnAnEnemy() throws Exception {
        lay();
        warpCanvas.wave = 0;
        warpCanvas.killed = 4;
        warpCanvas.enemies = 1;
        w.addObject(4, 60, 72, 0);
        w.addObject(13, 70, 72, 0);
        w.handleObjects();
        assertEquals(25, warpCanvas.newscore);
        assertEquals(1, warpCanvas.wave);
        assertEquals(0, warpCanvas.killed);
        assertEquals(0, warpCanvas.enemies);
        assertEquals(0, warpCanvas.oType[1]);
        assertEquals(6, warpCanvas.oType[2]);
    }

    // Level 4's wave of six zigzag ships can fly all at once
    @Test
    public void sixShipsOfAWave() throws Exception {
        lay();
        warpCanvas.level = 4;
        w.fixLevelVariables();
        for (int i = 0; i < 6; i++) w.addObject(13, 100 + 10 * i, 24 + 16 * i, warpCanvas.waveTypes[warpCanvas.wave]);
        w.handleObjects();
        assertEquals(6, warpCanvas.enCount);
    }

    // The ship blows up on a solid cell and comes back with a life less
    @Test
    public void shipDiesOnASolidCell() throws Exception {
        lay();
        warpCanvas.lives = 1;
        warpCanvas.map[21] = 3; // the cell that the ship enters at x 18, y 72
        w.handleObjects();
        for (int slot = 0; slot < 5; slot++) assertEquals(8, warpCanvas.oType[slot]);
        w.start();
        waitFor("the next life", 8000, () -> warpCanvas.lives == 0 && warpCanvas.oType[0] == 3);
        assertEquals(3, warpCanvas.gameMode);
    }

    // Odd levels scroll ground and even ones send waves; after level 6 comes level 1
    @Test
    public void levelOrder() throws Exception {
        halt();
        for (int level = 1; level <= 6; level++) {
            warpCanvas.level = level;
            w.fixLevelVariables();
            if (level % 2 == 1) {
                assertEquals(3, warpCanvas.gameMode);
                assertEquals(warpCanvas.levBackground[level / 2], warpCanvas.backBlock);
                assertEquals(warpCanvas.levBlocks[warpCanvas.levBlockStart[level / 2]], warpCanvas.blockList[0]);
            } else {
                assertEquals(4, warpCanvas.gameMode);
                assertEquals(2 * level - 4, warpCanvas.wave);
                assertTrue(warpCanvas.toKill[warpCanvas.wave] > 0);
            }
        }
        lay();
        warpCanvas.level = 5;
        w.fixLevelVariables();
        Arrays.fill(warpCanvas.map, 0, 320, warpCanvas.backBlock); // the level's ground has passed
        warpCanvas.counter = 521;
        w.start();
        waitFor("level 6", 4000, () -> warpCanvas.level == 6 && warpCanvas.gameMode == 4);
        halt();
        warpCanvas.wave = 11;
        w.start();
        waitFor("level 1", 4000, () -> warpCanvas.level == 1 && warpCanvas.gameMode == 3);
    }
}
