/*
 * Runs a side-scrolling shooter on a 160×160 AWT canvas. init cuts one sprite sheet into sprites
 * and 16-pixel blocks, then starts a thread whose run loop ticks about every 110 ms. Each tick
 * dispatches on gameMode (intro, hand-over, block-terrain level, enemy-wave level, death, game
 * over) and scrolls two 160×144 tile images that wrap into a 320-pixel loop. It then updates up to
 * ten objects kept in parallel static arrays and queues their sprites. The frame is composed in
 * backbuf, copied with the status bar into background, and painted; a static map mirrors the tiles
 * for collision tests, while the key and mouse handlers only set flags that the loop reads.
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
 * Nearly all game state is static, so it is shared by every instance and keeps its values across a
 * new init; the animation thread reads wantDir, fire and fBullets while the AWT event thread
 * writes the first two.
 */
class warpCanvas extends Canvas implements Runnable, MouseListener, KeyListener {
    Image warplogo;
    Image[] pieces = new Image[60];
    /**
     * background is the whole 160×160 screen including the 16-pixel status bar at y 144, backbuf
     * is the 160×144 playfield rebuilt each frame, and back1/back2 are the two halves of the
     * scrolling tile strip.
     */
    Image background;
    Image backbuf;
    Image back1;
    Image back2;
    Image life;
    Image flag;
    /**
     * Sixteen-pixel tiles indexed by the values stored in map, so a map entry and the tile drawn
     * for it always use the same number.
     */
    Image[] buildblocks = new Image[27];
    Graphics bg;
    Graphics bf;
    Graphics bg1;
    Graphics bg2;
    Color bright = new Color(0x7b, 0x8c, 0x5a);

    /**
     * Crop rectangles of the 60 sprites on the sheet, indexed by sprite number; the X, Y, W and H
     * tables are read together in init.
     */
    final static int[] spriteX = {0, 19, 38, 57, 73, 89, 105, 86, 114, 126, 114, 146, 142, 126, 0, 19, 38, 57, 73, 89, 105, 89, 105, 105, 124, 142, 135, 68, 89, 0, 18, 35, 51, 67, 113, 0, 16, 30, 44, 57, 81, 50, 68, 91, 0, 18, 37, 55, 70, 55, 70, 0, 25, 138, 116, 110, 142, 124, 106, 88};
    final static int[] spriteY = {0, 0, 0, 0, 0, 0, 0, 103, 0, 0, 12, 18, 0, 16, 19, 20, 17, 14, 16, 14, 24, 30, 16, 20, 36, 36, 54, 47, 46, 39, 39, 37, 37, 32, 44, 57, 57, 57, 53, 53, 32, 64, 69, 66, 93, 93, 92, 88, 88, 104, 104, 72, 72, 72, 74, 56, 88, 90, 90, 85};
    final static int[] spriteW = {19, 19, 19, 16, 16, 16, 9, 9, 12, 16, 12, 14, 18, 20, 19, 19, 19, 16, 16, 16, 19, 16, 9, 9, 18, 18, 25, 21, 21, 18, 17, 16, 15, 14, 11, 16, 14, 14, 13, 11, 8, 18, 19, 19, 18, 19, 18, 15, 16, 16, 15, 25, 25, 22, 22, 18, 18, 18, 18, 18};
    final static int[] spriteH = {18, 19, 17, 14, 16, 14, 10, 10, 12, 16, 12, 14, 18, 20, 20, 20, 20, 16, 16, 16, 20, 16, 4, 4, 18, 18, 18, 22, 20, 18, 18, 16, 15, 15, 12, 15, 15, 13, 11, 11, 9, 19, 19, 19, 21, 23, 25, 16, 16, 16, 16, 21, 20, 16, 16, 18, 18, 18, 18, 18};
    /**
     * Subtracted from an object's position in drawObjects, so the object's coordinates name a
     * point inside the sprite rather than its top-left corner.
     */
    final static int[] spriteOffX = {9, 9, 9, 8, 8, 8, 5, 5, 6, 8, 6, 7, 9, 10, 9, 9, 9, 8, 8, 8, 9, 8, 5, 5, 9, 9, 9, 8, 8, 9, 9, 8, 8, 7, 6, 8, 8, 7, 7, 6, 5, 9, 10, 10, 9, 9, 9, 8, 9, 9, 8, 12, 12, 11, 11, 9, 9, 9, 9, 9};
    final static int[] spriteOffY = {9, 9, 7, 8, 8, 6, 5, 5, 6, 8, 6, 7, 9, 10, 9, 9, 9, 8, 8, 8, 9, 8, 2, 2, 9, 9, 5, 11, 10, 9, 9, 8, 7, 7, 6, 8, 8, 7, 6, 6, 5, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 9, 9, 8, 8, 9, 9, 9, 9, 9};
    static Random random = new Random();

    final static String credits1 = "By Alex";
    final static String credits2 = "Doe";
    final static String gameOver = "GAME OVER";

    /**
     * Odd levels pick their row with level>>1: level 3 gives row 1, so backBlock is 7 and the five
     * blocks are levBlocks[3..7], that is 8, 9, 10, 11, 14.
     */
    final static int[] levBlocks = {1, 3, 6, 8, 9, 10, 11, 14, 17, 18, 21, 23, 24};
    final static int[] levBlockStart = {0, 3, 8};
    final static int[] levBlockNum = {3, 5, 5};
    final static int[] levBackground = {0, 7, 16};
    /**
     * Indexed by tile: 0 lets ships through, 1 is destroyed by a bullet and then replaced by the
     * tile two numbers higher, 2 stops bullets with a spark; anything above 0 kills the player on
     * contact.
     */
    final static int[] blockProperty = {0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0};
    /**
     * When a tile marked here is placed, the row below it gets the next tile number if that row
     * still holds the background.
     */
    final static boolean[] hasShadow = {false, true, false, true, false, false, false, false, false, false, false, true, false, false, true, false, false, false, true, false, false, true, false, false, false};

    /**
     * Read at levEnemies[level*2 + random bit]; level 1 spawns types 7 or 10, level 3 types 14 or
     * 15, level 5 types 16 or 17.
     */
    final static int[] levEnemies = {0, 0, 7, 10, 0, 0, 14, 15, 0, 0, 16, 17};
    final static int[] waveTypes = {0, 1, 0, 0, 1, 2, 0, 0, 2, 1, 3, 0}; // 0: straight, 1: zigzag, 2: shooting, 3: dodging
    /**
     * Kills needed to finish each wave; an even level L starts at wave 2L-4, and a 0 entry ends
     * that level, so level 2 plays waves 0 and 1 and stops at wave 2.
     */
    final static int[] toKill = {5, 5, 0, 0, 6, 5, 0, 0, 5, 7, 5, 0};
    /**
     * Indexed by 3*behaviour+oDir for wave ships, giving a sprite for each behaviour in each of
     * its three directions.
     */
    final static int[] waveShipLook = {24, 24, 24, 25, 25, 55, 56, 56, 56, 57, 58, 59};
    final static int[] duckLook = {43, 41, 42, 41, 44, 45, 46, 46, 46, 45, 44};


    /**
     * Sixteen entries per 16-pixel column of the 320-pixel loop: entry 0 and entry 10 of a column
     * hold tile 1 (property 2) as top and bottom walls, and entries 1 to 9 hold rows 0 to 8; a
     * cell is read as (oPos&0xff0)+1+(y>>4), and the 16 spare entries absorb reads just past the
     * last column.
     */
    static int[] map = new int[320 + 16];

    /**
     * initiated makes prepareIntro draw the status bar and Exit box only on its first call after
     * init.
     */
    static boolean loaded = false, initiated = false;
    static Thread game;
    Font f;
    FontMetrics fm;
    MediaTracker tracker;
    palmulator owner;
    /**
     * Holds the 7-character prefix "SCORE: "; drawScore cuts it back to that length before
     * appending the number.
     */
    static StringBuffer scoreBuf = new StringBuffer(14);

    /**
     * Deadline of the next frame; run sleeps until it and then sets it 110 ms ahead.
     */
    static long nextTime = System.currentTimeMillis();
    static long nowTime;

    static int[] toDraw = new int[25];
    /**
     * Scratch variables shared by every method; a method called from inside a loop must not change
     * that loop's counter, which is why addObject walks with freeSlot and standardEnemyStuff takes
     * its own idx parameter.
     */
    static int numDraw, idx, pos, val, slot, kindA, kindB;

    static int[] toMask = new int[60];
    static int numMask;

    static int dir;
    /**
     * wantDir is 0 for none, 1 for up and 2 for down; fire is a one-shot flag cleared when the
     * player's ship shoots.
     */
    static int wantDir, fire, lastDir, counter;
    /**
     * scX1 and scX2 are the screen x of back1 and back2, always 160 apart modulo 320; scY shifts
     * both down during the intro.
     */
    static int freeSlot, scX1, scX2, scY;

    /**
     * baseX is the loop position of the screen's left edge, 0 to 319; updateBase is the first row
     * entry of the column being rebuilt and updateScan the next queue entry to draw.
     */
    static int baseX, updateBase, updateScan;
    /**
     * The first three count the per-frame lists fBulNum, enNum and collNum; backBlock and blockNum
     * describe the current terrain level.
     */
    static int fBulCount, enCount, collCount, backBlock, blockNum;
    /**
     * Read and write indices of the expPos ring, both taken modulo 8; they are equal when no
     * explosion is waiting.
     */
    static int expA, expB;

    /**
     * fBullets counts the player's shots including their sparks, capped at two; enemies counts
     * live foes and is forced to 10 after a death to stop spawning.
     */
    static int fBullets, enemies, eBullets, wave, killed;
    /**
     * Three entries suffice because fBullets keeps at most two shots in flight.
     */
    static int[] fBulNum = new int[3];
    static int[] blockList = new int[10];
    static int[] enNum = new int[10];
    static int[] collNum = new int[10];
    /**
     * Per-frame sprite lists filled by addAnd and addOr and emptied at the top of each run tick;
     * each holds up to 20 sprites.
     */
    static int[] andX = new int[20];
    static int[] andY = new int[20];
    static int[] andT = new int[20];
    static int ands;
    static int[] orX = new int[20];
    static int[] orY = new int[20];
    static int[] orT = new int[20];
    static int ors;
    static int[] xorX = new int[20];
    static int[] xorY = new int[20];
    static int[] xorT = new int[20];
    static int xors;

    /**
     * 1 intro, 2 hand-over to play, 3 terrain level, 4 wave level, 9 death, 10 new game, 11 game
     * over; any other value makes run call prepareIntro.
     */
    static int gameMode;
    static int lives;
    static int score, newscore, level;

    /**
     * Ten object slots; oType 0 means free, and slot 0 is the player once play starts, which enemy
     * aiming and collision code rely on.
     */
    static int[] oDir = new int[10];
    static int[] oPos = new int[10];
    static int[] oX = new int[10];
    static int[] oY = new int[10];
    static int[] oType = new int[10];
    static int[] oExtra = new int[10];
    /**
     * Ring of map indices of blocks a bullet has hit, waiting to be redrawn as destroyed.
     */
    static int[] expPos = new int[8];
    /**
     * blockQ lists tile numbers still to draw for the newest column and blockPos their encoded
     * positions; -1 ends the queue.
     */
    static int[] blockQ = new int[10];
    static int[] blockPos = new int[10];
    static int[] blockStore = new int[10];


    /**
     * Keeps the owner, which later supplies the sprite sheet, font, sounds and clearUp.
     */
    public warpCanvas(palmulator m) {
        owner=m;
    }
    public void init() {
        // Loads images and registers listeners only while loaded is false; the screen reset and
        // new thread below run on every call.
        if (!loaded) {

            background=createImage(160,160);
            bg=background.getGraphics();
            backbuf=createImage(160,144);
            bf=backbuf.getGraphics();
            back1=createImage(160,144);
            bg1=back1.getGraphics();
            back2=createImage(160,144);
            bg2=back2.getGraphics();
            tracker=new MediaTracker(this);

            // MediaTracker ID 0 holds only the whole sheet, so the sheet is complete before any
            // crop is taken from it.
            Image all=owner.getImage(owner.getDocumentBase(),"warpdata.gif");
            tracker.addImage(all,0);
            try {
                tracker.waitForID(0);
            } catch (InterruptedException e) {}
            ImageProducer ip=all.getSource();

            for (idx=0;idx<60;idx++) {
                // Each sprite is its own crop of the sheet, registered under ID 1 so one wait
                // covers all of them.
                pieces[idx]=createImage(new FilteredImageSource(ip,new CropImageFilter(spriteX[idx],spriteY[idx],spriteW[idx],spriteH[idx])));
                tracker.addImage(pieces[idx],1);
            }
            for (idx=0;idx<27;idx++) {
                // Blocks sit in columns of 11 starting at x 160: block 25 is column 2, row 3, so
                // it is cut from (192,48).
                buildblocks[idx]=createImage(new FilteredImageSource(ip,new CropImageFilter(160+16*(idx/11), 16*(idx%11), 16, 16)));
                tracker.addImage(buildblocks[idx],1);
            }
            warplogo=createImage(new FilteredImageSource(ip,new CropImageFilter(0,120,120,61)));
            tracker.addImage(warplogo,1);
            life=createImage(new FilteredImageSource(ip,new CropImageFilter(120,120,15,15)));
            tracker.addImage(life,1);
            flag=createImage(new FilteredImageSource(ip,new CropImageFilter(120,135,9,13)));
            tracker.addImage(flag,1);

            // Waiting on ID 1 makes every sprite, block, the logo, life and flag drawable before
            // the thread starts.
            try {
                tracker.waitForID(1);
            } catch (InterruptedException e) {}

            f=owner.f;
            fm=owner.fm;
            bg.setFont(f);

            addMouseListener(this);
            addKeyListener(this);

            // Appended once; drawScore relies on these seven characters already being present.
            scoreBuf.append("SCORE: ");

        }
        // clear & draw background on screen
        bg.setColor(bright);
        bg.fillRect(0,0,160,160);
        // Clearing initiated and setting gameMode to 99 makes the new thread's first tick run
        // prepareIntro in full.
        initiated=false;
        gameMode=99;
        game=new Thread(this);
        game.start();
    }

    /**
     * Builds the title screen and the demo: repaints the status bar when needed, fills both scroll
     * images with blocks 25 and 26, draws logo, credits, three lives and the level flag into
     * place, and starts an intro ship that flies and shoots by itself.
     */
    public void prepareIntro() {
        if (!initiated) {
            initiated=true;
            bg.setColor(bright);
            bg.fillRect(0,144,160,16);
            bg.setColor(Color.black);
            bg.fillRect(0,0,160,144);
            bg.drawRoundRect(137,145,21,14,6,6);
            bg.drawString("Exit",141,156);
            // Asks for keyboard focus so arrow and fire keys reach keyPressed.
            requestFocus();
        }
        // Row 0 of both scroll images gets block 25 and rows 1 to 8 get block 26.
        for (idx=0;idx<10;idx++) {
            bg1.drawImage(buildblocks[25],16*idx,0,this);
            bg2.drawImage(buildblocks[25],16*idx,0,this);
        }
        for (pos=1;pos<9;pos++) {
            for (idx=0;idx<10;idx++) {
                bg1.drawImage(buildblocks[26],16*idx,16*pos,this);
                bg2.drawImage(buildblocks[26],16*idx,16*pos,this);
            }
        }

        bf.setColor(Color.black);
        bf.fillRect(0,0,160,144);
        bf.drawImage(warplogo,21,2,this);
        bf.setColor(bright);
        bf.setFont(f);
        bf.drawString(credits1,115,44);
        bf.drawString(credits2,115,54);

        for (idx=0;idx<3;idx++) {
            bg.drawImage(life,idx*16,145,this);
        }
        bg.drawImage(flag,115,146,this);

        // back1 starts at the left edge and back2 right after it, both 64 pixels down below the
        // logo.
        scX1=0;
        scX2=160;
        scY=64;
        for (idx=0;idx<10;idx++) oType[idx]=0;

        // All 320 map entries become tile 5, so nothing the intro objects touch counts as solid.
        for (idx=0;idx<320;idx++) map[idx]=5;
        fBullets=0;
        enemies=0;

        // The extra argument 3 becomes oExtra, the intro ship's vertical speed; slot 0 is free
        // after the loop above, so the ship takes slot 0.
        addObject(1,40,104,3);
        // Target y for the intro ship; case 1 of handleObjects moves it toward oDir until equal.
        oDir[0]=104;

        wantDir=0;
        fire=0;
        gameMode=1;
    }

    /**
     * Starts a game from the intro: resets lives, score and level, redraws the level number, and
     * sets gameMode 2 so the intro ship is steered into the player's place.
     */
    public void prepareGame() {
        lives=3;
        // score differs from newscore, which makes run call drawScore on the next tick and show 0.
        score=1;
        newscore=0;
        eBullets=0;
        level=1;
        bg.setColor(bright);
        bg.fillRect(124,144,12,16);
        bg.setColor(Color.black);
        bg.drawString(String.valueOf(level),126,156);

        gameMode=2;
        // The intro ship now moves 1 pixel per step toward y 72; its targets are 83+3n, so a
        // 1-pixel step always lands exactly on 72.
        oExtra[0]=1;
        oDir[0]=72;
        counter=0;
        wantDir=0;
        fire=0;
    }

    /**
     * Rewrites only the number after "SCORE: ", wiping the old digits first, and records the drawn
     * value so run skips this call until newscore changes.
     */
    public void drawScore() {
        scoreBuf.setLength(7);
        scoreBuf.append(newscore);
        bg.setColor(bright);
        // Blanks the digit area, which starts past the prefix drawn at x 49.
        bg.fillRect(78,145,37,14);
        bg.setColor(Color.black);
        bg.drawString(scoreBuf.toString(),49,156);

        score=newscore;
    }

    /**
     * Begins a new life on the current level: blacks out both scroll images, empties the map and
     * all object slots, and places a fresh player ship before fixLevelVariables picks the mode.
     */
    public void prepareLife() {
        bg1.setColor(Color.black);
        bg1.fillRect(0,0,160,144);
        bg2.setColor(Color.black);
        bg2.fillRect(0,0,160,144);

        for (idx=0;idx<320;idx++) map[idx]=5;
        for (idx=0;idx<10;idx++) oType[idx]=0;

        enemies=0;
        fBullets=0;
        eBullets=0;
        // An empty block queue stops case 3 from redrawing tiles left over from before the death.
        blockQ[0]=-1;
        updateScan=0;
        // Recomputed from scX2 so addObject below gets the right loop position.
        baseX=160-scX2;

        // All slots were just cleared, so the player lands in slot 0.
        addObject(3,16,72,0);
        fixLevelVariables();
    }

    /**
     * Sets up the level in level: odd levels get terrain tables and mode 3, even levels get their
     * first wave and mode 4; both restart counter and redraw the level number.
     */
    public void fixLevelVariables() {
        if ((level&1)==1) {
            // Discards explosions queued on the previous level.
            expA=expB;
            backBlock=levBackground[level>>1];
            blockNum=levBlockNum[level>>1];
            for (idx=0;idx<blockNum;idx++) blockList[idx]=levBlocks[levBlockStart[level>>1]+idx];
            gameMode=3;
        } else {
            // Level 2 starts at wave 0, level 4 at wave 4, level 6 at wave 8.
            wave=2*level-4;
            killed=0;
            gameMode=4;
        }
        // Counter restarts so per-level timing (column generation from 57, level end after 520,
        // spawns after 32 or 40) counts from here.
        counter=0;
        bg.setColor(bright);
        bg.fillRect(124,144,12,16);
        bg.setColor(Color.black);
        bg.drawString(""+level,126,156);
    }

    /**
     * Starts a new thread only when none is recorded, so a second call does not run two loops.
     */
    public void start() {
        if (game==null) {
            game=new Thread(this);
            game.start();
        }
    }

    /**
     * Halts the loop thread if it is alive and forgets it, so start can create a fresh one.
     */
    public void stop() {
        if (game!=null) {
            if (game.isAlive()) game.stop();
        }
        game=null;
    }

    /**
     * Endless frame loop: waits out the frame time, clears the sprite lists, runs the current
     * mode, then composes backbuf, copies it into background, updates the score, and asks for a
     * repaint.
     */
    public void run() {
        do {
            counter++;
            nowTime=System.currentTimeMillis();
            try {
                // Sleeps until the deadline but never less than 20 ms, even when the previous
                // frame ran long.
                Thread.sleep(Math.max(20,nextTime-nowTime));
            } catch (InterruptedException e) { }
            nextTime=System.currentTimeMillis()+110;

            // Sprite lists start empty each tick; handleObjects refills them.
            ors=0;
            ands=0;
            xors=0;

            switch (gameMode) {
              case 1: {
                // The intro scrolls 1 pixel per tick; play modes scroll 2.
                scroll(1);
                handleObjects();
                // Any key sets fire or wantDir, but play starts only on a tick where scX1 is a
                // multiple of 16.
                if ( ((scX1&0xf)==0) && (fire+wantDir>0) ) prepareGame();
                break;
              }
              case 2: {
                scroll(2);
                handleObjects();
                if (oType[0]==1) {
                    // The intro ship drifts left one pixel per tick while case 1 moves it to y 72;
                    // at (16,72) it is swapped for the player's ship.
                    if (oX[0]>16) oX[0]--;
                    if ((oX[0]==16) && (oY[0]==72)) {
                        // Freeing slot 0 first makes addObject give the new player ship slot 0
                        // again.
                        oType[0]=0;
                        addObject(3,16,72,0);
                    }
                }
                // Slides the tile images up from the intro offset of 64 to the top of the
                // playfield.
                if (scY>0) scY--;
                // Wipes one 16×18 strip per tick in the column just past the right edge, on
                // whichever image lies there; for scX1 = -34, x is (48>>4)<<4 = 48 and y is 9*14 =
                // 126, and the eight even values of scX1&0xe cover heights 0 to 143.
                if ((scX1>=-144) && (scX1<16)) {
                    idx=(14-scX1)>>4;
                    pos=9*(scX1&0xe);
                    bg2.fillRect(idx<<4,pos,16,18);
                } else {
                    idx=(14-scX2)>>4;
                    pos=9*(scX2&0xe);
                    bg1.fillRect(idx<<4,pos,16,18);
                }
                // After 64 ticks the hand-over ends and level 1 begins in mode 3.
                if (counter>63) fixLevelVariables();
                break;
              }
              case 3: {
                scroll(2);
                handleObjects();

                // Once per 16 pixels of scrolling a new map column is built one column beyond the
                // right edge.
                if ((scX1&0xe)==14) {
                    // new block time
                    updateScan=0;
                    // baseX+176 is one column past the screen edge; with baseX = 2 this gives 176,
                    // so slot is 11 and becomes 2049.
                    idx=((baseX+176)&0xff0)%320;
                    slot=idx>>4;
                    // fix for screen 2 in double base mode
                    if (slot>=10) slot+=2038;
                    
                    // Entry 0 of the column is the top wall.
                    map[idx]=1;
                    updateBase=idx+1;
                    // Only between ticks 57 and 449 do columns get blocks; before and after they
                    // are left empty.
                    if ((counter>56) && (counter<450)) {
                        // stick new block
                        for (val=0;val<9;val++) blockStore[val]=backBlock;
                        // Stops after exactly two accepted placements; a draw is accepted on a
                        // background row, or when a solid block would replace a non-solid,
                        // non-background tile such as a shadow.
                        for (val=0;val<2;) {
                            // The low 16 random bits give the row (idx%9) and, through idx>>>4,
                            // which of the level's blocks to use.
                            idx=random.nextInt()&0xffff;
                            pos=idx%9;
                            kindA=blockList[(idx>>>4)%blockNum];

                            if ( (blockStore[pos]==backBlock) || ((blockProperty[kindA]>0) && (blockProperty[blockStore[pos]]==0)) ) {
                                val++;
                                blockStore[pos]=kindA;
                                // A shadow only goes onto background, so it never covers a block
                                // placed by an earlier draw.
                                if (hasShadow[blockStore[pos]]) {
                                    if (blockStore[pos+1]==backBlock) blockStore[pos+1]=blockStore[pos]+1;
                                }
                            }
                        }

                        // Only cells whose tile changes are queued for drawing, each with slot
                        // plus 16 per row so the low nibble stays the column and the next nibble
                        // the row.
                        pos=0;
                        for (val=0;val<9;val++) {
                            if (map[updateBase+val]!=blockStore[val]) {
                                blockPos[pos]=slot;
                                blockQ[pos++]=blockStore[val];
                            }
                            map[updateBase+val]=blockStore[val];
                            slot+=16;
                        }
                    } else {
                        // just empty screen
                        val=slot;
                        // Same comparison as above, but every row is set to the background.
                        pos=0;
                        for (idx=0;idx<9;idx++) {
                            if (map[updateBase+idx]!=backBlock) {
                                blockPos[pos]=val;
                                blockQ[pos++]=backBlock;
                            }
                            map[updateBase+idx]=backBlock;
                            val+=16;
                        }
                    }

                    // reset rest of variable
                    while (pos<10) blockQ[pos++]=-1;
                    // Entry 10 of the column is the bottom wall.
                    map[updateBase+9]=1;
                    // The queue is drained one entry per tick and a column lasts eight ticks, so a
                    // ninth entry is drawn at once instead.
                    if (blockQ[8]>=0) {
                        idx=blockQ[8];
                        blockQ[8]=-1;
                        pos=blockPos[8];

                        // Positions from 2048 up belong to back2; pos&0xf is the column and
                        // pos&0xf0 already equals row*16.
                        if (pos<2048) {
                            bg1.drawImage(buildblocks[idx],16*(pos&0xf),(pos&0xf0),this);
                        } else {
                            bg2.drawImage(buildblocks[idx],16*(pos&0xf),(pos&0xf0),this);
                        }
                    }
                } else {
                    // something beside?
                    if (expA!=expB) {
                        // At most one queued explosion is handled per tick, and only on ticks that
                        // do not build a column.
                        newscore+=10;
                        idx=expPos[expA];
                        // Solid tiles become the tile two numbers higher, for example tile 3
                        // becomes tile 5, and the new tile is drawn in place.
                        if (blockProperty[map[idx]]>0) map[idx]+=2;
                        val=map[idx];
                        // map index 35 is column 2, row 2, so the tile goes to (32,32) on back1;
                        // indices from 160 belong to back2.
                        if (idx<160) bg1.drawImage(buildblocks[val],(idx&0xf0),((idx-1)&0xf)<<4,this);
                        else bg2.drawImage(buildblocks[val],(idx-160)&0xf0,((idx-1)&0xf)<<4,this);
                        expA=(expA+1)&7;
                    } else {
                
                        // Spawns happen halfway between column builds, at most two enemies at
                        // once, on about half the chances, and only after tick 32.
                        if ((scX1&0xe)==8) {
                            // spawn enemy?
                            idx=random.nextInt();
                            pos=(idx>>>4)%9;

                            // blockStore still holds the newest column, so an enemy appears only
                            // on a row that is passable there.
                            if ((enemies<2) && ((idx&4)==0) && (counter>32) && (blockProperty[blockStore[pos]]==0)) {
                                // x 176 places the enemy one column beyond the right edge, the
                                // column just built.
                                addObject(levEnemies[level*2+((idx>>>8)&1)],176,8+16*pos,0);
                                enemies++;
                            }
                        }
                    }
                }

                // When the queue is empty there is nothing to draw; the level ends here after tick
                // 520 on a column boundary, about 140 pixels after the last blocks appeared.
                if (blockQ[updateScan]<0) {
                    updateScan=0;
                    if ((counter>520) && ((scX1&0xe)==0)) {
                        level++;
                        fixLevelVariables();
                    }
                    break;
                }
                // Draws one queued tile per tick and clears its entry so it is not drawn twice.
                idx=blockQ[updateScan];
                blockQ[updateScan]=-1;
                pos=blockPos[updateScan++];
                if (pos<2048) bg1.drawImage(buildblocks[idx],16*(pos&0xf),(pos&0xf0),this);
                else bg2.drawImage(buildblocks[idx],16*(pos&0xf),(pos&0xf0),this);
                break;
              }
              case 4: {   // new wave
                scroll(2);
                // For the first 168 ticks the same wiping as mode 2 runs, and each new column's
                // rows are set back to tile 5 in the map.
                if (counter<169) {
                    if ((scX1>=-144) && (scX1<16)) {
                        idx=(14-scX1)&0xf0;
                        pos=9*(scX1&0xe);
                        bg2.fillRect(idx,pos,16,18);
                    } else {
                        idx=(14-scX2)&0xf0;
                        pos=9*(scX2&0xe);
                        bg1.fillRect(idx,pos,16,18);
                    }
                    if ((scX1&0xe)==14) {
                        updateBase=((baseX+176)&0xff0)%320;
                        for (idx=1;idx<10;idx++) map[updateBase+idx]=5;
                    }
                }
                // A wave whose toKill is 0 ends the level on the next 16-pixel boundary; after
                // level 6 play returns to level 1.
                if (((scX1&0xe)==0) && (toKill[wave]==0)) {
                    // end screen
                        level++;
                        if (level==7) level=1;
                        fixLevelVariables();
                } else {
                    // Spawns one wave ship every 32 pixels of scrolling, after tick 40, until the
                    // live and killed ships reach the wave's quota; the row is counter%9 and the
                    // wave's behaviour becomes oExtra.
                    if (((scX1&0x1f)==8) && (counter>40) && (enemies+killed<toKill[wave])) {
                // spawn enemy?
                        addObject(13,176,8+16*(counter%9),waveTypes[wave]);
                        enemies++;
                    }
                }
                handleObjects();
                break;
              }
              case 9: {   // died
                // Lives count down from 3 to -1, so the player gets four ships; the icon at
                // lives*16 is erased, e.g. going from 3 to 2 erases the one at x 32.
                lives--;
                bg.setColor(bright);
                bg.fillRect(lives*16,144,16,16);
                // With lives below zero, GAME OVER is centred in a black box on backbuf and stays
                // up for 51 ticks before the intro restarts.
                if (lives<0) {
                    bf.setColor(Color.black);
                    bf.fillRect(44,60,72,24);
                    bf.setColor(bright);
                    bf.drawString(gameOver,80-fm.stringWidth(gameOver)/2,76);

                    counter=0;
                    gameMode=11;
                } else {
                    // Otherwise the current level restarts with the map and objects cleared.
                    prepareLife();
                }
                break;
              }
              case 10: {
                prepareGame();
                break;
              }
              case 11: {   // game over
                if (counter>50) gameMode=99;
                break;
              }
              // Any other mode, including the 99 set by init and by game over, rebuilds the intro.
              default: {
                prepareIntro();
              }
            }

            // Modes 9 and up leave backbuf's tiles unchanged, so the game-over box is not painted
            // over.
            if (gameMode<9) {
                bf.drawImage(back1,scX1,scY,this);
                bf.drawImage(back2,scX2,scY,this);
            }

            // Sprites are drawn over the tiles each tick, then the whole playfield goes into
            // background above the status bar.
            drawObjects();
            bg.drawImage(backbuf,0,0,this);
            // The score is redrawn only on ticks where newscore changed.
            if (newscore!=score) drawScore();
            repaint();
        } while (true);
    }

    /**
     * Moves both tile images left and wraps each that goes past -159 by 320, so they keep taking
     * turns; baseX then follows scX2, e.g. scX2 = 158 gives baseX 2.
     */
    public void scroll(int amount) {
        scX1-=amount;
        scX2-=amount;
        if (scX1<-159) scX1+=320;
        if (scX2<-159) scX2+=320;
        baseX=160-scX2;
    }

    /**
     * Steps every object in its slot's behaviour, queues its sprites, and builds the lists of live
     * player shots (fBulNum), shootable enemies (enNum) and things that hurt the player (collNum),
     * then resolves collisions from those lists.
     */
    public void handleObjects() {
        fBulCount=0;
        enCount=0;
        collCount=0;

        for (idx=0;idx<10;idx++) {
            switch (oType[idx]) {
              case 1: {    // intro ship
                val=random.nextInt();
                // The same random value gives a 1-in-8 chance to shoot (two intro bullets at most)
                // and a 1-in-8 chance to pick a new target.
                if (((val&0x1c)==0) && (fBullets<2) && (gameMode==1)) {
                    addObject(2,oX[idx]+8,oY[idx],0);
                    fBullets++;
                }
                // Targets are 83 to 128 in steps of 3, so with speed 3 from y 104 the ship always
                // reaches one exactly.
                if (((val&0x70)==0) && (gameMode==1)) oDir[idx]=83+3*(val&0xf);
                // Moves toward the target by oExtra pixels and picks and/or sprites for climbing,
                // sinking or level flight.
                if (oY[idx]<oDir[idx]) {
                    oY[idx]+=oExtra[idx];
                    addAnd(idx,3);
                    addOr(idx,0);
                } else if (oY[idx]>oDir[idx]) {
                    oY[idx]-=oExtra[idx];
                    addAnd(idx,5);
                    addOr(idx,2);
                } else {
                    addAnd(idx,4);
                    addOr(idx,1);
                }
                break;
              }
              case 2: {    // friendly bullet
                oX[idx]+=8;
                if ((counter&1)==0) {
                    addAnd(idx,6);
                } else {
                    addAnd(idx,7);
                }
                // Intro bullets vanish past the right edge and free their count.
                if (oX[idx]>160) {
                    oType[idx]=0;
                    fBullets--;
                }
                break;
              }
              case 3: {    // friendly ship
                // The ship stays put on screen while the world scrolls 2, so its loop position
                // advances 2 per tick.
                oPos[idx]=(oPos[idx]+2)%320;
                // fire is only cleared when a shot is taken, so a press made with two shots out
                // waits until one is gone.
                if ((fire>0) && (fBullets<2)) {
                    fire=0;
                    addObject(4,oX[idx]+8,oY[idx],0);
                    fBullets++;

                    owner.click.stop();
                    owner.click.play();
                }
                // Vertical speed is 4, so moving between row centres takes four ticks.
                if (oDir[idx]==2) {
                    oY[idx]+=4;
                    addAnd(idx,3);
                    addOr(idx,0);
                } else if (oDir[idx]==1) {
                    oY[idx]-=4;
                    addAnd(idx,5);
                    addOr(idx,2);
                } else {
                    addAnd(idx,4);
                    addOr(idx,1);
                }

                // Direction is chosen only at row centres (y 8, 24, ... 136); up needs y above 8
                // and down y below 136, keeping the ship on rows 0 to 8; after this it tests its
                // own map cell, e.g. oPos 40, y 72 reads map[32+1+4] = map[37].
                if ((oY[idx]&0xf)==8) {
                    if ((wantDir==1) && (oY[idx]>8)) oDir[idx]=1;
                    else if ((wantDir==2) && (oY[idx]<136)) oDir[idx]=2;
                    else oDir[idx]=0;
                    wantDir=0;
                }

                // check safe
                if (blockProperty[map[((oPos[idx]&0xff0)+1+(oY[idx]>>4))]]>0) destroyShip();

                break;
              }
              case 4: {    // friendly bullet in air 
                oX[idx]+=8;
                // The shot moves 8 on screen while the world scrolls 2, so its loop position moves
                // 10.
                oPos[idx]=(oPos[idx]+10)%320;
                if ((counter&1)==0) {
                    addAnd(idx,6);
                } else {
                    addAnd(idx,7);
                }
                if (oX[idx]>159) {
                    oType[idx]=0;
                    fBullets--;
                } else {
                    // check collisions
                    val=(oPos[idx]&0xff0);
                    // Tests the cells under the shot's top and bottom edges; at y 76 these are
                    // rows 70>>4 = 4 and 82>>4 = 5.
                    pos=val+1+((oY[idx]-6)>>4);
                    val+=1+((oY[idx]+6)>>4);

                    kindA=blockProperty[map[pos]];
                    kindB=blockProperty[map[val]];

                    // Property 2 turns the shot into a spark using sprites 8 and 9; property 1
                    // turns it into an explosion using sprites 10 to 13 and queues the hit cell
                    // for mode 3 to destroy.
                    if ((kindA==2) || (kindB==2)) {
                        oType[idx]=5;
                        oExtra[idx]=8;

                        owner.click.stop();
                        owner.click.play();

                    } else if (kindA==1) {
                        oType[idx]=6;
                        oExtra[idx]=10;
                        expPos[expB]=pos;
                        expB=(expB+1)&7;

                        owner.beep.stop();
                        owner.beep.play();

                    } else if (kindB==1) {
                        oType[idx]=6;
                        oExtra[idx]=10;
                        expPos[expB]=val;
                        expB=(expB+1)&7;

                        owner.beep.stop();
                        owner.beep.play();

                    } else {
                        // uninteresting 
                        fBulNum[fBulCount++]=idx;

                    }
                }

                break;
              }
              case 5: {    // friendly spark 1
                // Sparks drift with the scroll, show sprite oExtra, and release their fBullets
                // count when the animation ends.
                oX[idx]-=2;
                addAnd(idx,oExtra[idx]);
                oExtra[idx]++;
                if (oExtra[idx]>9) {
                    oType[idx]=0;
                    fBullets--;
                }

                break;
              }
              case 6: {    // friendly spark 2
                oX[idx]-=2;
                addAnd(idx,oExtra[idx]);
                oExtra[idx]++;
                if (oExtra[idx]>13) {
                    oType[idx]=0;
                    fBullets--;
                }

                break;
              }
              case 7: {    // enemy dropper
                oX[idx]-=2;
                // Decisions are made only when the enemy is at a cell centre in both directions.
                if (((oPos[idx]&0xf)==8) && ((oY[idx]&0xf)==8)) {
                    // floor check?
                    pos=(oPos[idx]&0xff0)+1+(oY[idx]>>4);
                    // (pos+304)%320 is the same row one column to the left, the cell the enemy is
                    // moving into; pos 5 gives 309.
                    val=(pos+304)%320;
                    // If that cell is open the enemy moves left through the world (oDir 3);
                    // otherwise it turns up or down, chosen by bit 3 of counter.
                    if (blockProperty[map[val]]==0) {
                        oDir[idx]=3;
                    } else {
                        if ((oDir[idx]==0) || (oDir[idx]==3)) oDir[idx]=1+((counter&8)>>3);
                    }
                    // vertical check
                    if (((oDir[idx]==1) && (blockProperty[map[pos-1]]>0)) ||
                        ((oDir[idx]==2) && (blockProperty[map[pos+1]]>0)) ) oDir[idx]=0;
                }
                // oDir 3 adds 2 more pixels per tick and moves the loop position back 2, since
                // (x+318)%320 is x-2 wrapped.
                if (oDir[idx]==3) {
                    oX[idx]-=2;
                    oPos[idx]=(oPos[idx]+318)%320;
                } else if (oDir[idx]==1) {
                    oY[idx]-=2;
                } else if (oDir[idx]==2) {
                    oY[idx]+=2;
                }
                // Sprites cycle through three frames with counter%3.
                addOr(idx,14+counter%3);
                addAnd(idx,17+counter%3);

                standardEnemyStuff(idx);

                break;
              }
              case 8: {    // ship debris
                // After destroyShip, oDir and oPos hold this piece's x and y speed rather than a
                // direction and position.
                oX[idx]+=oDir[idx];
                oY[idx]+=oPos[idx];

                addAnd(idx,oExtra[idx]);
                // The sprite advances every other tick from 10 to 13, then the piece becomes a
                // waiting type 9.
                if ((counter&1)==0) oExtra[idx]++;

                if (oExtra[idx]>13) oType[idx]=9;
                break;
              }
              case 9: {    // die
                oExtra[idx]++;

                // About 27 ticks after a piece stops being drawn, gameMode 9 takes the death path
                // in run.
                if (oExtra[idx]>40) {
                    gameMode=9;
                }
                break;
              }
              case 10: {    // enemy crawler
                oX[idx]-=2;
                // Like type 7, but it never moves left through the world; it only changes row at
                // row centres and stops against solid cells.
                if ((oY[idx]&0xf)==8) {
                    // check floor?
                    pos=(oPos[idx]&0xff0)+1+(oY[idx]>>4);

                    if (oDir[idx]==0) oDir[idx]=1+((counter&8)>>3);
                    // vertical check
                    if (((oDir[idx]==1) && (blockProperty[map[pos-1]]>0)) ||
                        ((oDir[idx]==2) && (blockProperty[map[pos+1]]>0)) ) oDir[idx]=0;
                }
                if (oDir[idx]==1) {
                    oY[idx]-=2;
                } else if (oDir[idx]==2) {
                    oY[idx]+=2;
                }
                // Shoots when the player is within 16 pixels vertically and no enemy shot is out;
                // type 11 moves left 8 per tick.
                if ((eBullets<1) && (oY[0]-oY[idx]<16) && (oY[idx]-oY[0]<16)) {
                    eBullets++;
                    addObject(11,oX[idx]-8,oY[idx],1);
                    owner.click.stop();
                    owner.click.play();
                }
                addOr(idx,20);
                addAnd(idx,21);

                standardEnemyStuff(idx);

                break;
              }
              case 11: { // enemy bullet
                oX[idx]-=8;
                // Eight pixels left on screen plus the scroll means 6 back in the world:
                // (x+314)%320 is x-6.
                oPos[idx]=(oPos[idx]+314)%320;
                if ((counter&1)==0) {
                    addAnd(idx,22);
                } else {
                    addAnd(idx,23);
                }
                if (oX[idx]<0) {
                    oType[idx]=0;
                    eBullets--;
                } else {
                    // Hitting a solid cell gives a spark with sprites 8 and 9; otherwise the shot
                    // can hit the player.
                    if (blockProperty[map[((oPos[idx]&0xff0)+1+(oY[idx]>>4))]]>0) {
                        oType[idx]=12;
                        oExtra[idx]=8;

                        owner.click.stop();
                        owner.click.play();
                    } else {
                        collNum[collCount++]=idx;
                    }
                }

                break;
              }
              case 12: { // enemy spark
                oX[idx]-=2;
                addAnd(idx,oExtra[idx]);
                oExtra[idx]++;
                if (oExtra[idx]>9) {
                    oType[idx]=0;
                    eBullets--;
                }

                break;
              }
              case 13: {   // enemy wave
                // Wave ships share the scroll drift; oExtra is the behaviour from waveTypes.
                oX[idx]-=2;
                switch (oExtra[idx]) {
                  case 0: { 
                    // Straight ships move 3 per tick in total.
                    oX[idx]-=1;
                    break;
                  }
                  case 1: {   // line wave move
                    // The first direction comes from bit 5 of counter; oDir 1 gives -4 pixels and
                    // oDir 2 gives +4, and the direction flips when y leaves 8..136.
                    if (oDir[idx]==0) oDir[idx]=1+((counter&0x20)>>5);
                    oY[idx]+=(oDir[idx]<<3)-12;
                    if ((oY[idx]<8) || (oY[idx]>136)) oDir[idx]=3-oDir[idx];
                    break;
                  }
                  case 2: { // line wave shoot
                    if ((eBullets<1) && (oY[0]-oY[idx]<16) && (oY[idx]-oY[0]<16)) {
                        eBullets++;
                        addObject(11,oX[idx]-8,oY[idx],1);
                        owner.click.stop();
                        owner.click.play();
                    }
                    break;
                  }
                  case 3: { // fall wave look
                    // Dodging ships decide at row centres: a player shot to their left within 16
                    // pixels vertically pushes them away from it, down if the shot is above, up
                    // otherwise, and at the top or bottom row they go the only open way.
                    if ((oY[idx]&0xe)==8) {
                        oDir[idx]=0;
                        for (pos=0;pos<2;pos++) {
                            val=fBulNum[pos];
                            if ((oType[val]==4) && (oX[val]<oX[idx]) &&
                                (oY[val]-oY[idx]<16) && (oY[idx]-oY[val]<16)) {
                                if (oY[val]<oY[idx]) oDir[idx]=2;
                                else oDir[idx]=1;

                                if (oY[idx]==8) oDir[idx]=2;
                                else if (oY[idx]==136) oDir[idx]=1;
                            }
                        }
                    }
                    // Same 4-pixel steps as the zigzag wave.
                    if (oDir[idx]!=0) oY[idx]+=(oDir[idx]<<3)-12;
                    break;
                  }
                }
                // Picks the sprite from the behaviour and direction, e.g. behaviour 1 moving down
                // uses waveShipLook[5].
                addAnd(idx,waveShipLook[3*oExtra[idx]+oDir[idx]]);

                standardEnemyStuff(idx);

                break;
              }
              case 14: { // enemy dragonfly
                // Six pixels per tick including the scroll, with a two-frame flap.
                oX[idx]-=6;
                addOr(idx,26);
                addAnd(idx,27+(counter&1));

                standardEnemyStuff(idx);

                break;
              }
              case 15: { // enemy bug
                oX[idx]-=2;
                // Hidden state: while its cell is not the background it jumps to a random row (y 8
                // to 136); once on background it starts to rise.
                if (oExtra[idx]==0) {
                    // floor check
                    if (map[(oPos[idx]&0xff0)+1+(oY[idx]>>4)]!=backBlock) {
                        oY[idx]=8+(((random.nextInt()&0xffff)%9)<<4);
                    } else {
                        oExtra[idx]=1;
                    } 
                } else {
                    // Sprite runs 33 down to 29 for oExtra 1 to 5, holds 29 to 12, then 29 up to
                    // 34 for 13 to 18.
                    if (oExtra[idx]<6) {
                        pos=34-oExtra[idx];
                    } else if (oExtra[idx]>12) {
                        pos=16+oExtra[idx];
                    } else {
                        pos=29;
                    }
                    addOr(idx,pos);
                    addAnd(idx,pos+6);

                    oExtra[idx]++;
                    // After 18 ticks it hides again, parked at y 152 below the playfield.
                    if (oExtra[idx]>18) {
                        oExtra[idx]=0;
                        oY[idx]=152;
                    }

                    // Only a showing bug can be shot or hurt the player.
                    enNum[enCount++]=idx;
                    collNum[collCount++]=idx;
                }
                // Removed later than other enemies (x below -12) because it does not use
                // standardEnemyStuff.
                if (oX[idx]<-12) {
                    oType[idx]=0;
                    enemies--;
                }

                break;
              }
              case 16: { // enemy duck
                oX[idx]-=2;

                // Bounces between y -10 and 154 at 5 pixels per tick, leaving the playfield at
                // both ends.
                if (oDir[idx]==0) {
                    oY[idx]-=5;
                    addOr(idx,51);
                    addAnd(idx,53);
                    if (oY[idx]<-10) oDir[idx]=1;
                } else {
                    oY[idx]+=5;
                    addOr(idx,52);
                    addAnd(idx,54);
                    if (oY[idx]>154) oDir[idx]=0;
                }

                standardEnemyStuff(idx);

                break;
              }
              case 17: { // enemy snake
                // Normal crawl: 4 pixels per tick, 2 back in the world, sprite from
                // duckLook[0..3].
                if (oExtra[idx]==0) {
                    oX[idx]-=4;
                    oPos[idx]=(oPos[idx]+318)%320;
                    pos=duckLook[counter&3];
                    addOr(idx,pos);
                    addAnd(idx,pos+6);
                } else {
                    oX[idx]-=6;
                    // Lunge: 6 pixels per tick for eight ticks; after the decrement oExtra runs 7
                    // to 0, so duckLook is read at 10 down to 3.
                    oPos[idx]=(oPos[idx]+316)%320;
                    oExtra[idx]--;
                    pos=duckLook[oExtra[idx]+3];
                    addOr(idx,pos);
                    pos+=6;
                    // Caps the and-sprite at 50, the last one this table pair uses.
                    if (pos>50) pos=50;
                    addAnd(idx,pos);
                }

                // floor/side check
                if ((oPos[idx]&0xf)==8) {
                    // At a column centre a solid cell ahead or at its own spot starts an 8-tick
                    // lunge.
                    if (oExtra[idx]==0) {
                        pos=(oPos[idx]&0xff0)+1+(oY[idx]>>4);
                        val=(pos+304)%320;
                        if ( (blockProperty[map[val]]>0) || (blockProperty[map[pos]]>0) ) oExtra[idx]=8;
                    }
                }

                standardEnemyStuff(idx);

                break;
              }
            }
        }

        // bullet-enemy collisions
        for (idx=0;idx<fBulCount;idx++) {
            // A shot and an enemy collide when both axes differ by less than 16.
            for (pos=0;pos<enCount;pos++) {
                val=fBulNum[idx];
                slot=enNum[pos];
    
                // Moving the shot to x 1000 keeps the remaining enemies in this inner loop from
                // matching it, so one shot kills one enemy.
                if ((oX[val]-oX[slot]<16) && (oY[val]-oY[slot]<16) && (oX[slot]-oX[val]<16) && (oY[slot]-oY[val]<16)) {
                    // ding dong the bullet is dead
                    oX[val]=1000;
                    // Only wave ships count toward the wave quota; reaching it moves to the next
                    // wave.
                    if (oType[slot]==13) {
                        // one more enemy in the enemy wave is dead
                            killed++;
                            if (killed==toKill[wave]) {
                                wave++;
                                killed=0;
                            }
                    }
                    // The enemy becomes an explosion of type 6, whose end decrements fBullets;
                    // that balances freeing the shot's slot here without decrementing it.
                    oType[slot]=6;
                    oExtra[slot]=10;
                    oType[val]=0; 
                    enemies--;

                    owner.beep.stop();
                    owner.beep.play();
                    newscore+=25;
                }
            }
        }
        // Anything in collNum within 12 pixels on both axes of slot 0 kills the player.
        for (idx=0;idx<collCount;idx++) {
            val=collNum[idx];
            if ((oX[val]-oX[0]<12) && (oY[val]-oY[0]<12) && (oX[0]-oX[val]<12) && (oY[0]-oY[val]<12)) {
                destroyShip();
                // Setting idx to 10 ends the loop, since collCount is at most 10, so the ship is
                // destroyed only once.
                idx=10;
            }
        }
    }

    /**
     * Removes an enemy once it is 9 pixels past the left edge; otherwise enters it in the
     * shootable and harmful lists for this tick.
     */
    public void standardEnemyStuff(int idx) {
        if (oX[idx]<-9) {
            oType[idx]=0;
            enemies--;
        } else {
            enNum[enCount++]=idx;
            collNum[collCount++]=idx;
        }
    }

    /**
     * Replaces the player with five debris pieces in slots 0 to 4 and clears slots 5 to 9.
     */
    public void destroyShip() {
        // enemies set to 10 blocks spawning in both level modes until prepareLife resets it.
        enemies=10;
        for (pos=5;pos<10;pos++) oType[pos]=0;
        for (pos=0;pos<5;pos++) {
            oType[pos]=8;
            oExtra[pos]=10;
            oX[pos]=oX[0];
            oY[pos]=oY[0];
            val=random.nextInt();
            // x speed -6 to 9 and y speed -4 to 3, from separate bits of one random value.
            oDir[pos]=(val&0xf)-6;
            oPos[pos]=((val>>4)&7)-4;
        }
        owner.click.stop();
        owner.click.play();
    }

    /**
     * Record a sprite number at the object's current position; addOr entries are drawn first, so
     * addAnd sprites appear on top of them.
     */
    public void addAnd(int in, int which) { andX[ands]=oX[in]; andY[ands]=oY[in]; andT[ands++]=which; } 
    public void addOr(int in, int which) { orX[ors]=oX[in]; orY[ors]=oY[in]; orT[ors++]=which; } 

    /**
     * Draws the or-list and then the and-list into backbuf, each sprite offset by its
     * spriteOffX/spriteOffY.
     */
    public void drawObjects() {
        for (idx=0;idx<ors;) {
            pos=orX[idx]; val=orY[idx]; slot=orT[idx++];
            pos-=spriteOffX[slot];
            val-=spriteOffY[slot];
            bf.drawImage(pieces[slot],pos,val,this);
        }
        for (idx=0;idx<ands;) {
            pos=andX[idx]; val=andY[idx]; slot=andT[idx++];
            pos-=spriteOffX[slot];
            val-=spriteOffY[slot];
            bf.drawImage(pieces[slot],pos,val,this);
        }
    }

    /**
     * Puts an object in the lowest free slot, with direction 0 and the given extra value; its loop
     * position is baseX plus x, so with baseX 2 an object at x 176 gets 178.
     */
    public void addObject(int what, int whereX, int whereY, int extra) {
        freeSlot=0;
        while (oType[freeSlot]!=0) freeSlot++;
        oType[freeSlot]=what;
        oX[freeSlot]=whereX;
        oY[freeSlot]=whereY;
        oDir[freeSlot]=0;
        oExtra[freeSlot]=extra;
        oPos[freeSlot]=((baseX+whereX)&0xfff)%320;
    }

    public void keyTyped(KeyEvent k) { }
    public void keyReleased(KeyEvent k) { }
    /**
     * Only sets flags; the game thread acts on them on its next tick.
     */
    public void keyPressed(KeyEvent k) {
        switch (k.getKeyCode()) {
          // The up and down arrows set a move that is taken at the next row. Any other key fires
          // if fewer than two bullets are out.
          case KeyEvent.VK_UP: wantDir=1; break;
          case KeyEvent.VK_DOWN: wantDir=2; break;
          // In the intro, shots from the demo ship count toward fBullets, so a key press can be
          // ignored while two are out.
          default: if (fBullets<2) fire=1;
        }
    }
    public void mouseDragged(MouseEvent m) { }
    public void mouseMoved(MouseEvent m) { }
    public void mouseReleased(MouseEvent m) { }
    public void mouseEntered(MouseEvent m) { }
    public void mouseExited(MouseEvent m) { }
    public void mouseClicked(MouseEvent m) { }
    /**
     * A press inside the Exit box drawn by prepareIntro stops the loop, plays a click, calls the
     * owner's clearUp and hides the canvas; any other press just takes focus back.
     */
    public void mousePressed(MouseEvent m) {
        int x=m.getX(),y=m.getY();

        if ((x>137) && (y>145) && (x<158) && (y<159)) {
            stop();
            owner.click.stop();
            owner.click.play();
            owner.clearUp();
            setVisible(false);
            validate();
        }
        requestFocus();
    }

    /**
     * The game thread draws everything into background, so painting only copies that image.
     */
    public void paint(Graphics g) {
        g.drawImage(background,0,0,this);
    }
    /**
     * Overrides AWT's default update, which clears the component before painting, so each frame is
     * just one image copy.
     */
    public void update(Graphics g) {
        g.drawImage(background,0,0,this);
    }
}
