/*
 * Caches the game's saved values in memory, one byte array per slot, backed by a MIDP RecordStore
 * whose record IDs equal the slot indices. The first read or write calls ensureLoaded, which
 * either writes defaults into a new store or reads every record, and later reads come from the
 * cache. Integers are kept little-endian in four bytes. Writes with commit false change only the
 * cache, so callers persist them later through the commit helpers.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordCache
{
	/**
	 * Slot 0 is unused; slots 1 to 113 hold the records with the same IDs.
	 */
	public static byte[][] records = null;
	private static RecordStore store = null;
	
	private static void ensureLoaded()
	{
		if (records == null)
		{
			// records is set before the defaults are written, so the nested saveInt calls find it
			// non-null and return from ensureLoaded at once.
			records = new byte[114][];
			// A RecordStoreException is swallowed, leaving unfilled slots null; loadInt then
			// yields 0 for them and loadString its default.
			try
			{
				if (store == null)
				{
					store = RecordStore.openRecordStore("DIRTRACERS", true);
					if (store.getNumRecords() == 0) // First time
					{
						records[NameIndex] = RecordCache.defaultName.getBytes();
				
						records[RecordI.Settings] = new byte[1];
						// saveInt replaces each freshly allocated array with a four-byte one, so
						// every integer slot ends up four bytes long.
						RecordCache.saveInt(RecordI.Settings, (GameScreen.width > 160 ? 2 : 0), false);
				
						for(int i=0; i<48; i++)
						{
							records[RecordI.BestTimeLap+i] = new byte[4];
							RecordCache.saveInt(RecordI.BestTimeLap+i, 24000, false); 
						}
						
						for(int i=0; i<48; i++)
						{
							records[RecordI.BestTimeRace+i] = new byte[4];
							RecordCache.saveInt(RecordI.BestTimeRace+i, 120000, false);
						}
						
						
						records[RecordI.PendingRecords] = new byte[4];
						RecordCache.saveInt(RecordI.PendingRecords, 0, false);
						
						records[RecordI.TotalRaces] = new byte[4];
						RecordCache.saveInt(RecordI.TotalRaces, 0, false);
						
						records[RecordI.PendingAchievements] = new byte[4];
						RecordCache.saveInt(RecordI.PendingAchievements, 0, false);
						
						records[RecordI.UnlockedTracks] = new byte[4];
						RecordCache.saveInt(RecordI.UnlockedTracks, 4, false);
						
						records[RecordI.Achievements] = new byte[4];
						RecordCache.saveInt(RecordI.Achievements, 0, false);
						
						records[RecordI.Difficulty] = new byte[1];
						RecordCache.saveInt(RecordI.Difficulty, 0, false);
						
						records[RecordI.WinStreak] = new byte[1];
						RecordCache.saveInt(RecordI.WinStreak, 0, false);

						records[RecordI.SavedTrack] = new byte[1];
						RecordCache.saveInt(RecordI.SavedTrack, 1, false);

						records[RecordI.SavedCup] = new byte[1];
						RecordCache.saveInt(RecordI.SavedCup, 0, false);
						
						records[RecordI.SavedEngine] = new byte[1];
						RecordCache.saveInt(RecordI.SavedEngine, 0, false);
						
						records[RecordI.SavedHelmet] = new byte[1];
						RecordCache.saveInt(RecordI.SavedHelmet, 0, false);
						
						records[RecordI.CupPoints] = new byte[1];
						RecordCache.saveInt(RecordI.CupPoints, 0, false);

						records[RecordI.CupPoints1] = new byte[1];
						RecordCache.saveInt(RecordI.CupPoints1, 0, false);
						
						records[RecordI.CupPoints2] = new byte[1];
						RecordCache.saveInt(RecordI.CupPoints2, 0, false);

						records[RecordI.CupPoints3] = new byte[1];
						RecordCache.saveInt(RecordI.CupPoints3, 0, false);

						// A new RecordStore numbers records from 1, so adding in slot order gives
						// record i the ID i.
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
					// The store is closed after loading and reopened for each committed write.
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
			// Example: 24000 is stored as the bytes 0xC0, 0x5D, 0, 0.
			byte[] b = new byte[4];
			b[0] = (byte)((value >>   0) & 0xff);
			b[1] = (byte)((value >>   8) & 0xff);
			b[2] = (byte)((value >>  16) & 0xff);
			b[3] = (byte)((value >>  24) & 0xff);
			records[index] = b;
			
			if (commit)
			{
				// A commit writes only this slot, to the record whose ID is index; errors are
				// ignored and the cached value stays.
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
			// Strings are always committed at once.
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
				// Bytes are summed little-endian, so one-byte and four-byte slots decode alike.
				value += (b[j] & 0xff) << k;
				k += 8;
			}
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public static int loadPendingAchievements()
	{
		return loadInt(RecordI.PendingAchievements);
	}
	
	public static void setPendingAchievements(int value)
	{
		saveInt(RecordI.PendingAchievements, value, false);
				
		// Merge value into the stored flags (not committed)
		int oldFlags = loadInt(RecordI.Achievements); 
		// Example: old flags 0b0101 with value 0b0010 give 0b0111, so showNewRecord becomes true;
		// a value of 0b0100 adds nothing and it becomes false.
		int newFlags = oldFlags | value;
		
		saveInt(RecordI.Achievements, newFlags, false);
		
		GameScreen.showNewRecord = (oldFlags < newFlags);		
	}
	
	public static void saveAchievements()
	{
		// Commits the cached achievement flags that setPendingAchievements merged without
		// committing.
		saveInt(RecordI.Achievements, loadInt(RecordI.Achievements), true);
	}
	
	public static int loadPendingRecords()
	{
		return loadInt(RecordI.PendingRecords);
	}
	
	public static void savePendingRecords(int value)
	{
		saveInt(RecordI.PendingRecords, value, false);
	}
	
	public static void flushPendingRecords()
	{
		// Commits the cached pending-records value that savePendingRecords left uncommitted.
		saveInt(RecordI.PendingRecords, loadInt(RecordI.PendingRecords), true);
	}
	
	public static int bestLap(int track)
	{
		// Lap times sit at BestTimeLap + level * GameScreen.maxTracks + track; this returns the
		// lowest of the three levels for one track.
		int best = loadInt(RecordI.BestTimeLap+track);
		
		for (int i = 1; i < 3; i++)
		{
			if (loadInt(RecordI.BestTimeLap+i*GameScreen.maxTracks+track) < best)
				best = loadInt(RecordI.BestTimeLap+i*GameScreen.maxTracks+track);
		}
		
		return best;
	}
	
	public static int loadRaceTime(byte level, int track)
	{
		// The level offset is narrowed to byte before the base and track are added.
		return loadInt(RecordI.BestTimeRace+(byte)(level*GameScreen.maxTracks)+track);
	}
	
	public static void saveRaceTime(int level, int track, int value)
	{
		// Race times are committed at once, while saveLapTime only caches and persistLap commits
		// later.
		saveInt(RecordI.BestTimeRace+level*GameScreen.maxTracks+track, value, true);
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
	
	static final String defaultName = "SampleStudio";
	/**
	 * Slot 1 holds the player name and slot 2 the settings value.
	 */
	static final int NameIndex								= 1;
	static final int SettingsIndex							= NameIndex + 1;
}

/**
 * Slot layout after name and settings: 48 lap times from slot 3, 48 race times from 51, then
 * single values from 99 to 113.
 */
class RecordI
{
	static final int BestTimeLap							= RecordCache.SettingsIndex + 1;
	static final int BestTimeRace							= BestTimeLap + 48;
	
	static final int Settings								= RecordCache.SettingsIndex;
	
	static final int PendingRecords							= BestTimeRace + 48;
	static final int TotalRaces								= PendingRecords + 1;
	static final int PendingAchievements					= TotalRaces + 1;
	static final int UnlockedTracks							= PendingAchievements + 1;
	
	static final int Achievements							= UnlockedTracks + 1;
	static final int Difficulty								= Achievements + 1;
	static final int WinStreak								= Difficulty + 1;
	static final int SavedTrack								= WinStreak + 2;
	/**
	 * SavedCup takes slot 106 and SavedTrack 107, which keeps the slots contiguous up to
	 * CupPoints3 at 113.
	 */
	static final int SavedCup								= WinStreak + 1;
	static final int SavedEngine							= SavedTrack + 1;
	static final int SavedHelmet							= SavedEngine + 1;
	static final int CupPoints								= SavedHelmet + 1;
	static final int CupPoints1								= CupPoints + 1;
	static final int CupPoints2								= CupPoints1 + 1;
	static final int CupPoints3								= CupPoints2 + 1;
}
