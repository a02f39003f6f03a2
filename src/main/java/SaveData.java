import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Named record stores for the saved games and settings, and the game's resources read as data
 * streams. Record ids start at 1. Store failures are swallowed: reads then give null and writes
 * leave the old record.
 */
public final class SaveData
{
	public static boolean exists(String name)
	{
		String[] names = RecordStore.listRecordStores();

		// listRecordStores gives null, not an empty array, when the suite has no stores yet.
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	public static void create(String name)
	{
		try
		{
			// With create set, this makes an empty store or leaves an existing one as it is.
			RecordStore.openRecordStore(name, true).closeRecordStore();
		}
		catch (Exception e) { }
	}

	public static void delete(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) { }
	}

	public static byte[] getRecord(String name, int id)
	{
		try
		{
			// Without create, a missing store throws, so reading never makes one and the result is
			// null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(id);

			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void addRecord(String name, byte[] data)
	{
		try
		{
			// The store is made if missing, and each new record takes the next id, so the first is
			// 1.
			RecordStore store = RecordStore.openRecordStore(name, true);

			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	public static void setRecord(String name, int id, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);

			// An id not yet in the store throws, which is swallowed, so nothing is written.
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	/**
	 * The resource as a data stream, or null where there is none.
	 */
	public static DataInputStream open(String name)
	{
		InputStream stream = SaveData.class.getResourceAsStream(name);

		return stream == null ? null : new DataInputStream(stream);
	}

	/**
	 * Big-endian, as DataOutputStream.writeInt and PNG lengths and CRCs store them.
	 */
	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3)
	{
		// The masks stop sign extension: the bytes 00 00 01 FF give 511, where an unmasked FF
		// would set every high bit.
		return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
	}

	public static byte[] intToBytes(int value)
	{
		// Each cast keeps the low 8 bits, so 511 gives {0, 0, 1, -1}, which bytesToInt turns back
		// into 511.
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}
}
