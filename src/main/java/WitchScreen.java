import data.Strings;

/**
 * Keeps all of its state in fields shared by update, render and the key handlers. Coordinates are
 * pixels on a 128 by 110 drawing area, and a row or column index equal to MainGame.rows means that
 * no cell is chosen.
 */
public final class WitchScreen implements GameCallbacks {
    /**
     * Owner used to switch the host's state and mode and to reach the renderer for releasing
     * images.
     */
    private MainGame host;
    /**
     * Set by handleWorldsKey right after worldOrder is rotated. drawWorlds then draws two
     * in-between carousel frames, with animStep 0 and 1, and clears the flag. Both rotation keys
     * are ignored while either flag is set.
     */
    public boolean rotatingLeft = false;
    public boolean rotatingRight = false;
    /**
     * Counts frames of two separate animations: the two-frame world carousel in drawWorlds, and
     * the character pose drawn by drawCharacter, which update advances up to 7 in state 4.
     */
    public byte animStep = 0;
    /**
     * Shared by two screens. drawUnlock slides the world sprite by these offsets, and during play
     * connectTiles stores the matched die's position here so drawCharacter appears over it. In
     * state 4, update lifts slideY by 30 a frame once animStep reaches 7 and ends showingNews when
     * slideY drops below 0.
     */
    public short slideX = 0;
    public short slideY = 0;
    /**
     * While set, drawUnlock runs the slide in reverse and switches to state 0 once slideY is back
     * to 0.
     */
    public boolean leaving = false;
    /**
     * Top y of the scrolling text: drawIntro and drawCredits place line n at textY plus n line
     * heights, so lowering textY scrolls the text up.
     */
    public short textY = 80;
    /**
     * Small frame counter reused by most states. It is a 0/1 toggle for bobbing arrows and sparks,
     * the step of the clear-panel animation in state 6, and in play the pass count that
     * updateCollect advances after dice are marked.
     */
    public byte phase = 0;
    public byte blink = 0;
    /**
     * Static because handleClearKey sets it for the worlds screen. In state 0 it shows the
     * typed-out new-maps banner; in state 4 it makes drawGame show the character animation, which
     * drawBoard starts once more than four dice are collecting.
     */
    public static boolean showingNews = false;
    /**
     * Number of banner characters shown. drawWorlds uses it as a substring end, and update in
     * state 0 raises it by one a frame until it reaches the string's length, then restarts it at
     * 0.
     */
    public static byte newsScroll = 69;
    /**
     * Frames between marker spawn attempts, counted by markerTimer in updateBounce. An attempt
     * places a marker only when randomInt(2) returns 1.
     */
    public short markerInterval = 200;
    /**
     * A marker slot is freed once its hitTimer exceeds this value, so with 100 a marker stays for
     * 101 updates.
     */
    public short markerLifetime = 100;
    /**
     * True from startStage until the first key in play. While it is set, drawGame shows the goals
     * box over the board, and update cycles blink from 0 to 10 so drawStageGoals flashes its hint
     * whenever blink is above 3.
     */
    public boolean introFlag = true;
    /**
     * Set by drawBoard whenever it draws a falling (status 3) die, and cleared by updateFalling
     * once the shared drop delay has run out. updateBoard therefore calls updateFalling only after
     * such a die has been drawn.
     */
    public boolean fallingActive = false;
    /**
     * Serves two roles. In play it is the player's fall speed: updatePlayer subtracts it from
     * jumpOffset and raises it by one each frame. In credits, updateCredits subtracts fallRate / 4
     * from the scroll position; key 53 sets it to 4 and releasing that key sets it to 0.
     */
    byte fallRate = 1;
    /**
     * In state 0 it counts 1 to 4 to pace phase and blink. In play, drawBoard sets it to 9 when
     * the walking player stands on a settled die and to 0 otherwise. The 9 raises drawShadow by 9
     * pixels and makes drawGame draw the shadow after the board on the next frame.
     */
    byte menuCounter = 0;
    /**
     * Like fallingActive, these two are set by drawBoard when it draws a status 5 or status 4
     * cell, and they gate updateCrumble and updateCollect in updateBoard.
     */
    public boolean crumbling = false;
    public boolean collecting = false;
    /**
     * Image ids chosen per stage by startStage. tileSprite is drawn as the floor under cells,
     * pieceSprite along the board's edges, frameSprite as the backdrop frame and iconSprite as the
     * row of hills in drawBackdrop.
     */
    public short tileSprite = 0;
    public short pieceSprite = 0;
    public short frameSprite = 0;
    public short iconSprite = 0;
    /**
     * Switches drawUnlock's text and scroll range to the not-enough-elements message after a
     * failed unlock.
     */
    public boolean insufficient = false;
    /**
     * Scale of each updateBounce step; startStage sets it to 1 for every stage it configures.
     */
    public byte moveStep = 1;
    /**
     * Index into stepPattern for the board bounce. stepPattern.length means the bounce is
     * settling, and length + 1 means idle (13 with the twelve-entry pattern), the value
     * updateFalling checks before restarting the bounce. In state 5 it is reused as the shake
     * frame count, from 0 to 10.
     */
    public byte stepIndex;
    /**
     * Vertical bounce offset added to the y of every board drawing and to the landing height of
     * falling dice.
     */
    public byte offsetY;
    public byte[] stepPattern;
    /**
     * Bounce counter kept by updateBounce. Above 2 it cuts the pattern short at step 6, and a
     * landing die adds one when it restarts the bounce.
     */
    public byte bounceCount;
    /**
     * Current screen, static so that the static changeState can set it; render, update and
     * onKeyPressed all switch on it.
     */
    public static byte state;
    /**
     * Set by startStage and toggled by the * key (42). While it is set, direction keys are ignored
     * and no dice or markers spawn.
     */
    public boolean paused = false;
    /**
     * Frames since the last marker spawn attempt.
     */
    public short markerTimer;
    /**
     * Three marker slots. A hitType of 0 means the slot is empty; 8 makes the player carry the die
     * that settles there, and 9 moves that die to another cell. On the difficulty screen, hitX and
     * hitY are reused per option as a wobble stage (0 idle, 1 rising, 2 falling) and an angle.
     */
    public short[] hitX;
    public short[] hitY;
    public short[] hitType;
    public short[] hitTimer;
    /**
     * Goal totals per stage and element, copied from MainGame.goalTable by startStage and then
     * adjusted for difficulty. tryClearStage compares the six running totals against the current
     * stage's row.
     */
    short[][] stageGoals = new short[6][6];
    /**
     * Y of the difficulty cursor: 68, 80 or 92 for easy, normal or hard, which handleDifficultyKey
     * turns into the difficulty value.
     */
    public short difficultyY = 68;
    /**
     * Position of the carried die while dragging, set by handleTileHit 10 right of and 7 above the
     * die's cell; movePlayer moves it instead of the player.
     */
    public short dragX;
    public short dragY;
    /**
     * MainGame.rows by MainGame.rows cells, indexed [row][col]. Each cell keeps its own screen x
     * and y from layoutCell plus a status code, and grid[0][0] also carries the board-wide spawn
     * interval and drop timers.
     */
    public Orientation[][] grid;
    /**
     * Image ids for the four roll animations, indexed by walkFrame in drawBoard.
     */
    public short[] upFrames = {5, 6};
    public short[] rightFrames = {4, 3};
    public short[] downFrames = {3, 4};
    public short[] leftFrames = {6, 5};
    /**
     * Render frames since the current roll began. drawBoard raises it to at most 3,
     * updatePlacement finishes the roll when it equals 2, and movePlayer starts another push only
     * once it is 3 or more.
     */
    public short walkFrame;
    /**
     * Frames since the last spawn. startStage sets it to 100, above the 30 to 55 frame intervals
     * it chooses for stages 0 to 5, so a die drops on the first unpaused update.
     */
    public short moveTicks;
    /**
     * Cell a pushed die is rolling into, with MainGame.rows meaning no roll is pending. States 5
     * and 6 reuse targetRow and targetCol as panel offsets, which can be negative.
     */
    public byte targetRow;
    public byte targetCol;
    /**
     * Source cell of the carried die while dragging, or MainGame.rows when none. drawBoard skips
     * that cell so that only drawDragCursor draws the die. States 5 and 6 reuse these fields as
     * offsets for the panel emblem.
     */
    public byte cursorRow;
    public byte cursorCol;
    /**
     * Number of matching dice counted by the last connectTiles call, not including the die it
     * started from.
     */
    public short chainCount = 0;
    // The cells a connectTiles call has already flooded from.
    private boolean[][] flooded;
    /**
     * While true, connectTiles and floodTiles count matches without marking cells. spawnTile sets
     * it around its probe, and updateCollect and the mark promotion after landings, rolls and
     * reveals all wait while it is set.
     */
    public boolean probing;
    /**
     * Six counters that resetGame creates and startStage zeroes.
     */
    public byte[] tempCounts;
    /**
     * Carousel order of world ids for the worlds screen. Index 0 is the selected entry and 6 is
     * the vault entry; a length of 4, 6 or 7 picks the layout in drawWorlds.
     */
    public static short[] worldOrder = {0, 1, 2, 6};
    /**
     * Image for the player's shadow.
     */
    public short shadowSprite = 7;
    /**
     * Frames since the idle animation frame last changed.
     */
    public byte idleTicks = 0;
    /**
     * Held direction keys, set in handleGameKey (movingLeft also in handleIntroKey) and cleared in
     * onKeyReleased.
     */
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    /**
     * Step in progress: 0 none, 1 toward row - 1, 2 toward col - 1, 3 toward col + 1, 4 toward row
     * + 1. It stays set until the sliding sprite has covered a full cell.
     */
    public byte moveMode;
    /**
     * True while the player carries a die picked up through a type 8 marker. Movement then moves
     * dragX and dragY, and updateWorld holds the rest of the board logic until the die is put
     * down.
     */
    public boolean dragging;
    /**
     * Roll animation pending for the die at targetRow, targetCol. movePlayer sets pendingLeft for
     * a row - 1 push, pendingRight for col - 1, pendingDown for col + 1 and pendingUp for row + 1,
     * and updatePlacement clears the flag when the roll ends.
     */
    public boolean pendingLeft;
    public boolean pendingRight;
    public boolean pendingDown;
    public boolean pendingUp;
    /**
     * Static array with two uses. Outside play it holds the saved stats from MainGame.loadStats:
     * element amounts at 0 to 5, a lock flag per world at world + 6 (0 meaning open) and the
     * difficulty in the last slot. startStage zeroes it, after which slots 0 to 5 count the dice
     * of each element collected in the current pass.
     */
    public static int[] elementCounts;
    /**
     * Saved flags for normal (index 1) and hard (index 2). A 0 makes that option selectable on the
     * difficulty screen, and updateCredits writes the 0s.
     */
    public int[] difficultyLocks;
    /**
     * Stage totals per element, built by updateBonus and capped at 999.
     */
    public short fireCount;
    public short waterCount;
    public short earthCount;
    public short windCount;
    public short lightCount;
    public short shadowCount;
    /**
     * Wild dice collected in the current pass; updateBonus adds it to every element that scored.
     */
    public short bonusCount;
    /**
     * 0 easy, 1 normal, 2 hard. startStage scales the goals and the spawn interval by it, and
     * tryClearStage saves it.
     */
    public byte difficulty = 0;
    /**
     * Player or drag position when the current step began; movePlayer measures the step's progress
     * from here.
     */
    public short lastDragX;
    public short lastDragY;
    /**
     * 0 while walking, 1 while the player has selected the die under them and pushes it with each
     * step.
     */
    public short selectState;
    /**
     * Image ids for the player, indexed by animFrame. faceFrames[0] encodes the pose: 49, 52, 55
     * and 58 are walking poses and 50, 53, 56 and 59 pushing ones. Code throughout this class
     * switches between the two by adding or removing one.
     */
    public short[] faceFrames = {58, 58, 58};
    public short animFrame = 0;
    /**
     * Player position in pixels. updateSelection expects it 10 right of and 7 above the x and y of
     * the occupied cell.
     */
    public short playerX;
    public short playerY;
    /**
     * The player's cell while a die is carried; it is copied back to selRow and selCol when the
     * die is put down.
     */
    public byte savedRow;
    public byte savedCol;
    /**
     * The player's cell, or the drag cursor's cell while dragging.
     */
    public byte selRow;
    public byte selCol;
    /**
     * Vertical offset of the player sprite. While walking, updatePlayer lets it fall to -20 or
     * lower; while pushing, it climbs in steps of 8 and then snaps to 0.
     */
    public byte jumpOffset;
    /**
     * Current world: 0 to 5 use per-stage images and goals, and 6 is a stage of wild dice only
     * that skips matching and the goal check.
     */
    public byte stage;
    /**
     * Camera offset subtracted from board x and y when drawing; updateCamera moves it.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Shortens the stage 6 drop delay by two frames per level.
     */
    public byte boostLevel = 1;
    /**
     * Fall speed of stage 6 dice, raised by one per frame up to 50.
     */
    public byte fallRate2 = 2;
    /**
     * Lines of wrapped text shown at once, set by the current screen's draw method (3 on worlds, 2
     * on unlock) and read by the key handlers to limit textLine, so the handlers use the value
     * from the last render.
     */
    byte visibleRows = 0;
    /**
     * First wrapped line shown by drawWrappedText on the worlds and unlock screens.
     */
    byte textLine = 0;

    /**
     * Starts from a fresh board; resetGame also loads the saved stats and picks the first state.
     */
    public WitchScreen(MainGame host) {
        this.host = host;
        resetGame();
    }

    /**
     * Loads the given scene through MainGame before switching state.
     */
    private static void changeState(byte newState, byte scene) {
        // state is static, so every instance shares it. While MainGame.loading is set, update
        // keeps calling SceneTable.loadScene and render draws only the loading strip, so the new
        // state appears once loading ends.
        MainGame.startLoading(scene);
        state = newState;
    }

    /**
     * Places cells on an isometric grid: each row step moves a cell 10 right and 5 down, and each
     * column step moves it 10 left and 5 down. Example: row 1, col 2 gives x = 56 + 10 - 20 = 46
     * and y = 46 + 5 + 10 = 61. movePlayer's snaps of 10 by 5 pixels rely on this spacing.
     */
    private void layoutCell(int row, int col) {
        int baseX = 56 + 10 * row;
        int baseY = 46 + 5 * row;
        grid[row][col].x = (short) (baseX - col * 10);
        grid[row][col].y = (short) (baseY + col * 5);
    }

    /**
     * Builds a fresh board and loads saved progress; the constructor calls it once. Order matters
     * at the end: loadStats replaces elementCounts before the difficulty, the first state and
     * worldOrder are read from it.
     */
    private void resetGame() {
        walkFrame = 0;
        probing = false;
        insufficient = false;
        dragX = 54;
        dragY = 60;
        tempCounts = new byte[]{0, 0, 0, 0, 0, 0};
        offsetY = 0;
        // updateBounce subtracts these values from offsetY one step per frame, so the board sits
        // 1, 2, 2, 1 and then 0 pixels down and stays there through the zero steps.
        stepPattern = new byte[]{-1, -1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        bounceCount = 0;
        difficultyY = 68;
        // length + 1 is past both phases of updateBounce, so no bounce runs until something sets
        // stepIndex to 0.
        stepIndex = (byte) (stepPattern.length + 1);
        markerTimer = 0;
        hitX = new short[]{0, 0, 0};
        hitY = new short[]{0, 0, 0};
        hitType = new short[]{0, 0, 0};
        hitTimer = new short[]{0, 0, 0};
        // Thirteen entries with the difficulty in the last slot, the same layout the saved stats
        // use; loadStats replaces this array further down.
        elementCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, difficulty};
        // The grid is square, with MainGame.rows cells on each side.
        grid = new Orientation[MainGame.rows][MainGame.rows];
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                grid[row][col] = new Orientation();
                layoutCell(row, col);
            }
        }
        // MainGame.rows is one past the last index and stands for no cell.
        targetRow = MainGame.rows;
        targetCol = MainGame.rows;
        cursorRow = MainGame.rows;
        cursorCol = MainGame.rows;
        moveTicks = 0;
        fireCount = 0;
        waterCount = 0;
        earthCount = 0;
        windCount = 0;
        lightCount = 0;
        shadowCount = 0;
        bonusCount = 0;
        stage = 0;
        selectState = 0;
        fallRate = 1;
        faceFrames[0] = 58;
        faceFrames[1] = 58;
        faceFrames[2] = 58;
        // The player stands 10 right of and 7 above the cell's x and y; updateSelection undoes
        // this offset to find the player's cell.
        playerX = (short) (grid[0][0].x + 10);
        playerY = (short) (grid[0][0].y - 7);
        selRow = 0;
        selCol = 0;
        jumpOffset = -20;
        idleTicks = 0;
        cameraX = 50;
        cameraY = -30;
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        pendingLeft = false;
        pendingRight = false;
        pendingDown = false;
        pendingUp = false;
        moveMode = 0;
        elementCounts = MainGame.loadStats();
        // The saved difficulty sits in the last slot, where tryClearStage writes it.
        difficulty = (byte) elementCounts[elementCounts.length - 1];
        difficultyLocks = MainGame.loadDiffStats();
        // With no elements collected yet the difficulty screen comes first
        if (elementCounts[0] + elementCounts[1] + elementCounts[2] + elementCounts[3] + elementCounts[4] + elementCounts[5] == 0) {
            changeState((byte) 10, (byte) 2);
        } else {
            changeState((byte) 0, (byte) 1);
        }
        // Builds the world list from the lock flags at indexes 6 to 10. If flags 9 and 10 are both
        // 0, all seven entries show. Otherwise, if flags 6, 7 and 8 are all 0, world 5 is left
        // out. In every other case only worlds 0 to 2 and the vault entry 6 remain.
        if (elementCounts[9] == 0 && elementCounts[10] == 0) {
            worldOrder = new short[]{0, 1, 2, 3, 4, 5, 6};
        } else if (elementCounts[6] == 0 && elementCounts[7] == 0 && elementCounts[8] == 0) {
            worldOrder = new short[]{0, 1, 2, 3, 4, 6};
        } else {
            worldOrder = new short[]{0, 1, 2, 6};
        }
    }

    /**
     * Prepares a run of newStage. It clears per-pass counts, totals, movement, marks and markers,
     * picks the stage's images and spawn interval, and copies the goals before adjusting them and
     * the interval for difficulty. It leaves paused set, so nothing spawns until the first key.
     */
    private void startStage(byte newStage) {
        // From here elementCounts counts the dice collected per pass instead of holding the saved
        // stats; tryClearStage reloads the stats from MainGame when it needs them.
        for (byte i = 0; i < elementCounts.length; i++) {
            elementCounts[i] = 0;
        }
        selectState = 0;
        fallRate = 1;
        faceFrames[0] = 58;
        faceFrames[1] = 58;
        faceFrames[2] = 58;
        // Unlike resetGame, the player starts exactly at cell (3, 3)'s x and y, with no standing
        // offset.
        playerX = grid[3][3].x;
        playerY = grid[3][3].y;
        jumpOffset = -20;
        idleTicks = 0;
        insufficient = false;
        cameraX = 0;
        selRow = 3;
        selCol = 3;
        savedRow = 3;
        savedCol = 3;
        menuCounter = 0;
        showingNews = false;
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        pendingLeft = false;
        pendingRight = false;
        pendingDown = false;
        pendingUp = false;
        moveMode = 0;
        dragging = false;
        targetRow = MainGame.rows;
        targetCol = MainGame.rows;
        cursorRow = MainGame.rows;
        cursorCol = MainGame.rows;
        moveTicks = 0;
        introFlag = true;
        paused = true;
        stage = newStage;
        // Per-stage image set and spawn interval. The interval is stored on grid[0][0] for the
        // whole board and shrinks from 50 frames at stage 0 to 35 at stages 4 and 5. A stage value
        // of 6 matches no branch and keeps the previous values.
        if (stage == 0) {
            tileSprite = 145;
            pieceSprite = 150;
            frameSprite = 30;
            iconSprite = 1;
            cameraY = 0;
            grid[0][0].spawnInterval = 50;
            moveStep = 1;
            shadowSprite = 7;
        } else if (stage == 1) {
            tileSprite = 146;
            pieceSprite = 151;
            frameSprite = 25;
            iconSprite = 155;
            cameraY = 0;
            grid[0][0].spawnInterval = 45;
            moveStep = 1;
            shadowSprite = 7;
        } else if (stage == 2) {
            tileSprite = 147;
            pieceSprite = 152;
            frameSprite = 29;
            iconSprite = 156;
            cameraY = 0;
            grid[0][0].spawnInterval = 40;
            moveStep = 1;
            shadowSprite = 7;
        } else if (stage == 3) {
            tileSprite = 148;
            pieceSprite = 153;
            frameSprite = 26;
            iconSprite = 157;
            cameraY = 0;
            grid[0][0].spawnInterval = 40;
            moveStep = 1;
            shadowSprite = 7;
        } else if (stage == 4) {
            tileSprite = 23;
            pieceSprite = 24;
            frameSprite = 27;
            iconSprite = 158;
            cameraY = 0;
            grid[0][0].spawnInterval = 35;
            moveStep = 1;
            shadowSprite = 7;
        } else if (stage == 5) {
            tileSprite = 149;
            pieceSprite = 154;
            frameSprite = 28;
            iconSprite = 159;
            cameraY = 0;
            grid[0][0].spawnInterval = 35;
            moveStep = 1;
            shadowSprite = 7;
        }
        fireCount = 0;
        waterCount = 0;
        earthCount = 0;
        windCount = 0;
        lightCount = 0;
        shadowCount = 0;
        bonusCount = 0;
        walkFrame = 0;
        offsetY = 0;
        bounceCount = 0;
        stepIndex = (byte) (stepPattern.length + 1);
        // Empties every cell's status; cell x and y are kept as they were.
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                grid[row][col].status = 0;
            }
        }
        // Copies the stage's goals so that the difficulty changes below leave MainGame.goalTable
        // untouched.
        for (int i = 0; i < MainGame.goalTable[newStage].length; i++) {
            stageGoals[newStage][i] = MainGame.goalTable[newStage][i];
        }
        // Hard makes each goal half again as large, capped at 70, and spawns 5 frames sooner; easy
        // lowers each positive goal by 5 and spawns 5 frames later; normal keeps both. Example: a
        // goal of 30 becomes 45 on hard and 25 on easy, and a goal of 50 becomes 75 on hard and is
        // capped to 70.
        if (difficulty == 2) {
            grid[0][0].spawnInterval -= 5;
            for (byte i = 0; i < stageGoals[newStage].length; i++) {
                stageGoals[newStage][i] += (short) (stageGoals[newStage][i] / 2);
                if (stageGoals[newStage][i] > 70) {
                    stageGoals[newStage][i] = 70;
                }
            }
        } else if (difficulty == 0) {
            grid[0][0].spawnInterval += 5;
            for (byte i = 0; i < stageGoals[newStage].length; i++) {
                if (stageGoals[newStage][i] > 0) {
                    stageGoals[newStage][i] -= 5;
                }
            }
        }
        offsetY = 0;
        markerTimer = 0;
        hitX[0] = 0;
        hitX[1] = 0;
        hitX[2] = 0;
        hitY[0] = 0;
        hitY[1] = 0;
        hitY[2] = 0;
        hitType[0] = 0;
        hitType[1] = 0;
        hitType[2] = 0;
        hitTimer[0] = 0;
        hitTimer[1] = 0;
        hitTimer[2] = 0;
        collecting = false;
        fallingActive = false;
        crumbling = false;
        for (byte i = 0; i < 6; i++) {
            tempCounts[i] = 0;
        }
        moveTicks = 100;
    }

    /**
     * Leaves this screen for host state 3.
     */
    private void exitToMenu() {
        host.switchState((byte) 3);
    }

    /**
     * Releases renderer images 13 and 14, resyncs selRow and selCol with the player's position,
     * and turns host mode 2 into 0 while leaving other modes alone.
     */
    public final void init() {
        host.getRenderer().releaseImage(13);
        host.getRenderer().releaseImage(14);
        updateSelection();
        switch (host.getMode()) {
            case 2:
                host.setMode((byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Sets host mode 1 and switches the host to state 6.
     */
    public final void onHide() {
        host.setMode((byte) 1);
        host.switchState((byte) 6);
    }

    /**
     * Releases renderer images 13 and 14, as init does.
     */
    public final void onShow() {
        host.getRenderer().releaseImage(13);
        host.getRenderer().releaseImage(14);
    }

    /**
     * Scans every cell for one whose x and y equal the player's position shifted back by the
     * standing offset (-10, +7), or the raw drag position while dragging. Without an exact match,
     * selRow and selCol keep their old values.
     */
    private void updateSelection() {
        int x = playerX - 10;
        int y = playerY + 7;
        if (dragging) {
            x = dragX;
            y = dragY;
        }
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                if (x == grid[row][col].x && y == grid[row][col].y) {
                    selRow = row;
                    selCol = col;
                }
            }
        }
    }

    /**
     * Reloads the saved stats into elementCounts and checks the six element amounts against
     * unlockCosts for the current stage, returning false at the first shortfall. handleUnlockKey
     * relies on this reload when it subtracts the costs from elementCounts.
     */
    private boolean hasEnoughElements() {
        elementCounts = MainGame.loadStats();
        boolean enough = false;
        for (byte i = 0; i < 6; i++) {
            if (elementCounts[i] < MainGame.unlockCosts[stage][i]) {
                return false;
            }
            enough = true;
        }
        return enough;
    }

    /**
     * True only when a carry marker (type 8) sits at exactly this x and y; type 9 markers do not
     * count.
     */
    private boolean matchesTarget(short x, short y) {
        if (x == hitX[0] && y == hitY[0] && hitType[0] == 8) {
            return true;
        }
        if (x == hitX[1] && y == hitY[1] && hitType[1] == 8) {
            return true;
        }
        if (x == hitX[2] && y == hitY[2] && hitType[2] == 8) {
            return true;
        }
        return false;
    }

    /**
     * Checks the three marker slots against a die that has just settled at (row, col). A type 9
     * marker swaps the die with a random empty cell that holds no carry marker and frees the slot.
     * A type 8 marker makes the player carry the die: the interrupted step counts as done, the
     * player's cell is saved, and dragging starts. Returns true when any marker matched, so
     * callers skip chain matching for that die.
     */
    private boolean handleTileHit(Orientation tile, int row, int col) {
        boolean hit = false;
        probing = false;
        for (byte n = 0; n < 3; n++) {
            if (tile.x == hitX[n] && tile.y == hitY[n] && hitType[n] != 0) {
                hit = true;
                if (hitType[n] == 9) {
                    int rr = GameLoopCanvas.randomInt(MainGame.rows);
                    int cc = GameLoopCanvas.randomInt(MainGame.rows);
                    // The retry loop below only ends if some empty cell exists. When isBoardFull
                    // reports a full board, the run ends through state 5 instead of searching.
                    if (!isBoardFull()) {
                        while (grid[rr][cc].status != 0 || matchesTarget(grid[rr][cc].x, grid[rr][cc].y)) {
                            rr = GameLoopCanvas.randomInt(MainGame.rows);
                            cc = GameLoopCanvas.randomInt(MainGame.rows);
                        }
                        int px = playerX - 10;
                        int py = playerY + 7 - jumpOffset;
                        // If the player's standing point lies in the box from x - 10 to x + 10 and
                        // y - 10 to y + 25 around the moved die, the player loses the die.
                        // Selection ends, fallRate 6 starts a fall, and the pushing pose turns
                        // back into its walking pose.
                        if (tile.x - 10 < px && tile.x + 10 > px && tile.y - 10 < py && tile.y + 25 > py) {
                            selectState = 0;
                            fallRate = 6;
                            // Pushing poses add the board bounce when drawn and walking poses do
                            // not, so the bounce is folded into jumpOffset before switching to
                            // keep the sprite's height steady.
                            if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                                jumpOffset += offsetY;
                            }
                            if (faceFrames[0] == 56) {
                                faceFrames[0] = 55;
                                faceFrames[1] = 55;
                            }
                            if (faceFrames[0] == 50) {
                                faceFrames[0] = 49;
                                faceFrames[1] = 49;
                            }
                            if (faceFrames[0] == 53) {
                                faceFrames[0] = 52;
                                faceFrames[1] = 52;
                            }
                            if (faceFrames[0] == 59) {
                                faceFrames[0] = 58;
                                faceFrames[1] = 58;
                            }
                        }
                        tile.reveal = 0;
                        tile.swapWith(grid[rr][cc]);
                        resetTarget(n);
                        dragging = false;
                    } else {
                        targetRow = 0;
                        targetCol = 0;
                        cursorRow = 0;
                        cursorCol = 0;
                        stepIndex = 0;
                        changeState((byte) 5, (byte) 11);
                        probing = false;
                    }
                } else if (hitType[n] == 8) {
                    movingUp = false;
                    movingDown = false;
                    movingLeft = false;
                    movingRight = false;
                    // Movement stops. The step in progress counts as done, so savedRow and
                    // savedCol get the cell the player was heading for; that is where the player
                    // returns when the die is put down.
                    if (moveMode == 1) {
                        selRow--;
                        savedRow = selRow;
                    } else if (moveMode == 2) {
                        savedRow = selRow;
                        selCol--;
                    } else {
                        if (moveMode == 3) {
                            selCol++;
                        } else if (moveMode == 4) {
                            selRow++;
                        }
                        savedRow = selRow;
                    }
                    savedCol = selCol;
                    moveMode = 0;
                    // The drag cursor starts on the marked die with the same standing offset the
                    // player uses, and cursorRow and cursorCol remember the cell the die came
                    // from.
                    dragX = (short) (tile.x + 10);
                    dragY = (short) (tile.y - 7);
                    cursorRow = (byte) row;
                    cursorCol = (byte) col;
                    dragging = true;
                    resetTarget(n);
                }
            }
        }
        return hit;
    }

    /**
     * Maps a die's top image to its element slot: 61, 75, 89, 103, 117 and 131 go to slots 0 to 5.
     * The value 100, which updateCollect passes for wild dice, goes to bonusCount, and any other
     * value is ignored.
     */
    private void countElement(int tileValue) {
        switch (tileValue) {
            case 61:
                elementCounts[0]++;
                return;
            case 75:
                elementCounts[1]++;
                return;
            case 89:
                elementCounts[2]++;
                return;
            case 100:
                bonusCount++;
                break;
            case 103:
                elementCounts[3]++;
                return;
            case 117:
                elementCounts[4]++;
                return;
            case 131:
                elementCounts[5]++;
                return;
            default:
                break;
        }
    }

    /**
     * Folds one pass's counts into the stage totals. Each element that scored at least one die
     * gains its count plus the wild bonus, doubled when the pass collected more than four dice in
     * all. Example: 3 fire and 1 wild make 4, so fire gains 4; 4 fire and 1 wild make 5, so fire
     * gains (4 + 1) * 2 = 10. The per-pass counts are zeroed afterwards.
     */
    private void updateBonus() {
        int count = 0;
        for (byte i = 0; i < 6; i++) {
            count += elementCounts[i];
        }
        int total = count + bonusCount;
        int multiplier = 1;
        if (total > 4) {
            multiplier++;
        }
        if (elementCounts[0] != 0) {
            fireCount += (elementCounts[0] + bonusCount) * multiplier;
            // Totals are capped at 999 so they fit the three-digit counters drawn by
            // drawCounters.
            if (fireCount > 999) {
                fireCount = 999;
            }
        }
        if (elementCounts[1] != 0) {
            waterCount += (elementCounts[1] + bonusCount) * multiplier;
            if (waterCount > 999) {
                waterCount = 999;
            }
        }
        if (elementCounts[2] != 0) {
            earthCount += (elementCounts[2] + bonusCount) * multiplier;
            if (earthCount > 999) {
                earthCount = 999;
            }
        }
        if (elementCounts[3] != 0) {
            windCount += (elementCounts[3] + bonusCount) * multiplier;
            if (windCount > 999) {
                windCount = 999;
            }
        }
        if (elementCounts[4] != 0) {
            lightCount += (elementCounts[4] + bonusCount) * multiplier;
            if (lightCount > 999) {
                lightCount = 999;
            }
        }
        if (elementCounts[5] != 0) {
            shadowCount += (elementCounts[5] + bonusCount) * multiplier;
            if (shadowCount > 999) {
                shadowCount = 999;
            }
        }
        // Stage 6 skips the goal check.
        if (stage != 6) {
            tryClearStage();
        }
        for (byte i = 0; i < elementCounts.length; i++) {
            elementCounts[i] = 0;
        }
        bonusCount = 0;
    }

    /**
     * Ends the stage once all six totals reach the stage's goals. The totals are added to the
     * saved amounts, each capped at 999, the current difficulty goes in the last slot, and the
     * stats are saved before switching to the clear screen. The offsets -100 and -120 start the
     * panel and emblem above the screen for the drop animation in update.
     */
    private void tryClearStage() {
        if (fireCount >= stageGoals[stage][0] && waterCount >= stageGoals[stage][1] && earthCount >= stageGoals[stage][2] && windCount >= stageGoals[stage][3] && lightCount >= stageGoals[stage][4] && shadowCount >= stageGoals[stage][5]) {
            int[] stats = MainGame.loadStats();
            stats[stats.length - 1] = difficulty;
            stats[0] += fireCount;
            if (stats[0] > 999) {
                stats[0] = 999;
            }
            stats[1] += waterCount;
            if (stats[1] > 999) {
                stats[1] = 999;
            }
            stats[2] += earthCount;
            if (stats[2] > 999) {
                stats[2] = 999;
            }
            stats[3] += windCount;
            if (stats[3] > 999) {
                stats[3] = 999;
            }
            stats[4] += lightCount;
            if (stats[4] > 999) {
                stats[4] = 999;
            }
            stats[5] += shadowCount;
            if (stats[5] > 999) {
                stats[5] = 999;
            }
            MainGame.saveStats(stats);
            changeState((byte) 6, (byte) 11);
            targetRow = -100;
            cursorRow = -120;
            phase = 0;
            SoundManager.play(1, false);
        }
    }

    /**
     * Recursive spread from (r, c). The four flags block the step back toward the caller, so a
     * path does not immediately bounce between two cells, and no cell is flooded from twice, so a
     * ring of dice such as a 2x2 square ends. A tileType of 0 matches any die. A wild
     * die passes on the incoming type instead of its own top sprite. Each neighbour reached adds
     * to chainCount and is marked 6 unless probing is set, which it is while a spawn only probes.
     */
    private void floodTiles(int r, int c, boolean up, boolean down, boolean left, boolean right, int tileType) {
        if (flooded[r][c]) {
            return;
        }
        flooded[r][c] = true;
        // The flags map to neighbours as left for r - 1, down for r + 1, up for c - 1 and right
        // for c + 1. Each recursive call clears the one flag that points back, so a step to r - 1
        // passes down as false.
        if (r != 0 && left && (grid[r - 1][c].status == 1 || grid[r - 1][c].status == 6)
                && (grid[r - 1][c].topSprite == tileType || grid[r - 1][c].wild == 1 || tileType == 0)) {
            chainCount++;
            if (!probing && grid[r - 1][c].status != 4) {
                grid[r - 1][c].status = 6;
            }
            floodTiles(r - 1, c, true, false, true, true, grid[r - 1][c].wild != 1 ? grid[r - 1][c].topSprite : tileType);
        }
        if (r != MainGame.rows - 1 && down && (grid[r + 1][c].status == 1 || grid[r + 1][c].status == 6)
                && (grid[r + 1][c].topSprite == tileType || grid[r + 1][c].wild == 1 || tileType == 0)) {
            chainCount++;
            if (!probing && grid[r + 1][c].status != 4) {
                grid[r + 1][c].status = 6;
            }
            floodTiles(r + 1, c, true, true, false, true, grid[r + 1][c].wild != 1 ? grid[r + 1][c].topSprite : tileType);
        }
        if (c != 0 && up && (grid[r][c - 1].status == 1 || grid[r][c - 1].status == 6)
                && (grid[r][c - 1].topSprite == tileType || grid[r][c - 1].wild == 1 || tileType == 0)) {
            chainCount++;
            if (!probing && grid[r][c - 1].status != 4) {
                grid[r][c - 1].status = 6;
            }
            floodTiles(r, c - 1, true, true, true, false, grid[r][c - 1].wild != 1 ? grid[r][c - 1].topSprite : tileType);
        }
        if (c != MainGame.rows - 1 && right && (grid[r][c + 1].status == 1 || grid[r][c + 1].status == 6)
                && (grid[r][c + 1].topSprite == tileType || grid[r][c + 1].wild == 1 || tileType == 0)) {
            chainCount++;
            if (!probing && grid[r][c + 1].status != 4) {
                grid[r][c + 1].status = 6;
            }
            floodTiles(r, c + 1, false, true, true, true, grid[r][c + 1].wild != 1 ? grid[r][c + 1].topSprite : tileType);
        }
    }

    /**
     * Finds the die's cell by screen position, then counts touching same-face or wild dice,
     * flooding outward from each. Returns true only when at least two dice joined, that is
     * chainCount > 1. When not probing, the die itself and the first neighbour found
     * (cornerR/cornerC) are also marked 6 for collection.
     */
    public final boolean connectTiles(Orientation tile) {
        boolean matched = false;
        byte savedR = 0;
        byte savedC = 0;
        int cornerR = 0;
        int cornerC = 0;
        chainCount = 0;
        // A fresh visited table for every call, so earlier searches do not block this one.
        flooded = new boolean[MainGame.rows][MainGame.rows];
        // The break leaves only the inner loop. If no cell has the die's x and y, savedR and
        // savedC stay 0 and the search runs around cell (0, 0).
        for (byte tr = 0; tr < MainGame.rows; tr++) {
            Orientation[] cells = grid[tr];
            for (byte tc = 0; tc < MainGame.rows; tc++) {
                Orientation cell = cells[tc];
                if (tile.x == cell.x && tile.y == cell.y) {
                    savedR = tr;
                    savedC = tc;
                    break;
                }
            }
        }
        // Example: a die at (2, 2) with same-face dice at (1, 2) and (2, 3). The row - 1 check
        // makes (1, 2) the corner, counts 1 and floods from it. The col + 1 check then finds
        // chainCount above 0, marks (2, 3) with 6 at once and counts 2. Since 2 > 1, the die and
        // the corner are marked as well.
        if (savedR != 0 && (grid[savedR - 1][savedC].status == 1 || grid[savedR - 1][savedC].status == 6)
                && (grid[savedR - 1][savedC].topSprite == tile.topSprite || grid[savedR - 1][savedC].wild == 1)) {
            cornerR = savedR - 1;
            cornerC = savedC;
            chainCount++;
            floodTiles(savedR - 1, savedC, true, false, true, true, tile.topSprite);
        }
        if (savedR != MainGame.rows - 1 && (grid[savedR + 1][savedC].status == 1 || grid[savedR + 1][savedC].status == 6)
                && (grid[savedR + 1][savedC].topSprite == tile.topSprite || grid[savedR + 1][savedC].wild == 1)) {
            // Only the first neighbour found becomes the corner; later ones are marked right away
            // unless probing.
            if (chainCount > 0) {
                if (!probing && grid[savedR + 1][savedC].status != 6) {
                    grid[savedR + 1][savedC].status = 6;
                }
            } else {
                cornerR = savedR + 1;
                cornerC = savedC;
            }
            chainCount++;
            floodTiles(savedR + 1, savedC, true, true, false, true, tile.topSprite);
        }
        if (savedC != 0 && (grid[savedR][savedC - 1].status == 1 || grid[savedR][savedC - 1].status == 6)
                && (grid[savedR][savedC - 1].topSprite == tile.topSprite || grid[savedR][savedC - 1].wild == 1)) {
            if (chainCount > 0) {
                if (!probing && grid[savedR][savedC - 1].status != 4) {
                    grid[savedR][savedC - 1].status = 6;
                }
            } else {
                cornerR = savedR;
                cornerC = savedC - 1;
            }
            chainCount++;
            floodTiles(savedR, savedC - 1, true, true, true, false, tile.topSprite);
        }
        if (savedC != MainGame.rows - 1 && (grid[savedR][savedC + 1].status == 1 || grid[savedR][savedC + 1].status == 6)
                && (grid[savedR][savedC + 1].topSprite == tile.topSprite || grid[savedR][savedC + 1].wild == 1)) {
            if (chainCount > 0) {
                if (!probing && grid[savedR][savedC + 1].status != 4) {
                    grid[savedR][savedC + 1].status = 6;
                }
            } else {
                cornerR = savedR;
                cornerC = savedC + 1;
            }
            chainCount++;
            floodTiles(savedR, savedC + 1, false, true, true, true, tile.topSprite);
        }
        // Example: a single matching neighbour with nothing beyond it leaves chainCount at 1, so
        // neither die is marked and false is returned. On a match, slideX and slideY record the
        // die's position for drawCharacter.
        if (chainCount > 1) {
            if (!probing) {
                if (grid[savedR][savedC].status != 4) {
                    grid[savedR][savedC].status = 6;
                }
                if (grid[cornerR][cornerC].status != 4) {
                    grid[cornerR][cornerC].status = 6;
                }
                slideX = grid[savedR][savedC].x;
                slideY = grid[savedR][savedC].y;
                SoundManager.vibrate();
            }
            matched = true;
        }
        return matched;
    }

    /**
     * Turns leftover chain marks (6) back into settled dice (1).
     */
    private void clearMarks() {
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                if (grid[row][col].status == 6) {
                    grid[row][col].status = 1;
                }
            }
        }
    }

    /**
     * Clearing the type to 0 frees the slot for spawnMarker and hides the marker.
     */
    private void resetTarget(int i) {
        hitType[i] = 0;
        hitTimer[i] = 0;
        hitX[i] = 0;
        hitY[i] = 0;
    }

    // Walks the player one tile in the held direction; with a die selected the die is rolled along
    private void movePlayer() {
        // Position and target are saved so that a dragged step can be moved off the player
        // afterwards, and a blocked push can undo its choice of target.
        short oldX = playerX;
        short oldY = playerY;
        byte oldTargetRow = targetRow;
        byte oldTargetCol = targetCol;
        int stepDone = 0;
        // While dragging, the step code below moves the drag cursor instead. Its position is
        // loaded into playerX and playerY here and moved back at the end, which also restores the
        // player.
        if (dragging) {
            playerX = dragX;
            playerY = dragY;
        }
        // Each direction runs in two phases. The call that finds moveMode 0 checks the way ahead
        // and, when pushing, starts the die's roll; later calls with the matching moveMode slide
        // the sprite until a full cell is covered.
        if (movingUp || moveMode == 1) {
            if (moveMode == 0) {
                moveMode = 1;
                // While walking, a step may start at once; while pushing, only after the previous
                // roll has drawn at least three frames.
                if (walkFrame >= 3 || selectState == 0) {
                    animFrame = 0;
                    faceFrames[0] = 52;
                    faceFrames[1] = 52;
                    byte row = selRow;
                    byte col = selCol;
                    // Stepping off the grid or onto a falling (3) or status 5 cell is refused by
                    // clearing movingUp and moveMode.
                    if (row == 0 || grid[row - 1][col].status == 3 || grid[row - 1][col].status == 5) {
                        movingUp = false;
                        moveMode = 0;
                    }
                    // A cell ahead that is still rolling (2) is taken as the player's own cell for
                    // the push checks below.
                    if (row != 0 && grid[row - 1][col].status == 2) {
                        row--;
                    }
                    lastDragX = playerX;
                    lastDragY = playerY;
                    if (selectState == 1 && !dragging) {
                        // A status 2 cell at row + 1 is emptied and put back at its layoutCell
                        // position; updatePlacement moves such a cell's x and y during an upward
                        // roll.
                        if (row != MainGame.rows - 1 && grid[row + 1][col].status == 2) {
                            grid[row + 1][col].status = 0;
                            layoutCell(row + 1, col);
                        }
                        faceFrames[0] = 53;
                        faceFrames[1] = 54;
                        faceFrames[2] = 54;
                        // The die under the player rolls to row - 1 only if that cell is empty. A
                        // falling (3), collecting (4) or status 7 cell there cancels the step and
                        // restores the previous target.
                        if (grid[row][col].status == 1 && row != 0) {
                            targetRow = (byte) (row - 1);
                            targetCol = col;
                            if (grid[targetRow][targetCol].status == 0) {
                                // In this direction alone the source cell may keep status 2: it
                                // stays 2 when the cell at col - 1 is occupied or holds a marker,
                                // and becomes 0 otherwise or in column 0.
                                if (col != 0) {
                                    if (grid[row][col - 1].status == 0) {
                                        grid[row][col].status = 0;
                                    } else {
                                        grid[row][col].status = 2;
                                    }
                                    if (hitX[0] == grid[row][col - 1].x && hitY[0] == grid[row][col - 1].y
                                            || hitX[1] == grid[row][col - 1].x && hitY[1] == grid[row][col - 1].y
                                            || hitX[2] == grid[row][col - 1].x && hitY[2] == grid[row][col - 1].y) {
                                        grid[row][col].status = 2;
                                    }
                                } else {
                                    grid[row][col].status = 0;
                                }
                                grid[targetRow][targetCol].status = 2;
                                // roll takes a direction code (0 here for row - 1, 1 for col - 1,
                                // 2 for col + 1 and 3 for row + 1) with the source cell as its
                                // second argument.
                                grid[targetRow][targetCol].roll(0, grid[row][col]);
                                grid[row][col].roll(0, grid[row][col]);
                                // walkFrame 0 restarts the roll animation. The pending flag tells
                                // drawBoard which animation to draw and updatePlacement which roll
                                // to finish.
                                walkFrame = 0;
                                pendingLeft = true;
                                pendingRight = false;
                                pendingUp = false;
                                pendingDown = false;
                            } else if (grid[targetRow][targetCol].status == 3 || grid[targetRow][targetCol].status == 4 || grid[targetRow][targetCol].status == 7) {
                                moveMode = 0;
                                animFrame = 0;
                                targetRow = oldTargetRow;
                                targetCol = oldTargetCol;
                            }
                        } else if (row == 0) {
                            movingUp = false;
                            moveMode = 0;
                            animFrame = 0;
                        }
                    }
                    // Repeats the edge and blocking checks for the walking case, where no push
                    // ran.
                    if (row == 0) {
                        movingUp = false;
                        moveMode = 0;
                        animFrame = 0;
                    } else if (grid[row - 1][col].status == 3) {
                        moveMode = 0;
                        animFrame = 0;
                    }
                }
            } else if (moveMode == 1) {
                if (lastDragX - playerX < 9) {
                    playerX -= 6;
                }
                if (lastDragY - playerY < 4) {
                    playerY -= 3;
                }
                if (lastDragX - playerX >= 9 && lastDragY - playerY >= 4) {
                    playerX = (short) (lastDragX - 10);
                    playerY = (short) (lastDragY - 5);
                    selRow--;
                    animFrame = 0;
                    moveMode = 0;
                    // stepDone keeps the other directions from starting in the same call after a
                    // pushing step ends.
                    if (selectState == 1) {
                        stepDone = 1;
                    }
                    // While walking with the key still held, the player chains straight into the
                    // next step without an idle frame.
                    if (movingUp && selectState == 0 && selRow != 0) {
                        moveMode = 1;
                        lastDragX = playerX;
                        lastDragY = playerY;
                    }
                }
            }
        }
        // The col - 1 direction mirrors the row - 1 one: the sprite moves 6 right and 3 up per
        // frame, and a push uses roll code 1.
        if ((movingDown || moveMode == 2) && stepDone == 0) {
            if (moveMode == 0) {
                moveMode = 2;
                if (walkFrame >= 3 || selectState == 0) {
                    animFrame = 0;
                    faceFrames[0] = 55;
                    faceFrames[1] = 55;
                    byte row = selRow;
                    byte col = selCol;
                    if (col == 0 || grid[row][col - 1].status == 3 || grid[row][col - 1].status == 5) {
                        movingDown = false;
                        moveMode = 0;
                    }
                    lastDragX = playerX;
                    lastDragY = playerY;
                    if (selectState == 1 && !dragging) {
                        faceFrames[0] = 56;
                        faceFrames[1] = 57;
                        faceFrames[2] = 57;
                        if (grid[row][col].status == 1 && col != 0) {
                            targetRow = row;
                            targetCol = (byte) (col - 1);
                            if (col != 0 && grid[targetRow][targetCol].status == 0) {
                                grid[row][col].status = 0;
                                grid[targetRow][targetCol].status = 2;
                                grid[targetRow][targetCol].roll(1, grid[row][col]);
                                walkFrame = 0;
                                pendingRight = true;
                                pendingUp = false;
                                pendingDown = false;
                                pendingLeft = false;
                            } else if (grid[targetRow][targetCol].status == 3 || grid[targetRow][targetCol].status == 4 || grid[targetRow][targetCol].status == 7) {
                                moveMode = 0;
                                animFrame = 0;
                                targetRow = oldTargetRow;
                                targetCol = oldTargetCol;
                            }
                        } else if (col == 0) {
                            movingDown = false;
                            moveMode = 0;
                            animFrame = 0;
                        }
                    }
                    if (col == 0) {
                        movingDown = false;
                        moveMode = 0;
                        animFrame = 0;
                    } else if (grid[row][col - 1].status == 3) {
                        moveMode = 0;
                        animFrame = 0;
                    }
                }
            } else if (moveMode == 2) {
                if (playerX - lastDragX < 9) {
                    playerX += 6;
                }
                if (lastDragY - playerY < 4) {
                    playerY -= 3;
                }
                if (playerX - lastDragX >= 9 && lastDragY - playerY >= 4) {
                    playerX = (short) (lastDragX + 10);
                    playerY = (short) (lastDragY - 5);
                    selCol--;
                    animFrame = 0;
                    moveMode = 0;
                    if (selectState == 1) {
                        stepDone = 1;
                    }
                    if (movingDown && selectState == 0 && selCol != 0) {
                        moveMode = 2;
                        lastDragX = playerX;
                        lastDragY = playerY;
                    }
                }
            }
        }
        // The col + 1 direction: the sprite moves 6 left and 3 down per frame, a push uses roll
        // code 2, and a status 3 or 5 cell ahead also stops the step after the push checks.
        if ((movingLeft || moveMode == 3) && stepDone == 0) {
            if (moveMode == 0) {
                moveMode = 3;
                if (walkFrame >= 3 || selectState == 0) {
                    animFrame = 0;
                    faceFrames[0] = 49;
                    faceFrames[1] = 49;
                    byte row = selRow;
                    byte col = selCol;
                    if (col == MainGame.rows - 1 || grid[row][col + 1].status == 3 || grid[row][col + 1].status == 5) {
                        movingLeft = false;
                        moveMode = 0;
                    }
                    lastDragX = playerX;
                    lastDragY = playerY;
                    moveMode = 3;
                    if (selectState == 1 && !dragging) {
                        faceFrames[0] = 50;
                        faceFrames[1] = 51;
                        faceFrames[2] = 51;
                        if (grid[row][col].status == 1 && col != MainGame.rows - 1) {
                            targetRow = row;
                            targetCol = (byte) (col + 1);
                            if (grid[targetRow][targetCol].status == 0) {
                                grid[row][col].status = 0;
                                grid[targetRow][targetCol].status = 2;
                                grid[targetRow][targetCol].roll(2, grid[row][col]);
                                walkFrame = 0;
                                pendingDown = true;
                                pendingRight = false;
                                pendingUp = false;
                                pendingLeft = false;
                            } else if (grid[targetRow][targetCol].status == 3 || grid[targetRow][targetCol].status == 4 || grid[targetRow][targetCol].status == 7) {
                                moveMode = 0;
                                animFrame = 0;
                                targetRow = oldTargetRow;
                                targetCol = oldTargetCol;
                            }
                        } else if (col == MainGame.rows - 1) {
                            movingLeft = false;
                            moveMode = 0;
                            animFrame = 0;
                        }
                    }
                    if (col == MainGame.rows - 1) {
                        movingLeft = false;
                        moveMode = 0;
                        animFrame = 0;
                    } else if (grid[row][col + 1].status == 3 || grid[row][col + 1].status == 5) {
                        moveMode = 0;
                        animFrame = 0;
                    }
                }
            } else if (moveMode == 3) {
                if (lastDragX - playerX < 9 && moveMode == 3) {
                    playerX -= 6;
                }
                if (playerY - lastDragY < 4 && moveMode == 3) {
                    playerY += 3;
                }
                if (lastDragX - playerX >= 9 && playerY - lastDragY >= 4) {
                    playerX = (short) (lastDragX - 10);
                    playerY = (short) (lastDragY + 5);
                    selCol++;
                    animFrame = 0;
                    moveMode = 0;
                    if (selectState == 1) {
                        stepDone = 1;
                    }
                    if (movingLeft && selectState == 0 && selCol < MainGame.rows - 1) {
                        moveMode = 3;
                        lastDragX = playerX;
                        lastDragY = playerY;
                    }
                }
            }
        }
        // The row + 1 direction: the sprite moves 6 right and 3 down per frame, and a push uses
        // roll code 3.
        if ((movingRight || moveMode == 4) && stepDone == 0) {
            if (moveMode == 0) {
                moveMode = 4;
                if (walkFrame >= 3 || selectState == 0) {
                    animFrame = 0;
                    faceFrames[0] = 58;
                    faceFrames[1] = 58;
                    byte row = selRow;
                    byte col = selCol;
                    if (row == MainGame.rows - 1 || grid[row + 1][col].status == 3 || grid[row + 1][col].status == 5) {
                        movingRight = false;
                        moveMode = 0;
                    }
                    lastDragX = playerX;
                    lastDragY = playerY;
                    moveMode = 4;
                    if (selectState == 1 && !dragging) {
                        faceFrames[0] = 59;
                        faceFrames[1] = 60;
                        faceFrames[2] = 60;
                        if (grid[row][col].status == 1 && row != MainGame.rows - 1) {
                            targetRow = (byte) (row + 1);
                            targetCol = col;
                            if (grid[targetRow][targetCol].status == 0) {
                                grid[row][col].status = 0;
                                grid[targetRow][targetCol].status = 2;
                                grid[targetRow][targetCol].roll(3, grid[row][col]);
                                walkFrame = 0;
                                pendingUp = true;
                                pendingRight = false;
                                pendingDown = false;
                                pendingLeft = false;
                            } else if (grid[targetRow][targetCol].status == 3 || grid[targetRow][targetCol].status == 4 || grid[targetRow][targetCol].status == 7) {
                                moveMode = 0;
                                animFrame = 0;
                                targetRow = oldTargetRow;
                                targetCol = oldTargetCol;
                            }
                        } else if (row == MainGame.rows - 1) {
                            movingRight = false;
                            moveMode = 0;
                            animFrame = 0;
                        }
                    }
                    if (row == MainGame.rows - 1) {
                        movingRight = false;
                        moveMode = 0;
                        animFrame = 0;
                    } else if (grid[row + 1][col].status == 3 || grid[row + 1][col].status == 5) {
                        moveMode = 0;
                        animFrame = 0;
                    }
                }
            } else if (moveMode == 4) {
                if (playerX - lastDragX < 9 && moveMode == 4) {
                    playerX += 6;
                }
                if (playerY - lastDragY < 4 && moveMode == 4) {
                    playerY += 3;
                }
                if (playerX - lastDragX >= 9 && playerY - lastDragY >= 4) {
                    playerX = (short) (lastDragX + 10);
                    playerY = (short) (lastDragY + 5);
                    selRow++;
                    animFrame = 0;
                    moveMode = 0;
                    if (movingRight && selectState == 0 && selRow < MainGame.rows - 1) {
                        moveMode = 4;
                        lastDragX = playerX;
                        lastDragY = playerY;
                    }
                }
            }
        }
        // The pushing animation cycles animFrame through 0, 1 and 2 only while a step runs or a
        // cycle is unfinished.
        if (!dragging && selectState != 0) {
            if (moveMode != 0 || animFrame != 0) {
                animFrame++;
            }
            if (animFrame > 2) {
                animFrame = 0;
            }
        }
        // Moves the result back onto the drag cursor and restores the player's own position saved
        // at the start.
        if (dragging) {
            dragX = playerX;
            dragY = playerY;
            playerX = oldX;
            playerY = oldY;
        }
    }

    /**
     * Animates the player's height. While walking, jumpOffset falls by fallRate, which grows by
     * one each frame, until it is -20 or lower; from 0 with fallRate 6 it goes 0, -6, -13, -21.
     * While pushing, a walking pose becomes its pushing pose, and jumpOffset climbs by 8 while
     * below offsetY - 12, then snaps to 0 with fallRate reset to 5.
     */
    private void updatePlayer() {
        if (selectState == 0) {
            if (jumpOffset > -20) {
                jumpOffset -= fallRate;
                fallRate++;
            }
            // The idle animation flips animFrame between 0 and 1 every third call; updateAction
            // advances the same counter.
            idleTicks++;
            if (idleTicks > 2) {
                animFrame++;
                if (animFrame > 1) {
                    animFrame = 0;
                }
                idleTicks = 0;
            }
        } else if (selectState == 1) {
            if (faceFrames[0] == 55) {
                faceFrames[0] = 56;
                faceFrames[1] = 57;
                faceFrames[2] = 57;
                jumpOffset++;
            } else if (faceFrames[0] == 49) {
                faceFrames[0] = 50;
                faceFrames[1] = 51;
                faceFrames[2] = 51;
                jumpOffset++;
            } else if (faceFrames[0] == 52) {
                faceFrames[0] = 53;
                faceFrames[1] = 54;
                faceFrames[2] = 54;
                jumpOffset++;
            } else if (faceFrames[0] == 58) {
                faceFrames[0] = 59;
                faceFrames[1] = 60;
                faceFrames[2] = 60;
                jumpOffset++;
            }
            if (jumpOffset < offsetY - 12 && fallRate != 0) {
                jumpOffset += 8;
            } else {
                fallRate = 5;
                jumpOffset = 0;
            }
        }
    }

    /**
     * Per-frame logic for the current state; scene loading continues first while MainGame.loading
     * is set.
     */
    public final void update() {
        if (MainGame.loading) {
            SceneTable.loadScene(host.getRenderer());
        }
        switch (state) {
            case 0:
                // menuCounter runs 1 to 4: phase flips on the first two frames and blink on the
                // fourth, pacing the worlds screen animations.
                menuCounter++;
                if (menuCounter == 1 || menuCounter == 2) {
                    phase = (byte) (phase == 0 ? 1 : 0);
                }
                if (menuCounter > 3) {
                    blink = (byte) (blink == 0 ? 1 : 0);
                    menuCounter = 0;
                }
                // The banner types itself out one character per frame and restarts from empty once
                // the whole string is shown.
                if (showingNews) {
                    if (newsScroll < "There're new maps                                                ".length()) {
                        newsScroll++;
                        return;
                    }
                    newsScroll = 0;
                }
                return;
            case 1:
                phase++;
                if (phase > 1) {
                    phase = 0;
                }
                return;
            case 4:
                // blink cycles 0 to 10 here for the flashing hint in drawStageGoals.
                if (introFlag) {
                    blink++;
                    if (blink > 10) {
                        blink = 0;
                    }
                }
                // Character animation after a big chain: animStep advances from the third frame
                // on, and once it reaches 7 slideY rises 30 a frame until it drops below 0 and the
                // animation ends.
                if (showingNews) {
                    if (newsScroll++ > 1 && animStep < 7) {
                        animStep++;
                    }
                    if (animStep >= 7) {
                        slideY -= 30;
                    }
                    if (slideY < 0) {
                        showingNews = false;
                    }
                }
                updateWorld();
                updateCamera();
                return;
            // Run over: both places that switch here set stepIndex to 0, so for ten frames the
            // panel and emblem offsets jump to small random negative values, then settle at 0.
            // blink flips every fifth frame for the prompt.
            case 5:
                if (stepIndex < 10) {
                    stepIndex++;
                    targetRow = (byte) (-1 * (GameLoopCanvas.randomInt(3) + 1));
                    targetCol = (byte) (-1 * (GameLoopCanvas.randomInt(3) + 1));
                    cursorRow = (byte) (-1 * (GameLoopCanvas.randomInt(3) + 5));
                    cursorCol = (byte) (-1 * (GameLoopCanvas.randomInt(3) + 5));
                } else {
                    targetRow = 0;
                    targetCol = 0;
                    cursorRow = 0;
                    cursorCol = 0;
                }
                phase++;
                if (phase > 4) {
                    blink = (byte) (blink == 0 ? 1 : 0);
                    phase = 0;
                }
                return;
            // Clear-screen drop, traced from tryClearStage's start values. Phase 0 moves targetRow
            // -100, -80, -60; phase 1 adds 25 for -35, -10 and 15, then sets 0 with cursorRow 1;
            // phase 2 lifts it to -20 and -40; phase 3 settles it through -20 and -5 to 0.
            // cursorRow follows in its own steps, and the prompt shows once it is 0.
            case 6:
                if (phase == 0) {
                    if (targetRow < -60) {
                        targetRow += 20;
                        cursorRow += 15;
                        return;
                    }
                    phase = 1;
                    return;
                }
                if (phase == 1) {
                    if (targetRow < 0) {
                        targetRow += 25;
                        cursorRow += 20;
                        return;
                    }
                    phase = 2;
                    targetRow = 0;
                    cursorRow = 1;
                    return;
                }
                if (phase == 2) {
                    if (targetRow > -40) {
                        targetRow -= 20;
                        cursorRow -= 20;
                        return;
                    }
                    phase = 3;
                    return;
                }
                if (phase == 3) {
                    if (targetRow < -20) {
                        targetRow += 20;
                        cursorRow += 20;
                        return;
                    }
                    if (targetRow < -5) {
                        targetRow += 15;
                        cursorRow += 15;
                        return;
                    }
                    targetRow = 0;
                    cursorRow = 0;
                    phase = 4;
                    return;
                }
                // After settling, phase counts 4 to 8 and blink flips each time it wraps.
                phase++;
                if (phase > 8) {
                    blink = (byte) (blink == 0 ? 1 : 0);
                    phase = 4;
                }
                return;
            case 7:
                updateCredits();
                return;
            // Intro text scrolls up one pixel a frame, six while -6 or 56 is held; reaching -280
            // goes to the worlds screen.
            case 9:
                textY--;
                if (movingLeft) {
                    textY -= 5;
                }
                if (textY < -280) {
                    changeState((byte) 0, (byte) 1);
                }
                return;
            // Difficulty option wobble: a hitX of 1 moves that option's angle in hitY through 0,
            // 22 and 44, then hitX 2 brings it back through 22 to 0 and hitX 0 stops it.
            // drawDifficulty turns the angle into a sideways shift.
            case 10:
                for (byte n = 0; n < hitX.length; n++) {
                    if (hitX[n] == 1) {
                        hitY[n] += 22;
                        if (hitY[n] >= 44) {
                            hitX[n] = 2;
                        }
                    } else if (hitX[n] == 2) {
                        hitY[n] -= 22;
                        if (hitY[n] <= 0) {
                            hitX[n] = 0;
                        }
                    }
                }
                phase++;
                if (phase > 1) {
                    phase = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Markers expire after markerLifetime frames.
     */
    private void expireMarkers() {
        if (hitType[0] != 0) {
            hitTimer[0]++;
            if (hitTimer[0] > markerLifetime) {
                resetTarget(0);
            }
        }
        if (hitType[1] != 0) {
            hitTimer[1]++;
            if (hitTimer[1] > markerLifetime) {
                resetTarget(1);
            }
        }
        if (hitType[2] != 0) {
            hitTimer[2]++;
            if (hitTimer[2] > markerLifetime) {
                resetTarget(2);
            }
        }
    }

    /**
     * Scrolls the camera 3 pixels a frame to keep the followed point inside a window: 42 to 85 on
     * x and, unless the grid has 7 rows, 36 to 73 on y. While dragging, the drag cursor is
     * followed instead of the player, on x only.
     */
    private void updateCamera() {
        if (dragging) {
            if (dragX - cameraX > 85) {
                cameraX += 3;
            } else if (dragX - cameraX < 42) {
                cameraX -= 3;
            }
        } else {
            if (playerX - cameraX > 85) {
                cameraX += 3;
            } else if (playerX - cameraX < 42) {
                cameraX -= 3;
            }
            if (MainGame.rows != 7) {
                if (playerY - cameraY > 73) {
                    cameraY += 3;
                } else if (playerY - cameraY < 36) {
                    cameraY -= 3;
                }
            }
        }
        // With a 7-row grid the camera pans only horizontally, between -11 and 11.
        if (MainGame.rows == 7) {
            if (cameraX < -11) {
                cameraX = -11;
            } else if (cameraX > 11) {
                cameraX = 11;
            }
        }
        // Stage 6 pins the camera at x 38.
        if (stage == 6) {
            cameraX = 38;
        }
    }

    /**
     * Scrolls the credits by 2 + fallRate / 4 pixels a frame, which is 3 while key 53 is held. At
     * -545 it opens the next difficulty (easy opens normal, normal opens hard), saves the flags
     * and leaves for the menu.
     */
    private void updateCredits() {
        if (textY > -545) {
            textY -= 2;
            textY -= fallRate / 4;
            return;
        }
        host.setMode((byte) 0);
        int[] flags = MainGame.loadDiffStats();
        if (difficulty == 0) {
            flags[1] = 0;
        } else if (difficulty == 1) {
            flags[2] = 0;
        }
        MainGame.saveDiffStats(flags);
        exitToMenu();
    }

    /**
     * While dragging, only the drag cursor moves, and blink flips phase every fourth frame so
     * drawDragCursor flashes the carried die. The bounce, markers, falling, spawning and
     * collecting all wait until the die is put down.
     */
    private void updateWorld() {
        if (!dragging) {
            updateBounce();
            expireMarkers();
            updateAction();
            updateBoard();
            return;
        }
        updateDrag();
        blink++;
        if (blink > 3) {
            blink = 0;
            phase = (byte) (phase == 0 ? 1 : 0);
        }
    }

    /**
     * Runs the board bounce and the marker clock. Steps 0 to 11 apply stepPattern; at step 12
     * offsetY eases back to 0 by moveStep per frame. Reaching 0 ends the bounce and checks for a
     * full board, which ends the run unless dice are falling or collecting or the stage is 6.
     */
    private void updateBounce() {
        if (stepIndex < stepPattern.length) {
            offsetY -= stepPattern[stepIndex] * moveStep;
            stepIndex++;
            // After more than two counted bounces the pattern is cut at step 6 and bounceCount is
            // pinned at 5.
            if (bounceCount > 2 && stepIndex == 6) {
                bounceCount = 5;
                stepIndex = (byte) stepPattern.length;
            }
        } else if (stepIndex == stepPattern.length) {
            if (offsetY > 0) {
                offsetY -= moveStep;
                bounceCount += moveStep;
                if (offsetY < 0) {
                    bounceCount = moveStep;
                }
            } else if (offsetY < 0) {
                offsetY += moveStep;
                bounceCount += moveStep;
                if (offsetY > 0) {
                    bounceCount = 1;
                }
            }
            if (offsetY == 0) {
                stepIndex++;
                if (isBoardFull() && !fallingActive && !collecting && stage != 6) {
                    targetRow = 0;
                    targetCol = 0;
                    cursorRow = 0;
                    cursorCol = 0;
                    stepIndex = 0;
                    changeState((byte) 5, (byte) 11);
                    probing = false;
                }
            }
        }
        // Outside stage 6, a marker may spawn every markerInterval frames while unpaused.
        if (stage != 6) {
            markerTimer++;
            if (markerTimer > markerInterval && !paused) {
                spawnMarker();
                markerTimer = 0;
            }
        }
    }

    /**
     * Moves the drag cursor only while a direction is held or a step is still sliding.
     */
    private void updateDrag() {
        if (movingUp || movingDown || movingRight || movingLeft || moveMode != 0) {
            movePlayer();
        }
    }

    /**
     * When no direction is held or running, a pushing player whose cell has become empty drops
     * back to walking and restores the walking pose; otherwise the step logic runs. The player's
     * height and idle animation are updated either way.
     */
    private void updateAction() {
        if (!movingUp && !movingDown && !movingRight && !movingLeft && moveMode == 0) {
            if (selectState == 1 && grid[selRow][selCol].status == 0) {
                selectState = 0;
                fallRate = 1;
                if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                    jumpOffset += offsetY;
                }
                if (faceFrames[0] == 56) {
                    faceFrames[0] = 55;
                    faceFrames[1] = 55;
                }
                if (faceFrames[0] == 50) {
                    faceFrames[0] = 49;
                    faceFrames[1] = 49;
                }
                if (faceFrames[0] == 53) {
                    faceFrames[0] = 52;
                    faceFrames[1] = 52;
                }
                if (faceFrames[0] == 59) {
                    faceFrames[0] = 58;
                    faceFrames[1] = 58;
                }
                animFrame = 0;
            }
        } else {
            movePlayer();
        }
        updatePlayer();
        if (selectState == 0) {
            idleTicks++;
            if (idleTicks > 3) {
                animFrame++;
                if (animFrame > 1) {
                    animFrame = 0;
                }
                idleTicks = 0;
            }
        }
    }

    /**
     * True when two active slots share the same x and y; spawnMarker uses it to avoid stacking
     * markers on one cell.
     */
    private boolean hasDuplicateTarget() {
        boolean conflict = false;
        if (hitType[0] != 0 && hitType[1] != 0 && hitX[0] == hitX[1] && hitY[0] == hitY[1]) {
            conflict = true;
        }
        if (hitType[0] != 0 && hitType[2] != 0 && hitX[0] == hitX[2] && hitY[0] == hitY[2]) {
            conflict = true;
        }
        if (hitType[1] != 0 && hitType[2] != 0 && hitX[1] == hitX[2] && hitY[1] == hitY[2]) {
            conflict = true;
        }
        return conflict;
    }

    /**
     * Fills the first free slot when randomInt(2) returns 1. A second random draw picks type 8 or
     * 9, and random cells are tried until one is empty and unmarked. The coordinates are written
     * into the slot before hasDuplicateTarget runs, so the candidate itself is part of the check.
     */
    private void spawnMarker() {
        int i = 0;
        if (!isBoardFull()) {
            // Steps past busy slots; with all three busy, i ends at 3 and nothing spawns.
            while (hitType[i] != 0) {
                if (i < 3) {
                    i++;
                }
                if (i == 3) {
                    break;
                }
            }
            if (i < 3 && GameLoopCanvas.randomInt(2) == 1) {
                int rr = GameLoopCanvas.randomInt(MainGame.rows);
                int cc = GameLoopCanvas.randomInt(MainGame.rows);
                if (GameLoopCanvas.randomInt(2) == 0) {
                    hitType[i] = 8;
                } else {
                    hitType[i] = 9;
                }
                while (true) {
                    hitX[i] = grid[rr][cc].x;
                    hitY[i] = grid[rr][cc].y;
                    if (grid[rr][cc].status == 0 && !hasDuplicateTarget()) {
                        return;
                    }
                    rr = GameLoopCanvas.randomInt(MainGame.rows);
                    cc = GameLoopCanvas.randomInt(MainGame.rows);
                }
            }
        }
    }

    /**
     * True when every empty (status 0) cell, if any, sits at exactly playerX and playerY. Example:
     * with one empty cell elsewhere, count reaches 1 and the result is false; with the only empty
     * cell at the player's position, count returns to 0 and the result is true.
     */
    private boolean isBoardFull() {
        short startX = playerX;
        short startY = playerY;
        boolean clear = true;
        int count = 0;
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                if (grid[row][col].status == 0) {
                    clear = false;
                    count++;
                    if (grid[row][col].x == startX && grid[row][col].y == startY) {
                        clear = true;
                        count--;
                    }
                    if (count > 0) {
                        clear = false;
                    }
                }
            }
        }
        return clear;
    }

    /**
     * Drops a new die on a random empty cell that is not under the player. probing stays true
     * while connectTiles probes the new die, so the probe marks nothing; clearMarks then removes any
     * leftover 6 marks.
     */
    private void spawnTile() {
        probing = true;
        int cR = GameLoopCanvas.randomInt(MainGame.rows);
        int cC = GameLoopCanvas.randomInt(MainGame.rows);
        short avoidX = playerX;
        short avoidY = playerY;
        // Stage 6 avoids position (0, 0) instead of the player's cell.
        if (stage == 6) {
            avoidX = 0;
            avoidY = 0;
        }
        if (!isBoardFull()) {
            // This loop terminates only because !isBoardFull guarantees that some empty cell
            // exists.
            while (grid[cR][cC].status != 0 || grid[cR][cC].x == avoidX && grid[cR][cC].y == avoidY) {
                cR = GameLoopCanvas.randomInt(MainGame.rows);
                cC = GameLoopCanvas.randomInt(MainGame.rows);
            }
            // A carry marker on the chosen cell skips this spawn.
            if (matchesTarget(grid[cR][cC].x, grid[cR][cC].y)) {
                probing = false;
                return;
            }
            // The die starts falling from y -18; the drop delay and speed are stored on grid[0][0]
            // and shared by all falling dice.
            grid[cR][cC].status = 3;
            grid[cR][cC].dropY = -18;
            grid[0][0].dropSpeed = 8;
            if (stage != 6) {
                grid[0][0].dropDelay = 50;
            } else {
                grid[0][0].dropDelay = (short) (50 - 2 * boostLevel);
            }
            if (stage == 6) {
                grid[cR][cC].wild = 1;
                grid[cR][cC].setup(999, this);
            } else {
                // If randomInt(20) returns more than 18 the die is wild; otherwise it takes the
                // stage's faces. A wild die that would already complete a chain where it lands is
                // turned back into a stage die.
                if (GameLoopCanvas.randomInt(20) <= 18) {
                    grid[cR][cC].wild = 0;
                    grid[cR][cC].setup(stage, this);
                } else {
                    grid[cR][cC].wild = 1;
                    grid[cR][cC].setup(999, this);
                    if (connectTiles(grid[cR][cC]) && stage != 6) {
                        grid[cR][cC].wild = 0;
                        grid[cR][cC].setup(stage, this);
                    }
                }
            }
            clearMarks();
            probing = false;
        }
    }

    /**
     * Moves every falling die. First a shared delay on grid[0][0] runs out: each falling die seen
     * in a frame subtracts dropSpeed from it and raises dropSpeed by one. For one die from
     * spawnTile's values the delay goes 50, 42, 33, 23, 12, 0, so the die starts moving on the
     * sixth frame. It then falls faster each frame until within twice dropSpeed of its cell's
     * bounced y, and lands.
     */
    private void updateFalling() {
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                if (grid[row][col].status == 3) {
                    if (grid[0][0].dropDelay > 6) {
                        grid[0][0].dropDelay -= grid[0][0].dropSpeed;
                        grid[0][0].dropSpeed++;
                    } else {
                        // Falling has started: fallingActive is cleared here, and drawBoard sets
                        // it again each frame while a falling die is drawn.
                        fallingActive = false;
                        grid[0][0].dropDelay = 0;
                        if (grid[row][col].dropY < grid[row][col].y + offsetY - grid[0][0].dropSpeed * 2) {
                            if (stage != 6) {
                                grid[row][col].dropY += grid[0][0].dropSpeed;
                                grid[0][0].dropSpeed++;
                                if (grid[0][0].dropSpeed > 5) {
                                    grid[0][0].dropSpeed += 9;
                                }
                                if (grid[0][0].dropSpeed > 10) {
                                    grid[0][0].dropSpeed += 5;
                                }
                            } else {
                                // Stage 6 dice fall by fallRate2, which grows by one per frame up
                                // to 50.
                                grid[row][col].dropY += fallRate2;
                                if (fallRate2 < 50) {
                                    fallRate2++;
                                }
                            }
                        } else {
                            // A die landing just as updateBounce finishes its bounce restarts the
                            // bounce and counts it.
                            if (stepIndex == 13) {
                                stepIndex = 0;
                                bounceCount++;
                            }
                            // A landed die settles, is checked against markers, and if none
                            // applied is checked for a chain.
                            grid[row][col].status = 1;
                            if (!handleTileHit(grid[row][col], row, col)) {
                                // A wild die borrows each settled neighbour's face in turn (col -
                                // 1, col + 1, row - 1, row + 1) and runs connectTiles with it, so
                                // it can complete a chain of any touching face; afterwards its
                                // face is set to 0. In stage 6, landing wild dice skip matching.
                                if (grid[row][col].wild == 1) {
                                    if (col != 0 && (grid[row][col - 1].status == 1 || grid[row][col - 1].status == 6)) {
                                        grid[row][col].topSprite = grid[row][col - 1].topSprite;
                                        if (stage != 6) {
                                            connectTiles(grid[row][col]);
                                        }
                                    }
                                    if (col != MainGame.rows - 1 && (grid[row][col + 1].status == 1 || grid[row][col + 1].status == 6)) {
                                        grid[row][col].topSprite = grid[row][col + 1].topSprite;
                                        if (stage != 6) {
                                            connectTiles(grid[row][col]);
                                        }
                                    }
                                    if (row != 0 && (grid[row - 1][col].status == 1 || grid[row - 1][col].status == 6)) {
                                        grid[row][col].topSprite = grid[row - 1][col].topSprite;
                                        if (stage != 6) {
                                            connectTiles(grid[row][col]);
                                        }
                                    }
                                    if (row != MainGame.rows - 1 && (grid[row + 1][col].status == 1 || grid[row + 1][col].status == 6)) {
                                        grid[row][col].topSprite = grid[row + 1][col].topSprite;
                                        if (stage != 6) {
                                            connectTiles(grid[row][col]);
                                        }
                                    }
                                    grid[row][col].topSprite = 0;
                                } else {
                                    connectTiles(grid[row][col]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Chain marks become collecting dice (4), and phase restarts at 0 for updateCollect's
        // count.
        if (!probing) {
            for (byte row = 0; row < MainGame.rows; row++) {
                for (byte col = 0; col < MainGame.rows; col++) {
                    if (grid[row][col].status == 6) {
                        grid[row][col].status = 4;
                        phase = 0;
                    }
                }
            }
        }
    }

    /**
     * Finishes a push once walkFrame reaches 2. The target cell settles and goes through the same
     * marker and chain checks as a landing die, and targetRow and targetCol return to the no-cell
     * value. Afterwards, unless probing, chain marks become collecting dice, and a pushing player
     * standing near one of them loses the die and falls.
     */
    private void updatePlacement() {
        if (targetRow != MainGame.rows) {
            if (pendingLeft) {
                // During a row - 1 roll, a source cell left in status 2 follows the target's
                // position each frame; when the roll ends it is emptied and laid out again.
                if (targetRow != MainGame.rows - 1 && grid[targetRow + 1][targetCol].status == 2) {
                    grid[targetRow + 1][targetCol].x = grid[targetRow][targetCol].x;
                    grid[targetRow + 1][targetCol].y = grid[targetRow][targetCol].y;
                }
                if (walkFrame == 2) {
                    pendingLeft = false;
                    grid[targetRow][targetCol].status = 1;
                    if (targetRow != MainGame.rows - 1 && grid[targetRow + 1][targetCol].status == 2) {
                        grid[targetRow + 1][targetCol].status = 0;
                        layoutCell(targetRow + 1, targetCol);
                    }
                    if (!handleTileHit(grid[targetRow][targetCol], targetRow, targetCol)) {
                        if (grid[targetRow][targetCol].wild == 1) {
                            if (targetCol != 0 && (grid[targetRow][targetCol - 1].status == 1 || grid[targetRow][targetCol - 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol - 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetCol != MainGame.rows - 1 && (grid[targetRow][targetCol + 1].status == 1 || grid[targetRow][targetCol + 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol + 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != 0 && (grid[targetRow - 1][targetCol].status == 1 || grid[targetRow - 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow - 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != MainGame.rows - 1 && (grid[targetRow + 1][targetCol].status == 1 || grid[targetRow + 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow + 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            grid[targetRow][targetCol].topSprite = 0;
                        } else {
                            connectTiles(grid[targetRow][targetCol]);
                        }
                    }
                    targetRow = MainGame.rows;
                    targetCol = MainGame.rows;
                }
            } else if (pendingRight) {
                // Same finish for the col - 1 push, with no trailing source cell.
                if (walkFrame == 2) {
                    pendingRight = false;
                    grid[targetRow][targetCol].status = 1;
                    if (!handleTileHit(grid[targetRow][targetCol], targetRow, targetCol)) {
                        if (grid[targetRow][targetCol].wild == 1) {
                            if (targetCol != 0 && (grid[targetRow][targetCol - 1].status == 1 || grid[targetRow][targetCol - 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol - 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetCol != MainGame.rows - 1 && (grid[targetRow][targetCol + 1].status == 1 || grid[targetRow][targetCol + 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol + 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != 0 && (grid[targetRow - 1][targetCol].status == 1 || grid[targetRow - 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow - 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != MainGame.rows - 1 && (grid[targetRow + 1][targetCol].status == 1 || grid[targetRow + 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow + 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            grid[targetRow][targetCol].topSprite = 0;
                        } else {
                            connectTiles(grid[targetRow][targetCol]);
                        }
                    }
                    targetRow = MainGame.rows;
                    targetCol = MainGame.rows;
                }
            } else if (pendingDown) {
                // Same finish for the col + 1 push.
                if (walkFrame == 2) {
                    pendingDown = false;
                    grid[targetRow][targetCol].status = 1;
                    if (!handleTileHit(grid[targetRow][targetCol], targetRow, targetCol)) {
                        if (grid[targetRow][targetCol].wild == 1) {
                            if (targetCol != 0 && (grid[targetRow][targetCol - 1].status == 1 || grid[targetRow][targetCol - 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol - 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetCol != MainGame.rows - 1 && (grid[targetRow][targetCol + 1].status == 1 || grid[targetRow][targetCol + 1].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol + 1].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != 0 && (grid[targetRow - 1][targetCol].status == 1 || grid[targetRow - 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow - 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            if (targetRow != MainGame.rows - 1 && (grid[targetRow + 1][targetCol].status == 1 || grid[targetRow + 1][targetCol].status == 6)) {
                                grid[targetRow][targetCol].topSprite = grid[targetRow + 1][targetCol].topSprite;
                                connectTiles(grid[targetRow][targetCol]);
                            }
                            grid[targetRow][targetCol].topSprite = 0;
                        } else {
                            connectTiles(grid[targetRow][targetCol]);
                        }
                    }
                    targetRow = MainGame.rows;
                    targetCol = MainGame.rows;
                }
            } else if (pendingUp && walkFrame == 2) {
                // Same finish for the row + 1 push.
                pendingUp = false;
                grid[targetRow][targetCol].status = 1;
                if (!handleTileHit(grid[targetRow][targetCol], targetRow, targetCol)) {
                    if (grid[targetRow][targetCol].wild == 1) {
                        if (targetCol != 0 && (grid[targetRow][targetCol - 1].status == 1 || grid[targetRow][targetCol - 1].status == 6)) {
                            grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol - 1].topSprite;
                            connectTiles(grid[targetRow][targetCol]);
                        }
                        if (targetCol != MainGame.rows - 1 && (grid[targetRow][targetCol + 1].status == 1 || grid[targetRow][targetCol + 1].status == 6)) {
                            grid[targetRow][targetCol].topSprite = grid[targetRow][targetCol + 1].topSprite;
                            connectTiles(grid[targetRow][targetCol]);
                        }
                        if (targetRow != 0 && (grid[targetRow - 1][targetCol].status == 1 || grid[targetRow - 1][targetCol].status == 6)) {
                            grid[targetRow][targetCol].topSprite = grid[targetRow - 1][targetCol].topSprite;
                            connectTiles(grid[targetRow][targetCol]);
                        }
                        if (targetRow != MainGame.rows - 1 && (grid[targetRow + 1][targetCol].status == 1 || grid[targetRow + 1][targetCol].status == 6)) {
                            grid[targetRow][targetCol].topSprite = grid[targetRow + 1][targetCol].topSprite;
                            connectTiles(grid[targetRow][targetCol]);
                        }
                        grid[targetRow][targetCol].topSprite = 0;
                    } else {
                        connectTiles(grid[targetRow][targetCol]);
                    }
                }
                targetRow = MainGame.rows;
                targetCol = MainGame.rows;
            }
        }
        if (!probing) {
            int px = playerX - 10;
            int py = playerY + 7;
            for (byte row = 0; row < MainGame.rows; row++) {
                for (byte col = 0; col < MainGame.rows; col++) {
                    if (grid[row][col].status == 6) {
                        phase = 0;
                        grid[row][col].status = 4;
                        // The player's standing point is tested against a box from 10 left to 20
                        // right and 5 above to 20 below the cell's x and y.
                        if (grid[row][col].x - 10 < px && grid[row][col].x + 20 > px && grid[row][col].y - 5 < py
                                && grid[row][col].y + 20 > py) {
                            selectState = 0;
                            fallRate = 6;
                            if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                                jumpOffset += offsetY;
                            }
                            if (faceFrames[0] == 56) {
                                faceFrames[0] = 55;
                                faceFrames[1] = 55;
                            }
                            if (faceFrames[0] == 50) {
                                faceFrames[0] = 49;
                                faceFrames[1] = 49;
                            }
                            if (faceFrames[0] == 53) {
                                faceFrames[0] = 52;
                                faceFrames[1] = 52;
                            }
                            if (faceFrames[0] == 59) {
                                faceFrames[0] = 58;
                                faceFrames[1] = 58;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reveals each status 5 cell 5 pixels per frame: reveal goes 0, 5, ... 45, and once it is 43
     * or more the cell settles on the next frame and is checked for markers and chains like a
     * landing die, ten frames in all from 0.
     */
    private void updateCrumble() {
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                if (grid[row][col].status == 5) {
                    if (grid[row][col].reveal < 43) {
                        grid[row][col].reveal += 5;
                    } else {
                        crumbling = false;
                        grid[row][col].status = 1;
                        if (!handleTileHit(grid[row][col], row, col)) {
                            if (grid[row][col].wild == 1) {
                                if (col != 0 && (grid[row][col - 1].status == 1 || grid[row][col - 1].status == 6)) {
                                    grid[row][col].topSprite = grid[row][col - 1].topSprite;
                                    connectTiles(grid[row][col]);
                                }
                                if (col != MainGame.rows - 1 && (grid[row][col + 1].status == 1 || grid[row][col + 1].status == 6)) {
                                    grid[row][col].topSprite = grid[row][col + 1].topSprite;
                                    connectTiles(grid[row][col]);
                                }
                                if (row != 0 && (grid[row - 1][col].status == 1 || grid[row - 1][col].status == 6)) {
                                    grid[row][col].topSprite = grid[row - 1][col].topSprite;
                                    connectTiles(grid[row][col]);
                                }
                                if (row != MainGame.rows - 1 && (grid[row + 1][col].status == 1 || grid[row + 1][col].status == 6)) {
                                    grid[row][col].topSprite = grid[row + 1][col].topSprite;
                                    connectTiles(grid[row][col]);
                                }
                                grid[row][col].topSprite = 0;
                            } else {
                                connectTiles(grid[row][col]);
                            }
                        }
                    }
                }
            }
        }
        if (!probing) {
            for (byte row = 0; row < MainGame.rows; row++) {
                for (byte col = 0; col < MainGame.rows; col++) {
                    if (grid[row][col].status == 6) {
                        grid[row][col].status = 4;
                        phase = 0;
                    }
                }
            }
        }
    }

    /**
     * Collects dice marked 4. Once phase passes 4, each timer grows by 40 per frame, and a later
     * cell in the same pass takes the previous cell's value minus 40, which staggers the chain.
     * When any cell reaches 200 with probing unset, allDone makes every remaining marked cell in
     * the scan clear in the same pass.
     */
    private void updateCollect() {
        byte sparks = 0;
        byte bonus = 0;
        byte phaseSave = phase;
        short tempF = 0;
        int allDone = 0;
        for (byte row = 0; row < MainGame.rows; row++) {
            for (byte col = 0; col < MainGame.rows; col++) {
                Orientation cell = grid[row][col];
                if (cell.status == 4) {
                    // phase counts passes, not cells: every marked cell sets it to its value at
                    // entry plus one, so it rises by one per frame.
                    phase = (byte) (phaseSave + 1);
                    if (phase > 4) {
                        // Example for one chain: once phase passes 4, the first marked cell's
                        // timer goes 40, 80, 120, 160, 200, so it clears on the fifth such frame
                        // and takes every later marked cell in the scan with it.
                        if (tempF == 0) {
                            cell.collectTimer += 40;
                        } else {
                            cell.collectTimer = (short) (tempF - 40);
                        }
                        tempF = cell.collectTimer;
                        if (cell.collectTimer < 0) {
                            cell.collectTimer = 0;
                        }
                    }
                    if (cell.collectTimer >= 200 && !probing || allDone != 0) {
                        allDone = 1;
                        cell.collectTimer = 0;
                        collecting = false;
                        cell.status = 0;
                        chainCount = 0;
                        int px = playerX - 10;
                        int py = playerY + 7;
                        // A wild die scores as bonus through the value 100 instead of through a
                        // face.
                        if (cell.wild != 1) {
                            countElement(cell.topSprite);
                            sparks++;
                        } else {
                            countElement(100);
                            bonus++;
                        }
                        // A pushing player standing within 5 pixels of a collected die loses it
                        // and starts falling.
                        if (cell.x - 5 < px && cell.x + 5 > px && cell.y - 5 < py && cell.y + 5 > py) {
                            selectState = 0;
                            fallRate = 6;
                            if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                                jumpOffset += offsetY;
                            }
                            if (faceFrames[0] == 56) {
                                faceFrames[0] = 55;
                                faceFrames[1] = 55;
                            }
                            if (faceFrames[0] == 50) {
                                faceFrames[0] = 49;
                                faceFrames[1] = 49;
                            }
                            if (faceFrames[0] == 53) {
                                faceFrames[0] = 52;
                                faceFrames[1] = 52;
                            }
                            if (faceFrames[0] == 59) {
                                faceFrames[0] = 58;
                                faceFrames[1] = 58;
                            }
                        }
                    }
                }
            }
        }
        // A chain made only of wild dice spreads the bonus over every element
        if (sparks == 0 && bonus != 0) {
            elementCounts[0] += bonusCount;
            elementCounts[1] += bonusCount;
            elementCounts[2] += bonusCount;
            elementCounts[3] += bonusCount;
            elementCounts[4] += bonusCount;
            elementCounts[5] += bonusCount;
            bonusCount = 0;
        }
        // Runs every frame while collecting, even when nothing was collected; empty counts leave
        // the totals unchanged but still repeat the goal check.
        updateBonus();
    }

    /**
     * Board logic in a fixed order: falling dice, revealed cells and pending rolls, then the spawn
     * clock, then collection. The falling, reveal and collection steps run only after drawBoard
     * has flagged such cells.
     */
    private void updateBoard() {
        if (fallingActive) {
            updateFalling();
        }
        if (crumbling) {
            updateCrumble();
        }
        if (pendingLeft || pendingRight || pendingDown || pendingUp) {
            updatePlacement();
        }
        moveTicks++;
        // A new die is tried every spawnInterval frames while unpaused.
        if (moveTicks > grid[0][0].spawnInterval && !paused) {
            spawnTile();
            moveTicks = 0;
        }
        if (collecting && !probing) {
            updateCollect();
        }
    }

    /**
     * Black strip across the middle, with the label centred on the 128-pixel width.
     */
    private static void drawLoading(SpriteRenderer r) {
        r.setColor(0);
        r.fillRect(0, 55, 128, 17);
        MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth("Loading....")) / 2, 58, "Loading....");
    }

    /**
     * Wraps the credits at 124 pixels and draws only lines whose y falls between 10 and 118, with
     * line n at textY + n line heights + 8.
     */
    private void drawCredits(SpriteRenderer r) {
        r.setColor(0);
        r.fillRect(0, 0, 128, 110);
        String[] lines = MainGame.textFont.wrapLines("Hurrah!\n\n\n\nIt's so much fun to collect the elements and travel around at the same time!\n\n\n\nI love my life of being a Witch!\n\n\nI will start my quest over the rainbow now!\n\n\n\t\tSee you!\n\n\n\n\n\t\tCredits\n\nPublisher & Developer:\n   Example Studio:\n   Alex Park,\n   Sam Lee,\n   Jo Kim,\n   Max Rowe\nGraphic Design:\n   Ana,\n   Ben,\n   Cleo,\n   Dora\nMusic:\n   Eli Stone\nScript:\n   Faye Moss\n\n\n\nThank you for playing.\n Example Studio@2006."
                .toCharArray(), 124);
        for (int n = 0; n < lines.length; n++) {
            if (textY + n * MainGame.textFont.getGlyphHeight() + 8 > 10 && textY + n * MainGame.textFont.getGlyphHeight() + 8 < 118) {
                MainGame.textFont.drawString(r, 7, textY + n * MainGame.textFont.getGlyphHeight() + 8, lines[n]);
            }
        }
    }

    /**
     * Draws the loading strip while MainGame.loading is set, otherwise the current state.
     */
    public final void render(SpriteRenderer r) {
        if (MainGame.loading) {
            drawLoading(r);
            return;
        }
        switch (state) {
            case 0:
                drawWorlds(r);
                return;
            case 1:
                drawUnlock(r);
                return;
            case 3:
                drawVault(r);
                return;
            case 4:
                drawGame(r);
                return;
            // The run-over and clear screens draw the board and counters under their panels.
            case 5:
                drawBackdrop(r);
                drawTiles(r);
                drawRunOverPanel(r);
                drawCounters(r);
                return;
            case 6:
                drawBackdrop(r);
                drawTiles(r);
                drawClearPanel(r);
                drawCounters(r);
                return;
            case 7:
                drawCredits(r);
                break;
            case 9:
                drawIntro(r);
                return;
            case 10:
                drawDifficulty(r);
                return;
            default:
                break;
        }
    }

    /**
     * Intro text wraps at 113 pixels with two pixels between lines. Only lines between y 20 and 80
     * are drawn, and black bars over the bands outside hide partly scrolled lines.
     */
    private void drawIntro(SpriteRenderer r) {
        r.setColorRgb(0, 0, 0);
        r.fillRect(0, 0, 128, 110);
        String[] lines = MainGame.textFont.wrapLines("Magic and spells are not hocus-pocus; rather, taking control on the tumbling dice explores unlimited possibilities! Kelly, a little witch studying at Witch College, was being assigned to collect different elements over thousands of tumbling dice in order to become a qualified witch. Take hikes through the mountains, fly over ponds and lakes and bask in the glow of the sun and moon! Let's start the journey with the magical groom!"
                .toCharArray(), 113);
        for (int n = 0; n < lines.length; n++) {
            if (textY + n * (MainGame.textFont.getGlyphHeight() + 2) > 20 && textY + n * (MainGame.textFont.getGlyphHeight() + 2) < 80) {
                MainGame.textFont.drawString(r, 10, textY + n * (MainGame.textFont.getGlyphHeight() + 2), lines[n]);
            }
        }
        r.fillRect(0, 0, 128, 20);
        r.fillRect(0, 80, 128, 10);
        drawGrid(r);
        drawSoftKeys(r, "Skip", null);
    }

    /**
     * While wobbling, each option shifts sideways by 20 * sine(angle) / 1024. Normal and hard
     * appear only when their lock flag is 0. The pointer sits at difficultyY - 25 and bobs with
     * phase.
     */
    private void drawDifficulty(SpriteRenderer r) {
        r.setColorRgb(0, 0, 0);
        r.fillRect(0, 0, 128, 110);
        drawPanel(r, 10, 30, 0, 4);
        int cx = (128 - MainGame.textFont.stringWidth("Difficulty")) / 2;
        MainGame.textFont.drawString(r, cx, 35, "Difficulty");
        MainGame.textFont.drawString(r, cx + 20 * MenuScreen.sine(hitY[0]) / 1024, 60, "easy");
        if (difficultyLocks[1] == 0) {
            MainGame.textFont.drawString(r, cx + 20 * MenuScreen.sine(hitY[1]) / 1024, 72, "normal");
        }
        if (difficultyLocks[2] == 0) {
            MainGame.textFont.drawString(r, cx + 20 * MenuScreen.sine(hitY[2]) / 1024, 84, "hard");
        }
        r.drawImage(58, cx - 17, difficultyY - 25 + phase);
        drawGrid(r);
        drawSoftKeys(r, "Confirm", "Back");
    }

    /**
     * Tiles image 43 along the bottom at x 0, 30, 60, 90 and 120.
     */
    private static void drawGrid(SpriteRenderer r) {
        for (int x = 0; x < 128; x += 30) {
            r.drawImage(43, x, 95);
        }
    }

    /**
     * Tiles image 43 along the top and near the bottom every 25 pixels, then adds the bottom
     * strip.
     */
    private void drawBackground(SpriteRenderer r) {
        r.resetClip();
        for (int x = 0; x < 128; x += 25) {
            r.drawImage(43, x, SceneTable.imageHeights[43] - 15);
            r.drawImage(43, x, -5);
        }
        drawGrid(r);
    }

    /**
     * Shows the six saved element amounts, each centred in a 20-pixel slot beside its icon.
     * Example: a value 8 pixels wide in the slot at 25 starts at 25 + 6 = 31.
     */
    private void drawVault(SpriteRenderer r) {
        r.setColor(3355647);
        r.fillRect(0, 0, 128, 110);
        r.drawImage(27, 0, 13);
        r.drawMirroredImage(27, SceneTable.imageWidths[27], 13, 1);
        r.resetClip();
        drawBackground(r);
        MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth("Vault")) / 2, 3, "Vault");
        SceneTable.drawSprite(r, 13, 34, 13, 0);
        SceneTable.drawSprite(r, 13, 64, 13, 0);
        SceneTable.drawSprite(r, 13, 19, 39, 0);
        SceneTable.drawSprite(r, 13, 79, 39, 0);
        SceneTable.drawSprite(r, 12, 49, 39, 0);
        SceneTable.drawSprite(r, 13, 34, 65, 0);
        SceneTable.drawSprite(r, 13, 64, 65, 0);
        r.drawImage(32, 41, 22);
        r.drawImage(35, 71, 22);
        r.drawImage(33, 26, 48);
        r.drawImage(36, 86, 48);
        r.drawImage(34, 41, 74);
        r.drawImage(37, 71, 74);
        MainGame.digitFont.drawString(r, 25 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[0]))) / 2, 22,
                String.valueOf(elementCounts[0]));
        MainGame.digitFont.drawString(r, 9 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[1]))) / 2, 48,
                String.valueOf(elementCounts[1]));
        MainGame.digitFont.drawString(r, 25 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[2]))) / 2, 75,
                String.valueOf(elementCounts[2]));
        MainGame.digitFont.drawString(r, 86 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[3]))) / 2, 22,
                String.valueOf(elementCounts[3]));
        MainGame.digitFont.drawString(r, 101 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[4]))) / 2, 48,
                String.valueOf(elementCounts[4]));
        MainGame.digitFont.drawString(r, 86 + (20 - MainGame.digitFont.stringWidth(String.valueOf(elementCounts[5]))) / 2, 75,
                String.valueOf(elementCounts[5]));
        drawSoftKeys(r, null, "Back");
    }

    /**
     * Draws the world carousel with the selected entry in the centre and its neighbours at the
     * sides; during a rotation, two in-between frames are drawn before the plain layout returns.
     * Below it, the selected description shows visibleRows lines at a time, and the new-maps
     * banner overlays everything while showingNews is set.
     */
    private void drawWorlds(SpriteRenderer r) {
        int leftArrowX = 33;
        int rightArrowX = 86;
        // Sets the window that handleWorldsKey uses to limit scrolling.
        visibleRows = 3;
        r.setColor(0);
        r.fillRect(0, 0, 128, 110);
        r.drawImage(27, 0, 15);
        r.drawMirroredImage(27, SceneTable.imageWidths[27], 15, 1);
        r.resetClip();
        int hillX = -16;
        int hillY = 54;
        for (byte n = 0; n < 4; n++) {
            r.drawImage(158, hillX, hillY);
            r.drawMirroredImage(158, 108 - hillX, hillY, 1);
            hillX += 20;
            hillY -= 2;
        }
        drawBackground(r);
        String title = worldOrder[0] != 6 ? "Worlds" : "Vault";
        MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth(title)) / 2, 3, title);
        switch (worldOrder.length) {
            case 4:
                if (rotatingLeft) {
                    if (animStep == 0) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 80, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 64, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 5, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 27, 24, 0);
                        animStep++;
                    } else if (animStep == 1) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 75, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 6, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 36, 24, 0);
                        animStep = 0;
                        rotatingLeft = false;
                    }
                    leftArrowX = 32;
                    break;
                }
                if (rotatingRight) {
                    if (animStep == 0) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 14, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 93, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 67, 24, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 31, 26, 0);
                        animStep++;
                    } else if (animStep == 1) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 89, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 57, 24, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 22, 26, 0);
                        animStep = 0;
                        rotatingRight = false;
                    }
                    rightArrowX = 87;
                    break;
                }
                SceneTable.drawSprite(r, worldOrder[1], 12, 26, 0);
                SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 83, 26, 0);
                SceneTable.drawSprite(r, worldOrder[0], 47, 24, 0);
                // A lock flag of 1 for the selected world adds image 21, bobbing with blink.
                if (worldOrder[0] != 6 && elementCounts[worldOrder[0] + 6] == 1) {
                    r.drawImage(21, 50, 44 + blink - 5);
                }
                leftArrowX = 33;
                rightArrowX = 86;
                break;
            case 6:
            case 7:
                if (rotatingLeft) {
                    if (animStep == 0) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 86, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[2], 3, 21, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 5, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 69, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 27, 24, 0);
                        animStep++;
                    } else if (animStep == 1) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 92, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[2], 3, 23, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 6, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 75, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 36, 24, 0);
                        animStep = 0;
                        rotatingLeft = false;
                    }
                    leftArrowX = 32;
                    break;
                }
                if (rotatingRight) {
                    if (animStep == 0) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 100, 23, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 93, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[2], 13, 26, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 67, 24, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 31, 26, 0);
                        animStep++;
                    } else if (animStep == 1) {
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 98, 23, 0);
                        SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 91, 27, 0);
                        SceneTable.drawSprite(r, worldOrder[2], 8, 25, 0);
                        SceneTable.drawSprite(r, worldOrder[0], 57, 24, 0);
                        SceneTable.drawSprite(r, worldOrder[1], 22, 26, 0);
                        animStep = 0;
                        rotatingRight = false;
                    }
                    rightArrowX = 87;
                    break;
                }
                SceneTable.drawSprite(r, worldOrder[worldOrder.length - 2], 98, 25, 0);
                SceneTable.drawSprite(r, worldOrder[2], 3, 25, 0);
                SceneTable.drawSprite(r, worldOrder[1], 12, 26, 0);
                SceneTable.drawSprite(r, worldOrder[worldOrder.length - 1], 83, 26, 0);
                SceneTable.drawSprite(r, worldOrder[0], 47, 24, 0);
                if (worldOrder[0] != 6 && elementCounts[worldOrder[0] + 6] == 1) {
                    r.drawImage(21, 50, 43 + blink - 5);
                }
                leftArrowX = 33;
                rightArrowX = 86;
                break;
            default:
                break;
        }
        if (worldOrder[0] != 6) {
            drawPanel(r, 10, 57, 1, 4);
            // World 0 wraps at 89 pixels and the others at 84, the same widths handleWorldsKey
            // uses to count lines, so both agree on how far the text can scroll.
            if (worldOrder[0] == 0) {
                drawWrappedText(r, 20, 53, 89, Strings.worldDescriptions[worldOrder[0]]);
            } else {
                drawWrappedText(r, 20, 53, 84, Strings.worldDescriptions[worldOrder[0]]);
            }
        } else {
            drawPanel(r, 10, 57, 1, 4);
            drawWrappedText(r, 20, 53, 84, Strings.worldDescriptions[6]);
        }
        SceneTable.drawSprite(r, 11, leftArrowX - phase, 33, 0);
        SceneTable.drawSprite(r, 11, rightArrowX + phase, 33, 1);
        drawSoftKeys(r, "Confirm", "Menu");
        if (showingNews) {
            r.resetClip();
            drawPanel(r, 10, 38, 0, 4);
            // Shows the first newsScroll characters, dropping characters from the front until the
            // text fits in 90 pixels, and right-aligns it at x 107 so the text seems to scroll in.
            String dispStr = "There're new maps                                                ".substring(0, newsScroll);
            int dispWidth = MainGame.textFont.stringWidth(dispStr);
            byte offset = 1;
            for (; dispWidth > 90; dispWidth = MainGame.textFont.stringWidth(dispStr)) {
                dispStr = "There're new maps                                                ".substring(offset, newsScroll);
                offset++;
            }
            MainGame.textFont.drawString(r, 107 - dispWidth, 43, dispStr);
        }
    }

    /**
     * Draws value with one image per decimal digit, image 16 + d for digit d, each advancing by
     * that image's width. Example: 205 draws images 18, 16 and 21.
     */
    private static void drawNumber(SpriteRenderer r, int x, int y, int value) {
        String num = String.valueOf(value);
        int offset = 0;
        for (int n = 0; n < num.length(); n++) {
            switch (Integer.parseInt(String.valueOf(num.charAt(n)))) {
                case 0:
                    SceneTable.drawSprite(r, 16, x + offset, y, 0);
                    offset += SceneTable.width[16];
                    break;
                case 1:
                    SceneTable.drawSprite(r, 17, x + offset, y, 0);
                    offset += SceneTable.width[17];
                    break;
                case 2:
                    SceneTable.drawSprite(r, 18, x + offset, y, 0);
                    offset += SceneTable.width[18];
                    break;
                case 3:
                    SceneTable.drawSprite(r, 19, x + offset, y, 0);
                    offset += SceneTable.width[19];
                    break;
                case 4:
                    SceneTable.drawSprite(r, 20, x + offset, y, 0);
                    offset += SceneTable.width[20];
                    break;
                case 5:
                    SceneTable.drawSprite(r, 21, x + offset, y, 0);
                    offset += SceneTable.width[21];
                    break;
                case 6:
                    SceneTable.drawSprite(r, 22, x + offset, y, 0);
                    offset += SceneTable.width[22];
                    break;
                case 7:
                    SceneTable.drawSprite(r, 23, x + offset, y, 0);
                    offset += SceneTable.width[23];
                    break;
                case 8:
                    SceneTable.drawSprite(r, 24, x + offset, y, 0);
                    offset += SceneTable.width[24];
                    break;
                case 9:
                    SceneTable.drawSprite(r, 25, x + offset, y, 0);
                    offset += SceneTable.width[25];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlock screen, animated from render. The world sprite slides 9 down and 7 left per frame,
     * reaching slideY 45 and slideX -35 after five frames; only at exactly 45 are the message,
     * costs and soft keys drawn. With leaving set, the slide runs back and the worlds screen
     * returns.
     */
    private void drawUnlock(SpriteRenderer r) {
        visibleRows = 2;
        String needStr = "To unlock this world, please submit: ";
        if (insufficient) {
            needStr = "Sorry, you do not have the required number of elements.";
        }
        r.drawImage(27, 0, 15);
        r.drawMirroredImage(27, SceneTable.imageWidths[27], 15, 1);
        r.resetClip();
        int hillX = -16;
        int hillY = 54;
        for (byte n = 0; n < 4; n++) {
            r.drawImage(158, hillX, hillY);
            r.drawMirroredImage(158, 108 - hillX, hillY, 1);
            hillX += 20;
            hillY -= 2;
        }
        if (slideY == 45) {
            drawPanel(r, 10, 21, 1, 4);
            drawWrappedText(r, 21, 29, 89, needStr);
        }
        drawBackground(r);
        MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth("Worlds")) / 2, 3, "Worlds");
        SceneTable.drawSprite(r, worldOrder[0], 47 + slideX, 29 + slideY - 17, 0);
        if (slideY < 45 && !leaving) {
            slideY += 9;
            if (slideX > -50) {
                slideX -= 7;
            }
        }
        if (slideY == 45) {
            r.drawImage(32, 47, 55);
            // Costs come from unlockCosts for the current stage, which handleWorldsKey set to the
            // selected world.
            MainGame.digitFont.drawString(r, 54, 64, String.valueOf(MainGame.unlockCosts[stage][0]));
            r.drawImage(33, 72, 55);
            MainGame.digitFont.drawString(r, 79, 64, String.valueOf(MainGame.unlockCosts[stage][1]));
            r.drawImage(34, 97, 55);
            MainGame.digitFont.drawString(r, 104, 64, String.valueOf(MainGame.unlockCosts[stage][2]));
            r.drawImage(35, 47, 74);
            MainGame.digitFont.drawString(r, 54, 83, String.valueOf(MainGame.unlockCosts[stage][3]));
            r.drawImage(36, 72, 74);
            MainGame.digitFont.drawString(r, 79, 83, String.valueOf(MainGame.unlockCosts[stage][4]));
            r.drawImage(37, 97, 74);
            MainGame.digitFont.drawString(r, 104, 83, String.valueOf(MainGame.unlockCosts[stage][5]));
            drawSoftKeys(r, "UNLOCK", "Back");
        }
        if (leaving) {
            if (slideY > 0) {
                slideY -= 9;
                if (slideX < 0) {
                    slideX += 7;
                }
            } else {
                leaving = false;
                changeState((byte) 0, (byte) 1);
            }
        }
    }

    /**
     * Draws the left label at x 2 and right-aligns the right label 2 pixels from the edge using
     * measureText; both sit one line height above the bottom at 110.
     */
    private void drawSoftKeys(SpriteRenderer r, String str1, String str2) {
        short width = 0;
        if (str2 != null) {
            width = measureText(str2);
        }
        if (str1 != null) {
            MainGame.textFont.drawString(r, 2, 110 - MainGame.textFont.getGlyphHeight(), str1);
        }
        if (str2 != null) {
            MainGame.textFont.drawString(r, 128 - width - 2, 110 - MainGame.textFont.getGlyphHeight(), str2);
        }
    }

    /**
     * Goals box: element icons with the current stage's goals, in two columns of three.
     */
    private void drawStageGoals(SpriteRenderer r) {
        drawPanel(r, 10, 26, 3, 4);
        r.drawImage(32, 25, 30);
        MainGame.textFont.drawString(r, 43, 32, String.valueOf(stageGoals[stage][0]));
        r.drawImage(33, 25, 50);
        MainGame.textFont.drawString(r, 43, 52, String.valueOf(stageGoals[stage][1]));
        r.drawImage(34, 25, 70);
        MainGame.textFont.drawString(r, 43, 72, String.valueOf(stageGoals[stage][2]));
        r.drawImage(35, 69, 30);
        MainGame.textFont.drawString(r, 91, 32, String.valueOf(stageGoals[stage][3]));
        r.drawImage(36, 69, 50);
        MainGame.textFont.drawString(r, 91, 52, String.valueOf(stageGoals[stage][4]));
        r.drawImage(37, 69, 70);
        MainGame.textFont.drawString(r, 91, 72, String.valueOf(stageGoals[stage][5]));
        if (introFlag && blink > 3) {
            drawWrappedText(r, 0, 87, 132, "Press * to recall this box of stage objectives.");
        }
    }

    /**
     * Panel and emblem follow targetRow and cursorRow, which update shakes in state 5; the prompt
     * shows only after they settle at 0 and while blink is 0.
     */
    private void drawRunOverPanel(SpriteRenderer r) {
        drawBackground(r);
        drawPanel(r, 10, 39 + targetRow, 1, 4);
        SceneTable.drawSprite(r, 15, 26, 56 + cursorRow, 0);
        if (blink == 0 && cursorRow == 0) {
            MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth("Press Any Key")) / 2, 80, "Press Any Key");
        }
    }

    /**
     * Builds a box from pieces: columns are 25 pixels wide and rows 15 high, below a 10-pixel top
     * edge. The loops leave col equal to cols and row equal to rows, and the code after them uses
     * those values for the right and bottom edges. Example: x 10 with 4 columns puts the right
     * edge at 10 + 4 + 100 = 114.
     */
    private static void drawPanel(SpriteRenderer r, int x, int y, int rows, int cols) {
        r.resetClip();
        SceneTable.drawSprite(r, 8, x, y, 0);
        byte col;
        byte row;
        for (col = 0; col < cols; col++) {
            r.drawImage(45, x + 4 + col * 25, y);
            for (row = 0; row < rows; row++) {
                r.drawImage(46, x + 4 + col * 25, y + 10 + row * 15);
                SceneTable.drawSprite(r, 7, x, y + 10 + row * 15, 0);
            }
            r.drawMirroredImage(47, x + 4 + col * 25, y + 10 + row * 15, 1);
        }
        for (row = 0; row < rows; row++) {
            SceneTable.drawSprite(r, 7, x + 4 + col * 25, y + 10 + row * 15, 1);
        }
        SceneTable.drawSprite(r, 9, x, y + 10 + row * 15, 0);
        SceneTable.drawSprite(r, 8, x + 4 + col * 25, y, 1);
        SceneTable.drawSprite(r, 9, x + 4 + col * 25, y + 10 + row * 15, 1);
    }

    /**
     * Sums each non-space character's width minus one, then adds one, so spaces add nothing.
     * Example: two letters 5 and 4 pixels wide give 4 + 3 + 1 = 8.
     */
    private short measureText(String str) {
        short width = 0;
        for (byte n = 0; n < str.length(); n++) {
            if (str.charAt(n) != ' ') {
                width += MainGame.textFont.charWidth(str.charAt(n)) - 1;
            }
        }
        return (short) (width + 1);
    }

    /**
     * On the worlds and unlock screens, shows visibleRows wrapped lines starting at textLine, with
     * scroll arrows when more lines exist. On the worlds screen the first drawn row uses lines[0],
     * centred and lifted 3 pixels. Other states draw every line.
     */
    private void drawWrappedText(SpriteRenderer r, int x, int y, int width, String text) {
        int lift = 0;
        byte line = 0;
        byte index = 0;
        short indent = 0;
        String[] lines = MainGame.textFont.wrapLines(text.toCharArray(), width);
        if (text != null) {
            int arrowShift;
            if (state == 0) {
                indent = (short) ((128 - measureText(lines[0])) / 2 - x);
                lift = 3;
                arrowShift = 18;
            } else {
                arrowShift = -15;
            }
            if (state == 1 || state == 0) {
                for (byte n = textLine; n < visibleRows + textLine; n++) {
                    if (indent == 0) {
                        MainGame.textFont.drawString(r, x + indent, y + MainGame.textFont.getGlyphHeight() * (n - textLine) - lift, lines[n]);
                    } else {
                        MainGame.textFont.drawString(r, x + indent, y + MainGame.textFont.getGlyphHeight() * (n - textLine) - lift, lines[0]);
                    }
                    indent = 0;
                    lift = 0;
                }
                if (lines.length > visibleRows) {
                    if (textLine != 0) {
                        SceneTable.drawSprite(r, 10, 109, 48 - phase + arrowShift, 0);
                    }
                    if (textLine != lines.length - visibleRows) {
                        SceneTable.drawSprite(r, 10, 109, 60 + phase + arrowShift, 2);
                    }
                }
                return;
            }
            while (index < lines.length) {
                MainGame.textFont.drawString(r, x + indent, y + MainGame.textFont.getGlyphHeight() * line - lift, lines[index]);
                index++;
                line++;
                indent = 0;
                lift = 0;
            }
        }
    }

    /**
     * Clear panel and emblem follow update's drop animation; the prompt appears once cursorRow is
     * 0, on even blink values.
     */
    private void drawClearPanel(SpriteRenderer r) {
        drawBackground(r);
        drawPanel(r, 10, 39 + targetRow, 1, 4);
        SceneTable.drawSprite(r, 14, 25, 46 + cursorRow, 0);
        if (blink % 2 == 0 && cursorRow == 0) {
            MainGame.textFont.drawString(r, (128 - MainGame.textFont.stringWidth("Press Any Key")) / 2, 80, "Press Any Key");
        }
    }

    /**
     * Header with the six element icons 21 pixels apart and each stage total below its icon. Each
     * total is centred in 16 pixels by its digitFont width and drawn as digit images by
     * drawNumber.
     */
    private void drawCounters(SpriteRenderer r) {
        for (int x = 0; x < 128; x += 25) {
            r.drawImage(43, x, SceneTable.imageHeights[43] - 16);
            r.drawImage(43, x, -6);
        }
        r.drawImage(32, 4, -1);
        r.drawImage(33, 25, -1);
        r.drawImage(34, 46, -1);
        r.drawImage(35, 67, -1);
        r.drawImage(36, 88, -1);
        r.drawImage(37, 109, -1);
        drawNumber(r, 4 + (16 - MainGame.digitFont.stringWidth(String.valueOf(fireCount))) / 2, 13, fireCount);
        drawNumber(r, 25 + (16 - MainGame.digitFont.stringWidth(String.valueOf(waterCount))) / 2, 13, waterCount);
        drawNumber(r, 46 + (16 - MainGame.digitFont.stringWidth(String.valueOf(earthCount))) / 2, 13, earthCount);
        drawNumber(r, 67 + (16 - MainGame.digitFont.stringWidth(String.valueOf(windCount))) / 2, 13, windCount);
        drawNumber(r, 88 + (16 - MainGame.digitFont.stringWidth(String.valueOf(lightCount))) / 2, 13, lightCount);
        drawNumber(r, 109 + (16 - MainGame.digitFont.stringWidth(String.valueOf(shadowCount))) / 2, 13, shadowCount);
    }

    /**
     * While unpaused or during the intro, the board is drawn shifted up 10 pixels under the
     * unshifted counters. A nonzero menuCounter, set by drawBoard when the player stands on a
     * settled die, draws the shadow after the board instead of before. When paused after the
     * intro, only the goals box and counters are drawn.
     */
    private void drawGame(SpriteRenderer r) {
        if (!paused || introFlag) {
            r.translate(0, -10);
            drawBackdrop(r);
            drawTiles(r);
            r.translate(0, 10);
            drawCounters(r);
            r.translate(0, -10);
            if (menuCounter == 0) {
                if (selectState == 0 && stage != 6 || dragging) {
                    drawShadow(r);
                }
                drawBoard(r);
            } else {
                drawBoard(r);
                if (selectState == 0 && stage != 6 || dragging) {
                    drawShadow(r);
                }
            }
            r.translate(0, 10);
            if (introFlag && paused) {
                drawStageGoals(r);
                drawCounters(r);
            }
        } else {
            drawStageGoals(r);
            drawCounters(r);
        }
        if (showingNews) {
            r.translate(0, -10);
            drawCharacter(r);
            r.translate(0, 10);
        }
    }

    /**
     * Character poses by animStep. From step 2 on, three images are stacked at slideX, slideY
     * minus the camera; they are highest at step 4 and drop below the starting height at step 7.
     */
    private void drawCharacter(SpriteRenderer r) {
        switch (animStep) {
            case 0:
                r.drawImage(39, slideX - cameraX, slideY);
                return;
            case 1:
                r.drawImage(40, slideX - cameraX, slideY - 10);
                return;
            case 2:
            case 3:
                r.drawImage(39, slideX - cameraX, slideY - 20);
                r.drawImage(40, slideX - cameraX, slideY - 15);
                r.drawImage(41, slideX - cameraX, slideY - 9);
                return;
            case 4:
                r.drawImage(39, slideX - cameraX, slideY - 25);
                r.drawImage(40, slideX - cameraX, slideY - 20);
                r.drawImage(41, slideX - cameraX, slideY - 14);
                return;
            case 5:
                r.drawImage(39, slideX - cameraX, slideY - 20);
                r.drawImage(40, slideX - cameraX, slideY - 15);
                r.drawImage(41, slideX - cameraX, slideY - 9);
                return;
            case 6:
                r.drawImage(39, slideX - cameraX, slideY - 15);
                r.drawImage(40, slideX - cameraX, slideY - 10);
                r.drawImage(41, slideX - cameraX, slideY - 4);
                return;
            case 7:
                r.drawImage(39, slideX - cameraX, slideY);
                r.drawImage(40, slideX - cameraX, slideY + 5);
                r.drawImage(41, slideX - cameraX, slideY + 11);
                return;
            default:
                return;
        }
    }

    /**
     * Backdrop per stage: a fill colour below the frame image, and the frame drawn twice,
     * mirrored. Four hill images step 20 right and 2 up, mirrored around x 108, and seven edge
     * pieces on each side step 10 across and 5 down, matching the grid's spacing. Pieces out of
     * camera view are skipped, and stage 3 also moves the frame with the bounce.
     */
    private void drawBackdrop(SpriteRenderer r) {
        byte extra = 0;
        int bgColor = 16777215;
        switch (stage) {
            case 0:
                bgColor = 15597567;
                break;
            case 1:
                bgColor = 16532501;
                break;
            case 2:
                bgColor = 10076414;
                break;
            case 3:
                extra = offsetY;
                bgColor = 11327482;
                break;
            case 4:
                bgColor = 3355647;
                break;
            case 5:
                bgColor = 16777198;
                break;
            default:
                break;
        }
        r.setColor(bgColor);
        r.fillRect(0, SceneTable.imageHeights[frameSprite], 128, 110);
        r.drawImage(frameSprite, 0, 14 + extra);
        r.drawMirroredImage(frameSprite, SceneTable.imageWidths[frameSprite], 14 + extra, 1);
        int hillX = -16;
        int hillY = 54 + offsetY;
        for (byte n = 0; n < 4; n++) {
            if (hillX + SceneTable.imageWidths[1] > cameraX && hillX < cameraX + 128) {
                r.drawImage(iconSprite, hillX - cameraX, hillY);
            }
            if (108 - hillX + SceneTable.imageWidths[1] > cameraX && 108 - hillX < cameraX + 128) {
                r.drawMirroredImage(iconSprite, 108 - hillX - cameraX, hillY, 1);
            }
            hillX += 20;
            hillY -= 2;
        }
        int groundY = 86 + offsetY - cameraY;
        int moveX_L = -5 - cameraX;
        int moveX_R = 125 - cameraX;
        for (byte n = 0; n < 7; n++) {
            if (moveX_L + SceneTable.imageWidths[24] > 0 && moveX_L < 128) {
                r.drawImage(pieceSprite, moveX_L, groundY);
            }
            if (moveX_R + SceneTable.imageWidths[24] > 0 && moveX_R < 128) {
                r.drawMirroredImage(pieceSprite, moveX_R, groundY, 1);
            }
            moveX_L += 10;
            moveX_R -= 10;
            groundY += 5;
        }
    }

    /**
     * Draws the floor tile under every visible cell that is not holding a settled die; in states 5
     * and 6 every cell gets the tile regardless.
     */
    private void drawTiles(SpriteRenderer r) {
        r.resetClip();
        for (byte row = 0; row < MainGame.rows; row++) {
            Orientation[] cells = grid[row];
            for (byte col = 0; col < MainGame.rows; col++) {
                Orientation cell = cells[col];
                short screenX = (short) (cell.x - cameraX);
                short screenY = (short) (cell.y + 5 + offsetY - cameraY);
                if (cell.status != 1 && cell.x + 30 > cameraX && cell.x < cameraX + 128 && cell.y - offsetY < cameraY + 110 && cell.y + 30 + offsetY > cameraY
                        || state == 5 || state == 6) {
                    r.drawImage(tileSprite, screenX, screenY);
                }
            }
        }
    }

    /**
     * Draws cells in row-major order, with the player and drag cursor inserted between them, so
     * later cells cover earlier ones. Drawing also sets state for the logic: fallingActive,
     * collecting and crumbling when those statuses are seen, menuCounter, showingNews once more
     * than four dice collect, and one walkFrame step per call up to 3.
     */
    private void drawBoard(SpriteRenderer r) {
        int newsTiles = 0;
        int playerDrawn = 0;
        int dragDrawn = 0;
        short type0 = hitType[0];
        short type1 = hitType[1];
        short type2 = hitType[2];
        int show0 = type0 != 0 ? 1 : 0;
        int show1 = type1 != 1 ? 1 : 0;
        int show2 = type2 != 0 ? 1 : 0;
        for (byte row = 0; row < MainGame.rows; row++) {
            Orientation[] cells = grid[row];
            for (byte col = 0; col < MainGame.rows; col++) {
                Orientation cell = cells[col];
                short baseX = cell.x;
                short baseY = cell.y;
                short screenX = (short) (baseX - cameraX);
                short screenY_Top = (short) (baseY - 3 + offsetY - cameraY);
                short screenY_Mid = (short) (baseY + 3 + offsetY - cameraY);
                short screenX_R = (short) (baseX + 1 - cameraX);
                short screenX_Bot = (short) (baseX + 10 - cameraX);
                // Only cells near the view are drawn, and the carried die's own cell is skipped.
                if (baseX < cameraX + 128 && baseX + 40 > cameraX && baseY < cameraY + 110 && baseY + 40 > cameraY && (row != cursorRow || col != cursorCol)) {
                    if (baseX == hitX[0] && baseY == hitY[0] && show0 != 0) {
                        drawMarker(r, 0);
                    }
                    if (baseX == hitX[1] && baseY == hitY[1] && show1 != 0) {
                        drawMarker(r, 1);
                    }
                    if (baseX == hitX[2] && baseY == hitY[2] && show2 != 0) {
                        drawMarker(r, 2);
                    }
                    switch (cell.status) {
                        case 1:
                            if (cell.wild == 0) {
                                r.drawImage(cell.topSprite, screenX, screenY_Top);
                                // A settled die's side faces show only where the next cell on that
                                // side holds no settled die, or at the grid's edge.
                                if (row == MainGame.rows - 1 || grid[row + 1][col].status != 1) {
                                    r.drawImage(cell.rightSprite, screenX_Bot - 1, screenY_Mid);
                                }
                                if (col != MainGame.rows - 1) {
                                    if (grid[row][col + 1].status != 1) {
                                        r.drawImage(cell.leftSprite, screenX_R, screenY_Mid);
                                    }
                                    break;
                                }
                                r.drawImage(cell.leftSprite, screenX_R, screenY_Mid);
                                break;
                            }
                            r.drawImage(cell.wildSprite, screenX, screenY_Top);
                            break;
                        // Rolling cell: the floor tile, the pending roll's frame for walkFrame,
                        // and the player drawn over it.
                        case 2: {
                            r.drawImage(tileSprite, baseX - cameraX, baseY + 5 + offsetY - cameraY);
                            if (pendingUp) {
                                r.drawImage(upFrames[walkFrame], baseX - 8 + walkFrame * 8 - cameraX, baseY - 9 + walkFrame * 4 + offsetY - cameraY);
                                if (cell.wild != 1) {
                                    r.drawImage(cell.rightSprite + 1 + walkFrame * 3, baseX - 1 + walkFrame * 10 - cameraX, baseY - 7 + walkFrame * 4 - cameraY + offsetY);
                                    r.drawImage(cell.leftSprite + 3 + walkFrame * 3, baseX - 6 + walkFrame * 8 - cameraX, baseY - 3 + walkFrame * 3 - cameraY + offsetY);
                                    if (walkFrame == 0) {
                                        r.drawImage(cell.tumbleSprite + 5, baseX + 2 - cameraX, baseY - cameraY + offsetY);
                                    } else {
                                        r.drawMirroredImage(cell.topSprite + 8, baseX + 2 - cameraX, baseY - 2 - cameraY + offsetY, 1);
                                        r.resetClip();
                                    }
                                }
                                drawPlayer(r);
                            } else if (pendingDown) {
                                r.drawImage(downFrames[walkFrame], baseX + 7 - walkFrame * 7 - cameraX, baseY - 9 + walkFrame * 6 + offsetY - cameraY);
                                if (cell.wild != 1) {
                                    r.drawImage(cell.rightSprite + 10 - walkFrame * 2, baseX + 17 - walkFrame * 7 - cameraX, baseY - 3 + walkFrame * 4 - cameraY + offsetY);
                                    r.drawImage(cell.leftSprite + 10 - walkFrame * 2, baseX + 10 - walkFrame * 8 - cameraX, baseY - 8 + walkFrame * 7 - cameraY + offsetY);
                                    if (walkFrame == 0) {
                                        r.drawImage(cell.tumbleSprite + 13, baseX + 10 - cameraX, baseY + 1 - cameraY + offsetY);
                                    } else {
                                        r.drawImage(cell.topSprite + 8, baseX + 7 - cameraX, baseY - 3 - cameraY + offsetY);
                                    }
                                }
                                drawPlayer(r);
                            } else if (pendingLeft) {
                                r.drawImage(tileSprite, baseX + 10 - cameraX, baseY + 5 + 5 + offsetY - cameraY);
                                r.drawImage(leftFrames[walkFrame], baseX + 5 - walkFrame * 5 - cameraX, baseY - walkFrame * 3 + offsetY - cameraY);
                                if (cell.wild != 1) {
                                    r.drawImage(cell.leftSprite + 6 - walkFrame * 3, baseX + 7 - walkFrame * 4 - cameraX, baseY + 5 - walkFrame * 2 - cameraY + offsetY);
                                    r.drawImage(cell.topSprite + 6 - walkFrame * 3, baseX + 14 - walkFrame * 7 - cameraX, baseY + 2 - walkFrame * 3 - cameraY + offsetY);
                                    if (walkFrame == 0) {
                                        r.drawMirroredImage(cell.tumbleBackSprite + 6, baseX + 8 - cameraX, baseY - cameraY + offsetY, 1);
                                        r.resetClip();
                                    } else {
                                        r.drawImage(cell.rightSprite + 3, baseX + 10 - cameraX, baseY + 7 - cameraY + offsetY);
                                    }
                                }
                                drawPlayer(r);
                            } else if (pendingRight) {
                                r.drawImage(rightFrames[walkFrame], baseX - 10 + walkFrame * 5 - cameraX, baseY - 2 - walkFrame * 5 + offsetY - cameraY);
                                if (cell.wild != 1) {
                                    r.drawImage(cell.topSprite + 9 + walkFrame * 2, baseX - 8 + walkFrame * 6 - cameraX, baseY - walkFrame * 6 - cameraY + offsetY);
                                    r.drawImage(cell.rightSprite + 8 + walkFrame * 2, baseX + walkFrame * 5 - cameraX, baseY + 2 - walkFrame * 3 - cameraY + offsetY);
                                    if (walkFrame == 0) {
                                        r.drawImage(cell.tumbleSideSprite + 7, baseX - cameraX, baseY - cameraY + offsetY);
                                    } else {
                                        r.drawImage(cell.leftSprite + 12, baseX - 1 - cameraX, baseY + 4 - cameraY + offsetY);
                                    }
                                }
                                drawPlayer(r);
                            }
                            // Redraw the dice behind a rolling one so they stay on top of it
                            for (int extraX = col; row != 0 && extraX != MainGame.rows - 1 && pendingUp && grid[row - 1][extraX + 1].status == 1
                                    || row != 0 && extraX != MainGame.rows - 1 && pendingLeft && grid[row - 1][extraX + 1].status == 1; extraX++) {
                                Orientation behind = grid[row - 1][extraX + 1];
                                if (behind.wild == 0) {
                                    r.drawImage(behind.topSprite, behind.x - cameraX, behind.y - 3 + offsetY - cameraY);
                                    if (grid[row][extraX + 1].status == 0 || grid[row][extraX + 1].status == 3 || grid[row][extraX + 1].status == 7) {
                                        r.drawImage(behind.rightSprite, behind.x + 9 - cameraX, behind.y + 3 + offsetY - cameraY);
                                    }
                                    if (extraX + 1 < MainGame.rows - 1) {
                                        if (grid[row - 1][extraX + 2].status != 0 && grid[row - 1][extraX + 2].status != 3
                                                && grid[row - 1][extraX + 2].status != 7) {
                                            continue;
                                        }
                                        r.drawImage(behind.leftSprite, behind.x + 1 - cameraX, behind.y + 3 + offsetY - cameraY);
                                    } else {
                                        r.drawImage(behind.leftSprite, behind.x + 1 - cameraX, behind.y + 3 + offsetY - cameraY);
                                    }
                                } else {
                                    r.drawImage(behind.wildSprite, behind.x - cameraX, behind.y - 3 + offsetY - cameraY);
                                }
                            }
                            break;
                        }
                        // Falling die: image 7 on the cell and the die at its dropY, pulled back
                        // to the cell's top once it has passed the cell.
                        case 3:
                            fallingActive = true;
                            r.drawImage(7, baseX + 2 - cameraX, baseY + 6 + offsetY - cameraY);
                            if (cell.dropY > baseY) {
                                cell.dropY = (short) (screenY_Top + cameraY);
                            }
                            if (cell.wild == 0) {
                                r.drawImage(cell.topSprite, screenX, cell.dropY - 1 - cameraY);
                                r.drawImage(cell.rightSprite, screenX_Bot - 1, cell.dropY + 5 - cameraY);
                                r.drawImage(cell.leftSprite, screenX_R, cell.dropY + 5 - cameraY);
                                break;
                            }
                            r.drawImage(cell.wildSprite, screenX, cell.dropY - cameraY);
                            break;
                        // Collecting die: while its timer is 0, a highlight bobbing with phase and
                        // the element's spark, images 15 to 20 for faces 61, 75, 89, 103, 117 and
                        // 131.
                        case 4: {
                            if (!showingNews) {
                                newsTiles++;
                            }
                            collecting = true;
                            short sparkX = (short) (baseX + 3 - cameraX);
                            short sparkY = (short) (baseY - 3 + offsetY - cameraY);
                            if (phase < 2) {
                                sparkY -= phase;
                            }
                            if (cell.collectTimer == 0) {
                                if (phase > 3 || phase >= 2) {
                                    r.drawImage(38, screenX, screenY_Top);
                                } else {
                                    r.drawImage(38, screenX, screenY_Top - phase);
                                }
                                if (cell.topSprite == 61) {
                                    r.drawImage(15, sparkX - 1, sparkY - 1);
                                }
                                if (cell.topSprite == 75) {
                                    r.drawImage(16, sparkX - 1, sparkY - 1);
                                }
                                if (cell.topSprite == 89) {
                                    r.drawImage(17, sparkX - 1, sparkY - 1);
                                }
                                if (cell.topSprite == 103) {
                                    r.drawImage(18, sparkX - 1, sparkY - 1);
                                }
                                if (cell.topSprite == 131) {
                                    r.drawImage(20, sparkX - 1, sparkY - 1);
                                }
                                if (cell.topSprite == 117) {
                                    r.drawImage(19, sparkX - 1, sparkY - 1);
                                }
                            }
                            break;
                        }
                        // Status 5 die drawn through drawRegionOffset with the reveal value that
                        // updateCrumble grows.
                        case 5:
                            crumbling = true;
                            if (cell.wild == 0) {
                                r.drawRegionOffset(cell.topSprite, screenX, screenY_Top, 40, cell.reveal, 0, 0);
                                if (row == MainGame.rows - 1 || grid[row + 1][col].status != 1) {
                                    r.drawRegionOffset(cell.rightSprite, screenX_Bot - 1, screenY_Mid, 40, cell.reveal, 0, 0);
                                }
                                if (col != MainGame.rows - 1) {
                                    if (grid[row][col + 1].status != 1) {
                                        r.drawRegionOffset(cell.leftSprite, screenX_R, screenY_Mid, 40, cell.reveal, 0, 0);
                                    }
                                } else {
                                    r.drawRegionOffset(cell.leftSprite, screenX_R, screenY_Mid, 40, cell.reveal, 0, 0);
                                }
                            } else {
                                r.drawRegionOffset(cell.wildSprite, screenX, screenY_Top, 40, cell.reveal, 0, 0);
                            }
                            r.resetClip();
                            break;
                        default:
                            break;
                    }
                }
                // Outside stage 6, the player is drawn once, right after the first cell whose box
                // holds playerX and playerY. A walking player standing on a settled die sets
                // menuCounter to 9 for the shadow.
                if (stage != 6) {
                    if (grid[row][col].x - 10 < playerX && grid[row][col].x + 10 >= playerX && grid[row][col].y - 10 <= playerY
                            && grid[row][col].y + 1 > playerY && playerDrawn == 0) {
                        if (cell.status == 1 && selectState == 0) {
                            menuCounter = 9;
                        } else {
                            menuCounter = 0;
                        }
                        drawPlayer(r);
                        playerDrawn = 1;
                    }
                    // The drag cursor is drawn once in the same way, after the first cell whose
                    // box holds dragX and dragY.
                    if (dragging && grid[row][col].x < dragX && grid[row][col].x + 13 >= dragX && grid[row][col].y - 10 <= dragY && grid[row][col].y + 3 > dragY
                            && dragDrawn == 0) {
                        drawDragCursor(r);
                        dragDrawn = 1;
                    }
                }
            }
        }
        // More than four collecting dice counted while no animation is running start the character
        // animation.
        if (newsTiles > 4) {
            showingNews = true;
            newsScroll = 0;
            animStep = 0;
        }
        if (walkFrame < 3) {
            walkFrame++;
        }
    }

    /**
     * Pointer image 10 sits 8 pixels lower when the cell under the cursor is empty or is the die's
     * source. The carried die, or image 2 for a wild one, is drawn on phase 0 only, so it flashes
     * as updateWorld flips phase.
     */
    private void drawDragCursor(SpriteRenderer r) {
        if (grid[selRow][selCol].status != 0 && (selRow != cursorRow || selCol != cursorCol)) {
            r.drawImage(10, dragX - 9 - cameraX, dragY + 5 - cameraY + offsetY);
        } else {
            r.drawImage(10, dragX - 9 - cameraX, dragY + 13 - cameraY + offsetY);
        }
        if (phase == 0) {
            if (grid[cursorRow][cursorCol].wild != 1) {
                r.drawImage(grid[cursorRow][cursorCol].topSprite, dragX - 10 - cameraX, dragY - 13);
                r.drawImage(grid[cursorRow][cursorCol].leftSprite, dragX - 10 - cameraX, dragY - 7);
                r.drawImage(grid[cursorRow][cursorCol].rightSprite, dragX - 1 - cameraX, dragY - 7);
            } else {
                r.drawImage(2, dragX - 10 - cameraX, dragY - 13);
            }
        }
    }

    /**
     * The slot's type doubles as the image id, 8 or 9, drawn at the marked cell.
     */
    private void drawMarker(SpriteRenderer r, int id) {
        if (hitType[id] == 9) {
            r.drawImage(hitType[id], hitX[id] + 4 - cameraX, hitY[id] - 5 + offsetY - cameraY);
        } else {
            r.drawImage(hitType[id], hitX[id] + 3 - cameraX, hitY[id] - 4 + offsetY - cameraY);
        }
    }

    /**
     * Draws faceFrames[animFrame] with an offset per pose; the pushing poses 56, 59, 50 and 53 add
     * offsetY so the player rides the board bounce.
     */
    private void drawPlayer(SpriteRenderer r) {
        if (faceFrames[0] == 55) {
            r.drawImage(faceFrames[animFrame], playerX - animFrame - cameraX, playerY - 23 + animFrame - cameraY + jumpOffset);
        } else if (faceFrames[0] == 52) {
            r.drawImage(faceFrames[animFrame], playerX + 6 - cameraX, playerY - 13 - cameraY + jumpOffset);
        } else if (faceFrames[0] == 49) {
            r.drawImage(faceFrames[animFrame], playerX - animFrame - cameraX, playerY - 13 - cameraY + jumpOffset);
        } else if (faceFrames[0] == 58) {
            r.drawImage(faceFrames[animFrame], playerX - 2 - animFrame - cameraX, playerY - 23 + animFrame - cameraY + jumpOffset);
        } else if (faceFrames[0] == 56) {
            r.drawImage(faceFrames[animFrame], playerX - 2 - cameraX, playerY - 24 - animFrame * 3 - cameraY + jumpOffset + offsetY);
        } else if (faceFrames[0] == 59) {
            r.drawImage(faceFrames[animFrame], playerX - 1 - cameraX, playerY - 23 - animFrame * 4 - cameraY + jumpOffset + offsetY);
        } else if (faceFrames[0] == 50 || faceFrames[0] == 53) {
            r.drawImage(faceFrames[animFrame], playerX + 2 - cameraX, playerY - 20 - animFrame * 3 - cameraY + jumpOffset + offsetY);
        }
    }

    /**
     * Shadow under the player, raised by menuCounter when the player stands on a settled die.
     */
    private void drawShadow(SpriteRenderer r) {
        r.drawImage(shadowSprite, playerX + 2 - cameraX, playerY - 8 - cameraY - menuCounter + 14 + offsetY);
    }

    /**
     * Clears the direction flag that matches the released key, pairing the codes the same way
     * handleGameKey does; releasing 53 or -20 during credits sets the scroll back to normal speed.
     */
    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -20:
            case 53:
                if (state == 7) {
                    fallRate = 0;
                }
                break;
            case -6:
            case 55:
            case 56:
                movingLeft = false;
                return;
            case -5:
            case 54:
            case 57:
                movingRight = false;
                return;
            case -2:
            case 49:
            case 52:
                movingUp = false;
                return;
            case -1:
            case 50:
            case 51:
                movingDown = false;
                return;
            default:
                break;
        }
    }

    /**
     * Input is ignored while MainGame.loading is set.
     */
    public final void onKeyPressed(int keyCode) {
        if (!MainGame.loading) {
            switch (state) {
                case 0:
                    handleWorldsKey(keyCode);
                    return;
                case 1:
                    handleUnlockKey(keyCode);
                    return;
                case 3:
                    handleVaultKey(keyCode);
                    return;
                case 4:
                    handleGameKey(keyCode);
                    return;
                case 5:
                    handleRunOverKey();
                    return;
                case 6:
                    handleClearKey();
                    return;
                case 7:
                    handleCreditsKey(keyCode);
                    return;
                case 9:
                    handleIntroKey(keyCode);
                    return;
                case 10:
                    handleDifficultyKey(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any key first dismisses the banner. Confirm enters a world directly when its lock flag is 0,
     * opens the unlock screen when it is not, and opens the vault on entry 6. -5 and 54 rotate the
     * list so the last entry comes first, -2 and 52 so the first goes last: {0, 1, 2, 6} becomes
     * {6, 0, 1, 2} or {1, 2, 6, 0}. The remaining keys scroll the description.
     */
    private void handleWorldsKey(int keyCode) {
        if (showingNews) {
            showingNews = false;
            return;
        }
        switch (keyCode) {
            case -22:
                host.setMode((byte) 1);
                exitToMenu();
                break;
            case -21:
            case -20:
            case 53:
                if (worldOrder[0] != 6) {
                    stage = (byte) (worldOrder[0]);
                    if (elementCounts[stage + 6] == 0) {
                        changeState((byte) 4, (byte) (stage + 3));
                        startStage(stage);
                        return;
                    }
                    slideX = 0;
                    slideY = 0;
                    textLine = 0;
                    changeState((byte) 1, (byte) 10);
                    return;
                }
                changeState((byte) 3, (byte) 10);
                elementCounts = MainGame.loadStats();
                return;
            case -6:
            case 56: {
                String str = Strings.worldDescriptions[worldOrder[0]];
                // Uses the same wrap width as drawWorlds, so the scroll limit matches the text
                // that is drawn.
                String[] lines = MainGame.textFont.wrapLines(str.toCharArray(), worldOrder[0] == 0 ? 89 : 84);
                if (textLine < lines.length - visibleRows) {
                    textLine++;
                    return;
                }
                break;
            }
            case -5:
            case 54:
                if (!rotatingLeft && !rotatingRight) {
                    short last = worldOrder[worldOrder.length - 1];
                    for (int n = worldOrder.length - 1; n > 0; n--) {
                        worldOrder[n] = worldOrder[n - 1];
                    }
                    worldOrder[0] = last;
                    rotatingRight = true;
                    animStep = 0;
                    return;
                }
                break;
            case -2:
            case 52:
                if (!rotatingLeft && !rotatingRight) {
                    short first = worldOrder[0];
                    for (byte n = 0; n < worldOrder.length - 1; n++) {
                        worldOrder[n] = worldOrder[n + 1];
                    }
                    worldOrder[worldOrder.length - 1] = first;
                    rotatingLeft = true;
                    animStep = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                if (textLine > 0) {
                    textLine--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlock screen keys: -22 starts the slide back. -21 either pays the costs out of the stats
     * loaded by hasEnoughElements, clears the world's lock flag, saves and starts the stage, or
     * shows the shortfall message. The other two keys scroll the message.
     */
    private void handleUnlockKey(int keyCode) {
        switch (keyCode) {
            case -22:
                leaving = true;
                insufficient = false;
                textLine = 0;
                walkFrame = 0;
                phase = 0;
                return;
            case -21:
                if (hasEnoughElements()) {
                    for (byte n = 0; n < 6; n++) {
                        elementCounts[n] = elementCounts[n] - MainGame.unlockCosts[stage][n];
                    }
                    elementCounts[stage + 6] = 0;
                    MainGame.saveStats(elementCounts);
                    startStage(stage);
                    changeState((byte) 4, (byte) (stage + 3));
                    return;
                }
                textLine = 0;
                insufficient = true;
                return;
            case -6:
            case 56: {
                String str = "To unlock this world, please submit: ";
                if (insufficient) {
                    str = "Sorry, you do not have the required number of elements.";
                }
                String[] lines = MainGame.textFont.wrapLines(str.toCharArray(), 89);
                if (textLine < lines.length - visibleRows) {
                    textLine++;
                }
                return;
            }
            case -1:
            case 50:
                if (textLine > 0) {
                    textLine--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Vault keys: -22 reloads the stats, rebuilds worldOrder for seven or six entries when the
     * flags allow and otherwise keeps it, then returns to the worlds screen; -21 leaves for the
     * menu.
     */
    private void handleVaultKey(int keyCode) {
        switch (keyCode) {
            case -22:
                elementCounts = MainGame.loadStats();
                if (elementCounts[9] == 0 && elementCounts[10] == 0) {
                    worldOrder = new short[]{0, 1, 2, 3, 4, 5, 6};
                } else if (elementCounts[6] == 0 && elementCounts[7] == 0 && elementCounts[8] == 0) {
                    worldOrder = new short[]{0, 1, 2, 3, 4, 6};
                }
                if (stage == 5 && state == 6) {
                    startStage((byte) 6);
                    changeState((byte) 4, (byte) (stage + 3));
                } else {
                    changeState((byte) 0, (byte) 1);
                }
                break;
            case -21:
                host.setMode((byte) 1);
                exitToMenu();
                return;
            default:
                break;
        }
    }

    /**
     * The first key of a stage ends the intro and unpauses unless it is *, which keeps the goals
     * box up. Then -22 and -21 release all images and leave; fire drops a carried die or toggles
     * pushing; direction keys set their flags while unpaused; and * toggles the pause box when no
     * direction is held, loading scene 10 to pause and the stage's scene to resume.
     */
    private void handleGameKey(int keyCode) {
        if (introFlag) {
            if (paused && keyCode != 42) {
                paused = false;
            }
            introFlag = false;
            SoundManager.play(3, false);
        }
        byte initRow = selRow;
        byte initCol = selCol;
        switch (keyCode) {
            case -22:
                host.setMode((byte) 1);
                host.getRenderer().releaseAll();
                host.switchState((byte) 6);
                return;
            case -21:
                host.setMode((byte) 1);
                host.getRenderer().releaseAll();
                exitToMenu();
                return;
            case -20:
            case 53:
                if (stage != 6 && initRow != MainGame.rows && initCol != MainGame.rows) {
                    if (dragging) {
                        // A carried die can be dropped on an empty cell with no carry marker under
                        // the cursor, or back on its own cell. The drop swaps the two cells,
                        // returns the player's cell to savedRow and savedCol, and clears the
                        // cursor.
                        if (grid[initRow][initCol].status == 0 && !matchesTarget((short) (dragX - 10), (short) (dragY + 7)) || selRow == cursorRow && selCol == cursorCol) {
                            int px = playerX - 10;
                            int py = playerY + 7;
                            movingUp = false;
                            movingDown = false;
                            movingLeft = false;
                            movingRight = false;
                            moveMode = 0;
                            // If the player stands near the die's source cell, they are moved onto
                            // its standing spot (x + 10, y - 7).
                            if (grid[cursorRow][cursorCol].x - 10 < px && grid[cursorRow][cursorCol].x + 20 > px && grid[cursorRow][cursorCol].y - 5 < py && grid[cursorRow][cursorCol].y + 20 > py) {
                                playerX = (short) (grid[cursorRow][cursorCol].x + 10);
                                playerY = (short) (grid[cursorRow][cursorCol].y - 7);
                            }
                            selectState = 0;
                            fallRate = 5;
                            if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                                jumpOffset += offsetY;
                            }
                            if (faceFrames[0] == 56) {
                                faceFrames[0] = 55;
                                faceFrames[1] = 55;
                            }
                            if (faceFrames[0] == 50) {
                                faceFrames[0] = 49;
                                faceFrames[1] = 49;
                            }
                            if (faceFrames[0] == 53) {
                                faceFrames[0] = 52;
                                faceFrames[1] = 52;
                            }
                            if (faceFrames[0] == 59) {
                                faceFrames[0] = 58;
                                faceFrames[1] = 58;
                            }
                            animFrame = 0;
                            grid[cursorRow][cursorCol].reveal = 0;
                            dragging = false;
                            grid[cursorRow][cursorCol].swapWith(grid[initRow][initCol]);
                            selRow = savedRow;
                            selCol = savedCol;
                            cursorRow = MainGame.rows;
                            cursorCol = MainGame.rows;
                            return;
                        }
                        break;
                    }
                    // Fire while pushing stops pushing and restores the walking pose; fire while
                    // walking on a settled die starts pushing.
                    if (selectState == 1) {
                        selectState = 0;
                        fallRate = 5;
                        if (faceFrames[0] == 56 || faceFrames[0] == 50 || faceFrames[0] == 53 || faceFrames[0] == 59) {
                            jumpOffset += offsetY;
                        }
                        if (faceFrames[0] == 56) {
                            faceFrames[0] = 55;
                            faceFrames[1] = 55;
                        }
                        if (faceFrames[0] == 50) {
                            faceFrames[0] = 49;
                            faceFrames[1] = 49;
                        }
                        if (faceFrames[0] == 53) {
                            faceFrames[0] = 52;
                            faceFrames[1] = 52;
                        }
                        if (faceFrames[0] == 59) {
                            faceFrames[0] = 58;
                            faceFrames[1] = 58;
                        }
                        animFrame = 0;
                        return;
                    }
                    if (grid[initRow][initCol].status == 1) {
                        selectState = 1;
                        animFrame = 0;
                        return;
                    }
                }
                break;
            case -6:
            case 55:
            case 56:
                if (!paused) {
                    movingLeft = true;
                    return;
                }
                break;
            case -5:
            case 54:
            case 57:
                if (!paused) {
                    movingRight = true;
                    return;
                }
                break;
            case -2:
            case 49:
            case 52:
                if (!paused) {
                    movingUp = true;
                    return;
                }
                break;
            case -1:
            case 50:
            case 51:
                if (!paused) {
                    movingDown = true;
                    return;
                }
                break;
            case 42:
                if (!movingUp && !movingDown && !movingLeft && !movingRight) {
                    if (!paused) {
                        changeState((byte) 4, (byte) 10);
                        paused = true;
                        return;
                    }
                    paused = false;
                    host.getRenderer().releaseImage(44);
                    changeState((byte) 4, (byte) (stage + 3));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key on the run-over screen reloads the stats, rebuilds worldOrder when more worlds are
     * open, and returns to the worlds screen.
     */
    private void handleRunOverKey() {
        elementCounts = MainGame.loadStats();
        if (elementCounts[9] == 0 && elementCounts[10] == 0) {
            worldOrder = new short[]{0, 1, 2, 3, 4, 5, 6};
        } else if (elementCounts[6] == 0 && elementCounts[7] == 0 && elementCounts[8] == 0) {
            worldOrder = new short[]{0, 1, 2, 3, 4, 6};
        }
        if (stage == 5 && state == 6) {
            startStage((byte) 6);
            changeState((byte) 4, (byte) (stage + 3));
        } else {
            changeState((byte) 0, (byte) 1);
        }
    }

    /**
     * The first key skips the panel animation by setting both offsets to 0. The next key, once the
     * prompt shows, rebuilds worldOrder with the newly added worlds first and shows the banner if
     * the list grew. Clearing stage 5 starts the credits instead, with the player at x 5, y 55 and
     * the text starting at y 108.
     */
    private void handleClearKey() {
        if (cursorRow == 0) {
            elementCounts = MainGame.loadStats();
            int previousLength = worldOrder.length;
            if (elementCounts[9] == 0 && elementCounts[10] == 0) {
                worldOrder = new short[]{5, 6, 0, 1, 2, 3, 4};
            } else if (elementCounts[6] == 0 && elementCounts[7] == 0 && elementCounts[8] == 0) {
                worldOrder = new short[]{3, 4, 6, 0, 1, 2};
            }
            if (worldOrder.length > previousLength) {
                showingNews = true;
                newsScroll = 0;
            } else {
                showingNews = false;
            }
            if (stage == 5 && state == 6) {
                faceFrames[0] = 58;
                faceFrames[1] = 58;
                animFrame = 0;
                playerX = 5;
                playerY = 55;
                cameraX = 0;
                cameraY = 0;
                phase = 0;
                stepIndex = 0;
                fallRate = 0;
                textY = 108;
                collecting = false;
                SoundManager.play(2, false);
                changeState((byte) 7, (byte) 9);
                return;
            }
            changeState((byte) 0, (byte) 1);
            return;
        }
        cursorRow = 0;
        targetRow = 0;
    }

    /**
     * Key 53 speeds the credits scroll; onKeyReleased sets it back.
     */
    private void handleCreditsKey(int keyCode) {
        if (keyCode == 53) {
            fallRate = 4;
        }
    }

    /**
     * -21 skips to the worlds screen; -6 and 56 speed up the scroll until released.
     */
    private void handleIntroKey(int keyCode) {
        switch (keyCode) {
            case -21:
                changeState((byte) 0, (byte) 1);
                return;
            case -6:
            case 56:
                movingLeft = true;
                break;
            default:
                break;
        }
    }

    /**
     * Confirm turns the cursor y into a difficulty and goes to the intro. -6 and 56 move the
     * cursor down and -1 and 50 move it up, but down moves reach only unlocked options; each move
     * starts that option's wobble by setting its hitX to 1.
     */
    private void handleDifficultyKey(int keyCode) {
        switch (keyCode) {
            case -22:
                exitToMenu();
                break;
            case -21:
            case -20:
            case 53:
                if (difficultyY == 68) {
                    difficulty = 0;
                } else if (difficultyY == 80) {
                    difficulty = 1;
                } else if (difficultyY == 92) {
                    difficulty = 2;
                }
                changeState((byte) 9, (byte) 2);
                return;
            case -6:
            case 56:
                if (difficultyY == 68 && difficultyLocks[1] == 0) {
                    difficultyY = 80;
                    hitX[1] = 1;
                    return;
                }
                if (difficultyY == 80 && difficultyLocks[2] == 0) {
                    difficultyY = 92;
                    hitX[2] = 1;
                    return;
                }
                break;
            case -1:
            case 50:
                if (difficultyY == 92) {
                    difficultyY = 80;
                    hitX[1] = 1;
                    return;
                }
                if (difficultyY == 80) {
                    difficultyY = 68;
                    hitX[0] = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
