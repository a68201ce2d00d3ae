import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Before;
import org.junit.Test;

public class bloxCanvasTest extends palmHarness {
    bloxCanvas b;

    @Before
    public void openIceblox() throws Exception {
        b = (bloxCanvas) openGame(24, 66);
        waitFor("the title", 2000, () -> b.gameMode == 1);
    }

    // Job 9: the title, with its two pages of instructions taking turns
    @Test
    public void titleShowsInstructions() throws Exception {
        assertEquals(0xc0c0c0, rgb(b.background, 80, 20)); // logo
        assertTrue(shows(b.background, 0x7b8c5a, 40, 43, 80, 9)); // "By Sam Doe"
        assertTrue(shows(b.background, 0x7b8c5a, 20, 132, 120, 9)); // "Press any key to start"
        b.counter = 0; // ticks come about 10 a second
        Thread.sleep(1000);
        assertTrue("ticks in a second: " + b.counter, b.counter <= 13);
        b.counter = 95;
        waitFor("page 2", 2000, () -> b.gameMode == 2);
        b.counter = 95;
        waitFor("page 1", 2000, () -> b.gameMode == 1);
    }

    // Job 10: a key starts level 1, revealed from the centre, and the arrows walk the penguin
    @Test
    public void keysStartAndWalk() throws Exception {
        key(b, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        waitFor("the reveal", 2000, () -> b.gameMode == 11);
        assertEquals(1, b.level);
        assertEquals(3, b.lives);
        waitFor("the game", 3000, () -> b.gameMode == 12);
        b.map[14] = 0;
        key(b, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
        waitFor("a step right", 2000, () -> b.oPos[0] == 14 && b.oX[0] == 16);
        key(b, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
        assertEquals(0, b.oY[0]);
    }

    // Job 11: a flame's touch past the last life ends the game, then the title comes back
    @Test
    public void gameOver() throws Exception {
        key(b, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        waitFor("the game", 5000, () -> b.gameMode == 12);
        halt(b.game, b::stop);
        b.lives = 0;
        b.addObject(5, b.oX[0], b.oY[0], b.oPos[0], 0);
        b.start();
        waitFor("the death", 6000, () -> b.lives == -1 && b.gameMode == 13);
        waitFor("GAME OVER", 4000, () -> shows(b.background, 0x7b8c5a, 50, 65, 60, 9));
        waitFor("the title", 10000, () -> b.gameMode == 1 || b.gameMode == 2);
    }

    // Every level has its border, 24 ice, 5 coins and 7 rocks, and every coin reachable from the start
    @Test
    public void levelsAreBuiltToTheRules() throws Exception {
        halt(b.game, b::stop);
        for (int round = 0; round < 30; round++) {
            b.prepareLevel();
            int[] count = new int[5];
            for (int cell = 0; cell < 132; cell++) {
                int row = cell / 12, col = cell % 12;
                if (cell == 131) assertEquals(0, b.map[cell]); // the placement's exit marker
                else if (row == 0 || row == 10 || col == 0 || col == 11) assertEquals(3, b.map[cell]);
                else count[b.map[cell]]++;
            }
            assertEquals(0, b.map[13]);
            assertEquals(24, count[1]);
            assertEquals(5, count[2]);
            assertEquals(7, count[3]);
            // A fill over empty cells, ice and coins from the start finds all five coins
            boolean[] seen = new boolean[132];
            int[] queue = new int[132];
            int coins = 0;
            seen[13] = true;
            queue[0] = 13;
            for (int read = 0, write = 1; read < write; read++)
                for (int step : new int[]{-12, 12, -1, 1}) {
                    int next = queue[read] + step;
                    if (!seen[next] && b.map[next] < 3) {
                        seen[next] = true;
                        queue[write++] = next;
                        if (b.map[next] == 2) coins++;
                    }
                }
            assertEquals(5, coins);
        }
    }

    // Lays out an empty field with the penguin on the start cell, then the given cells
    void lay(int... cellAndValue) throws InterruptedException {
        halt(b.game, b::stop);
        for (int cell = 0; cell < 132; cell++) {
            int row = cell / 12, col = cell % 12;
            b.map[cell] = row == 0 || row == 10 || col == 0 || col == 11 ? 3 : 0;
        }
        for (int i = 0; i < cellAndValue.length; i += 2) b.map[cellAndValue[i]] = cellAndValue[i + 1];
        b.oX[0] = 0;
        b.oY[0] = 0;
        b.oPos[0] = 13;
        b.lives = 3;
        b.level = 1;
        b.prepareLife();
        b.flameMax = 0;
        b.coins = 0;
        b.newscore = 0;
        b.gameMode = 12;
    }

    // Walks one step in a direction (1 up, 2 down, 3 left, 4 right), letting go of the key once it moved a block
    void step(int dir) throws InterruptedException {
        b.wantDir = dir;
        b.start();
        waitFor("a block to move", 2000, () -> {
            for (int i = 1; i < 10; i++) if (b.oType[i] >= 1 && b.oType[i] <= 4) return true;
            return false;
        });
        b.wantDir = 0;
    }

    // Walking into ice or a coin pushes it up to the next block, or breaks it against one
    @Test
    public void pushAndBreak() throws Exception {
        lay(14, 1, 18, 3);
        step(4);
        waitFor("the pushed ice", 3000, () -> b.map[17] == 1 && b.oType[1] == 0 && b.oType[2] == 0);
        assertEquals(0, b.map[14]);
        assertEquals(0, b.newscore);

        lay(14, 1, 15, 3);
        step(4);
        waitFor("the broken ice", 3000, () -> b.map[14] == 0 && b.newscore == 5);
        assertEquals(0, b.coins);

        lay(25, 2, 37, 1); // a coin below the start, ice behind it
        step(2);
        waitFor("the freed coin", 3000, () -> b.map[25] == 0 && b.newscore == 25);
        assertEquals(1, b.coins);
        assertEquals(1, b.map[37]);
    }

    // A pushed block snuffs the flame that it meets
    @Test
    public void pushedBlockSnuffsAFlame() throws Exception {
        lay(14, 1);
        b.addObject(5, 48, 0, 16, 0);
        step(4);
        waitFor("the snuffed flame", 3000, () -> b.oType[1] == 8 && b.newscore == 50);
        assertEquals(3, b.lives);
    }

    // The fifth coin makes the penguin dance and wins the level
    @Test
    public void fifthCoinWinsTheLevel() throws Exception {
        lay(14, 2, 15, 3);
        step(4);
        b.coins = 4;
        waitFor("the dance", 3000, () -> b.oType[0] == 6);
        waitFor("level 2", 8000, () -> b.level == 2 && b.newscore == 525);
        waitFor("the next level", 4000, () -> b.gameMode == 11);
    }

    // A flame's touch costs a life, and the penguin comes back
    @Test
    public void flameCostsALife() throws Exception {
        lay();
        b.lives = 1;
        b.addObject(5, 0, 0, 13, 0);
        b.start();
        waitFor("the death", 3000, () -> b.oType[0] == 7);
        waitFor("the next life", 6000, () -> b.lives == 0 && b.oType[0] == -1);
        assertEquals(12, b.gameMode);
    }
}
