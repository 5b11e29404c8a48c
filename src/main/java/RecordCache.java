import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordCache
{
	public static byte[][] records = null;
	private static RecordStore store = null;
	
	private static void ensureLoaded()
	{
		if (records == null)
		{
			records = new byte[114][];
			try
			{
				if (store == null)
				{
					store = RecordStore.openRecordStore("DIRTRACERS", true);
					if (store.getNumRecords() == 0) // First time
					{
						records[ReplayIndex] = RecordCache.myName.getBytes();
				
						records[RecordI.Config] = new byte[1];
						RecordCache.saveInt(RecordI.Config, (GameScreen.width > 160 ? 2 : 0), false);
				
						for(int i=0; i<48; i++)
						{
							records[RecordI.BestTimeLap+i] = new byte[4];
							RecordCache.saveInt(RecordI.BestTimeLap+i, 24000, false); 
						}
						
						for(int i=0; i<48; i++)
						{
							records[RecordI.BestTimeLevel+i] = new byte[4];
							RecordCache.saveInt(RecordI.BestTimeLevel+i, 120000, false);
						}
						
						
						records[RecordI.TotalTime] = new byte[4];
						RecordCache.saveInt(RecordI.TotalTime, 0, false);
						
						records[RecordI.TotalRaces] = new byte[4];
						RecordCache.saveInt(RecordI.TotalRaces, 0, false);
						
						records[RecordI.Speed] = new byte[4];
						RecordCache.saveInt(RecordI.Speed, 0, false);
						
						records[RecordI.TotalLaps] = new byte[4];
						RecordCache.saveInt(RecordI.TotalLaps, 4, false);
						
						records[RecordI.Stats] = new byte[4];
						RecordCache.saveInt(RecordI.Stats, 0, false);
						
						records[RecordI.Difficulty] = new byte[1];
						RecordCache.saveInt(RecordI.Difficulty, 0, false);
						
						records[RecordI.LastLevel] = new byte[1];
						RecordCache.saveInt(RecordI.LastLevel, 0, false);

						records[RecordI.AutoGear] = new byte[1];
						RecordCache.saveInt(RecordI.AutoGear, 1, false);

						records[RecordI.LastTrack] = new byte[1];
						RecordCache.saveInt(RecordI.LastTrack, 0, false);
						
						records[RecordI.GameIsOn] = new byte[1];
						RecordCache.saveInt(RecordI.GameIsOn, 0, false);
						
						records[RecordI.Died] = new byte[1];
						RecordCache.saveInt(RecordI.Died, 0, false);
						
						records[RecordI.IsLoaded] = new byte[1];
						RecordCache.saveInt(RecordI.IsLoaded, 0, false);

						records[RecordI.IsProper] = new byte[1];
						RecordCache.saveInt(RecordI.IsProper, 0, false);
						
						records[RecordI.ShownWarned] = new byte[1];
						RecordCache.saveInt(RecordI.ShownWarned, 0, false);

						records[RecordI.ExtraFlag] = new byte[1];
						RecordCache.saveInt(RecordI.ExtraFlag, 0, false);

						for (int i = 1; i < records.length; i++)
						{
							store.addRecord(records[i], 0, records[i].length);
						}

					}
					else
					{
						for (int i = 1; i < records.length; i++)
						{
							records[i] = store.getRecord(i);
						}
					}
					store.closeRecordStore();
					store = null;
				}
			}
			catch (RecordStoreException rse)
			{
			}
		}
	}
	
	public static void saveInt(int index, int value, boolean commit)
	{
		try
		{
			ensureLoaded();
			byte[] b = new byte[4];
			b[0] = (byte)((value >>   0) & 0xff);
			b[1] = (byte)((value >>   8) & 0xff);
			b[2] = (byte)((value >>  16) & 0xff);
			b[3] = (byte)((value >>  24) & 0xff);
			records[index] = b;
			
			if (commit)
			{
				store = RecordStore.openRecordStore("DIRTRACERS", false);
				store.setRecord(index, b, 0, 4);
				store.closeRecordStore();
				store = null;
			}

		}
		catch (Exception e)
		{
		}
	}
	
	public static void saveString(int index, String value)
	{
		try
		{
			ensureLoaded();
			records[index] = value.getBytes();
	
			store = RecordStore.openRecordStore("DIRTRACERS", false);
			store.setRecord(index, records[index], 0, records[index].length);
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
		}
	}
	
	public static String loadString(int index, String defaultValue)
	{
		String value = defaultValue;

		try
		{
			ensureLoaded();
			byte[] b = records[index];
			value = new String(b);
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static int loadInt(int index)
	{
		int value = 0;
        int k = 0;
		byte[] b;
		
		try
		{
			ensureLoaded();
			b = records[index];

			for (int j = 0; j < b.length; j++)
			{
				value += (b[j] & 0xff) << k;
				k += 8;
			}
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static int loadSpeed()
	{
		return loadInt(RecordI.Speed);
	}
	
	public static void updateFlags(int value)
	{
		saveInt(RecordI.Speed, value, false);
				
		// Merge value into the stored flags (not committed)
		int oldFlags = loadInt(RecordI.Stats); 
		int newFlags = oldFlags | value;
		
		saveInt(RecordI.Stats, newFlags, false);
		
		GameScreen.showNewRecord = (oldFlags < newFlags);		
	}
	
	public static void saveFlags()
	{
		saveInt(RecordI.Stats, loadInt(RecordI.Stats), true);
	}
	
	public static int loadCounter()
	{
		return loadInt(RecordI.TotalTime);
	}
	
	public static void saveCounter(int value)
	{
		saveInt(RecordI.TotalTime, value, false);
	}
	
	public static void flushCounter()
	{
		saveInt(RecordI.TotalTime, loadInt(RecordI.TotalTime), true);
	}
	
	public static int minLevel(int track)
	{
		int minLevel = loadInt(RecordI.BestTimeLap+track);
		
		for (int i = 1; i < 3; i++)
		{
			if (loadInt(RecordI.BestTimeLap+i*GameScreen.maxTracks+track) < minLevel)
				minLevel = loadInt(RecordI.BestTimeLap+i*GameScreen.maxTracks+track);
		}
		
		return minLevel;
	}
	
	public static int loadLevelTime(byte level, int track)
	{
		return loadInt(RecordI.BestTimeLevel+(byte)(level*GameScreen.maxTracks)+track);
	}
	
	public static void saveLevelTime(int level, int track, int value)
	{
		saveInt(RecordI.BestTimeLevel+level*GameScreen.maxTracks+track, value, true);
	}
	
	public static int loadLapTime(byte level, int track)
	{
		return loadInt(RecordI.BestTimeLap+(byte)(level*GameScreen.maxTracks)+track);
	}
	
	public static void saveLapTime(int level, int track, int value)
	{
		saveInt(RecordI.BestTimeLap+level*GameScreen.maxTracks+track, value, false);
	}
	
	public static void persistLap(int level, int track)
	{
		saveInt(RecordI.BestTimeLap+level*GameScreen.maxTracks+track, loadInt(RecordI.BestTimeLap+level*GameScreen.maxTracks+track), true);
	}
	
	static final String myName = "SampleStudio";
	static final int ReplayIndex						= 1;
	static final int PositionIndex 						= ReplayIndex + 1;
}

class RecordI
{
	static final int BestTimeLap 						= RecordCache.PositionIndex + 1;
	static final int BestTimeLevel 						= BestTimeLap + 48;
	
	static final int Config 							= RecordCache.PositionIndex;
	
	static final int TotalTime		 					= BestTimeLevel + 48;
	static final int TotalRaces		 					= TotalTime + 1;
	static final int Speed		 						= TotalRaces + 1;
	static final int TotalLaps			 				= Speed + 1;
	
	static final int Stats		 						= TotalLaps + 1;
	static final int Difficulty		 					= Stats + 1;
	static final int LastLevel		 					= Difficulty + 1;
	static final int AutoGear		 					= LastLevel + 2;
	static final int LastTrack		 					= LastLevel + 1;
	static final int GameIsOn		 					= AutoGear + 1;
	static final int Died								= GameIsOn + 1;
	static final int IsLoaded		 					= Died + 1;
	static final int IsProper		 					= IsLoaded + 1;
	static final int ShownWarned		 				= IsProper + 1;
	static final int ExtraFlag		 					= ShownWarned + 1;
}
