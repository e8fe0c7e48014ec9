/*
 * Runs a tile-maze action game on a FullCanvas: a worker thread in run advances the int state and
 * every unit about every 100 ms and requests repaint, paint draws the screen that state selects,
 * and the key and menu handlers feed inputKey and state changes back in. Units live in parallel
 * arrays indexed by slot, and slot 0 is always the player. Non-player units steer by the distance
 * grid that computeDistances builds and that propagateDistances widens one wave per play frame.
 * resetLevel must run before play, since it loads the map, rebuilds distance, gateCells and
 * activeUnits and frees every slot but 0.
 */
package dungeon;

import common.Menu;
import common.MenuListener;
import common.ScoreStore;
import common.Sprite;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own Runnable and MenuListener, so one object is the game loop, the key handler and
 * the target of menu callbacks.
 */
public class DungeonCanvas extends FullCanvas implements MenuListener, Runnable {
    int hitFlash;
    /**
     * Built in createMenu with this canvas as both host and listener; onMenuItem receives the
     * chosen index.
     */
    public Menu menu;
    boolean running;
    /**
     * Minimap mode, cycled by the '0' key: 0 hides it, 1 draws a filled panel, 2 draws only its
     * outline. resetLevel sets 1 at every level start.
     */
    int mapMode;
    /**
     * Picture for the non-play screens. Each draw method loads its own file when this is null, so
     * state changes that switch screens set it to null first.
     */
    Image overlayImage;
    /**
     * Counters that drawIntro advances by one per paint: introX moves the walking sprite and
     * introY is the visible height of introTextImage.
     */
    int introX;
    int introY;
    Image introPlayerImage;
    Image introTextImage;
    Sprite introSprite;
    /**
     * Number of map tile cells at the start of the sprite sheet. loadAssets cuts exactly these,
     * and drawUnits adds this count to a sprite number to find its cell.
     */
    int tileCount;
    int lineSpacing;
    /**
     * Pixel edge of one map cell and one sprite; unit coordinates are pixels and divide by this to
     * give a cell.
     */
    int tileSize;
    /**
     * Height of the bottom HUD strip; drawMinimap keeps the panel above it.
     */
    int hudBarHeight;
    int mapCols;
    int mapRows;
    /**
     * Cell the player must reach to clear the level; walking units that reach it with distance 0
     * leave the map.
     */
    int exitCol;
    int exitRow;
    int startCol;
    int startRow;
    /**
     * Sprite number given to slot 0 at start. Because it is a heroFrames entry, interactAhead can
     * read the starting facing from it.
     */
    int startDir;
    /**
     * Top-left corner of the minimap panel, chosen each frame in drawMinimap on the side away from
     * the player.
     */
    int viewX;
    int viewY;
    /**
     * Minimap pixels per map cell, kept between 1 and 5 by the '#' and '*' keys.
     */
    int zoom;
    int minimapScale;
    /**
     * Pixel range, in both axes, within which a state-5 unit catches a state-3 or state-4 unit.
     */
    int chaseDist;
    /**
     * Pixel range, in both axes, within which a state-5 unit ends the player's life.
     */
    int nearDist;
    /**
     * Starting and full value of timeLeft, and the divisor that scales the HUD bar.
     */
    int maxTime;
    long frameMillis;
    int[] tileKind;
    /**
     * Four walk frames per direction, in direction-code order left, right, down, up. A frame is
     * picked as ((dir - 1) << 2) + (tick & 3), so each cycle runs a, b, c, b; girlFrames and
     * demonFrames use the same layout.
     */
    int[] heroFrames;
    int[] girlFrames;
    int[] demonFrames;
    /**
     * Blade sprite per direction code 1 to 4, indexed by direction - 1. swingSprites gives the
     * player's pose for the same swing.
     */
    int[] attackSprites;
    int[] swingSprites;
    /**
     * Frames a new state-5 unit shows, one per frame, while its unitDir is 5.
     */
    int[] riseSprites;
    /**
     * Alternating frames, and the starting timer, for a state-3 unit standing with unitDir 5
     * before it walks.
     */
    int[] cheerSprites;
    int cheerTime;
    /**
     * Frame and frame count for state 9, after which the unit walks on as state 4.
     */
    int stunSprite;
    int stunTime;
    /**
     * Tile numbers written over a kind-1 tile that the player steps on and over a kind-2 tile that
     * the wave opens.
     */
    int floorTile;
    int openTile;
    /**
     * Kind-4 tile numbers. A tile's position here, times 3, is where its slice of switchTiles
     * starts.
     */
    int[] keyTiles;
    int[] switchTiles;
    int[] celebrateSprites;
    /**
     * Number of frames that states 7 and 8 last before they end.
     */
    int celebrateFrames;
    int[] hitSprites;
    int[] gameOverSprites;
    /**
     * Each map holds: columns, rows, exit column, exit row, start column, start row, starting
     * sprite, then rows × columns tile numbers, row by row.
     */
    int[] level1Map;
    int[] level2Map;
    int[] level3Map;
    int[] level4Map;
    int[] level5Map;
    int[] level6Map;
    /**
     * Indexed by level, so level must stay below levels.length whenever resetLevel runs.
     */
    int[][] levels;
    /**
     * Pixels per frame for the player, state-5 units, the blade, state-3 units and state-4 units.
     */
    int moveStep;
    int chaseStep;
    int attackStep;
    int walkStep;
    int slowStep;
    /**
     * Row and column pairs of every kind-5 tile, so its length is twice the gate count.
     * activeUnits, activeCursor and the spawn cap are all sized from it.
     */
    int[] gateCells;
    int[][] tiles;
    /**
     * Steps from each cell to the exit border: -1 for blocked kinds, 500 until the wave reaches
     * the cell, 0 on open border cells.
     */
    int[][] distance;
    int[] tileCost;
    /**
     * Circular queue of row and column pairs with 128 entries; indices wrap with & 127.
     */
    int[][] bfsQueue;
    /**
     * bfsHead is the next entry to take and bfsTail the next free one; when they are equal the
     * queue is empty.
     */
    int bfsHead;
    int bfsTail;
    int bfsRow;
    int bfsCol;
    /**
     * Copy of bfsTail taken at the start of propagateDistances, so cells queued during a call wait
     * for the next call.
     */
    int bfsEnd;
    /**
     * Length of every unit array.
     */
    final int queueSize;
    /**
     * Per-slot state: 0 free, 1 player, 2 blade, 3 walking, 4 walking slowly, 5 chasing, 6 dying,
     * 7 held, 8 holding, 9 stunned.
     */
    int[] unitState;
    int[] unitX;
    int[] unitY;
    /**
     * Per-slot direction: 0 still, and 1 to 4 for left, right, down and up as indices into dirDx
     * and dirDy. Values of 5 and up mean something different in each state: rising, cheering,
     * swinging, returning, or leaving the map.
     */
    int[] unitDir;
    int[] unitTimer;
    int[] unitSprite;
    /**
     * Per-slot extra value. It holds the player's direction to resume after a swing, a held unit's
     * saved state, a chaser's choice to climb (1) or descend (0), or a holder's captive slot.
     */
    int[] unitTarget;
    /**
     * Cell at the last tile boundary that a walking or chasing unit crossed.
     */
    int[] unitCellCol;
    int[] unitCellRow;
    /**
     * One past the highest slot in use; the update, draw and trim loops stop here.
     */
    int unitCount;
    /**
     * Map size in pixels, set each play frame and used only to skip drawing units that lie outside
     * the map.
     */
    int mapPixelWidth;
    int mapPixelHeight;
    /**
     * Slots of the state-5 units that roam. 0 marks an empty entry, which the state checks skip
     * because slot 0 is the player, whose state is 1.
     */
    int[] activeUnits;
    /**
     * Number of chasing and holding units alive, capped at half the length of gateCells by the
     * spawn step.
     */
    int enemyCount;
    /**
     * Index into activeUnits of the one chaser whose course is checked against the player this
     * frame.
     */
    int activeCursor;
    /**
     * Slot of the blade while it moves outward, otherwise -1; chasers and holders test hits
     * against it.
     */
    int attackingUnit;
    /**
     * Set by the first strike on a kind-4 tile. Only after that does timeLeft fall and do state-5
     * units spawn.
     */
    boolean doorOpened;
    /**
     * Neighbour offsets and their direction codes, rotated together each play frame. The rotation
     * makes ties in the chase step resolve differently from frame to frame.
     */
    int[] neighbourDx;
    int[] neighbourDy;
    int[] dirCode;
    /**
     * Hit reach from the blade, four values per direction: left, right, down and up reach. See the
     * constructor for the values.
     */
    int[] attackBox;
    /**
     * Movement per direction code 0 to 4: still, left, right, down, up.
     */
    int[] dirDx;
    int[] dirDy;
    int[] dirFacing;
    int[] dirSpecial;
    /**
     * Pixel position of the last kind-4 tile struck.
     */
    int portalX;
    int portalY;
    /**
     * keyIndex is three times the struck tile's position in keyTiles. keyTimer starts three higher
     * and is set to -1 when the two match.
     */
    int keyIndex;
    int keyTimer;
    /**
     * Per-level counts of units that reached the exit and of state-5 units slain; they score 50
     * and 10 each at level end.
     */
    int savedCount;
    int slainCount;
    /**
     * Counts down once per play frame after doorOpened is set, and drives the HUD bar.
     */
    int timeLeft;
    /**
     * Units that finished leaving the map; lastEscaped mirrors this count.
     */
    int escapedCount;
    int lastEscaped;
    /**
     * State of nextRandom, seeded with 1.
     */
    int rngState;
    int score;
    /**
     * The thread that run belongs to. Replacing or nulling this field ends the current loop.
     */
    Thread gameThread;
    Image spriteSheet;
    /**
     * Screen and phase: 0 splash, 1 play, 3 level cleared, 4 dying, 7 story intro, 8 level title,
     * 9 game over, 10 level score, 11 all levels won, 12 go to the next level. States 2 and 5 stop
     * the loop.
     */
    int state;
    /**
     * 0 left, 1 right, 2 down, 3 up, 4 strike, -1 nothing held. handleAction sets it and
     * keyReleased clears it.
     */
    int inputKey;
    int level;
    int lives;
    Image[] tileImages;
    /**
     * Position k in this array stands for direction code k + 1, and position 4 stands for a
     * strike; run compares inputKey against these entries.
     */
    int[] moveKeys;
    int screenWidth;
    int screenHeight;
    /**
     * Pixel offset added to map coordinates when drawing; it is 0, or negative once the map has
     * scrolled.
     */
    int scrollX;
    int scrollY;
    /**
     * After clampCamera, the screen position of the map's right and bottom edges. resetLevel
     * starts them at the full map size.
     */
    int mapWidthPx;
    int mapHeightPx;
    /**
     * Distance from a screen edge at which the camera starts to follow: 3 tiles, or 60 pixels.
     */
    final int cameraMargin;
    long nowMillis;
    long lastFpsMillis;
    int fps;
    int frameCount;
    /**
     * Counts calls and, once more than a second has passed since the last reset, stores the count
     * in fps and starts counting again.
     */
    private void updateFps()
    {
    	nowMillis = System.currentTimeMillis();
        //累积总的帧数
        frameCount++;
        //判断是否大于这个时间
        if(nowMillis-lastFpsMillis > 1000)
        {
        	//计算FPS
        	fps = frameCount;
        	frameCount = 0;
        	lastFpsMillis = System.currentTimeMillis();
        }
    }

    /**
     * Written by the key and menu handlers and waited on by the game thread; volatile, so the game
     * thread sees each change.
     */
    volatile boolean paused;

    static final int STATE_SPLASH = 0;
    static final int STATE_PLAY = 1;
    static final int STATE_LEVEL_CLEAR = 3;
    static final int STATE_DEAD = 4;
    static final int STATE_LEVEL_INTRO = 8;
    static final int STATE_GAME_OVER = 9;
    Sound hitSound;
    Sound attackSound;
    Sound cheerSound;
    /**
     * soundEnabled is toggled from the menu. canPlayCheer lets only one cheer sound start until a
     * cheering unit finishes.
     */
    boolean soundEnabled;
    boolean canPlayCheer;
    /**
     * High-score list stored under the name "dungeon"; formatScores and maybeShowScores read it.
     */
    ScoreStore scores;
    /**
     * Fills every table and tuning value, then init loads the assets, builds the menu and level 0,
     * and leaves state at STATE_SPLASH. No thread runs until the first key press.
     */
    public DungeonCanvas() {
        hitFlash = 5;
        running = true;
        mapMode = 0;
        introX = 0;
        introY = 0;
        tileCount = 21;
        lineSpacing = 55;
        tileSize = 20;
        hudBarHeight = 8;
        viewX = 0;
        viewY = 0;
        zoom = 3;
        minimapScale = 1;
        chaseDist = 10;
        nearDist = 10;
        maxTime = 5000;
        frameMillis = 70L;
        // Kinds as the code uses them: 0 open floor; 1 (tile 10) releases a state-3 unit when the
        // player stops on it; 2 (tile 20) opens when the distance wave reaches it; 3 (tiles 1 and
        // 2) blocks; 4 (tiles 3 to 5) is struck to open; 5 (tile 6) is a state-5 spawn point. The
        // player may enter only kinds 0 and 1.
        tileKind = new int[]{ 0, 3, 3, 4, 4, 4, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
        heroFrames = new int[]{ 0, 1, 2, 1, 3, 4, 5, 4, 6, 7, 8, 7, 9, 10, 11, 10 };
        girlFrames = new int[]{ 12, 13, 14, 13, 15, 16, 17, 16, 18, 19, 20, 19, 21, 22, 23, 22 };
        demonFrames = new int[]{ 24, 25, 26, 25, 27, 28, 29, 28, 30, 31, 32, 31, 33, 34, 35, 34 };
        attackSprites = new int[]{ 36, 37, 39, 38 };
        swingSprites = new int[]{ 40, 41, 42, 43 };
        riseSprites = new int[]{ 44, 45, 46 };
        cheerSprites = new int[]{ 47, 19 };
        cheerTime = 7;
        stunSprite = 48;
        stunTime = 25;
        floorTile = 0;
        openTile = 0;
        keyTiles = new int[]{ 3, 4, 5 };
        switchTiles = new int[]{ 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        celebrateSprites = new int[]{ 49, 50 };
        celebrateFrames = 50;
        hitSprites = new int[]{ 51, 51, 51 };
        gameOverSprites = new int[]{ 52, 53, 54 };
        // The header 27, 10, 26, 1, 1, 1, 3 means a 27 × 10 map whose exit is column 26, row 1.
        // The player starts at column 1, row 1 on sprite 3, which is heroFrames entry 4 and so
        // faces right.
        level1Map = new int[]{ 27, 10, 26, 1, 1, 1, 3, 1, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                1, 0, 0, 3, 0, 0, 0, 9, 2, 0, 20, 20, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 7, 1, 2, 2, 1, 0, 0, 0, 0,
                3, 0, 0, 0, 0, 1, 5, 5, 0, 0, 2, 2, 2, 2, 1, 2, 2, 2, 1, 1, 6, 0, 1, 0, 8, 0, 0, 2, 2, 2, 2, 2, 1, 0, 0, 0,
                0, 0, 9, 0, 6, 1, 20, 20, 20, 1, 1, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
                0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 2, 2, 0, 5, 5, 0,
                0, 0, 2, 2, 2, 2, 1, 2, 2, 2, 2, 0, 0, 8, 0, 1, 0, 0, 0, 1, 1, 0, 3, 0, 0, 0, 0, 0, 0, 3, 0, 20, 0, 1, 0, 0,
                0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 1, 1, 10, 1, 0, 0, 8, 0, 0, 0, 1, 0, 20, 0, 1, 20, 20, 10, 1, 6, 0, 5, 0, 1,
                20, 20, 10, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        level2Map = new int[]{ 27, 10, 26, 8, 1, 6, 9, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1,
                1, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 6, 0, 0, 5, 0, 3, 0, 20, 10, 1, 1, 0, 0, 0, 0, 0, 0, 0,
                8, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 2, 2, 2, 1, 0, 5, 5, 0, 1, 0, 1, 1, 0, 1,
                0, 0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 4, 1, 10, 20, 0, 1, 0, 5, 5, 0, 1, 0, 1, 1, 8, 1, 0, 0, 0, 0, 0, 8, 0, 0,
                0, 1, 1, 0, 1, 20, 20, 20, 1, 0, 0, 0, 0, 8, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 1, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0,
                3, 0, 0, 8, 0, 0, 0, 1, 1, 0, 0, 0, 0, 3, 0, 0, 1, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 1, 0, 0, 0, 0, 0, 1, 1,
                2, 2, 2, 0, 1, 0, 20, 1, 0, 0, 0, 1, 1, 10, 20, 20, 0, 0, 0, 3, 0, 0, 5, 0, 6, 1, 1, 6, 0, 0, 0, 1, 20, 10,
                1, 0, 0, 0, 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        level3Map = new int[]{ 27, 10, 26, 8, 1, 1, 6, 1, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1,
                1, 0, 1, 20, 20, 0, 3, 0, 0, 0, 0, 6, 1, 1, 20, 20, 0, 3, 0, 0, 0, 0, 0, 0, 0, 6, 1, 1, 0, 1, 2, 2, 2, 2, 0,
                2, 2, 2, 2, 1, 1, 10, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2,
                2, 0, 0, 5, 5, 2, 2, 2, 2, 1, 1, 4, 1, 0, 0, 0, 8, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0,
                1, 1, 0, 8, 0, 0, 0, 1, 2, 2, 4, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 20, 1, 1, 4, 1, 0, 0, 0, 1, 0,
                0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 4, 1, 0, 0, 1, 0, 20, 20, 1, 1, 0, 1, 0, 0, 0, 1, 20, 0, 0, 1, 0, 0, 0, 0, 0,
                0, 1, 0, 1, 0, 5, 1, 2, 2, 2, 1, 1, 10, 1, 6, 0, 8, 1, 10, 20, 0, 1, 0, 1, 1, 8, 0, 6, 1, 10, 1, 0, 0, 0, 0,
                8, 0, 7, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        level4Map = new int[]{ 27, 10, 26, 6, 1, 8, 9, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1,
                1, 10, 20, 0, 3, 0, 5, 0, 6, 1, 0, 0, 0, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0,
                0, 1, 0, 1, 1, 0, 1, 0, 0, 8, 0, 1, 2, 2, 2, 2, 1, 0, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 5,
                5, 0, 1, 0, 0, 20, 10, 1, 0, 1, 1, 0, 0, 0, 8, 0, 0, 0, 0, 1, 8, 1, 1, 0, 1, 0, 5, 5, 0, 1, 0, 20, 20, 20,
                1, 0, 1, 1, 4, 4, 1, 2, 2, 2, 0, 0, 0, 0, 1, 1, 0, 8, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0,
                3, 0, 0, 0, 0, 1, 1, 0, 0, 0, 8, 0, 0, 3, 0, 0, 0, 0, 1, 0, 7, 1, 0, 0, 1, 20, 0, 1, 0, 2, 2, 2, 1, 1, 0, 0,
                0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 0, 0, 1, 10, 20, 1, 0, 0, 0, 6, 1, 1, 6, 5, 0, 0, 3, 0, 0, 0, 0, 0,
                20, 20, 10, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        level5Map = new int[]{ 27, 10, 26, 1, 1, 1, 3, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2,
                1, 0, 0, 9, 0, 0, 3, 0, 0, 0, 0, 0, 6, 1, 0, 20, 20, 0, 1, 9, 0, 0, 0, 0, 0, 0, 7, 1, 2, 2, 2, 1, 2, 2, 2,
                0, 0, 0, 5, 5, 1, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2, 2, 1, 1, 20, 20, 20, 1, 6, 0, 9, 0, 0, 0, 0, 0, 1, 2, 2,
                2, 2, 2, 0, 0, 8, 0, 1, 0, 6, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 5, 5, 0,
                0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 8,
                0, 0, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 0, 0, 5, 5, 0, 1, 2, 1, 1, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 1, 1, 20,
                0, 0, 3, 0, 0, 0, 0, 0, 3, 0, 1, 1, 10, 20, 20, 1, 0, 5, 0, 6, 1, 10, 20, 20, 1, 1, 20, 0, 0, 1, 0, 0, 8, 0,
                0, 1, 10, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        level6Map = new int[]{ 27, 10, 26, 1, 1, 8, 3, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2,
                1, 6, 0, 0, 0, 0, 0, 0, 3, 0, 20, 20, 0, 1, 6, 0, 0, 0, 0, 3, 0, 0, 20, 20, 1, 0, 7, 1, 0, 0, 0, 0, 0, 0, 0,
                1, 0, 0, 10, 0, 1, 2, 2, 2, 0, 0, 2, 2, 2, 2, 2, 1, 0, 1, 1, 2, 2, 2, 5, 5, 0, 0, 2, 2, 2, 2, 1, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 3, 0, 0, 0, 0, 0, 0, 8, 0, 0, 1, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 1, 0,
                1, 1, 20, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 4, 2, 2, 1, 0, 0, 0, 0, 8, 0, 1, 1, 20, 20, 1, 0, 0, 0,
                1, 4, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 4, 1, 1, 2, 2, 2, 5, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1,
                0, 0, 20, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 8, 3, 0, 0, 0, 1, 10, 1, 6, 0, 8, 1, 0, 1, 0, 20, 10, 1, 8, 0, 0, 6,
                1, 10, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        levels = new int[][]{ level1Map, level2Map, level3Map, level4Map, level5Map, level6Map };
        moveStep = 4;
        chaseStep = 3;
        attackStep = 4;
        walkStep = 2;
        slowStep = 1;
        // Kinds 0 to 2 start at 500, so any real path is shorter and wins the lowering test. Kinds
        // 3 to 5 start at -1, which no lowering test can replace, so the wave never crosses them.
        tileCost = new int[]{ 500, 500, 500, -1, -1, -1 };
        // 128 rows, so the & 127 wrap in enqueueCell and propagateDistances stays inside the
        // array.
        bfsQueue = new int[128][2];
        // 100 slots; spawnUnit takes the first free one from slot 1 up.
        queueSize = 100;
        unitState = new int[queueSize];
        unitX = new int[queueSize];
        unitY = new int[queueSize];
        unitDir = new int[queueSize];
        unitTimer = new int[queueSize];
        unitSprite = new int[queueSize];
        unitTarget = new int[queueSize];
        unitCellCol = new int[queueSize];
        unitCellRow = new int[queueSize];
        // Entry k pairs a step with its direction code: left 1, right 2, down 3, up 4.
        neighbourDx = new int[]{ -1, 1, 0, 0 };
        neighbourDy = new int[]{ 0, 0, 1, -1 };
        dirCode = new int[]{ 1, 2, 3, 4 };
        // The base index is ((dir - 1) & 3) << 2. The left blade {20, 0, 20, 20} hits units 1 to
        // 19 pixels to its left and within 19 pixels vertically. Right {0, 20, 20, 20} hits units
        // to its right, down {20, 20, 20, 0} units below it, and up {20, 20, 0, 20} units above
        // it.
        attackBox = new int[]{ 20, 0, 20, 20, 0, 20, 20, 20, 20, 20, 20, 0, 20, 20, 0, 20 };
        // Index 0 is still; 1 to 4 are left, right, down and up, matching the heroFrames blocks
        // and the unitDir codes.
        dirDx = new int[]{ 0, -1, 1, 0, 0 };
        dirDy = new int[]{ 0, 0, 0, 1, -1 };
        dirFacing = new int[]{ 0, 1, 0, 0, 0 };
        dirSpecial = new int[]{ 0, 0, 0, 0, 1 };
        // Seed. A nonzero start below 30269 keeps nextRandom from ever reaching 0.
        rngState = 1;
        score = 0;
        moveKeys = new int[]{ 0, 1, 2, 3, 4 };
        // Read once here; the layout and camera math use these values.
        screenWidth = getWidth();
        screenHeight = getHeight();
        scrollX = 0;
        scrollY = 0;
        mapWidthPx = 0;
        mapHeightPx = 0;
        cameraMargin = 3 * tileSize;
        fps = 0;
        frameCount = 0;
        paused = false;
        soundEnabled = true;
        canPlayCheer = true;
        scores = new ScoreStore("dungeon");
        // Any exception from setup is printed, and the canvas is still created.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() throws Exception {
        setup();
    }

    /**
     * Passes this canvas as both host and listener, along with key codes -6 and -7.
     */
    private void createMenu() {
        // Each item's position here is the index onMenuItem receives. Index 2 is the sound toggle,
        // whose label onMenuItem rewrites.
        String[] menuitems = {"返回游戏", "重新游戏", "音效：开", "游戏帮助", "排行榜", "客服信息", "退出游戏"};
        menu = new Menu(Dungeon.midlet, this, this, menuitems, -6, -7);
    }

    /**
     * Loads the three sounds and the sprite sheet, then copies the first tileCount cells of the
     * sheet into separate tileSize images for drawTiles. If loading fails, the error is printed
     * and tileImages may stay unset.
     */
    private void loadAssets() {
        try {
            cheerSound = loadSound("/res/cheer.wav");
            hitSound = loadSound("/res/die.wav");
            attackSound = loadSound("/res/sword.wav");
            spriteSheet = Image.createImage("/res/pieces.png");
            // Cells per sheet row. With a 200-pixel-wide sheet this is 10, so tile 13 comes from x
            // 60, y 20.
            int tilePitch = spriteSheet.getWidth() / tileSize;
            tileImages = new Image[tileCount];
            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                int tileX = (tileIndex % tilePitch) * tileSize;
                int tileY = (tileIndex / tilePitch) * tileSize;
                tileImages[tileIndex] = Image.createImage(tileSize, tileSize);
                // Drawing the whole sheet, shifted left and up by the cell's position, into a
                // tileSize image keeps only that cell. 20 is TOP | LEFT.
                tileImages[tileIndex].getGraphics().drawImage(spriteSheet, -1 * tileX, -1 * tileY, 20);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the assets, builds the menu, then builds level 0 through initSession and resetLevel,
     * and ends on the splash screen.
     */
    private void setup() {
        loadAssets();
        createMenu();
        initSession();
        resetCaches();
        state = STATE_SPLASH;
    }

    private void initSession() {
        resetLevel();
    }

    /**
     * Selects the drawing by state. States 1 to 4 share the play view, so the map stays on screen
     * during the level-clear pause and the death animation.
     */
    protected void paint(Graphics g) {
        switch (state) {
            case STATE_SPLASH:
            {
                drawSplash(g);
                break;
            }
            case STATE_PLAY:
            case 2:
            case STATE_LEVEL_CLEAR:
            case STATE_DEAD:
            {
                int savedColor = g.getColor();
                g.setColor(0x0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The camera is adjusted before any drawing, so tiles, units and minimap all use
                // the same scroll.
                clampCamera();
                drawTiles(g);
                drawUnits(g);
                if (mapMode != 0) {
                    drawMinimap(g);
                }
                drawHud(g);
                g.setColor(savedColor);
                break;
            }
            case 7:
            {
                drawIntro(g);
                break;
            }
            case STATE_LEVEL_INTRO:
            {
                drawLevelIntro(g);
                break;
            }
            case STATE_GAME_OVER:
            {
                drawLose(g);
                break;
            }
            case 10:
            {
                drawScoreScreen(g);
                break;
            }
            case 11:
            {
                drawWin(g);
                break;
            }
        }
    }

    /**
     * Starts again from level 0 with score 0; resetLevel also sets lives to 3. Setting state 7
     * before startThread makes startThread move it on to STATE_LEVEL_INTRO, so play begins after
     * the level title.
     */
    private void restartGame() {
        level = 0;
        score = 0;
        overlayImage = null;
        resetLevel();
        if (state != STATE_SPLASH) {
            menu.hide();
        }
        state = 7;
        startThread();
    }

    /**
     * Hides the menu and restarts the loop if state is 2, the value at which run stops it.
     */
    private void refreshMenu() {
        menu.hide();
        switch (state) {
            case 2:
            {
                startThread();
                break;
            }
        }
        repaint();
    }

    /**
     * Index -1 only clears paused, which lets run leave its wait. The other indices follow the
     * order of menuitems.
     */
    public void onMenuItem(int itemIndex, String itemLabel) {
        switch (itemIndex) {
            case -1:
            {
                paused = false;
                repaint();
                break;
            }
            case 0:
            {
                menu.hide();
                repaint();
                break;
            }
            case 1:
            {
                menu.hide();
                restartGame();
                repaint();
                break;
            }
            case 2:
            {
                soundEnabled = !soundEnabled;
                // The label at index 2 tracks the flag, so the menu shows the current setting.
                menu.setItemLabel(2, soundEnabled ? "音效：开" : "音效：关");
                menu.repaint();
                break;
            }
            case 3:
            {
                menu.showDialog("游戏帮助",
                        "善良村庄的年少女孩一夜之间全部消失，小村旁边的城堡传出一阵阵惨叫声。你作为上天选定的勇士之剑的传人，成为该村唯一的希望。你需要在迷宫一样的恶魔城堡中解救受到欺凌的女孩。方向键控制勇士4方向移动，选择或左功能键勇士出剑攻击。用剑攻击狱门就能救出关押的女孩，有的女孩会被绑住，需要勇士去解开绳索。被救出的女孩会按照一定路线逃脱，路上会有恶魔出现并追捕女孩。用剑攻击恶魔就能解救被恶魔欺负的女孩。０键切换小地图模式。");
                break;
            }
            case 4:
            {
                // The ranking text is rebuilt by formatScores each time this item is chosen.
                menu.showDialog("排行榜", formatScores());
                break;
            }
            case 5:
            {
                menu.showDialog("客服信息", "客服电话:_(000)00000000__Email:_Service@support.example");
                break;
            }
            case 6:
            {
                // Nulling gameThread makes run's loop condition false before the application
                // exits.
                gameThread = null;
                Dungeon.exitApp();
                break;
            }
        }
    }

    /**
     * Routes keys by state. Every branch ends in repaint, so a state change shows at once even
     * while the game thread sleeps.
     */
    protected void keyPressed(int keyCode) {
        switch (state) {
            case STATE_SPLASH:
            {
                startThread();
                break;
            }
            case STATE_PLAY:
            {
                // In play, key -6 pauses the loop and opens the menu; all other keys go to
                // handleAction.
                if (keyCode == -6) {
                    paused = true;
                    menu.show();
                } else {
                    handleAction(keyCode);
                }
                break;
            }
            // startThread maps these states to STATE_PLAY, so the loop restarts in play but paused
            // behind the menu.
            case 5:
            case 6:
            {
                startThread();
                paused = true;
                menu.show();
                break;
            }
            case 7:
            {
                // Fire, '5' or key -7 skips the story and goes straight to the level title; run's
                // STATE_LEVEL_INTRO case then loads the level.
                if ((getGameAction(keyCode) == FIRE) || (keyCode == '5') || (keyCode == -7)) {
                    overlayImage = null;
                    state = STATE_LEVEL_INTRO;
                }
                break;
            }
            case STATE_GAME_OVER:
            case 11:
            {
                if (keyCode == -6) {
                    paused = true;
                    menu.show();
                }
                break;
            }
            case 10:
            {
                if ((getGameAction(keyCode) == FIRE) || (keyCode == '5') || (keyCode == -7)) {
                    // After the last level, level equals levels.length and the win screen shows.
                    // Otherwise state 12 makes run show the next level's title.
                    if (level >= levels.length) {
                        state = 11;
                    } else {
                        state = 12;
                    }
                } else if (keyCode == -6) {
                    paused = true;
                    menu.show();
                }
                break;
            }
        }
        repaint();
    }

    /**
     * Turns a key into inputKey, which the player update in run reads every frame, and handles the
     * minimap keys. A key with no game action leaves inputKey as it was.
     */
    private void handleAction(int keyCode) {
        if (keyCode == -6) {
            inputKey = 4;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
            {
                inputKey = 0;
                break;
            }
            case UP:
            {
                inputKey = 3;
                break;
            }
            case RIGHT:
            {
                inputKey = 1;
                break;
            }
            case DOWN:
            {
                inputKey = 2;
                break;
            }
            case FIRE:
            {
                inputKey = 4;
                break;
            }
        }
        // Checked on the raw key code, so one key can both set inputKey above and change the
        // minimap here.
        switch (keyCode) {
            case '#':
            {
                if ((mapMode != 0) && (zoom < 5)) {
                    zoom++;
                }
                break;
            }
            case '*':
            {
                if ((mapMode != 0) && (zoom > 1)) {
                    zoom--;
                }
                break;
            }
            case '0':
            {
                // Cycles 0, 1, 2, 0: hidden, filled, outline.
                mapMode = (mapMode + 1) % 3;
                break;
            }
        }
    }

    /**
     * Any release clears inputKey. The player then stops at the next tile boundary, where run
     * finds no matching key and sets direction 0.
     */
    protected void keyReleased(int keyCode) {
        inputKey = -1;
    }

    /**
     * Ends any running loop and advances the state: splash to story intro, story intro to level
     * title, anything else to play. It then starts a fresh thread on run.
     */
    private void startThread() {
        overlayImage = null;
        if (gameThread != null) {
            // The old run captured the previous gameThread; once the field differs, its loop exits
            // at its next check.
            stopThread();
        }
        if (state == STATE_SPLASH) {
            state = 7;
        } else if (state == 7) {
            state = STATE_LEVEL_INTRO;
        } else {
            state = STATE_PLAY;
        }
        gameThread = new Thread(this);
        gameThread.start();
        repaint();
    }

    /**
     * Only nulls the field; the old thread ends by itself when it next tests gameThread. A thread
     * that has already finished is left as it is.
     */
    private void stopThread() {
        if (gameThread != null) {
            if (gameThread.isAlive()) {
                gameThread = null;
            }
        }
    }

    /**
     * Game loop with one pass per frame. After each pass tick advances modulo 256, repaint is
     * requested and the thread sleeps 100 ms. States 9 and 11 return, which ends the thread.
     */
    public void run() {
        // Captured so that a later startThread or stopThread, which change gameThread, ends this
        // loop.
        Thread thisThread = gameThread;
        int tick = 0;
        while (gameThread == thisThread) {
            // Holds the loop here until onMenuItem index -1 clears paused.
            while (paused) {
            }
            long targetTime = System.currentTimeMillis() + frameMillis;
            switch (state) {
                case 7:
                {
                    // Keeps tick at 0 during the story intro, so the level title that follows
                    // counts its 40 frames from zero.
                    tick = 0;
                    break;
                }
                case STATE_PLAY:
                {
                    // Rotates neighbourDx, neighbourDy and dirCode left by one, in step. The chase
                    // step keeps the last neighbour that matches, so the rotation changes which of
                    // two equal choices wins.
                    int firstDx = neighbourDx[0];
                    int firstDy = neighbourDy[0];
                    int firstDir = dirCode[0];
                    for (int k = 0; k < 3; k++) {
                        neighbourDx[k] = neighbourDx[k + 1];
                        neighbourDy[k] = neighbourDy[k + 1];
                        dirCode[k] = dirCode[k + 1];
                    }
                    neighbourDx[3] = firstDx;
                    neighbourDy[3] = firstDy;
                    dirCode[3] = firstDir;
                    // Updates every slot below unitCount by its state. A slot spawned during the
                    // pass is also updated in this pass if its index lies ahead of i.
                    for (int i = 0; i < unitCount; i++) {
                        switch (unitState[i]) {
                            case 1:
                            {
                                // The player standing in the exit cell ends the level. This break
                                // leaves only the state switch, so the remaining units still
                                // update this frame.
                                if ((unitY[i] / tileSize == exitRow) && (unitX[i] / tileSize == exitCol)) {
                                    tick = 0;
                                    state = STATE_LEVEL_CLEAR;
                                    break;
                                }
                                // Directions 5 and up, used while swinging, freeze the player in
                                // place.
                                if (unitDir[i] < 5) {
                                    int currentDirection = unitDir[i];
                                    unitX[i] += moveStep * dirDx[currentDirection];
                                    unitY[i] += moveStep * dirDy[currentDirection];
                                    // How far the unit has passed a tile boundary in its direction
                                    // of travel. Moving right from x 38 to 42 gives (2 + 20) % 20
                                    // = 2, below moveStep 4, so it has just crossed 40. Moving
                                    // left from 42 to 38 gives (-18 + 20) % 20 = 2 as well.
                                    // Standing still gives 0, so a still player is always at a
                                    // boundary.
                                    int offsetValue =
                                            (dirDx[currentDirection] * (unitX[i] % tileSize)) +
                                            (dirDy[currentDirection] * (unitY[i] % tileSize)) + tileSize;
                                    offsetValue = offsetValue % tileSize;
                                    // At a boundary the unit is pulled back onto the grid and a
                                    // new direction is chosen. The leftover pixels are then spent
                                    // in that direction, so speed stays even across turns.
                                    if (offsetValue < moveStep) {
                                        unitX[i] -= dirDx[currentDirection] * offsetValue;
                                        unitY[i] -= dirDy[currentDirection] * offsetValue;
                                        // A kind-1 cell under the player releases a state-3 unit
                                        // that cheers for cheerTime frames. The cell becomes
                                        // floor, so this happens only once.
                                        if (tileKind[tiles[unitY[i] / tileSize][unitX[i] / tileSize]] == 1) {
                                            spawnUnit(3, 0, unitX[i], unitY[i], 5, cheerTime, 0);
                                            tiles[unitY[i] / tileSize][unitX[i] / tileSize] = floorTile;
                                        }
                                        // Picks the held direction. The sprite turns even if the
                                        // move is then blocked, which is how the player comes to
                                        // face a wall or a kind-4 tile for interactAhead.
                                        unitDir[i] = 0;
                                        for (int key = 0; key < 4; key++) {
                                            if (inputKey == moveKeys[key]) {
                                                unitDir[i] = key + 1;
                                                unitSprite[i] = heroFrames[key << 2];
                                            }
                                        }
                                        // Stops the player when the next cell's kind is 2 or
                                        // higher.
                                        if ((((unitY[i] / tileSize) +
                                                dirDy[unitDir[i]] < mapRows) &&
                                                (((unitX[i] / tileSize) + dirDx[unitDir[i]]) < mapCols) &&
                                                (tileKind[tiles[(unitY[i] / tileSize) + dirDy[unitDir[i]]][(unitX[i] / tileSize) +
                                                dirDx[unitDir[i]]]] > 1))) {
                                            unitDir[i] = 0;
                                        }
                                        // The leftover pixels go into the new direction; with
                                        // direction 0 they are dropped.
                                        unitX[i] += dirDx[unitDir[i]] * offsetValue;
                                        unitY[i] += dirDy[unitDir[i]] * offsetValue;
                                    } else {
                                        // Between boundaries only the opposite key is honoured.
                                        // ((dir - 1) & 3) ^ 1 maps 1 to 1, 2 to 0, 3 to 3 and 4 to
                                        // 2, the moveKeys position of the reverse direction. Left
                                        // and right, and down and up, therefore swap at once.
                                        if (inputKey == moveKeys[(((unitDir[i] - 1) & 3) ^ 1)]) {
                                            unitDir[i] = 1 + (((unitDir[i] - 1) & 3) ^ 1);
                                        }
                                    }
                                }
                                // A strike is ignored while a swing is running, since the swing
                                // sets unitDir to 6.
                                if ((inputKey == moveKeys[4]) && (unitDir[i] < 5)) {
                                    int currentDirection = unitDir[i];
                                    // Standing still, the strike goes to interactAhead, which also
                                    // handles kind-4 tiles; the attack sound plays on this path.
                                    if (currentDirection == 0) {
                                        if (soundEnabled) {
                                            try {
                                                attackSound.play(1);
                                            } catch (Exception e) {
                                            }
                                        }
                                        interactAhead();
                                    } else {
                                        // Pixels to the next boundary ahead. Moving right at x 46
                                        // gives (20 - 6) % 20 = 14, so the target column is (46 +
                                        // 14) / 20 + 1 = 4, the cell after the one being entered.
                                        int facingOffset =
                                                tileSize - (dirDx[currentDirection] * (unitX[i] % tileSize)) -
                                                (dirDy[currentDirection] * (unitY[i] % tileSize));
                                        facingOffset = facingOffset % tileSize;
                                        int targetRow = ((unitY[i] + (dirDy[currentDirection] * facingOffset)) / tileSize) +
                                                dirDy[currentDirection];
                                        int targetCol = ((unitX[i] + (dirDx[currentDirection] * facingOffset)) / tileSize) +
                                                dirDx[currentDirection];
                                        // The blade is thrown only when that cell lies on the map
                                        // and is of kind 0. A kind-4 tile can be struck only by
                                        // standing still.
                                        if ((targetRow >= 0) && (targetRow < mapRows) && (targetCol >= 0) && (targetCol < mapCols)) {
                                            if (tileKind[tiles[targetRow][targetCol]] == 0) {
                                                // Saves the current direction, so the player walks
                                                // on when the blade returns.
                                                unitTarget[i] = currentDirection;
                                                unitDir[i] = 6;
                                                unitSprite[i] = swingSprites[currentDirection - 1];
                                                // tileSize % attackStep is 20 % 4 = 0, so the blade
                                                // starts exactly on the player.
                                                spawnUnit(2, attackSprites[currentDirection - 1],
                                                        unitX[i] + (dirDx[currentDirection] * (tileSize % attackStep)),
                                                        unitY[i] + (dirDy[currentDirection] * (tileSize % attackStep)),
                                                        currentDirection, 0, 0);
                                            }
                                        }
                                    }
                                }
                                // Walk frames advance with tick while moving; standing still keeps
                                // the last frame shown.
                                if ((unitDir[i] < 5) && (unitDir[i] > 0)) {
                                    unitSprite[i] = heroFrames[((unitDir[i] - 1) << 2) + (tick & 3)];
                                }
                                // Once per frame, the one roaming chaser chosen by activeCursor is
                                // aimed at the player if it is within 100 pixels in both axes. If
                                // the player's distance is lower the chaser descends toward the
                                // exit (0), otherwise it climbs away (1); either way it heads
                                // toward the player's side of the grid.
                                if (unitState[activeUnits[activeCursor]] == 5) {
                                    int otherIndex = activeUnits[activeCursor];
                                    if (unitX[otherIndex] - unitX[i] < 100 && unitX[i] - unitX[otherIndex] < 100 &&
                                            unitY[i] - unitY[otherIndex] < 100 && unitY[otherIndex] - unitY[i] < 100) {
                                        int myDist = distance[unitY[i] / tileSize][unitX[i] / tileSize];
                                        int otherDist = distance[unitY[otherIndex] / tileSize][unitX[otherIndex] / tileSize];
                                        if (myDist < otherDist) {
                                            unitTarget[otherIndex] = 0;
                                        } else {
                                            unitTarget[otherIndex] = 1;
                                        }
                                    }
                                }
                                // Any roaming chaser within nearDist pixels in both axes kills the
                                // player. Empty activeUnits entries point at slot 0, whose state 1
                                // never matches.
                                for (int j = 0; j < gateCells.length; j++) {
                                    if (unitState[activeUnits[j]] == 5) {
                                        int otherIndex = activeUnits[j];
                                        if ((unitX[otherIndex] - unitX[i] < nearDist) && (unitX[i] - unitX[otherIndex] < nearDist) &&
                                                (unitY[i] - unitY[otherIndex] < nearDist) && (unitY[otherIndex] - unitY[i] < nearDist)) {
                                            // An outgoing blade is removed and attackingUnit
                                            // cleared before the death state starts. The test is >
                                            // 0 because slot 0 is never the blade.
                                            if (attackingUnit > 0) {
                                                removeUnit(attackingUnit);
                                                attackingUnit = -1;
                                            }
                                            state = STATE_DEAD;
                                            if (soundEnabled) {
                                                try {
                                                    hitSound.play(1);
                                                } catch (Exception e) {
                                                }
                                            }
                                            tick = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            case 2:
                            {
                                // Outgoing: the blade moves attackStep pixels per frame and counts
                                // its steps in unitTimer. Once it is a whole tile from the player,
                                // unitDir gains 4 and it turns back. Thrown right from x 40, it
                                // reaches 60 after 5 frames.
                                if (unitDir[i] < 5) {
                                    attackingUnit = i;
                                    unitX[i] = unitX[i] + (attackStep * dirDx[unitDir[i]]);
                                    unitY[i] = unitY[i] + (attackStep * dirDy[unitDir[i]]);
                                    unitTimer[i]++;
                                    if ((unitX[i] - unitX[0]) % tileSize == 0 && ((unitY[i] - unitY[0]) % tileSize == 0)) {
                                        unitDir[i] += 4;
                                    }
                                } else {
                                    // Returning: the blade retraces the same steps and no longer
                                    // counts as a hitter. At timer 0 the player gets back the
                                    // direction saved in unitTarget[0] and a first walk frame
                                    // facing the strike; from 60 this takes 5 frames, back to 40.
                                    attackingUnit = -1;
                                    unitX[i] = unitX[i] - (attackStep * dirDx[unitDir[i] - 4]);
                                    unitY[i] = unitY[i] - (attackStep * dirDy[unitDir[i] - 4]);
                                    unitTimer[i]--;
                                    if (unitTimer[i] == 0) {
                                        unitDir[0] = unitTarget[0];
                                        unitSprite[0] = heroFrames[(unitDir[i] - 5) << 2];
                                        removeUnit(i);
                                    }
                                }
                                break;
                            }
                            case 3:
                            case 4:
                            {
                                // Walking unit: boundary handling is the same as the player's, but
                                // the next direction comes from the distance grid, not from keys.
                                // State 3 moves walkStep pixels per frame and state 4 moves
                                // slowStep.
                                if (unitDir[i] < 5) {
                                    int currentDirection = unitDir[i];
                                    int stepSpeed;
                                    if (unitState[i] == 3) {
                                        stepSpeed = walkStep;
                                    } else {
                                        stepSpeed = slowStep;
                                    }
                                    unitX[i] += stepSpeed * dirDx[currentDirection];
                                    unitY[i] += stepSpeed * dirDy[currentDirection];
                                    int offsetValue =
                                            (dirDx[currentDirection] * (unitX[i] % tileSize)) +
                                            (dirDy[currentDirection] * (unitY[i] % tileSize)) + tileSize;
                                    offsetValue = offsetValue % tileSize;
                                    if (offsetValue < stepSpeed) {
                                        unitX[i] -= dirDx[currentDirection] * offsetValue;
                                        unitY[i] -= dirDy[currentDirection] * offsetValue;
                                        int row = unitY[i] / tileSize;
                                        int col = unitX[i] / tileSize;
                                        unitCellRow[i] = row;
                                        unitCellCol[i] = col;
                                        // Distance 0 marks an open border cell. At the exit,
                                        // unitDir becomes 6 to 9 (leave the map in the same
                                        // direction) and the unit counts as saved. unitTimer 10 at
                                        // walkStep 2 carries it exactly one more tile, 20 pixels.
                                        if (distance[row][col] == 0) {
                                            if ((row == exitRow) && (col == exitCol)) {
                                                unitDir[i] = unitDir[i] + 5;
                                                savedCount++;
                                            }
                                            unitTimer[i] = 10;
                                        } else {
                                            // Otherwise the unit steps to a neighbour one closer
                                            // to the exit. When several qualify the later test
                                            // wins, so up beats down, down beats right and right
                                            // beats left. With no such neighbour it keeps
                                            // direction 0 and tries again next frame.
                                            unitDir[i] = 0;
                                            if (distance[row][col - 1] == distance[row][col] - 1) {
                                                unitDir[i] = 1;
                                            }
                                            if (distance[row][col + 1] == distance[row][col] - 1) {
                                                unitDir[i] = 2;
                                            }
                                            if (distance[row + 1][col] == distance[row][col] - 1) {
                                                unitDir[i] = 3;
                                            }
                                            if (distance[row - 1][col] == distance[row][col] - 1) {
                                                unitDir[i] = 4;
                                            }
                                        }

                                        if (unitDir[i] < 5) {
                                            unitX[i] += dirDx[unitDir[i]] * offsetValue;
                                            unitY[i] += dirDy[unitDir[i]] * offsetValue;
                                        }
                                    }
                                    if ((unitDir[i] < 5) && (unitDir[i] > 0)) {
                                        unitSprite[i] = girlFrames[((unitDir[i] - 1) << 2) + (tick & 3)];

                                    }
                                } else if (unitDir[i] == 5) {
                                    if (soundEnabled && canPlayCheer) {
                                        try {
                                            cheerSound.play(1);
                                            canPlayCheer = false;
                                        } catch (Exception err) {
                                        }
                                    }
                                    unitSprite[i] = cheerSprites[unitTimer[i] % cheerSprites.length];
                                    unitTimer[i]--;
                                    if (unitTimer[i] < 0) {
                                        canPlayCheer = true;
                                        unitDir[i] = 0;
                                    }
                                } else if (unitDir[i] < 10) {
                                    int currentDirection = unitDir[i] - 5;
                                    unitX[i] += walkStep * dirDx[currentDirection];
                                    unitY[i] += walkStep * dirDy[currentDirection];
                                    unitSprite[i] = girlFrames[((currentDirection - 1) << 2) + (tick & 3)];
                                    unitTimer[i]--;
                                    if (unitTimer[i] == 0) {
                                        removeUnit(i);
                                        escapedCount++;
                                    }
                                }
                                // Meeting a roaming chaser within chaseDist pixels: if the low six
                                // bits of nextRandom are below 40 (40 of 64 values), the unit is
                                // caught; otherwise it is stunned.
                                for (int j = 0; j < gateCells.length; j++) {
                                    if (unitState[activeUnits[j]] == 5) {
                                        int otherIndex = activeUnits[j];
                                        if ((unitX[otherIndex] - unitX[i] < chaseDist) && (unitX[i] - unitX[otherIndex] < chaseDist)
                                                && (unitY[i] - unitY[otherIndex] < chaseDist) && (unitY[otherIndex] - unitY[i] < chaseDist)) {
                                            if ((nextRandom() & 63) < 40) {
                                                unitTarget[i] = unitState[i];
                                                unitState[i] = 7;
                                                // The chaser jumps to the midpoint between the two
                                                // and takes the unit's direction if the unit was
                                                // moving. Both timers restart, so states 7 and 8 run
                                                // in step. The chaser stores its captive in
                                                // unitTarget and leaves activeUnits.
                                                unitX[otherIndex] = (unitX[i] + unitX[otherIndex]) >> 1;
                                                unitY[otherIndex] = (unitY[i] + unitY[otherIndex]) >> 1;
                                                if (unitDir[i] < 5) {
                                                    unitDir[otherIndex] = unitDir[i];
                                                }
                                                unitState[otherIndex] = 8;
                                                unitTimer[i] = 0;
                                                unitTimer[otherIndex] = 0;
                                                unitTarget[otherIndex] = i;
                                                int k = 0;
                                                // The outer check found this chaser through
                                                // activeUnits, so the search ends inside the array.
                                                while (activeUnits[k] != otherIndex) {
                                                    k++;
                                                }

                                                activeUnits[k] = 0;
                                                j = 8;
                                            } else {
                                                // Stunned: the unit shows stunSprite, and state 9
                                                // counts stunTime frames before it walks on as state
                                                // 4.
                                                unitState[i] = 9;
                                                unitSprite[i] = stunSprite;
                                                unitTimer[i] = 0;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 5:
                            {
                                // Chasing unit: it moves chaseStep pixels per frame and decides at
                                // each boundary. unitTarget 1 climbs to a neighbour one step
                                // farther from the exit; 0 descends one step closer.
                                if (unitDir[i] < 5) {
                                    int currentDirection = unitDir[i];
                                    unitX[i] += chaseStep * dirDx[currentDirection];
                                    unitY[i] += chaseStep * dirDy[currentDirection];
                                    int offsetValue =
                                            (dirDx[currentDirection] * (unitX[i] % tileSize)) +
                                            (dirDy[currentDirection] * (unitY[i] % tileSize)) + tileSize;
                                    offsetValue = offsetValue % tileSize;
                                    if (offsetValue < chaseStep) {
                                        unitX[i] -= dirDx[currentDirection] * offsetValue;
                                        unitY[i] -= dirDy[currentDirection] * offsetValue;
                                        int row = unitY[i] / tileSize;
                                        int col = unitX[i] / tileSize;
                                        unitCellRow[i] = row;
                                        unitCellCol[i] = col;
                                        // When bits 1 to 5 of nextRandom are all clear, about 1
                                        // time in 32, the unit switches between climbing and
                                        // descending.
                                        if ((nextRandom() & 62) == 0) {
                                            unitTarget[i] = 1 - unitTarget[i];
                                        }
                                        if (unitTarget[i] != 0) {
                                            int expectedDist = distance[row][col] + 1;
                                            // On a blocked cell (distance -1, as on a spawn tile)
                                            // the unit climbs to the neighbour with the largest
                                            // distance.
                                            if (expectedDist == 0) {
                                                expectedDist =
                                                        Math.max(
                                                                Math.max(distance[row][col - 1], distance[row][col + 1]),
                                                                Math.max(distance[row + 1][col], distance[row - 1][col])
                                                        );
                                            }
                                            unitDir[i] = 0;
                                            for (int k = 0; k < 4; k++) {
                                                if (distance[row + neighbourDy[k]][col + neighbourDx[k]] == expectedDist) {
                                                    unitDir[i] = dirCode[k];
                                                }
                                            }

                                            // A dead end with no farther neighbour makes the unit
                                            // descend instead.
                                            if (unitDir[i] == 0) {
                                                unitTarget[i] = 0;
                                            }
                                        } else {
                                            // The unit descends only while the new distance stays
                                            // above 0, so it turns back one cell before an open
                                            // border cell.
                                            unitDir[i] = 0;
                                            int expectedDist = distance[row][col] - 1;
                                            if (expectedDist > 0) {
                                                for (int k = 0; k < 4; k++) {
                                                    if (distance[row + neighbourDy[k]][col + neighbourDx[k]] == expectedDist) {
                                                        unitDir[i] = dirCode[k];
                                                    }
                                                }
                                            } else {
                                                unitTarget[i] = 1;
                                            }
                                        }
                                        if (unitDir[i] < 5) {
                                            unitX[i] += dirDx[unitDir[i]] * offsetValue;
                                            unitY[i] += dirDy[unitDir[i]] * offsetValue;
                                        }
                                    }
                                    if ((unitDir[i] < 5) && (unitDir[i] > 0)) {
                                        unitSprite[i] = demonFrames[((unitDir[i] - 1) << 2) + (tick & 3)];

                                    }
                                } else if (unitDir[i] == 5) {
                                    unitSprite[i] = riseSprites[unitTimer[i]];
                                    unitTimer[i]++;
                                    if (unitTimer[i] >= riseSprites.length) {
                                        unitDir[i] = 0;
                                    }
                                }
                                // On a blade hit the unit starts its dying animation, leaves
                                // activeUnits, lowers enemyCount and counts as slain.
                                if (attackingUnit >= 0) {
                                    // Picks the four attackBox values for the blade's direction;
                                    // outgoing blades have unitDir 1 to 4.
                                    int attackDirection = ((unitDir[attackingUnit] - 1) & 3) << 2;
                                    if ((unitX[i] - unitX[attackingUnit] < attackBox[attackDirection + 1]) &&
                                            (unitX[attackingUnit] - unitX[i] < attackBox[attackDirection + 0]) &&
                                            (unitY[i] - unitY[attackingUnit] < attackBox[attackDirection + 2]) &&
                                            (unitY[attackingUnit] - unitY[i] < attackBox[attackDirection + 3])) {
                                        unitTimer[i] = 0;
                                        unitState[i] = 6;
                                        int k = 0;
                                        while (activeUnits[k] != i) {
                                            k++;
                                        }
                                        activeUnits[k] = 0;
                                        enemyCount--;
                                        unitSprite[i] = hitSprites[0];
                                        slainCount++;
                                    }
                                }
                                break;
                            }
                            case 6:
                            {
                                // Dying: steps through hitSprites one per frame, then frees the
                                // slot.
                                unitTimer[i]++;
                                if (unitTimer[i] >= hitSprites.length) {
                                    removeUnit(i);
                                } else {
                                    unitSprite[i] = hitSprites[unitTimer[i]];
                                }
                                break;
                            }
                            case 7:
                            {
                                // Held: shows celebrateSprites for celebrateFrames frames. The
                                // slot is then marked free, without trimming unitCount.
                                unitTimer[i]++;
                                if (unitTimer[i] < celebrateFrames) {
                                    unitSprite[i] = celebrateSprites[unitTimer[i] % celebrateSprites.length];
                                } else {
                                    unitState[i] = 0;
                                }
                                break;
                            }
                            case 8:
                            {
                                // Holding: the unit rides on its captive's position. A blade hit
                                // frees the captive: after more than 30 frames held it returns to
                                // its saved state, otherwise it becomes state 4. If no rescue
                                // comes within celebrateFrames, the holder rejoins activeUnits as
                                // a roaming chaser.
                                unitX[i] = unitX[unitTarget[i]];
                                unitY[i] = unitY[unitTarget[i]];
                                unitTimer[i]++;
                                if (unitTimer[i] < celebrateFrames) {
                                    unitSprite[i] = celebrateSprites[unitTimer[i] % celebrateSprites.length];
                                    if (attackingUnit >= 0) {
                                        int attackDirection = ((unitDir[attackingUnit] - 1) & 3) << 2;
                                        if ((unitX[i] - unitX[attackingUnit] < attackBox[attackDirection + 1]) &&
                                                (unitX[attackingUnit] - unitX[i] < attackBox[attackDirection + 0]) &&
                                                (unitY[i] - unitY[attackingUnit] < attackBox[attackDirection + 2]) &&
                                                (unitY[attackingUnit] - unitY[i] < attackBox[attackDirection + 3])) {
                                            unitState[i] = 6;
                                            enemyCount--;
                                            unitSprite[i] = hitSprites[0];
                                            if (unitTimer[i] > 30) {
                                                unitState[unitTarget[i]] = unitTarget[unitTarget[i]];
                                            } else {
                                                unitState[unitTarget[i]] = 4;
                                            }
                                            unitTimer[i] = 0;
                                        }
                                    }
                                } else {
                                    int k = 0;
                                    // Finds an empty activeUnits entry. One exists because the
                                    // holder gave up its own entry when it made the capture.
                                    while (activeUnits[k] != 0) {
                                        k++;
                                    }

                                    activeUnits[k] = i;
                                    unitState[i] = 5;
                                }
                                break;
                            }
                            case 9:
                            {
                                // After stunTime frames the unit walks on slowly as state 4.
                                unitTimer[i]++;
                                if (unitTimer[i] >= stunTime) {
                                    unitState[i] = 4;
                                }
                                break;
                            }
                        }
                    }
                    mapPixelWidth = mapCols * tileSize;
                    mapPixelHeight = mapRows * tileSize;
                    if ((keyTimer > 0) && (keyIndex == keyTimer)) {
                        keyTimer = -1;
                    }
                    // Runs one wave of the distance fill per frame. After a kind-4 strike, the
                    // opening therefore spreads one ring of cells per frame and opens kind-2 cells
                    // as it reaches them.
                    propagateDistances();
                    // Once a kind-4 tile has been struck, time runs down. While fewer chasers than
                    // gates are alive, a new one rises at a random gate about 1 frame in 32.
                    if (doorOpened) {
                        timeLeft--;
                        if ((enemyCount < (gateCells.length / 2)) && ((nextRandom() & 62) == 0)) {
                            enemyCount++;
                            // & -2 clears the low bit, so the index lands on a row entry. With
                            // gateCells of length 6 and a random value of 29241, 29241 % 6 = 3 and
                            // & -2 gives 2, so the gate is row gateCells[2], column gateCells[3].
                            int spawnIndex = ((nextRandom() % gateCells.length) & -2);
                            // The new chaser rises (unitDir 5) at the gate's pixel position with
                            // unitTarget 1, so it first climbs away from the exit.
                            int unitRef =
                                    spawnUnit(5, 0, gateCells[spawnIndex + 1] * tileSize,
                                            gateCells[spawnIndex] * tileSize, 5, 0, 1);
                            int k = 0;
                            while (activeUnits[k] != 0) k++;
                            activeUnits[k] = unitRef;
                        }
                    }
                    if (escapedCount != lastEscaped) {
                        lastEscaped = escapedCount;
                    }
                    // Moves the course check in the player update on to the next activeUnits
                    // entry.
                    activeCursor = (activeCursor + 1) % gateCells.length;
                    break;
                }
                case 2:
                case 5:
                {
                    // stopThread nulls gameThread, so this loop ends after the current pass.
                    stopThread();
                    break;
                }
                case STATE_LEVEL_CLEAR:
                {
                    // Keeps the cleared level on screen for about 20 frames, then moves to the
                    // score screen. It adds 50 per saved unit and 10 per slain one, so 3 saved and
                    // 4 slain add 190.
                    if (tick > 20) {
                        level++;
                        state = 10;
                        score += (savedCount * 50 + slainCount * 10);
                        repaint();
                    }
                    break;
                }
                case STATE_DEAD:
                {
                    int totalFrames = 60;
                    // Spreads the frames over 60 ticks: (3 - 1) * tick / (60 * 2 / 3) equals tick
                    // / 20. Ticks 0 to 19 give frame 0, 20 to 39 give frame 1, and 40 to 59 give
                    // frame 2.
                    int frameIndex = ((gameOverSprites.length - 1) * tick / (totalFrames * (gameOverSprites.length - 1) / gameOverSprites.length));
                    if (frameIndex < 0) {
                        frameIndex = 0;
                    } else if (frameIndex >= gameOverSprites.length) {
                        frameIndex = gameOverSprites.length - 1;
                    }
                    unitSprite[0] = gameOverSprites[frameIndex];
                    // On the last tick one life is lost. With lives left, the same level shows
                    // again from its title.
                    if (tick >= totalFrames - 1) {
                        lives--;
                        if (lives <= 0) {
                            state = STATE_GAME_OVER;
                        } else {
                            overlayImage = null;
                            tick = 0;
                            state = STATE_LEVEL_INTRO;
                        }
                    }
                    break;
                }
                case STATE_LEVEL_INTRO:
                {
                    // Shows the title for about 40 frames, then rebuilds the level. resetLevel
                    // sets lives to 3, so the count is saved and restored to carry earlier losses
                    // across.
                    if (tick > 40) {
                        int livesBackup = lives;
                        resetLevel();
                        lives = livesBackup;
                        state = STATE_PLAY;
                    }
                    break;
                }
                case 12:
                {
                    // Entered from the score screen; resets tick so the title counts from zero.
                    tick = 0;
                    state = STATE_LEVEL_INTRO;
                    overlayImage = null;
                    break;
                }
                case STATE_GAME_OVER:
                {
                    return;
                }
                case 11:
                {
                    // If the final score beats the lowest stored one, the display switches to
                    // Dungeon.scoreScreen. The thread then ends.
                    maybeShowScores(score);
                    repaint();
                    return;
                }
            }
            tick++;
            // tick wraps at 256. Walk frames use only its low two bits, and the timed states stay
            // well below the wrap.
            tick = tick & 255;
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Rebuilds the current level: map, distance grid and gate list. It then frees every slot but 0
     * and places the player on the start cell. Counters, timers and the camera restart, and lives
     * is set to 3, which the level-title case undoes.
     */
    private void resetLevel() {
        loadLevel(level);
        computeDistances();
        unitCount = 1;
        for (int idx = 1; idx < queueSize; idx++) {
            unitState[idx] = 0;
        }
        unitState[0] = 1;
        // Start cell to pixels: column 1, row 1 on the first map becomes (20, 20).
        unitX[0] = startCol * tileSize;
        unitY[0] = startRow * tileSize;
        unitDir[0] = 0;
        unitSprite[0] = startDir;
        keyTimer = -1;
        timeLeft = maxTime;
        escapedCount = 0;
        savedCount = 0;
        slainCount = 0;
        lastEscaped = 0;
        attackingUnit = -1;
        doorOpened = false;
        enemyCount = 0;
        // One entry per gateCells value, all 0, meaning no roaming chaser.
        activeUnits = new int[gateCells.length];
        activeCursor = 0;
        for (int i = 0; i < 8; i++) {
            activeUnits[i] = 0;
        }

        lives = 3;
        scrollX = 0;
        scrollY = 0;
        mapWidthPx = mapCols * tileSize;
        mapHeightPx = mapRows * tileSize;
        introTextImage = null;
        introSprite = null;
        introPlayerImage = null;
        // Requests garbage collection after the intro images are dropped.
        System.gc();
        mapMode = 1;
    }

    /**
     * Copies the header into fields and unpacks the tile numbers into tiles[row][col] from entry 7
     * + mapCols * row + col. Row 1, column 2 of a 27-wide map is entry 36.
     */
    private void loadLevel(int levelIndex) {
        int[] mapData = levels[levelIndex];
        mapCols = mapData[0];
        mapRows = mapData[1];
        exitCol = mapData[2];
        exitRow = mapData[3];
        startCol = mapData[4];
        startRow = mapData[5];
        startDir = mapData[6];
        tiles = new int[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                tiles[row][col] = mapData[7 + (mapCols * row) + col];
            }
        }
    }

    /**
     * Builds distance from scratch. Every cell gets its kind's cost, gate tiles are listed, and
     * open border cells become 0. The open cells on the exit's border seed the queue, which is
     * then drained so every reachable cell holds its step count.
     */
    private void computeDistances() {
        // Room for 40 gate tiles, stored as row and column pairs.
        int[] gateTemp = new int[80];
        bfsHead = 0;
        bfsTail = 0;
        distance = new int[mapRows][mapCols];
        int gateCount = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                distance[row][col] = tileCost[tileKind[tiles[row][col]]];
                if (tileKind[tiles[row][col]] == 5) {
                    gateTemp[gateCount++] = row;
                    gateTemp[gateCount++] = col;
                }
            }
        }
        // Open cells on the top border get 0. If the exit is on this border, the cell below each
        // one is set to 1 and queued. The next three loops do the same for the bottom, left and
        // right borders.
        for (int col = 0; col < mapCols; col++) {
            if (tileKind[tiles[0][col]] == 0) {
                distance[0][col] = 0;
                if (exitRow == 0) {
                    distance[1][col] = 1;
                    enqueueCell(1, col);
                }
            }
        }
        for (int col = 0; col < mapCols; col++) {
            if (tileKind[tiles[mapRows - 1][col]] == 0) {
                distance[mapRows - 1][col] = 0;
                if (exitRow == mapRows - 1) {
                    distance[mapRows - 2][col] = 1;
                    enqueueCell(mapRows - 2, col);
                }
            }
        }
        for (int row = 0; row < mapRows; row++) {
            if (tileKind[tiles[row][0]] == 0) {
                distance[row][0] = 0;
                if (exitCol == 0) {
                    distance[row][1] = 1;
                    enqueueCell(row, 1);
                }
            }
        }
        for (int row = 0; row < mapRows; row++) {
            if (tileKind[tiles[row][mapCols - 1]] == 0) {
                distance[row][mapCols - 1] = 0;
                if (exitCol == mapCols - 1) {
                    distance[row][mapCols - 2] = 1;
                    enqueueCell(row, mapCols - 2);
                }
            }
        }
        // Copied into an array of exact size, so gateCells.length counts only the pairs found.
        gateCells = new int[gateCount];
        for (int k = 0; k < gateCount; k++) {
            gateCells[k] = gateTemp[k];
        }
        // Runs waves until the queue is empty. Cells opened here spawn units, but resetLevel frees
        // all those slots right after this returns.
        while (bfsTail != bfsHead) {
            propagateDistances();
        }
    }

    /**
     * Appends a cell and wraps the tail at 128.
     */
    private void enqueueCell(int row, int col) {
        bfsQueue[bfsTail][0] = row;
        bfsQueue[bfsTail][1] = col;
        bfsTail = (bfsTail + 1) & 127;
    }

    /**
     * Processes only the cells queued before the call. Each neighbour is lowered to this cell's
     * distance + 1 when that is smaller, and then queued. Border cells hold 0 or -1 and never pass
     * that test, so this method never queues them.
     */
    private void propagateDistances() {
        bfsEnd = bfsTail;
        while (bfsHead != bfsEnd) {
            bfsRow = bfsQueue[bfsHead][0];
            bfsCol = bfsQueue[bfsHead][1];
            bfsHead = (bfsHead + 1) & 127;
            // A kind-2 cell reached by the wave turns into openTile and releases a state-3 unit.
            // That unit cheers for (cheerTime + nextRandom()) & 7 frames, between 0 and 7.
            if (tileKind[tiles[bfsRow][bfsCol]] == 2) {
                tiles[bfsRow][bfsCol] = openTile;
                spawnUnit(3, 0, bfsCol * tileSize, bfsRow * tileSize, 5,
                        (cheerTime + nextRandom()) & 7, 0);
            }
            if (distance[bfsRow - 1][bfsCol] > (distance[bfsRow][bfsCol] + 1)) {
                distance[bfsRow - 1][bfsCol] = distance[bfsRow][bfsCol] + 1;
                enqueueCell(bfsRow - 1, bfsCol);
            }
            if (distance[bfsRow + 1][bfsCol] > (distance[bfsRow][bfsCol] + 1)) {
                distance[bfsRow + 1][bfsCol] = distance[bfsRow][bfsCol] + 1;
                enqueueCell(bfsRow + 1, bfsCol);
            }
            if (distance[bfsRow][bfsCol - 1] > (distance[bfsRow][bfsCol] + 1)) {
                distance[bfsRow][bfsCol - 1] = distance[bfsRow][bfsCol] + 1;
                enqueueCell(bfsRow, bfsCol - 1);
            }
            if (distance[bfsRow][bfsCol + 1] > (distance[bfsRow][bfsCol] + 1)) {
                distance[bfsRow][bfsCol + 1] = distance[bfsRow][bfsCol] + 1;
                enqueueCell(bfsRow, bfsCol + 1);
            }
        }
    }

    /**
     * Scrolls only when the player is within cameraMargin of an edge: back toward the origin while
     * already scrolled, forward while the map still extends past the screen. With a 176-pixel
     * screen, player x 120 and no scroll, 176 - 120 = 56 < 60, so scrollX becomes 176 - 180 = -4.
     */
    private void clampCamera() {
        if (unitX[0] + scrollX < cameraMargin && scrollX < 0) {
            scrollX = cameraMargin - unitX[0];
        } else if ((screenWidth - (unitX[0] + scrollX) < cameraMargin) && (mapWidthPx > screenWidth)) {
            scrollX = screenWidth - (unitX[0] + cameraMargin);
        }
        // Screen position of the map's right edge after this frame's scroll, read by the next
        // forward test; in the example it is 540 - 4 = 536.
        mapWidthPx = scrollX + (mapCols * tileSize);
        if ((unitY[0] + scrollY < cameraMargin) && (scrollY < 0)) {
            scrollY = cameraMargin - unitY[0];
        } else if ((screenHeight - (unitY[0] + scrollY) < cameraMargin) && (mapHeightPx > screenHeight)) {
            scrollY = screenHeight - (unitY[0] + cameraMargin);
        }
        mapHeightPx = scrollY + (mapRows * tileSize);
    }

    /**
     * Draws only the cells that overlap the screen, each at its map position plus the scroll.
     */
    private void drawTiles(Graphics g) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if ((col * tileSize + scrollX > -1 * tileSize) && (row * tileSize + scrollY > -1 * tileSize) &&
                        (col * tileSize + scrollX < screenWidth) && (row * tileSize + scrollY < screenHeight)) {
                    g.drawImage(tileImages[tiles[row][col]], col * tileSize + scrollX,
                            row * tileSize + scrollY, 20);
                }
            }
        }
    }

    /**
     * Draws every live unit that lies inside the map and on screen. A tileSize clip at the unit's
     * position shows one cell of the sheet, which is drawn shifted by that cell's offset; the cell
     * number is tileCount + unitSprite.
     */
    private void drawUnits(Graphics g) {
        int tilePitch = spriteSheet.getWidth() / tileSize;
        // Highest slot first, so slot 0, the player, is drawn last and on top.
        for (int unitIndex = unitCount - 1; unitIndex >= 0; unitIndex--) {
            if (unitState[unitIndex] > 0) {
                if ((unitX[unitIndex] > -1 * tileSize) && (unitY[unitIndex] > -1 * tileSize) &&
                        (unitX[unitIndex] < mapPixelWidth) && (unitY[unitIndex] < mapPixelHeight)) {
                    if ((unitX[unitIndex] + scrollX > -1 * tileSize) && (unitY[unitIndex] + scrollY > -1 * tileSize) &&
                            (unitX[unitIndex] + scrollX < screenWidth) && (unitY[unitIndex] + scrollY < screenHeight)) {
                        g.setClip(unitX[unitIndex] + scrollX, unitY[unitIndex] + scrollY, tileSize, tileSize);
                        // With a 10-cell-wide sheet, sprite 3 is cell 24 at column 4, row 2, so
                        // the sheet is drawn 80 pixels left of and 40 pixels above the unit.
                        g.drawImage(spriteSheet,
                                unitX[unitIndex] - (((tileCount + unitSprite[unitIndex]) % tilePitch) * tileSize) + scrollX,
                                unitY[unitIndex] - (((tileCount + unitSprite[unitIndex]) / tilePitch) * tileSize) + scrollY,
                                20);
                    }
                }
            }
        }
        // Restores the full-screen clip for the minimap and HUD.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Moves the panel to the side away from the player once the player is more than a tile off the
     * screen centre, and keeps the last side while the player is near it. Each map cell takes zoom
     * pixels, so a 27 × 10 map at zoom 3 is 81 × 30. The exit is blue, the player green, walking
     * and stunned units yellow, chasers and dying units red, held and holding units magenta;
     * blades are not drawn.
     */
    private void drawMinimap(Graphics g) {
        if (unitX[0] + scrollX - (screenWidth / 2) > tileSize) {
            viewX = 0;
        } else if (unitX[0] + scrollX - (screenWidth / 2) < -1 * tileSize) {
            viewX = screenWidth - (zoom * mapCols) - 1;
        }
        if (unitY[0] + scrollY - (screenHeight / 2) > tileSize) {
            viewY = 0;
        } else if (unitY[0] + scrollY - (screenHeight / 2) < -1 * tileSize) {
            viewY = screenHeight - (zoom * mapRows) - 1 - hudBarHeight;
        }
        // Recomputes the right or bottom edge position every frame, so a zoom change keeps the
        // panel inside the screen.
        if (viewX > 0) {
            viewX = screenWidth - (zoom * mapCols) - 1;
        }
        if (viewY > 0) {
            viewY = screenHeight - (zoom * mapRows) - 1 - hudBarHeight;
        }
        int savedColor = g.getColor();
        if (mapMode == 1) {
            g.setColor(0x0);
            g.fillRect(viewX, viewY, zoom * mapCols, zoom * mapRows);
            g.setColor(0xFFFFFF);
            g.drawRect(viewX, viewY, zoom * mapCols, zoom * mapRows);
        } else if (mapMode == 2) {
            g.setColor(0xFFFFFF);
            g.drawLine(viewX, viewY, viewX + (zoom * mapCols), viewY);
            g.drawLine(viewX, viewY, viewX, viewY + (zoom * mapRows));
            g.drawLine(viewX + (zoom * mapCols), viewY, viewX + (zoom * mapCols), viewY + (zoom * mapRows));
            g.drawLine(viewX, viewY + (zoom * mapRows), viewX + (zoom * mapCols), viewY + (zoom * mapRows));
        } else {
            return;
        }
        g.setColor(0x2222FF);
        g.fillRect(viewX + (zoom * exitCol), viewY + (zoom * exitRow),
                zoom * minimapScale - 1, zoom * minimapScale - 1);
        for (int unitIndex = unitCount - 1; unitIndex >= 0; unitIndex--) {
            if (unitState[unitIndex] > 0) {
                if ((unitX[unitIndex] > -1 * tileSize) && (unitY[unitIndex] > -1 * tileSize) &&
                        (unitX[unitIndex] < mapPixelWidth) && (unitY[unitIndex] < mapPixelHeight)) {
                    if ((unitIndex == 0) && (unitState[unitIndex] == 1)) {
                        g.setColor(0xFF00);
                    } else if ((unitState[unitIndex] == 3) ||
                            (unitState[unitIndex] == 4) ||
                            (unitState[unitIndex] == 9)) {
                        g.setColor(0xFFFF00);
                    } else if ((unitState[unitIndex] == 5) || (unitState[unitIndex] == 6)) {
                        g.setColor(0xFF0000);
                    } else if ((unitState[unitIndex] == 7) || (unitState[unitIndex] == 8)) {
                        g.setColor(0xFF00FF);
                    } else {
                        continue;
                    }
                    // Pixel to panel position is zoom * x / tileSize, so x 100 at zoom 3 lands 15
                    // pixels in.
                    g.fillRect(viewX + ((zoom * unitX[unitIndex]) / tileSize),
                            viewY + ((zoom * unitY[unitIndex]) / tileSize),
                            (zoom * minimapScale) - 1, (zoom * minimapScale) - 1);
                }
            }
        }
        g.setColor(savedColor);
    }

    /**
     * Bottom strip: a bar in the left half whose red fill shrinks with timeLeft, and the running
     * score to its right.
     */
    private void drawHud(Graphics g) {
        int savedColor = g.getColor();
        g.setColor(0x0);
        g.fillRect(0, screenHeight - hudBarHeight, screenWidth, hudBarHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(0, screenHeight - hudBarHeight, screenWidth / 2, hudBarHeight - 1);
        // The fill width scales the inner half width by timeLeft / maxTime. On a 176-pixel screen
        // with 2500 left it is 86 * 2500 / 5000 = 43; multiplying first keeps integer division
        // from rounding it to 0.
        int barWidth = ((screenWidth / 2) - 2) * timeLeft / maxTime;
        g.setColor(0xFF0000);
        g.fillRect(1, (screenHeight - hudBarHeight) + 1, barWidth, hudBarHeight - 2);
        g.setColor(0xFF0000);
        g.setFont(Font.getDefaultFont());
        // Anchor 36 is BOTTOM | LEFT, so the text sits on the screen's bottom edge.
        g.drawString("SCORE: " + score, (screenWidth / 2) + 10, screenHeight, 36);
        g.setColor(savedColor);
    }

    /**
     * Loads win.png on every paint and centres it (anchor 3, HCENTER | VCENTER) 10 pixels above
     * the middle. If loading fails, nothing is drawn.
     */
    private void drawWin(Graphics g) {
        try {
            overlayImage = Image.createImage("/res/win.png");
        } catch (Exception e) {
            return;
        }
        g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2 - 10, 3);
    }

    /**
     * Same as drawWin, using failed.png.
     */
    private void drawLose(Graphics g) {
        try {
            overlayImage = Image.createImage("/res/failed.png");
        } catch (Exception e) {
            return;
        }
        g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2 - 10, 3);
    }

    /**
     * Loads splash.png, draws it full screen and drops it again, so it is reloaded on every paint.
     */
    private void drawSplash(Graphics g) {
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/res/splash.png");
            } catch (Exception e) {
                return;
            }
        }
        g.drawImage(overlayImage, 0, 0, 20);
        overlayImage = null;
    }

    /**
     * Level title: the 1-based level number, a 30 × 24 window onto scorelogo.png starting 60
     * pixels into the image, and the lives left.
     */
    private void drawLevelIntro(Graphics g) {
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/res/scorelogo.png");
            } catch (Exception e) {
                return;
            }
        }
        int savedColor = g.getColor();
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("魔堡第 " + (level + 1) + " 层", screenWidth / 2 - 40, screenHeight / 2 - 50, 20);
        g.setClip(screenWidth / 2 - 40, screenHeight / 2, 30, 24);
        g.drawImage(overlayImage, (screenWidth / 2) - 40 - 60, screenHeight / 2, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(" X  " + lives, screenWidth / 2, screenHeight / 2 + 5, 20);
        g.setColor(savedColor);
    }

    /**
     * Level score: three 20 × 24 windows onto columns 0, 20 and 40 of scorelogo.png. Beside them
     * go the slain count and points, the saved count and points, and the level total. The total
     * covers this level only; score holds the running sum.
     */
    private void drawScoreScreen(Graphics g) {
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/res/scorelogo.png");
            } catch (Exception e) {
                return;
            }
        }
        int savedColor = g.getColor();
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setClip(screenWidth / 2 - 60, screenHeight / 2 - 50, 20, 24);
        g.drawImage(overlayImage, (screenWidth / 2) - 60, screenHeight / 2 - 50, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(" X  " + slainCount + "    " + (slainCount * 10), screenWidth / 2 - 20, (screenHeight / 2) - 50 +
                5, 20);
        g.setClip(screenWidth / 2 - 60, screenHeight / 2 - 10, 20, 24);
        g.drawImage(overlayImage, (screenWidth / 2) - 60 - 20, screenHeight / 2 - 10, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(" X  " + savedCount + "    " + (savedCount * 50), screenWidth / 2 - 20,
                (screenHeight / 2) - 10 + 5, 20);
        g.setClip(screenWidth / 2 - 60, screenHeight / 2 + 30, 20, 24);
        g.drawImage(overlayImage, (screenWidth / 2) - 60 - 40, screenHeight / 2 + 30, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(" 总分： " + ((savedCount * 50) + (slainCount * 10)),
                screenWidth / 2 - 20, (screenHeight / 2) + 30 + 5, 20);
        g.setColor(savedColor);
    }

    /**
     * Story intro driven by paints. It draws the background, reveals introTextImage one pixel row
     * per paint through a clip, and walks the sprite right, advancing a frame every 4 steps. When
     * both have finished it calls restartGame, which starts level 0 at its title.
     */
    private void drawIntro(Graphics g) {
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/res/intro.png");
            } catch (Exception e) {
                return;
            }
        }
        g.drawImage(overlayImage, 0, 0, 20);
        if ((introSprite == null) || (introPlayerImage == null)) {
            try {
                introPlayerImage = Image.createImage("/res/introplayer.png");
            } catch (Exception e) {
                return;
            }
            introSprite = Sprite.create(introPlayerImage, 0, 0, 64, 27, 16, 27);
            introSprite.setSequence(0);
            introX = 0;
            introY = 0;
        }
        if (introTextImage == null) {
            try {
                introTextImage = Image.createImage("/res/introtext.png");
            } catch (Exception e) {
                return;
            }
        }
        g.setClip(0, 0, screenWidth, introY);
        g.drawImage(introTextImage, 0, 0, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The sprite moves half a pixel per paint; anchor 36 puts its bottom-left corner at y 195.
        introSprite.draw(g, introX / 2 - 10, 195, 36);
        if (introX < screenWidth) {
            introX++;
            if (introX % 4 == 0) {
                introSprite.advanceFrame();
            }
        }
        if (introY < screenHeight + 10) {
            introY++;
        }
        if ((introX >= screenWidth) && (introY > screenHeight)) {
            overlayImage = null;
            restartGame();
        }
    }

    private void resetCaches() {
    }

    /**
     * Takes the first free slot from 1 up and raises unitCount if that slot is at or past it. It
     * then fills every per-slot value and returns the slot.
     */
    private int spawnUnit(int type, int sprite, int x, int y, int dir, int timer, int target) {
        int idx = 1;
        while (unitState[idx] != 0) {
            idx++;
        }

        if (idx >= unitCount) {
            unitCount = idx + 1;
        }
        unitState[idx] = type;
        unitSprite[idx] = sprite;
        unitX[idx] = x;
        unitY[idx] = y;
        unitDir[idx] = dir;
        unitTimer[idx] = timer;
        unitTarget[idx] = target;
        return idx;
    }

    /**
     * Frees a slot and trims unitCount back past trailing free slots. The trim stops at slot 0,
     * which resetLevel sets to state 1 and no code here clears.
     */
    private void removeUnit(int unitIndex) {
        unitState[unitIndex] = 0;
        while (unitState[unitCount - 1] == 0) {
            unitCount--;
        }
    }

    /**
     * Strike while standing: finds the facing from the player's sprite, then acts on the adjacent
     * cell. Open floor just gets a swing. A kind-4 tile also sets doorOpened and is swapped for a
     * switchTiles entry; its cell gets a distance one above its lowest known neighbour and is
     * queued, so the next waves spread into the area behind it.
     */
    private void interactAhead() {
        int directionIndex = -1;
        for (int i = 0; i < 16; i++) {
            if (unitSprite[0] == heroFrames[i]) {
                directionIndex = i;
            }
        }
        if (directionIndex >= 0) {
            // heroFrames holds four entries per direction, so entry i gives direction (i + 4) >>
            // 2; entry 6 gives 10 >> 2 = 2, right. A sprite not found in heroFrames leaves the
            // index at -1, and nothing happens.
            int direction = (directionIndex + 4) >> 2;
            int row = (unitY[0] / tileSize) + dirDy[direction];
            int col = (unitX[0] / tileSize) + dirDx[direction];
            int kind = tileKind[tiles[row][col]];
            if ((kind == 0) || (kind == 4)) {
                // unitTarget 0 makes the player stay still when the blade returns.
                unitTarget[0] = 0;
                unitDir[0] = 6;
                unitSprite[0] = swingSprites[direction - 1];
                spawnUnit(2, attackSprites[direction - 1],
                        unitX[0] + (dirDx[direction] * (tileSize % attackStep)),
                        unitY[0] + (dirDy[direction] * (tileSize % attackStep)),
                        direction, 0, 0);
                if (kind == 4) {
                    doorOpened = true;
                    int keyTile = tiles[row][col];
                    int keyTileIndex = 0;
                    while (keyTile != keyTiles[keyTileIndex])
                        keyTileIndex++;
                    // Tile 4 is keyTiles position 1, so keyIndex is 3 and keyTimer 6. The tile
                    // becomes switchTiles[5], tile 16, which is kind 0 and can be walked on.
                    keyIndex = keyTileIndex * 3;
                    keyTimer = keyIndex + 3;
                    tiles[row][col] = switchTiles[keyIndex + 2];
                    portalX = unitX[0] + (tileSize * dirDx[direction]);
                    portalY = unitY[0] + (tileSize * dirDy[direction]);
                    // Takes the lowest non-negative neighbour distance below 500; if there is
                    // none, the cell gets 501.
                    int openDistance = 500;
                    if ((distance[row - 1][col] < openDistance) && (distance[row - 1][col] >= 0)) {
                        openDistance = distance[row - 1][col];
                    }
                    if ((distance[row + 1][col] < openDistance) && (distance[row + 1][col] >= 0)) {
                        openDistance = distance[row + 1][col];
                    }
                    if ((distance[row][col - 1] < openDistance) && (distance[row][col - 1] >= 0)) {
                        openDistance = distance[row][col - 1];
                    }
                    if ((distance[row][col + 1] < openDistance) && (distance[row][col + 1] >= 0)) {
                        openDistance = distance[row][col + 1];
                    }

                    distance[row][col] = openDistance + 1;
                    enqueueCell(row, col);
                }
            }
        }
    }

    /**
     * Multiplicative congruential step: state * 171 mod 30269. From the seed 1 it yields 171,
     * 29241, 5826, and the product stays far below int overflow.
     */
    private int nextRandom() {
        rngState = (rngState * 171) % 30269;
        return rngState;
    }

    /**
     * Reads a RIFF WAVE resource whole into memory and wraps it in a Sound; returns null if any
     * step fails.
     */
    protected Sound loadSound(String path) {
        Sound soundEffect = null;
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
            // Skips the four-byte tag. The next four bytes are the RIFF size, little-endian, which
            // counts everything after the first eight bytes.
            input.readInt();
            int b0 = input.read();
            int b1 = input.read();
            int b2 = input.read();
            int b3 = input.read();
            int totalSize = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
            // Adding the 8 header bytes gives the file length: size bytes 24 10 00 00 mean 4132,
            // so 4140 bytes are read.
            totalSize = totalSize + 8;
            input.close();
            // A fresh stream starts again at byte 0, so the array holds the whole file, header
            // included.
            input = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] data = new byte[totalSize];
            input.read(data, 0, totalSize);
            input.close();
            int type = 5;
            soundEffect = new Sound(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return soundEffect;
    }

    /**
     * Switches the display to Dungeon.scoreScreen only when newScore beats the lowest stored
     * score.
     */
    private void maybeShowScores(int newScore) {
        if (newScore > scores.lowestScore()) {
            Display.getDisplay(Dungeon.midlet).setCurrent(Dungeon.scoreScreen);
        }
    }

    /**
     * Builds five entries, "rank： value  detail", from scores after computeRanks, joined by '_',
     * the same separator the other dialog texts use.
     */
    private String formatScores() {
        String text = "";
        scores.computeRanks();
        for (int i = 0; i < 5; i++) {
            if (i != 0) {
                text += "_";
            }
            text += (i + 1) + "：";
            text += " " + scores.scoreValues[i];
            text += "  " + scores.scoreDetails[i];
        }
        return text;
    }
}
