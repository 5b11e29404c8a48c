/*
 * Wraps one Mobile Media API Player loaded from a bundled resource. load() replaces any previous
 * player, realizes the new one and keeps its VolumeControl; play() applies the stored level,
 * prefetches and starts it; release() stops and closes it. ok records whether the last load
 * succeeded, and play() and stop() do nothing when it is false. Media errors are caught and
 * ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	private VolumeControl volume;
	private int volumeLevel;
	private boolean volumeSet = false;
	private boolean ok = true;
	private Player player;
	
	public SoundPlayer()
	{
		volumeLevel = 80;
	}
	
	public void load(String theResource, byte theFormat)
	{
		if (player != null)
		{
			release();
		}
		
		try
		{			
			// Any other format leaves player null, so realize() throws and ok becomes false.
			switch (theFormat)
			{
				case 0:
				
					if (!volumeSet)
					{
						// Loading resets the level to 80 until setVolume() has been called once.
						volumeLevel = 80;
					}
										
					player = Manager.createPlayer(getClass().getResourceAsStream(theResource), "audio/midi");					
					break;
					
				case 1:
				
					if (!volumeSet)
					{
						volumeLevel = 80;
					}
										
					player = Manager.createPlayer(getClass().getResourceAsStream(theResource), "Audio/x-wav");					
					break;					
			}
			
			player.realize();
			volume = (VolumeControl) player.getControl("VolumeControl");
			ok = true;
		}
		catch (MediaException e)
		{
			ok = false;
		}
		catch (Exception e)
		{
			ok = false;
		}
	}
	
	public boolean isReady()
	{
		// Always true after a successful load; the state checks apply only after a failed one.
		if (ok || player == null || player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED)
		{			
			return true;
		}
		
		return false;
	}
	
	public void play(int theRepeat)
	{
		if (!ok || player == null)
		{
			return;
		}
		
		try
		{
			if (volume != null)
			{
				volume.setLevel(volumeLevel);
			}			
			
			if (player.getState() != Player.PREFETCHED)
			{
				player.prefetch();
			}
			
			if (player.getState() == Player.PREFETCHED)
			{
				player.setLoopCount(theRepeat);
				player.start();
			}
		}
		catch (MediaException e)
		{
		}
		catch (Exception e)
		{
		}
	}
	
	public void stop()
	{
		if (!ok || player == null)
		{
			return;
		}
		
		if (player.getState() == Player.STARTED)
		{
			try
			{
				player.stop();
			}
			catch (MediaException e)
			{
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void setVolume(int theLevel)
	{
		try
		{
			volumeSet = true;
			volumeLevel = theLevel;
			
			if (volume != null)
			{
				volume.setLevel(theLevel);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public void release()
	{
		try
		{
			if (player != null)
			{
				stop();
				
				// Waits for the player to leave STARTED before closing it.
				while (player.getState() == Player.STARTED)
				{
				}
				
				player.close();
				player = null;
			}
		}
		catch (Exception e)
		{
		}
	}
}
