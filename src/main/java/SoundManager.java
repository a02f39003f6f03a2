/*
 * Plays game sounds from the resources "/<slot>.mid" or "/<slot>.wav" through MMAPI players,
 * tracking at most one current MIDI slot and one current WAV slot. A play request is stored in
 * static fields and handed to a new thread running the single instance's run method. That method
 * stops or replaces the previous player of the same kind and starts the new one. The constructor
 * must run before any other member, since it creates the player array, keeps the Display and sets
 * the instance. Sound and vibration switches are kept in the "GameEffect" record store through
 * SaveData and applied at construction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable
{
    private static Player[] players; // the game's sound players
    private static int wavSlot = -1; // WAV slot
    private static int midiSlot = -1; //MIDI slot 
    private static int pendingIndex; // the sound most recently asked to play
    private static boolean pendingLoop; // whether the waiting sound plays in a loop
    private static byte[] pendingTypes; // the data type of each sound: 0 MIDI, 1 WAV
    private static boolean busy = false; // whether a request waits for the player thread to take it
    private static boolean vibrationEnabled = true; // whether vibration is on
    private static boolean flashEnabled = true; // whether the backlight flash is on
    private static SoundManager instance; // the sound manager
    private static Display display; // the game's display
    private static boolean soundEnabled = true; // whether sound is on

    protected SoundManager(short soundCount, Display disp)
    {
        // The player array and the type array share slot numbering, so a sound id is both an index
        // here and part of its resource name.
        players = new Player[soundCount];
        display = disp;
        pendingTypes = new byte[soundCount];
        loadSettings();
        instance = this;
    }

    private static void createPlayer(int slot, byte type)
    {
        try
        {
            switch(type) {
            case 0:
                // Any failure is swallowed and leaves the slot as it was.
                players[slot] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + slot + ".mid"), "audio/midi");
                break;
            case 1:
                players[slot] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + slot + ".wav"), "audio/x-wav");
                break;
            }
        }
        catch (Exception e) { }
    }

    private static void stopPlayer(Player player) throws Exception
    {
        // A closed player is skipped, since stop is not allowed on it.
        if (player != null && player.getState() != Player.CLOSED)
            player.stop();
    }

 
    public static synchronized void play(int index, boolean loop)
    {
        // Every request made here is recorded as type 0, MIDI.
        if (soundEnabled)
            playDeferred(index, loop, (byte)0); 
    }

    private static synchronized void playDeferred(int index, boolean loop, byte type)
    {
        if (soundEnabled)
            try
            {
                // wait until the player thread has taken the previous request
                while (busy)
                    Thread.sleep(100L);
                // Only one request is kept at a time, so busy is set before the fields are filled
                // and is cleared by run once it has copied them.
                busy = true;
                pendingLoop = loop;
                pendingIndex = index;
                pendingTypes[index] = type;
                // Each request starts its own thread; the waiting loop above keeps a later call
                // from overwriting a request run has not yet read.
                new Thread(instance).start();
            }
            catch (Exception e) { }    
    }

    private static synchronized void stopSlot(int slot)
    {
        try
        {
            // A slot is stopped only if it is the current slot of its recorded kind; any other
            // slot is left alone even if its player is running.
            switch (pendingTypes[slot])
            {
            case 0:
                if (midiSlot == slot)
                    stopPlayer(players[midiSlot]);
                break;
            case 1:
                if (wavSlot == slot)
                {
                    stopPlayer(players[wavSlot]);
                    // A WAV player is also rewound, so its next start plays from the beginning.
                    players[wavSlot].setMediaTime(0L);
                }
                break;
            }
        }
        catch (Exception e) { }
    }

    public static void stopAll()
    {
        // Player exceptions are caught inside stopSlot, so one failing player does not end the
        // loop.
        for (int slot = 0; slot < players.length; slot++)
            if (players[slot] != null)
                stopSlot(slot);
    }

    private static synchronized void releasePlayer(int index)
    {
        if (players[index] != null)
        {
            // The player is stopped, closed and dropped; run creates a fresh one for the slot when
            // it is next needed.
            stopSlot(index);
            players[index].close();
            players[index] = null;
        }
    }

    public static void vibrate()
    {
        if (!vibrationEnabled)
            return;
        try
        {
            // The duration is in milliseconds; any failure is ignored.
            display.vibrate(500);
        }
        catch (Exception e) { }
    }

    public static void flashBacklight()
    {
        // Flashes the backlight for 10000 milliseconds when enabled.
        if (flashEnabled)
            display.flashBacklight(10000);
    }

    private static void loadSettings()
    {
        if (SaveData.exists("GameEffect"))
        {
            // Record 1 holds the sound switch and record 2 the vibration switch, each as a single
            // byte where any non-zero value means on.
            byte[] sound = SaveData.getRecord("GameEffect", 1), vibration = SaveData.getRecord("GameEffect", 2); 

            // The setters also write the values back to the store, so loading rewrites both
            // records unchanged.
            setSoundEnabled(sound[0] != 0);

            setVibrationEnabled(vibration[0] != 0);
        }
        else
        {
            // With no store yet, any partial one is deleted and two records, both set to on, are
            // added in the order read above as 1 and 2; the fields keep their defaults of true.
            SaveData.delete("GameEffect");
            SaveData.addRecord("GameEffect", new byte[]{1});
            SaveData.addRecord("GameEffect", new byte[]{1});
        }
    }

    
    public static boolean isSoundEnabled()
    {
        return soundEnabled;
    }

 
    public static void setSoundEnabled(boolean enabled)
    {
        // The store is updated before the field, and turning sound off stops every player at once.
        SaveData.setRecord("GameEffect", 1, new byte[] {(byte) (enabled ? 1 : 0)});
        soundEnabled = enabled;
        if (!soundEnabled)
            stopAll();
    }

  
    public static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

 
    public static void setVibrationEnabled(boolean enabled)
    {
        SaveData.setRecord("GameEffect", 2, new byte[] {(byte) (enabled ? 1 : 0)});
        vibrationEnabled = enabled;
    }


    public final synchronized void run()
    {
        try
        {
            // The request is copied before busy is cleared, since the next play may overwrite it.
            int index = pendingIndex;
            boolean loop = pendingLoop;
            busy = false;
            switch(pendingTypes[index])
            {
            case 0:
                // Starting a MIDI sound ends any WAV sound: its player is closed and replaced by a
                // fresh, unstarted one, and no WAV slot stays current.
                if (wavSlot != -1)
                {
                    releasePlayer(wavSlot);
                    createPlayer(wavSlot, (byte)1);
                    wavSlot = -1;
                }
                // A different current MIDI is replaced the same way, while the same one is only
                // stopped before the start below. For example, with MIDI 5 current, playing MIDI 3
                // closes and recreates player 5 and makes 3 current.
                if (midiSlot != -1)
                    if (midiSlot != index)
                    {
                        releasePlayer(midiSlot);
                        createPlayer(midiSlot, (byte)0);
                    }
                    else
                        stopSlot(midiSlot);
                midiSlot = index;
                break;
            case 1:
                // A WAV request replaces or stops only the current WAV slot and leaves any MIDI
                // playing.
                if (wavSlot != -1)
                    if (wavSlot != index)
                    {
                        releasePlayer(wavSlot);
                        createPlayer(wavSlot, (byte)1);
                    }
                    else
                        stopSlot(wavSlot);
                wavSlot = index;
                break;
            }
            // A slot with no player, or a closed one, is created on demand from its recorded type.
            if (players[index] == null || players[index].getState() == Player.CLOSED)
                createPlayer(index, pendingTypes[index]);
            if (players[index] != null)
            {
                // Prefetching ahead of start is skipped when the player is already prefetched.
                if (players[index].getState() != Player.PREFETCHED)
                    players[index].prefetch();
                // A loop count of -1 repeats until stopped; 1 plays once.
                players[index].setLoopCount(loop ? -1 : 1);
                players[index].start();
            }
        }
        catch (Exception e) { }
    }    
}
