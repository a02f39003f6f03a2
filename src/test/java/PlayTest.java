/*
 * Plays a stage from the carousel onto the board. freshSave gives every test a save with 100 of
 * each element. startWorld turns the carousel and enters a world, and play empties the board so
 * each test places its own dice with die and drop. Frames are then run by hand until chains
 * resolve, and the assertions read WitchScreen fields, the stored totals and the sound players.
 * WitchScreen's statics and the record stores outlive a test, so each test relies on the reset in
 * freshSave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The play state: the board, its dice, elements, stage clear, run over and credits. */
public class PlayTest extends GameHarness {

    /**
     * The play screen of the current test, set by startWorld; static so the static helpers can
     * reach it.
     */
    private static WitchScreen w;

    @Before
    public void freshSave() throws Exception {
        // The stage clear test ends with showingNews set, so it is cleared here.
        WitchScreen.showingNews = false;
        deleteSaves();
        // Loading after the delete rebuilds the stats store from its defaults, so setSaved has a
        // record to read and rewrite.
        MainGame.loadStats();
        MainGame.loadDiffStats();
        // Indices 0 to 5 hold the six element totals, as the vault and stage clear tests read them
        // back.
        for (int i = 0; i < 6; i++)
            setSaved(i, 100);
    }

    /** Starts a world from the carousel; turns counts the right-key turns to it. */
    private static void startWorld(int turns) {
        toWorlds();
        // Each key 54 turns the carousel one world, with two frames for the turn. Key 53 then
        // enters the world in front, and three frames reach the board, state 4.
        for (int i = 0; i < turns; i++) {
            key(54);
            frames(2);
        }
        key(53);
        frames(3);
        w = witch();
        assertEquals(4, WitchScreen.state);
    }

    /** Dismisses the goals box, empties the board and holds off the next falling die. */
    private static void play() {
        // Key 48 closes the goals box that a stage opens behind.
        key(48);
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                w.grid[r][c].status = 0;
        // Zeroing moveTicks holds off the next falling die for the frames a test runs.
        // newDiceFallOnEmptyCells sets it to spawnInterval instead, so that one falls.
        w.moveTicks = 0;
        frames(3);
    }

    /**
     * A resting die: status 1, not wild, with the given top. tumbleSprite gets 75 under a 61 top
     * and 61 under any other top, so it never equals the top. The side sprites are fixed at 90 and
     * 91.
     */
    private static Orientation die(int row, int col, int top) {
        Orientation cell = w.grid[row][col];
        cell.status = 1;
        cell.wild = 0;
        cell.topSprite = (short) top;
        cell.tumbleSprite = (short) (top == 61 ? 75 : 61);
        cell.leftSprite = cell.tumbleSideSprite = 90;
        cell.rightSprite = cell.tumbleBackSprite = 91;
        return cell;
    }

    /** A die falling onto the cell, as spawnTile drops one. */
    private static Orientation drop(int row, int col, int top) {
        Orientation cell = die(row, col, top);
        // Status 3 with dropY -18 is a die still falling onto its cell. dropSpeed and dropDelay
        // are set on grid[0][0], the same cell the difficulty test reads spawnInterval from.
        cell.status = 3;
        cell.dropY = -18;
        w.grid[0][0].dropSpeed = 8;
        w.grid[0][0].dropDelay = 50;
        return cell;
    }

    /**
     * Counts every cell whose status is not 0, so falling and rising dice count too.
     */
    private static int dice() {
        int count = 0;
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                if (w.grid[r][c].status != 0)
                    count++;
        return count;
    }

    /**
     * The key is held for one frame and then let go. Six more frames let the walk or roll finish
     * before the caller asserts.
     */
    private static void push(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(6);
    }

    /**
     * Reads SoundManager's players array by reflection and polls the slot up to 30 times, 100 ms
     * apart, so the Player has about three seconds to reach STARTED.
     */
    private static boolean playing(int slot) throws Exception {
        Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        for (int i = 0; i < 30; i++) {
            Player player = ((Player[]) field.get(null))[slot];
            if (player != null && player.getState() == Player.STARTED)
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void stageStartsBehindItsGoalsAndStarShowsThemAgain() throws Exception {
        SoundManager.setSoundEnabled(true);
        startWorld(0);
        // A stage opens paused behind its goals box. Key 48 closes it and the start cue plays in
        // slot 3. Key 42 then pauses the stage and shows the goals again, and a second 42 resumes
        // it.
        assertTrue(w.paused && w.introFlag);
        key(48);
        assertFalse(w.paused || w.introFlag);
        assertTrue("start cue", playing(3));
        key(42);
        assertTrue(w.paused);
        frames(2);
        key(42);
        assertFalse(w.paused);
        frames(2);
        assertTrue(paint() != null);
    }

    @Test
    public void walkingMovesCellByCellAndAPushRollsTheDie() {
        startWorld(0);
        play();
        // From the start in row 3, key 54 moves the player to row 4 and puts playerX on that
        // cell's x. Key 52 walks back.
        push(54);
        assertEquals(4, w.selRow);
        assertEquals(w.grid[4][3].x, w.playerX);
        push(52);
        assertEquals(3, w.selRow);

        // Side sprites are chosen for the die under the player, and key 53 selects it (selectState
        // 1). Each row of the table gives a key, the cell the die lands in and its new top. 52
        // rolls it to 2,3 with 89, 56 to 2,4 with 75, 54 to 3,4 with 61, and 50 back to 3,3 with
        // 89.
        Orientation start = die(3, 3, 61);
        start.tumbleBackSprite = 77;
        start.leftSprite = 90;
        start.tumbleSideSprite = 76;
        key(53);
        assertEquals(1, w.selectState);
        int[][] moves = {{52, 2, 3, 89}, {56, 2, 4, 75}, {54, 3, 4, 61}, {50, 3, 3, 89}};
        for (int i = 0; i < moves.length; i++) {
            push(moves[i][0]);
            Orientation cell = w.grid[moves[i][1]][moves[i][2]];
            assertEquals("key " + (char) moves[i][0], 1, cell.status);
            assertEquals("key " + (char) moves[i][0], moves[i][3], cell.topSprite);
            // The roll moves the one die rather than leaving a copy behind, so the count stays 1.
            assertEquals(1, dice());
        }
        key(53);
        assertEquals(0, w.selectState);
    }

    @Test
    public void newDiceFallOnEmptyCellsWithTheStagesFaces() {
        startWorld(0);
        play();
        // Starting moveTicks at spawnInterval makes a die fall. Twelve frames let it land and
        // settle at status 1.
        w.moveTicks = w.grid[0][0].spawnInterval;
        frames(12);
        assertEquals(1, dice());
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++) {
                Orientation cell = w.grid[r][c];
                if (cell.status != 0) {
                    assertEquals(1, cell.status);
                    // World 0's dice show only the tops 61, 75 and 89, or are wild.
                    assertTrue(cell.wild == 1 || cell.topSprite == 61 || cell.topSprite == 75 || cell.topSprite == 89);
                }
            }
    }

    @Test
    public void threeMatchingDiceAreCollectedAndAPairIsNot() {
        startWorld(0);
        play();
        // A resting 75 die and a falling one make only a pair, which 20 frames leave in place. A
        // third 75 in the row completes a chain of three, which is removed and adds 3 to
        // waterCount and nothing to fireCount.
        die(1, 1, 75);
        drop(1, 2, 75);
        frames(20);
        assertEquals("a pair stays", 2, dice());
        assertEquals(0, w.waterCount);

        drop(1, 3, 75);
        frames(20);
        assertEquals(0, dice());
        assertEquals(3, w.waterCount);
        assertEquals(0, w.fireCount);
    }

    @Test
    public void fourDiceInASquareAreCollected() {
        startWorld(0);
        play();
        // Three resting dice and a fourth falling in make a 2 by 2 block, which also clears and
        // counts 4.
        die(1, 1, 75);
        die(1, 2, 75);
        die(2, 1, 75);
        drop(2, 2, 75);
        frames(20);
        assertEquals(0, dice());
        assertEquals(4, w.waterCount);
    }

    @Test
    public void aWildDieJoinsAChainAndAddsItsBonus() {
        startWorld(0);
        play();
        // Two 89 dice and a wild die dropped beside them clear as one chain. earthCount gets 2 for
        // the dice plus 1 for the wild die, 3 in all.
        die(2, 2, 89);
        die(2, 3, 89);
        Orientation wild = drop(2, 4, 0);
        wild.wild = 1;
        frames(20);
        assertEquals(0, dice());
        assertEquals("two dice and the wild bonus", 3, w.earthCount);
    }

    @Test
    public void moreThanFourDiceCountDouble() {
        startWorld(0);
        play();
        // Five 61 dice in row 5 clear together, and fireCount gets 5 doubled, 10.
        for (int c = 0; c < 4; c++)
            die(5, c, 61);
        drop(5, 4, 61);
        frames(20);
        assertEquals(0, dice());
        assertEquals(10, w.fireCount);
    }

    @Test
    public void goalsGrowOnHardUpToSeventyAndShrinkOnEasy() {
        // Saved index 13 set to 2 gives world 0 goals of 30 for its three elements and a
        // spawnInterval of 45. With indices 6 to 11 zeroed, two turns reach stage 5, whose goals
        // reach 70 for all six. Setting index 13 to 0 halves world 0's goals to 15 and raises
        // spawnInterval to 55.
        setSaved(13, 2);
        startWorld(0);
        assertArrayEquals(new short[] {30, 30, 30, 0, 0, 0}, w.stageGoals[0]);
        assertEquals(45, w.grid[0][0].spawnInterval);
        for (int i = 6; i <= 11; i++)
            setSaved(i, 0);
        startWorld(2);
        assertArrayEquals(new short[] {70, 70, 70, 70, 70, 70}, w.stageGoals[5]);

        setSaved(13, 0);
        startWorld(0);
        assertArrayEquals(new short[] {15, 15, 15, 0, 0, 0}, w.stageGoals[0]);
        assertEquals(55, w.grid[0][0].spawnInterval);
    }

    /** A die under the player, a marker on the cell up from it, and 5 to push the die. */
    private static void pushTowardMarker(int type) {
        // hitType, hitX and hitY slot 0 put a marker on cell 2,3, one row up from the die at 3,3.
        // Key 53 selects the die so the next push rolls it onto the marker.
        startWorld(0);
        play();
        die(3, 3, 61);
        w.hitType[0] = (short) type;
        w.hitX[0] = w.grid[2][3].x;
        w.hitY[0] = w.grid[2][3].y;
        key(53);
    }

    @Test
    public void grabMarkerLiftsTheDieToWhereFiveDropsIt() {
        // Type 8: rolling onto it sets dragging, two 56 pushes carry the die two columns right,
        // and 53 sets it down. The die ends at 2,5 with top 89 from the single roll, and 2,3 is
        // left empty.
        pushTowardMarker(8);
        push(52);
        assertTrue(w.dragging);
        push(56);
        push(56);
        key(53);
        assertFalse(w.dragging);
        frames(8);
        assertEquals(0, w.grid[2][3].status);
        assertEquals(1, w.grid[2][5].status);
        assertEquals("rolled once onto the marker", 89, w.grid[2][5].topSprite);
        assertEquals(1, dice());
    }

    @Test
    public void teleportMarkerMovesTheDieToAnEmptyCellWhereItRisesIn() {
        // Type 9: the die leaves 2,3, and exactly one cell holds it with status 5 while it rises
        // in. Twelve frames later the marker slot reads 0.
        pushTowardMarker(9);
        // The push is run by hand with two frames after release, short of push's six, to catch the
        // die while its status is still 5.
        game.keyPressed(52);
        frames(1);
        game.keyReleased(52);
        frames(2);
        assertEquals(0, w.grid[2][3].status);
        assertEquals(1, dice());
        int risen = 0;
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                if (w.grid[r][c].status == 5)
                    risen++;
        assertEquals(1, risen);
        frames(12);
        assertEquals(0, w.hitType[0]);
    }

    @Test
    public void reachingTheGoalsClearsTheStageAndSavesTheTotals() throws Exception {
        SoundManager.setSoundEnabled(true);
        // The saved fire total of 990 plus 12 and the chain's 3 gives 1005, which is stored as
        // 999. Water and earth, 100 + 15, are stored as 115, and the three elements without goals
        // stay at 100. The default difficulty 0 gives goals of 15, so this chain clears the stage.
        setSaved(0, 990);
        startWorld(0);
        play();
        w.fireCount = 12;
        w.waterCount = 15;
        w.earthCount = 15;
        die(4, 1, 61);
        die(4, 2, 61);
        drop(4, 3, 61);
        // Indices 7 and 8 are zeroed before the clear. After it the carousel lists six worlds and
        // showingNews is set.
        setSaved(7, 0);
        setSaved(8, 0);
        frames(20);
        assertEquals(6, WitchScreen.state);
        assertArrayEquals(new int[] {999, 115, 115, 100, 100, 100}, new int[] {
            MainGame.loadStats()[0], MainGame.loadStats()[1], MainGame.loadStats()[2],
            MainGame.loadStats()[3], MainGame.loadStats()[4], MainGame.loadStats()[5]});
        assertTrue("clear cue", playing(1));
        // Twelve frames let the result panel slide in, shown by cursorRow 0, before key 48 leaves
        // it for the carousel.
        frames(12);
        assertEquals("the panel has slid in", 0, w.cursorRow);
        key(48);
        frames(2);
        assertEquals(0, WitchScreen.state);
        assertEquals(6, WitchScreen.worldOrder.length);
        assertTrue("There're new maps", WitchScreen.showingNews);
    }

    @Test
    public void aFullBoardEndsTheRun() {
        startWorld(0);
        play();
        // A checkerboard of 61 and 75 fills all 49 cells without three alike in a line or a 2 by 2
        // block. With stepIndex 0, sixteen frames end the run in state 5, and 48 returns to the
        // carousel.
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++)
                die(r, c, (r + c) % 2 == 0 ? 61 : 75);
        w.stepIndex = 0;
        frames(16);
        assertEquals(5, WitchScreen.state);
        frames(12);
        key(48);
        frames(2);
        assertEquals(0, WitchScreen.state);
    }

    @Test
    public void theLastWorldsClearRunsTheCreditsThenUnlocksTheNextDifficulty() throws Exception {
        SoundManager.setSoundEnabled(true);
        for (int i = 6; i <= 11; i++)
            setSaved(i, 0);
        startWorld(2);
        assertEquals(5, w.stage);
        play();
        // Fire at 42 plus the chain's 3, and every other element at 45, meet stage 5's goals. Two
        // 48 presses pass the clear panel to the credits, state 7.
        w.fireCount = 42;
        w.waterCount = w.earthCount = w.windCount = w.lightCount = w.shadowCount = 45;
        die(4, 1, 61);
        die(4, 2, 61);
        drop(4, 3, 61);
        frames(20);
        assertEquals(6, WitchScreen.state);
        key(48);
        key(48);
        frames(2);
        assertEquals(7, WitchScreen.state);
        assertTrue("credits music", playing(2));
        // Holding 53 scrolls textY 3 per frame, 30 over ten frames. Released, it scrolls 2 per
        // frame, 20 more.
        int y = w.textY;
        game.keyPressed(53);
        frames(10);
        assertEquals(y - 30, w.textY);
        game.keyReleased(53);
        frames(10);
        assertEquals(y - 50, w.textY);
        // Set just before the credits end. After 400 frames the title shows, and the entry after
        // the played difficulty 0 has dropped from 1 to 0.
        MainGame.saveDiffStats(new int[] {0, 1, 1});
        frames(400);
        assertEquals(3, game.getCurrentState());
        assertArrayEquals(new int[] {0, 0, 1}, MainGame.loadDiffStats());
    }
}
