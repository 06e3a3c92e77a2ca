/*
 * Plays short WAV clips through one shared Nokia Sound object and controls vibration and
 * backlight. A clip of higher or equal priority cuts off the one playing. pause stops the current
 * clip and vibration and blocks new clips until resume, and soundOn must also be true for anything
 * to play. Clip bytes live in static arrays allocated with fixed lengths when the class loads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class GameEffects {
	/**
	 * Starts true, so no clip plays before the first resume.
	 */
	private volatile boolean isPaused	= true;
	private Sound sound	= null;
	private volatile int currentPriority = 0; // higher priority wins
	public static boolean soundOn = false;

	public static byte[]	SWOOSH_SOUND_BYTES;
	public static byte[]	HIT_SOUND_BYTES;
	public static byte[]	CRYS_SOUND_BYTES;
	public static byte[]	FOOT1_SOUND_BYTES;
	public static byte[]	FOOT2_SOUND_BYTES;
	public static byte[]	FOOT3_SOUND_BYTES;
	public static byte[]	WALL_SOUND_BYTES;
	public static byte[]	SCRO_SOUND_BYTES;

	static {
		SWOOSH_SOUND_BYTES		= new byte[5430];
		HIT_SOUND_BYTES			= new byte[2926];
		CRYS_SOUND_BYTES		= new byte[1138];
		FOOT1_SOUND_BYTES		= new byte[2354];
		FOOT2_SOUND_BYTES		= new byte[2356];
		FOOT3_SOUND_BYTES		= new byte[2358];
		WALL_SOUND_BYTES		= new byte[4812];
		SCRO_SOUND_BYTES		= new byte[3776];
	}
	private synchronized void setIsPaused(boolean value) {
		isPaused	= value;
	}

	void pause() {
		setIsPaused(true);
		if (null != sound) sound.stop();
		DeviceControl.stopVibra();
	}

	void resume() {
		setIsPaused(false);
	}

	private void playSound(int priority, byte[] data) {
		if( isPaused || !soundOn ) return;
		try {
			// A finished or absent sound is replaced at once, whatever the new clip's priority.
			if (null == sound || sound.getState() != Sound.SOUND_PLAYING) {
				sound = new Sound(data, Sound.FORMAT_WAV);
				sound.play(1);
				currentPriority = priority;
			}
			else if (priority >= currentPriority)
			{
				// Interrupts only a clip of equal or lower priority: swoosh (6) cuts off hit (2),
				// but crystal (1) arriving during hit is dropped.
				sound.stop();
				sound.init(data, Sound.FORMAT_WAV);
				sound.play(1);
				currentPriority = priority;		}
		}
		catch (Exception alas) {
			// Resets so that the next clip of any priority can replace whatever state the failure
			// left.
			currentPriority = 0;
		}
	}

	void playHit() {
		playSound(2,HIT_SOUND_BYTES );
	}

	void playSwoosh() {
		playSound(6,SWOOSH_SOUND_BYTES );
	}

	void playDoor() { 
		playSound(4, WALL_SOUND_BYTES );
	}

	void playCrys() {
		playSound(1, CRYS_SOUND_BYTES );
	}

	void playScroll() {
		playSound(5, SCRO_SOUND_BYTES );
	}

	void playFoot( int i ) {
		// Values other than 1 to 3 play nothing.
		switch( i ) {
		case 1:
			playSound(3, FOOT1_SOUND_BYTES );
			break;
		case 2:
			playSound(2, FOOT2_SOUND_BYTES );
			break;
		case 3:
			playSound(1, FOOT3_SOUND_BYTES );
			break;
		}
	}

	Image getGfx(String resourceName) {
		try {
			return Image.createImage(resourceName);
		} 
		catch (IOException eofe) {
			// Callers get null when the image cannot be read.
			return null;
		}
	}
	
	void lightsOn() {
		// Sets light 0 to the full level of 100.
		DeviceControl.setLights( 0 , 100 );
	}
	
}
