/*
 * Runs the start sequence and the title menu by key and checks the GameEffect and Save1330 records
 * they write. Each test first deletes every store except GameEffect, so the sound and vibration
 * flags carry between tests while the saves do not.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** Start, title menu, settings, instructions, about and the saves under them. */
public class StartAndMenusTest extends GameHarness {

    @Before
    public void clearSaves() throws Exception {
        deleteSaves();
    }

    @Test
    public void startGoesFromSoundPromptThroughSplashToTitle() {
        // In the start prompt, -22 turns sound off and -21 on. Each choice is stored as byte 0 of
        // GameEffect record 1 and leads to state 1. After 21 frames state 1 gives way to state 2,
        // where 55 opens the title.
        game.switchState((byte) 0);
        key(-22);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, SaveData.getRecord("GameEffect", 1)[0]);
        assertEquals(1, game.getCurrentState());

        game.switchState((byte) 0);
        key(-21);
        assertTrue(SoundManager.isSoundEnabled());
        assertEquals(1, SaveData.getRecord("GameEffect", 1)[0]);

        frames(21);
        assertEquals(2, game.getCurrentState());
        key(55);
        assertEquals(3, game.getCurrentState());
    }

    @Test
    public void titleMenuMovesAndOpensEachItem() {
        // Without a save the list starts at New Game, so 54, 54 and 52 leave the cursor on item 1,
        // Settings. Keys -5 and -20 move and select as 54 and 53 do, and -21 also selects.
        toTitle();
        key(54);
        key(54);
        key(52);
        key(53);
        assertEquals("Settings", 4, game.getCurrentState());

        toTitle();
        key(-5);
        key(-5);
        key(-20);
        assertEquals("Instructions", 8, game.getCurrentState());

        toTitle();
        for (int i = 0; i < 5; i++)
            key(54);
        key(-21);
        assertEquals("About, the last item", 9, game.getCurrentState());

        toTitle();
        key(53);
        assertEquals("New Game", 11, game.getCurrentState());
        frames(3);
        assertEquals("difficulty first for a new save", 10, WitchScreen.state);
    }

    @Test
    public void continueComesFirstAndNewGameAsksBeforeErasingTheSave() {
        MainGame.loadStats();
        // With element 0 saved as 5 the list gains Continue at the top. 54 then 53 picks New Game,
        // which asks before erasing, and -22 declines and keeps the 5.
        setSaved(0, 5);
        toTitle();
        key(54);
        key(53);
        assertTrue(menu().confirmReset);
        key(-22);
        assertFalse(menu().confirmReset);
        assertEquals(3, game.getCurrentState());
        assertEquals(5, MainGame.loadStats()[0]);

        // 52 goes back up to Continue.
        key(52);
        key(53);
        assertEquals("Continue", 11, game.getCurrentState());
        frames(3);
        assertEquals("a save with elements goes to the worlds", 0, WitchScreen.state);
    }

    @Test
    public void settingsToggleAndStoreSoundAndVibration() {
        SoundManager.setSoundEnabled(true);
        SoundManager.setVibrationEnabled(true);
        toTitle();
        // 54 and 53 open Settings. 53 toggles sound, 56 moves down and 53 toggles vibration.
        // Neither takes effect until -22 leaves, which also writes 0 to GameEffect records 1 and
        // 2.
        key(54);
        key(53);
        key(53);
        key(56);
        key(53);
        assertTrue("applied only on leaving", SoundManager.isSoundEnabled());
        key(-22);
        assertEquals(3, game.getCurrentState());
        assertFalse(SoundManager.isSoundEnabled());
        assertFalse(SoundManager.isVibrationEnabled());
        assertEquals(0, SaveData.getRecord("GameEffect", 1)[0]);
        assertEquals(0, SaveData.getRecord("GameEffect", 2)[0]);

        // Settings entered as state 5 return to pause, state 6, rather than to the title.
        game.switchState((byte) 5);
        paint();
        key(-22);
        assertEquals("the pause menu's settings go back to it", 6, game.getCurrentState());
    }

    @Test
    public void newSoundManagerReadsTheStoredFlagsBack() {
        // A new SoundManager reads both flags back from GameEffect, so each opposite pair must
        // survive construction unchanged.
        SoundManager.setSoundEnabled(false);
        SoundManager.setVibrationEnabled(true);
        new SoundManager((short) 4, Display.getDisplay(midlet));
        assertFalse(SoundManager.isSoundEnabled());
        assertTrue(SoundManager.isVibrationEnabled());

        SoundManager.setSoundEnabled(true);
        SoundManager.setVibrationEnabled(false);
        new SoundManager((short) 4, Display.getDisplay(midlet));
        assertTrue(SoundManager.isSoundEnabled());
        assertFalse(SoundManager.isVibrationEnabled());
    }

    @Test
    public void instructionsAndAboutPageAndGoBack() {
        // States 8 and 9 page alike: 56 and -6 go forward and 50 back, and -22 returns to the
        // title.
        for (int state = 8; state <= 9; state++) {
            game.switchState((byte) state);
            key(56);
            assertEquals(2, menu().page);
            key(-6);
            assertEquals(3, menu().page);
            key(50);
            assertEquals(2, menu().page);
            paint();
            key(-22);
            assertEquals(3, game.getCurrentState());
        }
    }

    @Test
    public void statsAreCreatedWithDefaultsThenSavedAndReadBack() {
        // The first load creates Save1330 with fourteen defaults, with ones at indices 7 to 12.
        // They are stored as one 56-byte record, 14 values of four bytes each.
        assertFalse(SaveData.exists("Save1330"));
        int[] defaults = MainGame.loadStats();
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0}, defaults);
        assertTrue(SaveData.exists("Save1330"));
        assertEquals(56, SaveData.getRecord("Save1330", 1).length);

        int[] saved = {300, 2, 3, 4, 5, 999, 0, 0, 1, 1, 1, 1, 1, 2};
        MainGame.saveStats(saved);
        assertArrayEquals(saved, MainGame.loadStats());
    }
}
