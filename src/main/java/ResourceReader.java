/*
 * Reads length-prefixed data from one bundled resource at a time and paces frames. openResource
 * must come before the read methods, and each read method returns null if reading fails. Opening
 * sets entryIndex to 0, while closing or reopening resets it to -1. throttleFrame is called with 0
 * at the start of a frame and with a nonzero value at its end.
 */
import java.io.DataInputStream;

class ResourceReader
{
	final static boolean debugLog = false;
	final static boolean checkEnabled = true;

	static boolean useCache = true;
	private long lastTick;
	private long frameStart;
	long frameDelta;
	private DataInputStream stream;
	int entryIndex;

	// A frameTime of 0 marks the frame start; otherwise sleeps so a frame lasts at least 100 ms
	final void throttleFrame(long frameTime)
	{
		long tick = System.currentTimeMillis();
		
		if(frameTime == 0)
		{
			this.frameStart = tick;
		}
		else
		{
			this.frameDelta = tick - this.lastTick;
			this.lastTick = tick;
			// Gives the time left in a 100 ms frame. A frame started at 1000 and ending at 1040
			// sleeps 60 ms, and an overrun gives no sleep.
			tick = this.frameStart + 100L - tick;
			if(tick > 0L)
			{
				try
				{
					Thread.sleep(tick);
				}
				catch(Exception e) { }
			}
		}
	}

	final void closeStream()
	{
		try
		{
			if(this.stream!=null)
			{
				this.stream.close();
				this.stream = null;
				this.entryIndex = -1;
			}
		}
		catch(Exception e){}
	}
	
	final void openResource(String path)
	{
		try
		{
			if(this.stream!=null)
			{
				this.stream.close();
				this.stream = null;
				this.entryIndex = -1;
			}

			if(path==null) return;

			this.stream = new DataInputStream(this.getClass().getResourceAsStream(path));
			this.entryIndex = 0;
		}
		catch(Exception e) { }
	}

	final byte[] readBytes()
	{
		try
		{
			// The format is a 4-byte big-endian length followed by that many bytes.
			int size = this.stream.readInt();
			byte[] buffer = new byte[size];
			this.stream.readFully(buffer);
			return buffer;
		}
		catch(Exception e) { return null; }
	}

	final String[] readStrings()
	{
		try
		{
			// The count is an unsigned 16-bit value, so there are at most 65535 entries, and each
			// string is read with readUTF.
			int count = this.stream.readUnsignedShort();
			String[] result = new String[count];

			for(count = 0; count < result.length; ++count)
				result[count] = this.stream.readUTF();

			return result;
		}
		catch(Exception e) { return null; }
	}

	final byte[][] readByteArrays()
	{
		try
		{
			int count = this.stream.readUnsignedShort();
			byte[][] result = new byte[count][];

			for(count = 0; count < result.length; ++count)
			{
				// Each array has its own unsigned 16-bit length prefix.
				result[count] = new byte[this.stream.readUnsignedShort()];
				this.stream.readFully(result[count]);
			}

			return result;
		}
		catch(Exception e) { return null; }
	}

	final int[] readInts()
	{
		try
		{
			int count = this.stream.readUnsignedShort();
			int[] result = new int[count];

			for(count = 0; count < result.length; ++count)
				result[count] = this.stream.readInt();

			return result;
		}
		catch(Exception e) { return null; }
	}

	final DataInputStream getStream()
	{
		return this.stream;
	}
}
