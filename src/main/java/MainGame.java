/*
 * Builds two bitmap fonts, keeps a 14-slot state array whose screens switchState creates on
 * demand, and holds game progress in static fields. Progress is persisted through SaveData in two
 * record stores: one holds fourteen progress values and the other three difficulty locks, each
 * written as four-byte ints. The load methods create a store with the default values when it is
 * missing and return the values they read. They do not assign those values back to the static
 * fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class MainGame extends GameLoopCanvas {

    /**
     * Controls switchState. With 1, the outgoing state's object stays in its slot; with 2, the
     * object already in the target slot is reused. Any other value discards the old object and
     * builds a new one.
     */
    private byte mode = 0;

    public static BitmapFont textFont, digitFont;

    public static final char[] alphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        '#', '.', ',', ':', ';', '\'', '\"', '!', '?', '_', '&', '*', '\\', '/', '<', '>', '%', '@', '~', ' '
    };

    /**
     * Holds one width per alphabet entry, in the same order. decodeDigits stores each character
     * minus '0', so widths of 10 or more are written with characters that come after '9'.
     */
    public static final byte[] alphabetWidths = decodeDigits(
            "7777778767779877777877:887777777774674:777776777:87675777777779454547479897766;<<3");

    public static final char[] digits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'L', 'O', 'C', 'K'
    };

    /**
     * Fourteen widths, one for each of the fourteen digits entries.
     */
    public static final byte[] digitWidths = decodeDigits("7577777778687" + "8");

    public static byte scene = 1,
            loadingScene = 100;
    
    public static boolean loading = false;
    public static byte loadStep = 0,
            loadSteps = 0;

    public static final short[][] goalTable = {
        {20, 20, 20, 0, 0, 0},
        {0, 20, 20, 20, 0, 0},
        {0, 0, 20, 20, 20, 0},
        {30, 30, 30, 30, 30, 0},
        {40, 40, 40, 40, 40, 40},
        {50, 50, 50, 50, 50, 50}
    },
            unlockCosts = {
                    {0, 0, 0, 0, 0, 0},
                    {20, 20, 0, 0, 0, 0},
                    {0, 0, 20, 20, 0, 0},
                    {40, 40, 40, 40, 0, 0},
                    {50, 50, 50, 50, 50, 0},
                    {75, 75, 75, 75, 75, 75}
            };
    public static byte rows = 7;

    public static short fireTotal = 0,
            waterTotal = 0,
            earthTotal = 0,
            windTotal = 0,
            lightTotal = 0,
            shadowTotal = 0;
    public static byte world0Locked = 0,
            world1Locked = 1,
            world2Locked = 1,
            world3Locked = 1,
            world4Locked = 1,
            world5Locked = 1,
            vaultLocked = 1,
            savedDifficulty = 0;

    public static byte easyLocked = 0,
            normalLocked = 0,
            hardLocked = 1;

    public MainGame(MIDlet midlet, byte initialState, short imageCount, short soundCount) {
        super(midlet, imageCount, soundCount);
        
        textFont = new BitmapFont((short) 42, alphabetWidths, (byte) 11, alphabet);
        textFont.setSpacing(1);

        digitFont = new BitmapFont((short) 22, digitWidths, (byte) 11, digits);
        digitFont.setSpacing(1);

        // Must exist before switchState runs, because switchState writes into it.
        states = new GameCallbacks[14];
        switchState(initialState);
    }

    public final synchronized void switchState(byte state) {
        if (mode != 1)
            states[stateIndex] = null;
        stateIndex = state;
        if (mode != 2) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                    states[state] = new MenuScreen(this);
                    break;

                case 11:
                    states[state] = new WitchScreen(this);
                    break;
            }
        }
        // States 7, 10, 12 and 13 are never created here, and mode 2 creates nothing. In those
        // cases the target slot must already hold an object, or init throws a
        // NullPointerException.
        states[state].init();
    }

    public final void setMode(byte newMode) {
        mode = newMode;
    }

    public final int getMode() {
        return mode;
    }

    public static void startLoading(byte newScene) {
        scene = newScene;
        loadingScene = newScene;
        loadStep = 0;
        // Sets up a two-step load of newScene starting at step 0; scene and loadingScene both take
        // the new value.
        loadSteps = 2;
        loading = true;
    }

    public static int[] loadStats() {

        // This field order is the order on disk, so saveStats must be given values in the same
        // order.
        int[] data = {fireTotal, waterTotal, earthTotal, windTotal, lightTotal, shadowTotal,
            world0Locked, world1Locked, world2Locked, world3Locked, world4Locked, world5Locked, vaultLocked, savedDifficulty};

        if (SaveData.exists("Save1330")) {
            try {

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SaveData.getRecord("Save1330", 1)));
                // Each value is read as four bytes passed to SaveData.bytesToInt in stream order,
                // the same four bytes writeInt emits, high byte first. If reading fails part way,
                // the values already read stay and the rest keep their defaults.
                for (int i = 0; i < data.length; i++)
                    data[i] = SaveData.bytesToInt(stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());
            } catch (Exception e) {
            }
        } else {
            // On the first run, the store is created and the defaults are written as its only
            // record.
            SaveData.create("Save1330");

            try {

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(buffer);

                for (int i = 0; i < data.length; i++)
                    stream.writeInt(data[i]);

                SaveData.addRecord("Save1330", buffer.toByteArray());

                // toByteArray has already copied the bytes, so closing and flushing afterwards
                // does not change what is stored.
                buffer.close();
                stream.flush();

            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * Overwrites record 1 of the progress store, the record loadStats reads, so loadStats should
     * run first to create it. Exceptions are swallowed.
     */
    public static void saveStats(int[] data) {
        try {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);

            for (int i = 0; i < data.length; i++)
                stream.writeInt(data[i]);

            SaveData.setRecord("Save1330", 1, buffer.toByteArray());

            buffer.close();
            stream.flush();

        } catch (Exception e) {
        }
    }

    /**
     * Uses the same layout and first-run behaviour as loadStats, for the three difficulty locks;
     * here a failure prints a stack trace.
     */
    public static int[] loadDiffStats() {
        int[] data = {easyLocked, normalLocked, hardLocked};

        if (SaveData.exists("SaveDiff")) {
            try {

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SaveData.getRecord("SaveDiff", 1)));
                for (int i = 0; i < data.length; i++)
                    data[i] = SaveData.bytesToInt(stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SaveData.create("SaveDiff");

            try {

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(buffer);

                for (int i = 0; i < data.length; i++)
                    stream.writeInt(data[i]);

                SaveData.addRecord("SaveDiff", buffer.toByteArray());

                buffer.close();
                stream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Writes the three difficulty values over record 1 of the difficulty store, in the order
     * loadDiffStats uses.
     */
    public static void saveDiffStats(int[] data) {
        try {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);

            for (int i = 0; i < data.length; i++)
                stream.writeInt(data[i]);

            SaveData.setRecord("SaveDiff", 1, buffer.toByteArray());

            buffer.close();
            stream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Turns each character into its offset from '0'
    private static byte[] decodeDigits(String str) {
        byte[] bytes = new byte[str.length()];
        // Fills from the last index down; the whole body sits in the loop's update clause. "75"
        // becomes {7, 5}.
        for (int i = bytes.length; --i >= 0; bytes[i] = (byte) (str.charAt(i) - '0'))
            ;
        return bytes;
    }
}
