/*
 * Checks that key -22 on the title stops the game and that the emulator then stops treating this
 * MIDlet as the current one, polling up to two seconds.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void rightSoftKeyOnTheTitleEndsTheMidlet() throws Exception {
        toTitle();
        key(-22);
        assertTrue(game.stopped);
        for (int i = 0; i < 20 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(100);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
