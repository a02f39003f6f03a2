import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, in this JVM, and drives MainGame through its
 * own key, frame and paint methods. The loop thread is held paused, so each frame is the test's.
 */
public abstract class GameHarness {

    protected static MIDlet midlet;

    protected static MainGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        // The game starts once per JVM. Later test classes share it, along with its static state.
        if (game != null)
            return;
        // Record stores are kept in memory, so each run starts without saves.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        // Polls for up to 100 × 100 ms for the MainGame canvas. If it never shows, game stays null
        // and the next line throws.
        for (int i = 0; i < 100 && game == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MainGame)
                game = (MainGame) Display.getDisplay(midlet).getCurrent();
            else
                Thread.sleep(100);
        }
        // The sleep lets a frame the loop has already begun finish before tests drive frames
        // themselves.
        game.paused = true;
        Thread.sleep(300);
    }

    /** A key pressed and let go, as a player does. */
    protected static void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** Frames as the loop runs them: an update, then a paint. */
    protected static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.updateCurrent();
            paint();
        }
    }

    protected static Image paint() {
        // A fresh image each time, so only this paint is read back.
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        return screen;
    }

    protected static MenuScreen menu() {
        // Only valid while the current state is a MenuScreen; otherwise the cast throws.
        return (MenuScreen) game.states[game.getCurrentState()];
    }

    protected static WitchScreen witch() {
        // State 11 is the game screen that New Game and Continue open.
        return (WitchScreen) game.states[11];
    }

    protected static void deleteSaves() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (!names[i].equals("GameEffect"))
                RecordStore.deleteRecordStore(names[i]);
    }

    /** The title menu over the saves as they stand. */
    protected static void toTitle() {
        game.setMode((byte) 0);
        game.switchState((byte) 3);
    }

    /** Continue from the title, over a save that has elements, to the world carousel. */
    protected static void toWorlds() {
        toTitle();
        // 53 is key 5, which picks Continue, the first item over a save that has elements.
        key(53);
        frames(2);
        assertEquals(0, WitchScreen.state);
    }

    /** Sets one saved Save1330 value, keeping the others. */
    protected static void setSaved(int index, int value) {
        // loadStats writes the defaults first if there is no save.
        int[] stats = MainGame.loadStats();
        stats[index] = value;
        MainGame.saveStats(stats);
    }
}
