/*
 * Plays WitchScreen's map screens by key: the difficulty pick and intro of a new game, the world
 * carousel, the unlock panel that spends saved elements, the vault and the pause menu. Each test
 * starts from deleted saves rebuilt with defaults. The local toWorlds sets all six element totals
 * before continuing to the carousel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Difficulty, intro, world carousel, unlock panel, vault and pause, run as a player runs them. */
public class WorldMapTest extends GameHarness {

    @Before
    public void freshSave() throws Exception {
        deleteSaves();
        MainGame.loadStats();
        MainGame.loadDiffStats();
    }

    private static void newGame() {
        // There is no save after freshSave, so 53 on the title is New Game and leads straight to
        // difficulty, state 10.
        toTitle();
        key(53);
        frames(2);
        assertEquals(10, WitchScreen.state);
    }

    /** Continue over a save holding these element totals, to the carousel. */
    private static void toWorlds(int elements) {
        for (int i = 0; i < 6; i++)
            setSaved(i, elements);
        toWorlds();
    }

    @Test
    public void difficultyOffersOnlyUnlockedLevels() {
        // With the default record, two 56 presses stop at normal, 1, because hard is locked. After
        // {0, 0, 0} is saved, 56, 56, 50, 56 reaches hard, 2, and -20 selects as 53 does.
        newGame();
        key(56);
        key(56);
        key(53);
        assertEquals("hard is locked, normal is not", 1, witch().difficulty);
        assertEquals("intro", 9, WitchScreen.state);

        MainGame.saveDiffStats(new int[] {0, 0, 0});
        newGame();
        key(56);
        key(56);
        key(50);
        key(56);
        key(-20);
        assertEquals(2, witch().difficulty);

        newGame();
        // -22 on the difficulty screen returns to the title.
        key(-22);
        assertEquals(3, game.getCurrentState());
    }

    @Test
    public void introScrollsFasterOnEightSkipsOnSoftKeyAndEndsByItself() {
        newGame();
        // 53 picks a level and starts the intro, and ten frames leave textY at 70. Holding 56 for
        // ten more moves it 60, 6 per frame. -21 skips to the carousel, and left alone the intro
        // reaches the carousel within 361 frames.
        key(53);
        frames(10);
        assertEquals(70, witch().textY);
        game.keyPressed(56);
        frames(10);
        game.keyReleased(56);
        assertEquals(10, witch().textY);
        key(-21);
        frames(2);
        assertEquals(0, WitchScreen.state);

        newGame();
        key(53);
        frames(361);
        assertEquals(0, WitchScreen.state);
    }

    @Test
    public void carouselTurnsScrollsGrowsAndOpensEachKindOfWorld() {
        toWorlds(100);
        // With 100 of each element and the default flags, the carousel holds worlds 0, 1, 2 and
        // the vault, 6. worldOrder[0] is the entry in front, so 54 brings 6 forward and 52 brings
        // 0 back.
        assertArrayEquals(new short[] {0, 1, 2, 6}, WitchScreen.worldOrder);
        key(54);
        frames(2);
        assertEquals(6, WitchScreen.worldOrder[0]);
        key(52);
        frames(2);
        assertEquals(0, WitchScreen.worldOrder[0]);
        key(56);
        assertEquals(1, witch().textLine);
        key(56);
        key(56);
        assertEquals("five lines, three shown", 2, witch().textLine);
        key(54);
        frames(2);
        key(50);
        assertEquals(1, witch().textLine);

        // 52 turns back to world 0, whose 53 opens the board. From a fresh carousel one 52 turn
        // reaches a locked world and its unlock panel, state 1, and one 54 turn reaches the vault,
        // state 3.
        key(52);
        frames(2);
        key(53);
        assertEquals("unlocked world", 4, WitchScreen.state);

        toWorlds(100);
        key(52);
        frames(2);
        key(53);
        assertEquals("locked world", 1, WitchScreen.state);

        toWorlds(100);
        key(54);
        frames(2);
        key(53);
        assertEquals("vault", 3, WitchScreen.state);

        // Zeroing indices 6 to 8 widens the carousel to six entries. Zeroing 9 and 10 as well
        // makes seven, all six worlds and the vault.
        setSaved(6, 0);
        setSaved(7, 0);
        setSaved(8, 0);
        toWorlds(100);
        assertEquals(6, WitchScreen.worldOrder.length);
        setSaved(9, 0);
        setSaved(10, 0);
        toWorlds(100);
        assertEquals(7, WitchScreen.worldOrder.length);

        // -22 from the carousel goes to the title, whose first item then returns to the carousel.
        key(-22);
        assertEquals(3, game.getCurrentState());
        key(53);
        assertEquals("Resume Game", 11, game.getCurrentState());
        frames(2);
        assertEquals(0, WitchScreen.state);
    }

    @Test
    public void unlockSpendsTheCostOnlyWithEnoughElements() {
        toWorlds(10);
        key(52);
        frames(2);
        key(53);
        frames(8);
        key(-21);
        assertTrue(witch().insufficient);
        assertEquals(1, WitchScreen.state);
        assertArrayEquals(new int[] {10, 10, 10, 10, 10, 10, 0, 1}, first(MainGame.loadStats(), 8));
        key(56);
        key(56);
        assertEquals("the longer text scrolls", 2, witch().textLine);
        key(-22);
        frames(8);
        assertEquals("back slides out to the carousel", 0, WitchScreen.state);

        toWorlds(30);
        key(52);
        frames(2);
        key(53);
        frames(8);
        key(-21);
        assertEquals(4, WitchScreen.state);
        assertEquals(1, witch().stage);
        assertArrayEquals(new int[] {10, 10, 30, 30, 30, 30, 0, 0}, first(MainGame.loadStats(), 8));
    }

    private static int[] first(int[] values, int count) {
        // Copies the first count values, so the comparison ignores the later indices.
        int[] part = new int[count];
        System.arraycopy(values, 0, part, 0, count);
        return part;
    }

    @Test
    public void vaultShowsTheTotalsAndGoesBack() {
        // The vault shows the saved totals through the static elementCounts, and -22 returns to
        // the carousel.
        toWorlds(100);
        key(54);
        frames(2);
        key(53);
        frames(2);
        assertEquals(3, WitchScreen.state);
        assertEquals(100, WitchScreen.elementCounts[5]);
        key(-22);
        frames(2);
        assertEquals(0, WitchScreen.state);
    }

    @Test
    public void pauseTogglesAtOnceAndLeadsBackToTheStage() {
        // After entering world 0 and pressing 55, -22 opens pause. There 53 toggles sound at once
        // and writes 0 to GameEffect, and -22 resumes the stage.
        SoundManager.setSoundEnabled(true);
        toWorlds(100);
        key(53);
        frames(3);
        key(55);
        frames(3);
        key(-22);
        assertEquals(6, game.getCurrentState());
        key(53);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, SaveData.getRecord("GameEffect", 1)[0]);
        key(-22);
        assertEquals("right soft key resumes", 11, game.getCurrentState());
        frames(3);
        assertEquals(4, WitchScreen.state);

        // hideNotify also opens pause. Its third item goes to the title, where 53 resumes the same
        // stage 0. From the stage, -22 and its fourth item lead to the carousel.
        game.hideNotify();
        assertEquals("the phone hides the canvas", 6, game.getCurrentState());
        key(54);
        key(54);
        key(53);
        assertEquals("Back to Title", 3, game.getCurrentState());
        key(53);
        frames(3);
        assertEquals("Resume Game", 4, WitchScreen.state);
        assertEquals(0, witch().stage);

        key(-22);
        for (int i = 0; i < 3; i++)
            key(54);
        key(53);
        frames(3);
        assertEquals("Select Worlds", 0, WitchScreen.state);
    }
}
