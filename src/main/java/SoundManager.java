/*
 * Plays the game's music and effects through one shared Player at a time. The constructor fills a
 * 24-slot table of TextLabel entries, each holding a file type in id and a resource path in text,
 * and sets the instance that every new Player gets as its listener. playSoundWithLoop records the
 * request and calls stopSound to either rewind the same sound or close the old player; then
 * startSound, loadPlayer and createPlayer open the resource and start it. playerUpdate restarts or
 * closes that player at its end, and all state is static, so the constructor must run before any
 * sound is played.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class SoundManager implements PlayerListener
{
    public static boolean soundStopped = false;
    
    /**
     * Last index passed to playSoundWithLoop, stored even when sound is disabled so
     * getRequestedSound reports what the game asked for.
     */
    public static int requestedSound;
    public static boolean loopRequested;
    public static int soundCount = 0;
    /**
     * Fills every slot 0 to 23 once, all as type 1 MIDI resources; the table from allocateSounds
     * must exist first, which the constructor ensures.
     */
    public void loadSounds ()
    {
        try
        {
            // 1 is the type that createPlayer maps to audio/midi.
            int FILE_TYPE_MIDI = 1;
            
            defineSound (SOUND_JUNGLE_BG, FILE_TYPE_MIDI, "/Music_0Jungle.mid");
            defineSound (SOUND_BEACH_BG, FILE_TYPE_MIDI, "/Music_1Beach.mid");
            defineSound (SOUND_POND_BG, FILE_TYPE_MIDI, "/Music_2Pond.mid");
            defineSound (SOUND_SPACE_BG, FILE_TYPE_MIDI, "/Music_3Space.mid");
            defineSound (SOUND_ANIMATION_BG, FILE_TYPE_MIDI, "/Music_Anim.mid");
            defineSound (SOUND_MINI_GAME_BG, FILE_TYPE_MIDI, "/Music_MiniGame.mid");
            defineSound (SOUND_MINI_GAME_BG_LOSE, FILE_TYPE_MIDI, "/Music_MiniGameLose.mid");
            defineSound (SOUND_MINI_GAME_BG_WIN, FILE_TYPE_MIDI, "/Music_MiniGameWin.mid");
            defineSound (SOUND_PERFECT_BG, FILE_TYPE_MIDI, "/Music_Perfect.mid");            
            defineSound (SOUND_TITLE, FILE_TYPE_MIDI, "/Music_Title.mid");
            defineSound (SOUND_STUCK, FILE_TYPE_MIDI, "/Sfx_Stuck.mid");
            defineSound (SOUND_UHOH, FILE_TYPE_MIDI, "/Sfx_Uhoh.mid");
            defineSound (SOUND_MENU, FILE_TYPE_MIDI, "/Sfx_MenuMove.mid");
            defineSound (SOUND_BABY, FILE_TYPE_MIDI, "/Sfx_Baby.mid");
            defineSound (SOUND_EAT_FINAL, FILE_TYPE_MIDI, "/Sfx_EatFinal.mid");
            defineSound (SOUND_EAT_01, FILE_TYPE_MIDI, "/Sfx_Eat01.mid");
            defineSound (SOUND_EAT_02, FILE_TYPE_MIDI, "/Sfx_Eat02.mid");
            defineSound (SOUND_EAT_03, FILE_TYPE_MIDI, "/Sfx_Eat03.mid");
            defineSound (SOUND_EAT_04, FILE_TYPE_MIDI, "/Sfx_Eat04.mid");
            defineSound (SOUND_EAT_05, FILE_TYPE_MIDI, "/Sfx_Eat05.mid");
            defineSound (SOUND_EAT_06, FILE_TYPE_MIDI, "/Sfx_Eat06.mid");
            defineSound (SOUND_EAT_07, FILE_TYPE_MIDI, "/Sfx_Eat07.mid");
            defineSound (SOUND_EAT_08, FILE_TYPE_MIDI, "/Sfx_Eat08.mid");
            defineSound (SOUND_EAT_BIG, FILE_TYPE_MIDI, "/Sfx_EatBig_mid");
        }
        catch (Exception ex)
        {
            System.out.println ("Exception loading sounds");
            System.out.println (ex.toString());
        }
    }
    
    /**
     * Order matters: instance is set first because createPlayer registers it as each player's
     * listener, and the table must exist before loadSounds writes into it.
     */
    public SoundManager ()
    {
        instance = this;
        allocateSounds ();
        loadSounds ();
    }    
    
    public static int getVolume ()
    {
        return pVolume;
    }

    public static void setPlayerVolume (Player p, int volumeIndexInMax5)
    {
        try
        {
            if (p != null)
            {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");

                if (vc != null)
                {
                    // Maps the 1 to 5 scale onto the 0 to 100 level with integer maths, for
                    // example 4 gives 100*4/5 = 80 and 1 gives 20.
                    vc.setLevel(100 * volumeIndexInMax5 / 5);
                }
                else
                {
                    System.out.println("No volume control!");
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println ("Exception setting volume for sound!");
            System.out.println(ex.toString ());
        }
    }
    
    /**
     * Values outside 1 to 5 are ignored silently, so pVolume stays within that range from its
     * initial 4.
     */
    public static void setVolume (int v)
    {
        if (v > 0 && v <= 5)
            pVolume = v;
    }

    public static boolean isEnabled ()
    {
        return pEnabled;
    }

    public static void setEnabled (boolean on)
    {
        pEnabled = on;
    }

    public static void toggleEnabled ()
    {
        pEnabled = !pEnabled;
    }
    
    /**
     * Acts on the shared pCurrentPlayer, not on p, and reads the static loopOnEnd, so it follows
     * the most recent request; stopSound clears loopOnEnd before stopping a player.
     */
    public void playerUpdate (Player p, String event, Object data)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            if( loopOnEnd ) {
                restartPlayer();
            }
            else{
                stopPlayer();
            }
        }
    }
    
    /**
     * Replaces the static table with 24 empty slots, discarding any earlier definitions.
     */
    public void allocateSounds ()
    {
        sounds = new TextLabel[NUM_SOUNDS];
    }

    /**
     * Closes and forgets the shared player, so later plays must create a new one through
     * createPlayer; does nothing when no player is current.
     */
    private void stopPlayer ()
    {
        if (pCurrentPlayer != null)
        {
            pCurrentPlayer.close();
            pCurrentPlayer = null;

            try
            {
                // give the garbage collector a chance to run
                Runtime.getRuntime ().gc ();
                Thread.sleep (50);
            }
            catch (Exception ex)
            {
                LevelCanvas.errorLog += "<E>sleep: " + ex.toString () + ", ";
            }            
        }
    }

    /**
     * Builds, prefetches and starts a player for one resource and also stores it in
     * pCurrentPlayer; the loopOnEnd parameter shadows the static field and only sets the loop
     * count. Returns null for a missing resource, an unknown type or any exception outside the
     * inner tries.
     */
    private static Player createPlayer (String url, int fileType, boolean loopOnEnd)
    {
        try
        {
            InputStream is = HostGame.canvas.openStream (url);

            if (is == null)
            {
                System.out.println ("Error Playing sound");
                System.out.println ("Could not find file " + url);
                LevelCanvas.errorLog = "Could not find file " + url;
                return null;
            }

            // Types 1, 2 and 3 match the ids loadPlayer accepts; any other value ends below with
            // null.
            if (fileType == 1)
                pCurrentPlayer = Manager.createPlayer (is, "audio/midi");
            else if (fileType == 2)
                pCurrentPlayer = Manager.createPlayer (is, "audio/wav");
            else if (fileType == 3)
                pCurrentPlayer = Manager.createPlayer (is, "audio/amr");
            else
            {
                System.out.println ("Unknown file format " + fileType + " for file " + url);
                return null;
            }

            // playerUpdate closes a one-shot player at its end, or restarts a looped one
            pCurrentPlayer.addPlayerListener (instance);
            
            // Failures in realize, prefetch and start are swallowed, so a player can be returned
            // and kept as current even if it never began playing.
            try
            {
                pCurrentPlayer.realize();
            }
            catch (Exception ex)
            {
            }

            try
            {
                pCurrentPlayer.prefetch ();
            }
            catch (Exception ex)
            {
            }
            // A loop count of -1 makes the Player repeat indefinitely.
            if(loopOnEnd){
                pCurrentPlayer.setLoopCount( -1 );
            }
            
            setPlayerVolume (pCurrentPlayer, pVolume);

            try{
                pCurrentPlayer.start ();
            }
            catch(Exception ex ){
            }

            return pCurrentPlayer;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
    
    /**
     * Uses the same 1 to 5 volume scaling as setPlayerVolume; tones go through Manager.playTone
     * and never touch pCurrentPlayer.
     */
    private static void playTone (int freq, int time)
    {
        try {
            Manager.playTone(freq, time, pVolume * 100 / 5);
        }
        catch (Exception ex){
            System.out.println ("Can't play tone");
        }
    }
    
    /**
     * Rewinds and restarts the shared player in place, continuing past a failed stop, realize or
     * rewind; only the final start decides the result. With no current player every step falls
     * into its catch and false is returned.
     */
    public static boolean restartPlayer()
    {
        try
        {
            pCurrentPlayer.stop();
        }
        catch (Exception ex)
        {
            System.out.println ("pCurrentPlayer.stop() threw :" + ex.toString ());
        }
        
        try
        {
            pCurrentPlayer.realize();
        }
        catch (Exception ex)
        {
            System.out.println ("realizing caused an exception");
            LevelCanvas.errorLog = "pCurrentPlayer.realize(): " + ex.toString();
        }

        try
        {
            pCurrentPlayer.setMediaTime (0);
        }
        catch (Exception ex)
        {
            LevelCanvas.errorLog = "Error setting media time : " + ex.toString ();
        }

        try
        {
            setPlayerVolume (pCurrentPlayer, pVolume);
            pCurrentPlayer.start ();
            return true;
        }
        catch (Exception ex)
        {
            System.out.println ("starting caused an exception");
            LevelCanvas.errorLog = "pCurrentPlayer.start(): " + ex.toString ();
            return false;
        }
    }

    // return false if the sound was fully stopped
    // return true if the same sound is playing and it doesn't need to be started again
    public boolean stopSound (int newSound)
    {
        loopOnEnd = false; // even if it was true, they've requested it stopped, so we will silence it now
        if (pCurrentPlayer != null)
        {            
            try
            {
                boolean deallocate = false;
                try
                {
                    pCurrentPlayer.stop ();
                }
                catch (Exception ex)
                {
                    System.out.println ("pCurrentPlayer.stop():" + ex.toString ());
                }

                // Same sound again: rewind and restart the existing player instead of rebuilding
                // it; a player already at time 0 skips the rewind.
                if (newSound != -1 && currentSound == newSound)
                {
                    // it's a replay, so rewind it
                    if (pCurrentPlayer.getMediaTime () > 0)
                    {
                        try{
                            pCurrentPlayer.setMediaTime (0);
                            // check getMediaTime to be sure the rewind worked
                            long mediaTime = pCurrentPlayer.getMediaTime ();
                            if (mediaTime != 0)
                                deallocate = true;
                        }
                        catch (MediaException ex)
                        {
                            deallocate = true;
                        }
                        catch(Exception ex )
                        {
                            System.out.println ("setMediaTime(0); caused an exception");
                            LevelCanvas.errorLog = "StopGameSound(): setMediaTime(0); " + ex.toString ();
                        }
                        
                        // A failed rewind discards the player and returns false, so
                        // playSoundWithLoop builds a fresh one.
                        if( deallocate ) {
                            pCurrentPlayer.deallocate ();
                            pCurrentPlayer.close ();
                            pCurrentPlayer = null;
                            return false;
                        }
                    }
                    
                    // just need to restart it
                    setPlayerVolume (pCurrentPlayer, pVolume);
                    pCurrentPlayer.start ();
                    return true;
                }
                
                // Different sound: free and drop the old player. With -1 the player is only
                // stopped and stays current, so currentSound is unchanged and a later request for
                // it rewinds this player.
                if( newSound != -1 ){
                    pCurrentPlayer.deallocate ();

                    pCurrentPlayer.close ();
                    pCurrentPlayer = null;
                }
            }
            catch (Exception ex)
            {
                System.out.println ("Error stopping sound");
                // The error is appended to the log and false is still returned, so the caller goes
                // on to start the new sound.
                LevelCanvas.errorLog += "<E>StopGameSound(" + newSound + ")->" + ex.toString ();
            }
        }
        return false;
    }

    public void playSound (int newSound)
    {
        playSoundWithLoop (newSound, false);
    }

    /**
     * A newSound of -1 only stops the current sound. When sound is disabled the method returns
     * right after recording the request, leaving any current player untouched.
     */
    public void playSoundWithLoop (int newSound, boolean loop)
    {
        requestedSound = newSound;
        loopRequested = loop;
        
        System.out.println( "Play(" + newSound + ");" );

        boolean sameSoundOrEmpty = false;
                        
        if( !pEnabled || pVolume == 0 ) 
            return;
        
        loopOnEnd = loop;
        
        // A direct play request clears any queued sound.
        queuedSound = -1;
        
        try
        {
            sameSoundOrEmpty = stopSound (newSound);
        }
        catch (Exception ex)
        {
            System.out.println ("Exception in stopping sound");
        }

        // A true result means the same sound was rewound and restarted, so no new player is built.
        if (!sameSoundOrEmpty && newSound != -1)
            startSound (newSound, loop);
    }    
    
    /**
     * Looks up the slot and dispatches on its id: 0 plays a tone and returns null, 1 to 3 go to
     * createPlayer, and anything else or an empty slot gives null. An index outside 0 to 23 throws
     * into the catch and is logged.
     */
    public Player loadPlayer (int newSound, boolean loop)
    {        
        try
        {
            if (sounds[newSound] == null)
                return null;
 
            // type 0 is a tone
            if (sounds[newSound].id == 0) 
            {
                // For tones offsetY is passed as the note and offsetX as the duration in
                // milliseconds.
                playTone (sounds[newSound].offsetY, sounds[newSound].offsetX);
                return null;
            }

            if (sounds[newSound].id == 1 || sounds[newSound].id == 2 || sounds[newSound].id == 3)
                return createPlayer (sounds[newSound].text, sounds[newSound].id, loop);
            else
                return null;
        }
        catch (Exception ex)
        {
            LevelCanvas.errorLog = "playing sound e2 - " + ex.toString();
        }

        return null; 
    }

    /**
     * currentSound is recorded even when no player was created, such as for a tone or a missing
     * file.
     */
    public void startSound (int sound, boolean loop)
    {
        soundStopped = false;
        loadPlayer (sound, loop);

        currentSound = sound;        
    }
    
    /**
     * Stores id as the file type and text as the resource path; an index of -1 skips the slot, and
     * soundCount grows even when the store throws.
     */
    public void defineSound (int index, int id, String text)
    {
        if (index == -1)
            return;
        try
        {
            sounds[index] = new TextLabel (id, text);
        }
        catch (Exception ex)
        {
            System.out.println ("Exception CreateSound " + index + " " + id + " " + text);
            System.out.println (ex.toString ());
        }
        soundCount++;        
    }
    
    public static int getRequestedSound ()
    {
        return requestedSound;
    }

    public static boolean isLooping ()
    {
        return loopRequested;
    }
    
    /**
     * Volume on a 1 to 5 scale, applied to each player and tone.
     */
    private static int pVolume = 4;
    private static boolean pEnabled = true;
    
    /**
     * Indexed by the SOUND_ constants; null until the constructor runs.
     */
    public static TextLabel[] sounds = null;
    /**
     * The only player kept; stopSound closes the old one before startSound creates its replacement
     * for a different sound.
     */
    public static Player pCurrentPlayer = null;

    /**
     * Index of the last sound started, compared by stopSound to spot a replay; -1 until the first
     * start.
     */
    public static int currentSound = -1;
    
    public static int queuedSound = -1;
    /**
     * Set per request and read by playerUpdate at the end of media.
     */
    public static boolean loopOnEnd = false;

    public static final int SOUND_JUNGLE_BG = 0;
    public static final int SOUND_BEACH_BG = 1;
    public static final int SOUND_POND_BG = 2;
    public static final int SOUND_SPACE_BG = 3;
    public static final int SOUND_ANIMATION_BG = 4;
    public static final int SOUND_MINI_GAME_BG = 5;
    public static final int SOUND_MINI_GAME_BG_LOSE = 6;
    public static final int SOUND_MINI_GAME_BG_WIN = 7;
    public static final int SOUND_PERFECT_BG = 8;
    public static final int SOUND_TITLE = 9;

    public static final int SOUND_STUCK = 10;
    public static final int SOUND_UHOH = 11;
    public static final int SOUND_MENU = 12;
    public static final int SOUND_BABY = 13;

    public static final int SOUND_EAT_FINAL = 14;
    public static final int SOUND_EAT_01 = 15;
    public static final int SOUND_EAT_02 = 16;
    public static final int SOUND_EAT_03 = 17;
    public static final int SOUND_EAT_04 = 18;
    public static final int SOUND_EAT_05 = 19;
    public static final int SOUND_EAT_06 = 20;
    public static final int SOUND_EAT_07 = 21;
    public static final int SOUND_EAT_08 = 22;
    public static final int SOUND_EAT_BIG = 23;

    /**
     * Length of the sounds table; each SOUND_ constant must stay below it.
     */
    public static final int NUM_SOUNDS = 24;

    /**
     * Set by the constructor and registered as the listener of every created player.
     */
    public static SoundManager instance;
}
