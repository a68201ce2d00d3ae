/*
 * Runs a block-pushing maze game on one canvas. A single thread ticks about every 100 ms and steps
 * a gameMode state machine through the intro pages, the level reveal, play and the end-of-level or
 * game-over screen. All drawing goes into one off-screen image, which paint and update draw at the
 * origin. Rows 160 to 303 of that image hold the static board, and each play tick copies it onto
 * rows 0 to 143 before the sprites go on top. The board is kept in map, moving things in the
 * parallel o* slot arrays, and the key and mouse handlers only set wantDir or gameMode or stop the
 * thread. Scratch fields such as idx and tmp are shared by every method, so a method called inside
 * a loop can change that loop's counter.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.util.Random;

/**
 * Serves as its own Runnable and input listener; init must run first, since it builds the buffer,
 * loads the tiles and starts the thread.
 */
class bloxCanvas extends Canvas implements Runnable, MouseListener, KeyListener {
    /**
     * Six strings per instruction page, drawn as three rows of two lines; page n starts at index
     * 6n-6.
     */
    final String[] infoStrings = { 
        "Control the penguin", "with the bottom keys", 
        "Push blocks of ice", "by moving against them",
        "Break blocks between", "you and another block",
        "Beware of the", "evil flames",
        "Snuff flames with", "blocks of ice",
        "Free all coins to", "get to the next level"};
    
    Image logo;
    /**
     * 42 tiles of 16x16 cut from the sprite sheet in init; tile i comes from column i/6 and row
     * i%6 below the 36-pixel logo strip, e.g. tile 20 from x 48, y 68.
     */
    Image[] pieces = new Image[42];
    /**
     * 160x304 buffer: rows 0-143 are the play area, 144-159 the status bar, and 160-303 the static
     * board layer.
     */
    Image background;
    Graphics bg;
    
    Color bright = new Color(123, 140, 90);
    
    Random random = new Random();
    
    final String credits = "By Sam Doe";
    final String toStart = "Press any key to start";
    final String gameOver = "GAME OVER";
    
    /**
     * How many map cells get each value 1, 2 and 3 per level: 24 ice blocks, 5 coins and 7 blocks
     * that can be neither pushed nor broken; index 0 is unused.
     */
    final int[] blocknum = {0, 24, 5, 7};   
    /**
     * Map-cell step per direction, in the order 0 none, 1 up, 2 down, 3 left, 4 right; a row is 12
     * cells.
     */
    final int[] offsets = {0, -12, 12, -1, 1};
    /**
     * Pixel unit vectors in the same direction order as offsets.
     */
    final int[] offsX = {0, 0, 0, -1, 1};
    final int[] offsY = {0, -1, 1, 0, 0};
    /**
     * Penguin tiles, four per direction in the offsets order; walking picks 4*dir+(counter&3), and
     * standing picks the first of lastDir's four, e.g. tile 7 when facing left.
     */
    final int[] pAnim = {4, 4, 4, 4, 1, 2, 1, 3, 4, 5, 4, 6, 7, 8, 9, 8, 10, 11, 12, 11};
    /**
     * Flame step length, indexed by the position within the tile (coord & 15); a tile takes six
     * ticks from either side, e.g. moving right from 0 gives 3, 5, 8, 11, 13, 16.
     */
    final int[] flameSteps = {3, 0, 2, 2, 0, 3, 0, 0, 3, 0, 2, 2, 0, 3, 0, 0}; 
    /**
     * Flame tiles, cycled by counter % 6.
     */
    final int[] flameLook = {35, 36, 37, 38, 37, 36};
    /**
     * Board tile for each map value 0 to 3; tile 41 also paints a cell as empty.
     */
    final int[] blockLook = {41, 20, 27, 34};

    /**
     * Twelve columns by eleven rows, indexed row*12+col. Rows 0 and 10 and columns 0 and 11 hold 3
     * as a frame, so a lookup one cell past an inner cell stays inside the array. Inner cell (r,c)
     * is drawn at x 16(c-1), y 16(r-1). Values: 0 empty, 1 ice, 2 coin, 3 fixed, 4 a cell held
     * while its block breaks.
     */
    int[] map = new int[12*11];
    /**
     * Queue for the reachability check in prepareLevel; each non-fixed inner cell enters it at
     * most once, which makes 83 entries at most.
     */
    int[] stack = new int[85];
    
    boolean initiated; // Is the intro image in place?
    /**
     * Set after the first init, so the sheet, the listeners and the score prefix are set up only
     * once.
     */
    boolean loaded = false;
    
    Thread game;
    
    /**
     * Holds the seven-character prefix SCORE: followed by the digits of the score.
     */
    StringBuffer scoreBuf = new StringBuffer(14);
    
    /**
     * Deadline of the next tick; run sleeps until it, but always for at least 20 ms.
     */
    long nextTime = System.currentTimeMillis();
    long nowTime;
    
    /**
     * Triples of tile, x, y for the sprites to draw this tick; toMask holds the flame triples,
     * which are drawn afterwards and so appear on top.
     */
    int[] toDraw = new int[25];
    int numDraw;
    int[] toMask = new int[60];
    int numMask;
    
    /**
     * Scratch fields shared by all methods; prepareLife, for example, leaves idx at 10 when it is
     * called from inside run's object loop.
     */
    int idx, tmp, cell, d, pass;
    /**
     * wantDir is the arrow key being held, lastDir the facing used for the standing frame, and
     * pNext the state (6 dance, 7 death) that the penguin takes once it stands on a tile.
     */
    int dir, wantDir, lastDir, pNext; // Used for controlling penguin
    /**
     * Ticks since the last mode change, used as the animation clock; it is set to -1 where run's
     * next increment must bring it to 0.
     */
    int counter;
    int slot; // Empty object slot
    /**
     * gameMode: 0 intro, 1 and 2 instruction pages, 10 start, 11 reveal, 12 play, 13 end of level
     * or game. score is the value last drawn and newscore the running total.
     */
    int gameMode, lives, score, newscore, coins, level, flames, flameMax;    
    
    /**
     * Slot 0 is the penguin, because prepareLife empties every slot before adding it. Types: -1
     * penguin, 1 and 2 breaking ice and coin, 3 and 4 sliding ice and coin, 5 flame, 6 dancing, 7
     * dying, 8 snuffed flame.
     */
    int[] oDir = new int[10];   // The current direction an object is moving in.
    int[] oPos = new int[10];   // Position in the map matrix. (whole block)
    int[] oX = new int[10];     // X (pixel)
    int[] oY = new int[10];     // Y (pixel)
    int[] oType = new int[10];  // Type of object, if 0 it is an empty slot
    
    Font font;
    FontMetrics fontMetrics;
    MediaTracker tracker;
    
    palmulator owner;
    
    public bloxCanvas(palmulator o) {
        owner = o;
    }
    
    /**
     * Loads the graphics on the first call only. Every call then blanks the screen, returns to
     * mode 0 and starts a fresh loop thread, whose first tick draws the intro.
     */
    public void init() {                
        if(!loaded) {
            background = createImage(160, 304);
            bg = background.getGraphics();        
            // Load gfx and fonts from applet
            tracker = new MediaTracker(this);
            // The sheet must finish loading before its producer is cropped; an interrupt just ends
            // the wait early.
            Image tot = owner.getImage(owner.getDocumentBase(), "bloxdata.gif");
            tracker.addImage(tot, 0);
            try {tracker.waitForID(0);}
            catch(InterruptedException ie) {}
            ImageProducer ip = tot.getSource();
        
            for(idx=0;idx < 42;idx++) {
                pieces[idx] = createImage(
                    new FilteredImageSource(ip, new CropImageFilter(
                           (idx/6)*16, 36 + (idx%6)*16, 16, 16)));
                tracker.addImage(pieces[idx], 1);
            }
            logo = createImage(new FilteredImageSource(ip, new CropImageFilter(0, 0, 128, 36)));
            tracker.addImage(logo, 1);
        
            // Waits for all 42 tiles and the logo before any of them is drawn.
            try {tracker.waitForID(1);}
            catch(InterruptedException ie) {}
            
            font = owner.f;
            fontMetrics = owner.fm;            
            bg.setFont(font);
        
            addMouseListener(this);
            addKeyListener(this);
        
            // Prefix that drawScore keeps by truncating the buffer back to seven characters.
            scoreBuf.append("SCORE: ");
            loaded = true;
        }
        // Paint over gfx (erasing any game that was in progress)
        bg.setColor(bright);
        bg.fillRect(0, 0, 160, 160);        
        // Cleared so that the next prepareIntro redraws the status bar and the Exit button.
        initiated = false;
        gameMode = 0;
        
        game = new Thread(this);
        game.start(); 
    }    
    
    /**
     * Draws the title screen and the first instruction page. The first call after init also draws
     * the status bar, with an Exit box at x 137-158, y 145-159, the area mousePressed tests, and
     * takes keyboard focus.
     */
    public void prepareIntro() {
        if(!initiated) {
            initiated = true;
            bg.setColor(bright);
            bg.fillRect(0, 144, 160, 16);
            bg.setColor(Color.black);
            bg.fillRect(0, 0, 160, 144);
            bg.drawRoundRect(137, 145, 21, 14, 6, 6);
            bg.drawString("Exit", 141, 156);
            requestFocus(); // Sets focus to this canvas
        }
        bg.setColor(Color.black);
        bg.fillRect(0, 0, 160, 144);
        bg.drawImage(logo, 16, 4, this);
        
        // Print out two lines of text, centered horizontally
        bg.setColor(bright);
        // Centres the text on x 80, e.g. a 60-pixel string starts at x 50.
        tmp = fontMetrics.stringWidth(credits);
        bg.drawString(credits, 80 - tmp/2, 51);
        tmp = fontMetrics.stringWidth(toStart);
        bg.drawString(toStart, 80 - tmp/2, 140);

        for(idx=0;idx < 3;idx++)
            bg.drawImage(pieces[0], idx*15, 144, this); // lives at bottom
        
        gameMode = 0; // 0 = showing info, 10 = starting game
        // setupInstructions raises mode 0 to 1, so page one shows first.
        setupInstructions();
    }
    
    /**
     * Moves gameMode between 1 and 2 and redraws the text band, rows 57 to 128, with that page's
     * six lines and sample tiles. counter restarts, so run shows each page for about 100 ticks.
     */
    public void setupInstructions() {
        gameMode++;
        if(gameMode > 2)
            gameMode = 1;
        counter = 0;
        
        bg.setColor(Color.black);
        bg.fillRect(0, 57, 160, 72);
    
        // First string of the page: 0 for page 1, 6 for page 2.
        tmp = gameMode*6 - 6;
        bg.setColor(bright);
        for(idx=0;idx < 3;idx++) {
            bg.drawString(infoStrings[tmp++], 5, 66+24*idx);
            bg.drawString(infoStrings[tmp++], 5, 75+24*idx);
        }
        if(gameMode == 1) {
            bg.drawImage(pieces[10], 140, 59, this);
            bg.drawImage(pieces[20], 140, 83, this);
            bg.drawImage(pieces[10], 110, 83, this);
            bg.drawImage(pieces[10], 108, 107, this);
            bg.drawImage(pieces[20], 140, 107, this);
            bg.drawImage(pieces[22], 124, 107, this);
            bg.drawLine(130, 89, 139, 89);
            bg.drawLine(128, 92, 139, 92);
        }
        else {
            bg.drawImage(pieces[35], 140, 59, this);
            bg.drawImage(pieces[35], 140, 83, this);
            bg.drawImage(pieces[20], 130, 83, this);
            bg.drawImage(pieces[10], 100, 83, this);
            bg.drawLine(120, 89, 129, 89);
            bg.drawLine(118, 92, 129, 92);
            bg.drawImage(pieces[30], 140, 107, this);
            bg.drawImage(pieces[10], 124, 107, this);
        }
    }
    
    /**
     * Resets lives, score and level and redraws the three life icons, then builds level 1, which
     * leaves gameMode at 11.
     */
    public void prepareGame() {
        lives = 3;
        newscore = 0;
        drawScore();
        level = 1; // Set for first level
        
        for(idx=0;idx < 3;idx++) // Lives at bottom
            bg.drawImage(pieces[0], idx*15, 144, this);
        
        prepareLevel();
    }    
    
    /**
     * Redraws the score label with newscore and copies it into score, so run calls this only when
     * newscore has grown. Only x 78 to 117 is cleared before the whole label is drawn at x 49.
     */
    public void drawScore() {
        scoreBuf.setLength(7);
        scoreBuf.append(newscore);
        bg.setColor(bright);
        bg.fillRect(78, 145, 40, 14);
        bg.setColor(Color.black);
        bg.drawString(scoreBuf.toString(), 49, 156);        
        score = newscore;
    }

    /**
     * Fills the map at random until every coin can be reached from the start cell, then draws the
     * board into the lower layer, blanks the visible area and sets mode 11 so run reveals it. It
     * is also called from mode 13 after a finished level, and it leaves level and score as they
     * are.
     */
    public void prepareLevel() {
        do {
            // Builds a frame of 3s around a 9x10 inner area of 0s.
            for(idx=0;idx < 11;idx++) 
                for(tmp=0;tmp < 12;tmp++) {
                    cell = idx*12 + tmp;
                    if((idx <= 0) || (idx >= 10) || (tmp <= 0) || (tmp >= 11))
                        map[cell] = 3; // All available blocks set to 0, 
                    else map[cell] = 0; // border set to high value.
                }
            // The start cell is blocked during placement so no block lands on it. Corner 131 is
            // set to 0 to serve as the exit of the loop below, and it stays unreachable because
            // both of its neighbours are frame cells.
            map[13] = 3; // Next to corner
            map[131] = 0; // Corner
            for(tmp=1;tmp < 4;tmp++)
                for(idx=0;idx < blocknum[tmp];idx++) {
                    // Cell 0 is a frame cell, so the while loop keeps drawing. The >>>2 makes the
                    // random value non-negative, so the pick falls in 12 to 119, inner rows 1 to
                    // 9; frame cells there are non-zero and are drawn again. A free pick is
                    // filled, and cell jumps to 131, whose 0 ends the loop.
                    cell = 0;
                    while(map[cell] != 0) {
                        cell = 12 + (random.nextInt() >>> 2)%108;
                        if(map[cell] != 0) cell = 0;
                        else {
                            map[cell] = tmp;
                            cell = 131;
                        }
                    }
                }
            // Visited cells carry +8, so the < 3 test below skips them and each cell enters the
            // queue once.
            map[13] = 8; // Got to be reached
            stack[0] = 13; // First on stack we place the cell to start at
            // Breadth-first fill: idx reads the queue, tmp is its end and pass counts the coins
            // met. Empty, ice and coin cells (values below 3) are entered, while fixed blocks and
            // the frame stop the fill.
            for(tmp=1, idx=0, pass=0;idx < tmp;idx++) {
                // We traverse the list as it expands, until all cells are in it.
                cell = stack[idx]; // pop cell
                for(d=1;d < 5;d++)
                    if(map[cell+offsets[d]] < 3) {
                        stack[tmp++] = cell + offsets[d];
                        if(map[cell + offsets[d]] == 2)
                            pass++;
                        map[cell + offsets[d]] += 8;
                    }
            }
            // If all coins are reachable, we continue
        } while(pass < 5);
                        
        for(idx=0;idx < 132;idx++)
            map[idx] &= 7; // remove set flags
        
        // Draws each inner cell at y 160 and below, e.g. row 2, column 3 (cell 27) at x 32, y 176.
        for(idx=0;idx < 9;idx++)
            for(tmp=0;tmp < 10;tmp++) 
                bg.drawImage(pieces[blockLook[map[13 + 12*idx + tmp]]], tmp*16, 160+idx*16, this);
        
        counter = 0;
        // Level number in the status bar, after clearing x 117 to 136.
        bg.setColor(bright);
        bg.fillRect(117, 145, 20, 14);
        bg.setColor(Color.black);
        bg.drawString(Integer.toString(level), 119, 156); 
        // Still black from the line above; blanks the visible area so that mode 11 can uncover the
        // board.
        bg.fillRect(0, 0, 160, 144);
        
        coins = 0;
        // The penguin spawns at cell 13, pixel 0,0; prepareLife reads these values from slot 0.
        oX[0] = 0; oY[0] = 0; oPos[0] = 13; lastDir = 0;
        
        prepareLife();
        gameMode = 11;
    }    
    
    /**
     * Empties every slot, puts the penguin back in slot 0 where slot 0 last stood, clears pending
     * moves and flames, trims the life icons and sets the flame cap. After a death the penguin
     * therefore restarts where it fell.
     */
    public void prepareLife() {
        // Leaves idx at 10, which also ends run's object loop when this is called from there.
        for(idx=0;idx < 10;idx++)
            oType[idx] = 0;
        addObject(-1, oX[0], oY[0], oPos[0], lastDir);
        pNext = 0;
        
        bg.setColor(bright);
        // Erases the icons beyond the number of lives: icons sit at x 0, 15 and 30 and are 16
        // wide, so lives 2 clears x 30-45 and lives 0 clears x 0-45.
        bg.fillRect(15*lives, 144, 46 - 15*lives, 16);
        
        lastDir = 0; wantDir = 0; flames = 0;
        
        // One flame on level 1, two on levels 2 and 3, three from level 4 on.
        if(level < 2)
            flameMax = 1;
        else if(level < 4)
            flameMax = 2;
        else
            flameMax = 3;
    }

    /**
     * Each pass advances counter, sleeps until the deadline, runs one step of the current gameMode
     * and asks for a repaint. The loop never returns; stop ends the thread from outside.
     */
    public void run() {
        while(true) {
            counter++;
            nowTime = System.currentTimeMillis();
            try {
                Thread.sleep(Math.max(20L, nextTime - nowTime));
            }
            catch(InterruptedException ie) {}
            // The next deadline is 100 ms after waking, so the work done this tick comes out of
            // the next sleep.
            nextTime = System.currentTimeMillis() + 100;
                        
            // Do logic depending on game status
            switch(gameMode) {
                // Also catches any mode value that has no case of its own.
                default: // 0, Show intro screen
                    prepareIntro(); break;
                case 1: case 2: // Show intro
                    // Flips the page after 100 ticks, about ten seconds.
                    if(counter > 100) setupInstructions();
                    break;
                case 10: // Start game
                    prepareGame(); break;
                // Copies a rectangle of the board layer up by 160 rows, centred on x 80, y 72 and
                // growing 4 px per side each tick. At counter 17 it spans x 0-159 and y 0-143, the
                // whole area, and play starts on the next tick.
                case 11: // Reveal new level    
                    if(counter > 17)
                        gameMode = 12;
                    else
                        bg.copyArea(68 - 4*counter, 228 - 4*counter, 24+8*counter, 8+8*counter, 0, -160);
                    break;
                case 12: // In Game
                    // Flame object added?
                    if(flames < flameMax) {
                        cell = ((random.nextInt() >>> 2)%9);
                        if((oX[0] < 96) && (map[12*cell + 22] == 0)) {
                            addObject(5, 160, 16*cell, 23 + 12*cell, 3);
                            flames++;
                        }
                        else if((oX[0] > 95) && (map[12*cell + 13] == 0)) {
                            addObject(5, -16, 16*cell, 12 + 12*cell, 4);
                            flames++;
                        }
                    }
                    
                    // Both draw lists are rebuilt from every slot each tick.
                    numDraw = 0; numMask = 0; // Nothing to draw or mask
                    for(idx=0;idx < 10;idx++)
                        switch(oType[idx]) {
                            case -1: // Penguin
                                if(((oX[idx] & 15) == 0) && ((oY[idx] & 15) == 0))
                                    oDir[idx] = 0; // Always stop at tiles
                                // A pending dance or death takes effect only once the penguin
                                // stands on a tile. The slot changes type, every flame is removed,
                                // the cap drops to 0 so no more spawn, and counter restarts the
                                // animation clock.
                                if((pNext > 0) && (oDir[idx] == 0)) { // Finished
                                    oType[idx] = pNext;
                                    if(pNext == 7) {
                                        owner.beep.stop();
                                        owner.beep.play();
                                    }
                                    for(tmp=1;tmp < 10;tmp++) // Stop flames
                                        if(oType[tmp] == 5)
                                            oType[tmp] = 0;
                                    flameMax = 0;
                                    lastDir = oDir[0];
                                    oDir[0] = 0;
                                    counter = 0;
                                    wantDir = 0;
                                }
                                // While an arrow is held and the penguin stands still, it turns
                                // that way and then walks, pushes or breaks; it stays put before a
                                // fixed block, the frame or a breaking cell. When walking, oPos
                                // jumps to the target at once, while oX and oY reach it four ticks
                                // later at 4 px per tick.
                                if((oDir[idx] == 0) && (wantDir > 0)) { // Start walking?
                                    lastDir = wantDir;
                                    if(map[oPos[idx] + offsets[wantDir]] == 0) // Free?
                                    {
                                        oDir[idx] = wantDir;
                                        oPos[idx] += offsets[wantDir];
                                    }
                                    else if(map[oPos[idx] + offsets[wantDir]] < 3) // Pushable
                                    {
                                        // The cell beyond is non-zero, frame included, so the
                                        // block breaks where it is. The slot type is the map
                                        // value, and its frame counter starts at 13+7v, 20 for ice
                                        // or 27 for a coin. The cell holds 4 until the animation
                                        // frees it.
                                        if(map[oPos[idx] + 2*offsets[wantDir]] > 0) { // Break
                                            addObject(map[oPos[idx] + offsets[wantDir]],
                                                oX[idx] + 16*offsX[wantDir], oY[idx] + 16*offsY[wantDir], 
                                                oPos[idx] + offsets[wantDir], 13 + 7*map[oPos[idx] + offsets[wantDir]]);
                                            map[oPos[idx] + offsets[wantDir]] = 4;
                                            // The board layer shows the cell as empty, since the
                                            // sprite now draws the block.
                                            bg.drawImage(pieces[41], oX[idx] + 16*offsX[wantDir], 160 + oY[idx] + 16*offsY[wantDir], this);
                                            owner.click.stop();
                                            owner.click.play();
                                        }
                                        else { // Push
                                            // Otherwise the block slides: type 3 for ice or 4 for
                                            // a coin, and its cell is freed at once.
                                            addObject(2 + map[oPos[idx] + offsets[wantDir]],
                                                oX[idx] + 16*offsX[wantDir], oY[idx] + 16*offsY[wantDir], 
                                                oPos[idx] + offsets[wantDir], wantDir);
                                            map[oPos[idx] + offsets[wantDir]] = 0;
                                            bg.drawImage(pieces[41], oX[idx] + 16*offsX[wantDir], 160 + oY[idx] + 16*offsY[wantDir], this);
                                            owner.click.stop();
                                            owner.click.play();
                                        }
                                    }
                                }
                                // Walking frames advance one per tick with counter.
                                if(oDir[idx] > 0)
                                    toDraw[numDraw++] = pAnim[4*oDir[idx] + (counter & 3)];
                                else
                                    toDraw[numDraw++] = pAnim[4*lastDir];
                                toDraw[numDraw++] = oX[idx];
                                toDraw[numDraw++] = oY[idx];
                                // Moves after queueing the draw, so the frame shows the position
                                // from before this tick's step.
                                oX[idx] += offsX[oDir[idx]]*4;
                                oY[idx] += offsY[oDir[idx]]*4;
                                break;
                            // oDir serves as the frame counter here. Ice shows tiles 21-26 and
                            // ends at 26 with 5 points; a coin shows 28-33 and ends at 33,
                            // counting toward the five coins and adding 25 points. The cell
                            // returns to 0 at the end.
                            case 1: case 2: // Breaking ice / freed coin
                                toDraw[numDraw++] = ++oDir[idx];
                                toDraw[numDraw++] = oX[idx];
                                toDraw[numDraw++] = oY[idx];
                                if(oDir[idx] == 26) {
                                    map[oPos[idx]] = 0; oType[idx] = 0;
                                    newscore += 5;
                                }
                                else if(oDir[idx] == 33) {
                                    map[oPos[idx]] = 0; oType[idx] = 0;
                                    coins++;
                                    newscore += 25;
                                    owner.beep.stop();
                                    owner.beep.play();
                                }
                                break;
                            case 3: case 4: // Pushed block   
                                // 8 px per tick, two ticks per tile; oPos follows once aligned.
                                // Piece oType*7-1 gives 20 for ice and 27 for a coin, as in
                                // blockLook.
                                oX[idx] += offsX[oDir[idx]]*8;
                                oY[idx] += offsY[oDir[idx]]*8;
                                if(((oX[idx] & 15) == 0) && ((oY[idx] & 15) == 0))
                                    oPos[idx] += offsets[oDir[idx]];
                                toDraw[numDraw++] = oType[idx]*7 - 1;
                                toDraw[numDraw++] = oX[idx];
                                toDraw[numDraw++] = oY[idx];
                                // Stops when the next map cell is non-zero, going back on the map
                                // as value type-2 and into the board layer. The map holds no
                                // flames, so a sliding block passes over them and the flame case
                                // detects the hit.
                                if(map[oPos[idx] + offsets[oDir[idx]]] > 0) {
                                    map[oPos[idx]] = oType[idx] - 2; // Place on map
                                    bg.drawImage(pieces[blockLook[oType[idx] - 2]], oX[idx], 160 + oY[idx], this);
                                    oType[idx] = 0;
                                }
                                break;
                            case 5: // Flame
                                // The step comes from flameSteps by the position within the tile;
                                // only the moving axis changes, since the other offset is 0.
                                oX[idx] += offsX[oDir[idx]]*flameSteps[oX[idx] & 15];
                                oY[idx] += offsY[oDir[idx]]*flameSteps[oY[idx] & 15];
                                // At each tile, oPos advances. A new random direction is picked
                                // when the flame is stopped or when counter mod 16 is 0 or 1.
                                // Within 10 px of the penguin's column or row it turns toward the
                                // penguin instead. If the next cell is non-zero it stops, stays
                                // aligned and chooses again on the next tick.
                                if(((oX[idx] & 15) == 0) && ((oY[idx] & 15) == 0)) {
                                    oPos[idx] += offsets[oDir[idx]];
                                    if((oDir[idx] == 0) || ((counter & 14) == 0)) {
                                        // 1 + (value & 3) gives a direction from 1 to 4.
                                        oDir[idx] = 1 + ((random.nextInt() >>> 2) & 3);
                                    }
                                    if((oX[idx] < oX[0] + 10) && (oX[idx] > oX[0] - 10)) {
                                        if(oY[0] > oY[idx])
                                            oDir[idx] = 2;
                                        else
                                            oDir[idx] = 1;
                                    }
                                    else if((oY[idx] < oY[0] + 10) && (oY[idx] > oY[0] - 10)) {
                                        if(oX[0] > oX[idx])
                                            oDir[idx] = 4;
                                        else
                                            oDir[idx] = 3;
                                    }
                                    if(map[oPos[idx] + offsets[oDir[idx]]] > 0)
                                        oDir[idx] = 0;
                                }
                                // Within 8 px on both axes, the penguin is marked to die once it
                                // reaches a tile.
                                if((oY[idx] < oY[0] + 8) && (oY[idx] > oY[0] - 8) &&
                                   (oX[idx] < oX[0] + 8) && (oX[idx] > oX[0] - 8))
                                    pNext = 7; // Flame hurt player
                                toMask[numMask++] = flameLook[counter % flameLook.length];
                                toMask[numMask++] = oX[idx];
                                toMask[numMask++] = oY[idx];
                                for(tmp=1;tmp < 10;tmp++) // Did a block squish us?
                                    if(((oType[tmp] == 3) || (oType[tmp] == 4)) &&
                                       (oX[tmp] < oX[idx] + 15) && (oX[idx] < oX[tmp] + 15) &&
                                       (oY[tmp] < oY[idx] + 15) && (oY[idx] < oY[tmp] + 15)) {
                                        // A sliding block closer than 15 px on both axes turns the
                                        // flame into a snuffed flame. Its x snaps to the nearest
                                        // tile column (e.g. 37 becomes 32), oDir restarts as its
                                        // timer and 50 points are added. tmp = 10 ends the scan,
                                        // so the hit counts once.
                                        oType[idx] = 8;
                                        oX[idx] = 16*((oX[idx] + 8)/16);
                                        oDir[idx] = 0; // snuffed flame
                                        newscore += 50;
                                        tmp = 10;
                                        owner.beep.stop();
                                        owner.beep.play();
                                    }
                                break;
                            case 6: // Penguin dance
                                // Alternates tiles 4 and 13 every two ticks.
                                toDraw[numDraw++] = 4 + 9*((counter & 2)/2);
                                toDraw[numDraw++] = oX[idx];
                                toDraw[numDraw++] = oY[idx];
                                // At counter 46 after standing on a tile, the 500 bonus is added
                                // and the level advances, and mode 13 covers the screen before the
                                // next level is built.
                                if(counter > 45) {
                                    gameMode = 13;
                                    newscore += 500;
                                    level++;
                                    counter = -1;
                                }
                                break;
                            case 7: // Penguin death
                                // Tiles 14 to 19, one every three ticks, then held on 19.
                                if(counter < 18) tmp = 14 + counter/3;
                                else tmp = 19; // Dying
                                // At counter 41 a life is spent. The game ends only when lives
                                // drops below zero, so with no icons left there is still one more
                                // try.
                                if(counter > 40) {
                                    lives--;
                                    if(lives < 0) {
                                        gameMode = 13;
                                        counter = -1;
                                    }
                                    else prepareLife();
                                }
                                else {
                                    toDraw[numDraw++] = tmp;
                                    toDraw[numDraw++] = oX[idx];
                                    toDraw[numDraw++] = oY[idx];
                                }
                                break;
                            case 8: // Snuffed flame
                                // Tiles 39 and 40 alternate. oDir counts 36 ticks before the slot
                                // is freed and flames drops, so no replacement flame spawns until
                                // then.
                                toMask[numMask++] = 39 + ((counter & 2)/2);
                                toMask[numMask++] = oX[idx];
                                toMask[numMask++] = oY[idx];
                                oDir[idx]++;
                                if(oDir[idx] > 35) {
                                    oType[idx] = 0; flames--;
                                }
                                break;    
                        }
                    // Checked after the loop, so it replaces a death marked by a flame in the same
                    // tick.
                    if(coins == 5) // All coins taken, travelling
                        pNext = 6;
                    // Copying the board layer onto the play area wipes last tick's sprites before
                    // the new ones are drawn.
                    bg.copyArea(0, 160, 160, 144, 0, -160);
                    // Each entry consumes one triple of tile, x, y, read left to right.
                    for(idx=0;idx < numDraw;)
                        bg.drawImage(pieces[toDraw[idx++]], toDraw[idx++], toDraw[idx++], this);
                    for(idx=0;idx < numMask;)
                        bg.drawImage(pieces[toMask[idx++]], toMask[idx++], toMask[idx++], this);
                    if(newscore > score)
                        drawScore();
                    break;
                case 13: // Level finished or game over
                    // Grows a black rectangle over the board, the same rectangle as the reveal,
                    // until it is full at counter 17. At 18 either GAME OVER is printed or the
                    // next level is built, which returns to mode 11. After game over, the intro
                    // returns at counter 81.
                    bg.setColor(Color.black);
                    if(counter < 18) // shrink block
                        bg.fillRect(68 - 4*counter, 68 - 4*counter, 24+8*counter, 8+8*counter);
                    else if(counter == 18) {
                        bg.setColor(bright);
                        if(lives < 0)
                            bg.drawString(gameOver, 
                                80 - fontMetrics.stringWidth(gameOver)/2, 73);
                        else
                            prepareLevel();
                    }
                    else {
                        if(counter > 80) // After shortest stay on gameover screen
                            prepareIntro();
                    }
                    break;    
            }
            repaint();
        }
    }
    
    /**
     * Starts a loop thread only if none is recorded; init sets game itself, so this matters after
     * stop has cleared it.
     */
    public void start() {
        if(game == null) {
            game = new Thread(this);
            game.start();
        }
    }

    /**
     * Ends the loop thread if it is running and forgets it, so start can make another.
     */
    public void stop() {
        if((game != null) && (game.isAlive()))
            game.stop();
        game = null;
    }
    
    /**
     * Fills the lowest slot of type 0. The scan has no bound, so callers need one of the ten slots
     * to be free. Slot 0 holds the penguin from prepareLife onwards, so flames and blocks land in
     * higher slots.
     */
    public void addObject(int type, int x, int y, int position, int direction) {
        slot = 0;
        while(oType[slot] != 0)
            slot++;
        oType[slot] = type;
        oX[slot] = x;
        oY[slot] = y;
        oPos[slot] = position;
        oDir[slot] = direction;
    }

    public void keyTyped(KeyEvent ke) {}
    public void keyReleased(KeyEvent ke) {
        // Any key release clears it, including a non-arrow key.
        wantDir = 0; // Stop penguin after move if releasing key
    }
    
    /**
     * Arrow keys set wantDir, which run reads only when the penguin stands on a tile. Any key
     * during the intro (mode below 10) requests a new game, which run starts on the next tick.
     */
    public void keyPressed(KeyEvent ke) {
        switch(ke.getKeyCode()) {
            case KeyEvent.VK_UP: wantDir = 1; break;
            case KeyEvent.VK_DOWN: wantDir = 2; break;
            case KeyEvent.VK_LEFT: wantDir = 3; break;
            case KeyEvent.VK_RIGHT: wantDir = 4; break;
        }
        if(gameMode < 10)
            gameMode = 10;
    }

    public void mouseDragged(MouseEvent me) {}
    public void mouseMoved(MouseEvent me) {}
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    public void mouseReleased(MouseEvent me) {}
    public void mouseClicked(MouseEvent me) {}
    public void mousePressed(MouseEvent me) {
        // Get mouse data
        int x = me.getX();
        int y = me.getY();
        
        // A press inside the Exit box ends the thread, plays the click, calls the owner's clearUp
        // and hides the canvas.
        if((x > 137) && (y > 145) && (x < 158) && (y < 159)) {
            stop(); // Stop the game thread
            owner.click.stop();
            owner.click.play();
            owner.clearUp();
            setVisible(false);
            validate();
        }
        // Any press returns keyboard focus to the canvas.
        requestFocus(); // Sets focus to this canvas        
    }

    public void paint(Graphics g) {
        g.drawImage(background, 0, 0, this);
    }
    
    /**
     * Overridden so the default clear before painting is skipped; every frame comes whole from the
     * buffer.
     */
    public void update(Graphics g) {
        g.drawImage(background, 0, 0, this);
    }
}
