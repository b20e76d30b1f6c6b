package brirolio;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Maneja todas las operaciones de sonidos y midis del juego
 */
class SoundPlayer {

	///### Static Fields ###///
	public static byte midiCount;
	private static int amrCount;
	private static int trackCount;
	private static String pathPrefix;
	//variables
	//midis disponibles
	private static String[] midiNames;
	private static String[] amrNames;
	//mid disponible en ese momento
	private static byte currentAmr= 0;

	private static byte currentMidi= 0;

	private static boolean midiPlaying;

	// The sound player (JSR 135)
	public static Player player;

	public static boolean playing = true;
	/**
	 * Flags for track looping
	 */
	private static boolean []loopFlags;
	//constructor
	public SoundPlayer(String[] midiList, String[] amrList, boolean[] loopTypes, String prefix)
	{
		midiNames= midiList;
		amrNames= amrList;
		loopFlags= loopTypes;
		pathPrefix = prefix;

		midiCount= (byte)midiNames.length;
		amrCount = amrNames.length;

		// Track indices run through the midis first, then the amrs. With 3 midis and 2 amrs, index
		// 4 plays amr 1.
		trackCount = midiCount + amrCount;
		currentMidi= 0;
		currentAmr= 0;
	}
	//metodo de playeo extendido, para todos los midis
	public final void play( byte idx, int loop )
	{
		// Index 100 always stops playback, whatever the range or sound flag.
		if(idx==100){
			stopAll();
		} else if( ( idx > -1) && ( idx < trackCount ) && PMIDlet.savedFlags[0])
		{
			try {
				//si es de audio Midi
				if(idx<midiCount) {
					playMidi(idx, loop);
				} else {
					playAmr((byte)(idx - midiCount));
				}
			} catch (Exception e) {
				//	Si hay un error, simplemente no suena música
			}
		}
	}


	/**
	 * Play a track without looping.
	 * @param idx The track index.
	 */
	public final void playTrack(byte idx)
	{
		play(idx, 1);
	}

	//metodo para tirar los amr
	public final void playAmr(byte idx)
	{
		if (PMIDlet.savedFlags[0]) {
			try{
				if (player != null) {
					player.stop();
					player.deallocate();
					player.close();
				}
				player= null;
				System.gc();

				player= Manager.createPlayer(getClass().getResourceAsStream(pathPrefix + amrNames[ idx ] + ".amr"), "audio/amr");
				player.realize();
			}catch(MediaException _e){
			}catch(Exception e){
			}
		}
		// Runs even when the sound flag is off. A null player throws here and is silently ignored.
		try {
			// loopFlags is indexed by amr number, not track index. A non-looping amr that is
			// already playing is not restarted.
			if(loopFlags[idx] || player.getState() != Player.STARTED) {
				player.start();
				currentAmr = idx;
				midiPlaying= false;
			}
		} catch (Exception e) {
			//If there is an error, the sound will just not play
		}
	}


	public final void playMidi( byte idx, int loop )
	{
		int loopCount = 1;
		// loop 0 plays forever (-1); any other value plays once.
		if (loop == 0){
			loopCount=-1;
		}
		System.out. println("tira m\u00fasic1");

		try{
			// On the first call player is null, so this throws. The exception is logged and a new
			// player is still created.
			player.deallocate();
			player.close();
		}catch(Exception _e){
			System.out. println("error de midi "+_e);
		}

		try
		{
			player= null;
			System.gc();
			player= Manager.createPlayer( getClass().getResourceAsStream( pathPrefix + midiNames[ idx ] + ".mid" ), "audio/midi" );

			player.realize();
		}
		catch ( MediaException _e )
		{
			System.out. println("media error: "+_e);
		}
		catch( Exception _ee )
		{
			System.out. println("exception error : "+_ee);
		}


		// Here, we configure and start the player.
		try
		{
			// If creation failed, player is null here and the exception is only logged.
			player.prefetch();
			player.setLoopCount(loopCount);

			player.start();
			System.out. println("tira music");
			playing=true;
			currentMidi= idx;
			midiPlaying= true;
		}
		catch ( MediaException _e )
		{
			System.out. println("error de media"+_e);
		}
		catch( Exception _ee )
		{
			System.out. println("error de midi "+_ee);
		}
	}

	/**
	 * Checks first if there is a player to be stopped
	 */
	public final static void stopIfActive()
	{
		if (player !=null)
			stopAll();
	}

	/**
	 * Finally get to stop the Midi
	 */
	public final static void stopAll()
	{
		try{
			if (player !=null)
				player.stop();
		}catch (MediaException _e){
		}
		// Cleared even if stop() threw.
		playing = false;
	}
}
