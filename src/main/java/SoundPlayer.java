/*
 * Plays the game's sounds through the mobile media API and keeps at most one Player open.
 * loadSounds fills slots with either encoded audio bytes or tone parameters and maps sound ids to
 * them. playSound checks the game's sound settings, decides whether the request may replace the
 * playing sound, then starts a Player or plays a tone directly. A device check, run when the
 * shared listener is created, picks the volume steps that setVolume and startPlayer apply.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	/**
	 * Maps a sound id to its slot in soundData, -1 when the id has no sound; loadSounds sizes it
	 * for ids 0 to 3.
	 */
	private static int[] slotBySound = null;

	private static boolean isSonyW910i = false;

	private static boolean isSonyZ750i = false;

	private static boolean isNokia6288 = false;

	private static byte[] volumeTable = {33, 66, 100};

	/**
	 * Stays -1 until setVolume runs; until then startPlayer leaves the player's volume untouched.
	 */
	private static int volumeLevel = -1;

	private static Object[] soundData;

	private static final String[] mimeSubtypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

	private static javax.microedition.media.Player currentPlayer;

	private static volatile int currentSound = -1;

	/**
	 * Creating this in the static initializer runs the constructor's platform check once, when the
	 * class loads.
	 */
	private static final SoundPlayer listener = new SoundPlayer();

	public SoundPlayer()
	{
		try
		{
			String platform;
			if ((platform = System.getProperty("microedition.platform")) == null)
				return;
			platform.toUpperCase().startsWith("SONYERICSSONK770");
			platform.toUpperCase().startsWith("SONYERICSSONK850I");
			isSonyW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
			isSonyZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
			isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");
			if (isSonyW910i || isSonyZ750i)
				volumeTable = new byte[]{55, 75, 99}; 
			if (isNokia6288)
			volumeTable = new byte[]{5, 55, 100}; 
		}
		catch (Exception ignored){}
		
	}

	public static void setVolume(int level)
	{
		// Level 1 picks volumeTable[0] and level 3 the last step; other levels throw. A started
		// player changes at once, and later players get the level in startPlayer.
		volumeLevel = volumeTable[(level - 1)];
		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
		{
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
				volumeControl.setLevel(volumeLevel);
		}
	}

	public static void stopAndWait()
	{
		stopPlayer();
		try
		{
			Thread.sleep(150L);
		}
		catch (Exception ignored){}
	}

	/**
	 * Separate catches let close run even when stop or deallocate fails.
	 */
	private static final void stopPlayer()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (Exception ignored){}
			try
			{
				currentPlayer.deallocate();
			}
			catch (Exception ignored){}
			try
			{
				currentPlayer.close();
			}
			catch (Exception ignored){}
			currentPlayer = null;
		}
		currentSound = -1;
	}

	public static void playSound(int id)
	{
		if (slotBySound == null)
			return;
		if (id < 0 || id >= slotBySound.length)
			return;
		if (slotBySound[id] < 0)
			return;
		byte soundMode;
		// Setting 1 at 0 silences everything; setting 2 at 0 allows only ids 0 to 3, and at 1
		// rejects them.
		if (GMIDlet.getState(1) == 0)
			return;
		if ((soundMode = GMIDlet.getState(2)) == 0 && id > 3)
			return;
		if (soundMode == 1 && id <= 3)
			return;
		// Ids above 3 never interrupt a sound that is still playing, and asking again for the
		// playing slot leaves it running.
		boolean oneShot = (id > 3);
		int slot = slotBySound[id];
		try
		{
			if (currentSound >= 0)
			{
				if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED))
				{
					if (slot == currentSound)
						return;
					if (oneShot)
						return;
					stopPlayer();
				}
				currentSound = -1;
			}
			if (currentPlayer != null)
				stopPlayer();
			if (soundData[slot] instanceof byte[])
			{
				currentPlayer = createPlayer((byte[])soundData[slot]);
				// Ids 0 and 1 loop until stopped; all others play once.
				if (currentPlayer != null)
	                currentPlayer.setLoopCount((id <= 1) ? -1 : 1);
				

				if (startPlayer(currentPlayer))
				{
					currentSound = slot;
				}
				else
				{
					currentSound = -1;
					currentPlayer.removePlayerListener(listener);
					currentPlayer = null;
				}
			}
			else
			{
				short[] toneParams = (short[])soundData[slot];
				// Tones are played directly, without a Player
				try
				{
					Manager.playTone(toneParams[0], toneParams[1], toneParams[2]);
				}
				catch (Exception ignored){}
			}
		}
		catch (Exception ignored)
		{
			return;
		}
	}

	/**
	 * Prefetches, waits 150 ms, applies any chosen volume, starts, and waits again; on any failure
	 * or a null player it detaches the listener, closes the player and returns false.
	 */
	private static boolean startPlayer(javax.microedition.media.Player player)
	{
		try
		{
			if (player != null)
			{
				player.prefetch();
				Thread.sleep(150L);
				VolumeControl volumeControl;
				if (volumeLevel >= 0 && (volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
					volumeControl.setLevel(volumeLevel);
				player.start();
				Thread.sleep(150L);
				return true;
			}
		}
		catch (Exception ignored){}
		if (player != null)
		{
			try
			{
				player.removePlayerListener(listener);
			}
			catch (Exception ignored){}
			try
			{
				player.close();
			}
			catch (Exception ignored){}
		}
		return false;
	}

	// The last byte of the data selects the MIME subtype
	private static final javax.microedition.media.Player createPlayer(byte[] data)
	{
        javax.microedition.media.Player player = null;

        // The stream leaves out the trailing type byte; index 1, for instance, yields audio/x-wav.
        InputStream inputStream = new ByteArrayInputStream(data, 0, data.length - 1);

        try
		{
            player = Manager.createPlayer(inputStream, "audio/" + mimeSubtypes[data[data.length - 1]]);
            player.realize();
            player.addPlayerListener(listener);
        }
		catch (Exception ignored)
		{
            try
			{
                player.close();
                player = null;
            }
			catch (Exception ignored2){ player = null; }
        }
		finally
		{
            try
            { inputStream.close(); }
            catch (IOException ignored2)
            {}
		}

        return player;
	}

	public final static void loadSounds(DataInputStream stream)
	{
		try
		{
			Object sound = null;

			// Layout: a short slot count, then per slot a type byte, either 4 (a short n and n+1
			// bytes, the last being the MIME index) or 5 (note byte, short duration, volume byte),
			// then a short count of id bytes mapped to this slot, then one skipped short. An
			// unknown type ends loading; an error inside a slot moves on to the next.
			soundData = new Object[stream.readShort()];
			slotBySound = new int[4];
			for (int i = 0; i < slotBySound.length; i++)
				slotBySound[i] = -1;
			for (int i = 0; i < soundData.length; i++)
			{
				try
				{
					switch (stream.readByte())
					{
						case 4:
						{
							byte[] soundSample = new byte[stream.readShort() + 1];
							stream.readFully(soundSample);
							sound = soundSample;
							break;
						}
						case 5:
						{
							short[] toneParams = new short[3];
							toneParams[0] = stream.readByte();
							toneParams[1] = stream.readShort();
							toneParams[2] = stream.readByte();
							sound = toneParams;
							break;
						}
						default:
							return;
					}
					int mapLength = stream.readShort();
					soundData[i] = sound;
					while (mapLength-- > 0)
					{
						// A later slot naming the same id overwrites the earlier mapping.
						slotBySound[stream.readByte()] = i;
					}
					stream.readShort();
				}
				catch (Exception ignored){}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrowUnchecked(thrown);
		}
	}

	public final void playerUpdate(javax.microedition.media.Player player, String event, Object data)
	{
		VolumeControl volumeControl;
		// On the two Sony models, any volumeChanged event whose level differs from volumeLevel + 1
		// is answered by setting that level.
		if ((isSonyW910i || isSonyZ750i) && event.equals("volumeChanged") && (volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null && volumeControl.getLevel() != volumeLevel + 1)
			volumeControl.setLevel(volumeLevel + 1);
	}

	// Passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Generic erasure makes the cast unchecked, so the original Throwable is thrown unchanged;
		// the return type lets callers write throw.
		throw (T)thrown;
	}
}
