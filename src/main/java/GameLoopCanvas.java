/*
 * Runs a game on a worker thread. Each frame, the thread updates the current entry of states one
 * or more times, repaints, waits for the paint to finish, then sleeps out the rest of the frame.
 * The key, paint, update, show and hide calls into the current state are all synchronized on the
 * canvas, so the loop thread and the UI thread never run them at once. Hiding pauses the loop and
 * calls onHide at once; the next show sets resumeRequested, so onShow runs on the loop thread
 * before the next update. states and stateIndex must be filled before start is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Fixed-step game loop on its own thread. The current screen is states[stateIndex]. In full-screen
 * layout a 128x110 play area is centred on the canvas, and the bars around it are filled with the
 * colour held in barColor.
 */
public abstract class GameLoopCanvas extends Canvas implements Runnable {

    protected byte stateIndex;

    protected GameCallbacks[] states;
    
    private SpriteRenderer renderer;
    
    private static Random random;

    /**
     * Length of one update step in milliseconds.
     */
    private int frameMillis = 100;

    private MIDlet midlet;

    protected boolean stopped, paused, resumeRequested;

    private boolean fullScreen = true;

    /**
     * Number of extra update calls per frame. The frame length grows with it: with 2, each frame
     * runs three updates over 300 ms, so the update rate stays the same.
     */
    private int extraUpdates;

    protected static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int marginX, marginY, barColor = 0;

    public GameLoopCanvas(MIDlet midlet, short imageCount, short soundCount) {

        this.midlet = midlet;
        
        setFullScreenMode(true);

        renderer = new SpriteRenderer(imageCount);

        // The instance is not stored; this class later uses only its static flashBacklight.
        new SoundManager(soundCount, Display.getDisplay(midlet));
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final synchronized void suspendCurrent() {
        states[stateIndex].onHide();
    }

    protected final synchronized void resumeCurrent() {
        states[stateIndex].onShow();
    }

    protected synchronized void paint(Graphics g) {
        g.setFont(defaultFont);
        renderer.setGraphics(g);

        // Shifting by the margins lets the state draw in play-area coordinates starting at 0,0.
        // The shift is undone before the bars are filled.
        renderer.translate(marginX, marginY);
        states[stateIndex].render(renderer);

        if (marginY > 0 || marginX > 0) {
            renderer.translate(-marginX, -marginY);

            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(barColor);
        }

        if (marginY > 0) {
            renderer.fillRect(0, 0, getWidth(), marginY);
            // The bottom bar is one pixel taller than the top bar to cover the pixel lost when the
            // margin was halved. A height of 131 gives marginY 10, so the bars cover rows 0..9 and
            // 120..130.
            renderer.fillRect(0, marginY + 110, getWidth(), marginY + 1);
        }

        if (marginX > 0) {
            renderer.fillRect(0, marginY, marginX, 110);
            // The right bar gets the same extra pixel: a width of 177 gives marginX 24 and a right
            // bar from 152 to 176.
            renderer.fillRect(marginX + 128, marginY, marginX + 1, 110);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        states[stateIndex].onKeyReleased(keyCode);
    }

    protected synchronized void keyPressed(int keyCode) {
        states[stateIndex].onKeyPressed(keyCode);
    }

    protected final synchronized void updateCurrent() {
        states[stateIndex].update();
    }

    public void run() {
        while (!stopped) {

            int frameTime = frameMillis * (extraUpdates + 1);
            long startTime = System.currentTimeMillis();

            // While paused, the thread keeps looping and only sleeps one frame at a time until it
            // is stopped or resumed.
            if (!paused) {

                if (resumeRequested) {
                    resumeCurrent();
                    resumeRequested = false;
                }

                for (int i = 0; i <= extraUpdates; i++)
                    updateCurrent();
                repaint();
                // serviceRepaints blocks until paint has run, so the sleep below accounts for
                // update and paint together.
                serviceRepaints();
                SoundManager.flashBacklight();
            }

            long updateTime;
            // A frame that overran its budget starts the next one at once, with no catch-up.
            if ((updateTime = System.currentTimeMillis() - startTime) < frameTime)
                try {
                    Thread.sleep(frameTime - updateTime);
                } catch (Exception e) {
                }
        }
        // Reached only after stop has set stopped; the current frame finishes first.
        midlet.notifyDestroyed();
    }

    public final SpriteRenderer getRenderer() {
        return renderer;
    }

    public final int getCurrentState() {
        return stateIndex;
    }

    // Returns a value in the range [0, range)
    public static int randomInt(int range) {

        if (random == null)
            random = new Random(System.currentTimeMillis());

        int result;

        // Remainders modulo range+1 fall in 0..range. Zero is rejected and 1 is subtracted, so
        // range 3 yields 0, 1 or 2. range must be at least 1: with 0 every remainder is 0 and the
        // loop never ends.
        while ((result = Math.abs(random.nextInt()) % (range + 1)) == 0)
            ;

        return result - 1;
    }

    public final void stop() {
        stopped = true;
    }

    protected void hideNotify() {
        paused = true;
        suspendCurrent();
    }

    protected void showNotify() {
        // A show after a hide defers onShow to the loop thread. Any other show, such as the first,
        // recomputes the layout with the current settings.
        if (paused) {
            paused = false;
            resumeRequested = true;
        } else
            updateLayout(fullScreen, barColor);
    }

    /**
     * barColor is stored only when fullMode is true. Otherwise the margins become 0 and the old
     * colour is kept.
     */
    public final void updateLayout(boolean fullMode, int barColor) {
        fullScreen = fullMode;
        if (fullScreen) {
            // Half of the spare width, by a right shift: a width of 240 gives (240-128)>>1 = 56. A
            // screen smaller than the play area gives a negative margin.
            marginX = (getWidth() - 128) >> 1;
            marginY = (getHeight() - 110) >> 1;
            this.barColor = barColor;
        } else
            marginX = marginY = 0;
    }
}
