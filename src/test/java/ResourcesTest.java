/*
 * Checks that sprites and screens come out of the resources. Loading a world recolors the source
 * die image into the other two dice, and each menu and game state must paint more than one colour
 * in the central 128 by 110 area. Element 0 is saved as 100 before each test so the title offers
 * Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sprite pack, the scene table and every screen drawn from them. */
public class ResourcesTest extends GameHarness {

    @Before
    public void saveWithElements() throws Exception {
        deleteSaves();
        MainGame.loadStats();
        setSaved(0, 100);
    }

    /**
     * The top-left pixel's colour, enough to tell recolored copies apart.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** True when the play area holds more than one colour. */
    private static boolean drawn(Image screen) {
        int[] rgb = new int[128 * 110];
        // The area is centred on the screen, so the check holds for any emulated screen size.
        screen.getRGB(rgb, 0, 128, (screen.getWidth() - 128) / 2, (screen.getHeight() - 110) / 2, 128, 110);
        for (int i = 1; i < rgb.length; i++)
            if (rgb[i] != rgb[0])
                return true;
        return false;
    }

    @Test
    public void levelLoadRecolorsTheDiceOfEachElement() {
        toWorlds();
        key(53);
        // After a paint and two frames of the load, image 61 is loaded, and 75 and 89 must differ
        // from it and from each other at the first pixel.
        assertTrue("loading", MainGame.loading);
        paint();
        frames(2);
        game.getRenderer().loadImage(61);
        Image[] images = game.getRenderer().images;
        int source = pixel(images[61]);
        assertNotEquals(source, pixel(images[75]));
        assertNotEquals(source, pixel(images[89]));
        assertNotEquals(pixel(images[75]), pixel(images[89]));
        assertEquals("the table gives the images' sizes", SceneTable.imageWidths[61], images[61].getWidth());
    }

    @Test
    public void menuScreensDraw() {
        // States 0 to 4, 8 and 9 are drawn directly. Pause, state 6, is reached by key -22 on a
        // running stage.
        byte[] states = {0, 1, 2, 3, 4, 8, 9};
        for (int i = 0; i < states.length; i++) {
            game.switchState(states[i]);
            assertTrue("menu state " + states[i], drawn(paint()));
        }
        toWorlds();
        key(53);
        frames(3);
        key(-22);
        assertEquals("pause", 6, game.getCurrentState());
        assertTrue(drawn(paint()));
    }

    @Test
    public void gameScreensDraw() {
        toTitle();
        // 54 moves off Continue, and 53 twice opens New Game and accepts its confirmation, leading
        // to difficulty and then the intro.
        key(54);
        key(53);
        key(53);
        frames(2);
        assertEquals("difficulty", 10, WitchScreen.state);
        assertTrue(drawn(paint()));
        key(53);
        frames(2);
        assertEquals("intro", 9, WitchScreen.state);
        frames(60);
        assertTrue(drawn(paint()));

        // The new game erased the save, so element 0 is set again for Continue.
        setSaved(0, 100);
        toWorlds();
        assertTrue("carousel", drawn(paint()));
        key(54);
        frames(2);
        key(54);
        frames(2);
        key(53);
        frames(12);
        assertEquals("unlock panel", 1, WitchScreen.state);
        assertTrue(drawn(paint()));

        toWorlds();
        key(54);
        frames(2);
        key(53);
        frames(2);
        assertEquals("vault", 3, WitchScreen.state);
        assertTrue(drawn(paint()));

        toWorlds();
        key(53);
        frames(3);
        key(55);
        frames(80);
        assertEquals("board", 4, WitchScreen.state);
        assertTrue(drawn(paint()));
    }
}
