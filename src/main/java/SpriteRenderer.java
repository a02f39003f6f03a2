/*
 * Keeps the game's images by id and draws them onto the current Graphics with clipping and
 * mirroring. Images come from the packed "/image.dat" file, which starts with a count and an
 * offset table whose last entry is the total data length. When an id has no data there, the image
 * comes from a "/<id>.png" resource instead. recolorImage builds a new image from another by
 * finding the PNG palette chunk in the packed bytes, swapping chosen colours, rewriting that
 * chunk's CRC and decoding the patched bytes into a target id. setGraphics must be called before
 * any draw, since every draw goes through the stored Graphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer
{
	protected Image[] images; // every image the game uses, by id
	private Graphics graphics; // the canvas graphics drawn on
	private int[] offsets; // where each image starts in the packed image data
	private byte[] imageData; // the packed data of all images
	private boolean keepData; // whether the image data stays in memory after an image is made
	private int[] crcTable; //   CRC lookup table 
	private byte[] savedChunk; // the original palette chunk
	private int palettePos; // position of the palette chunk in the image data
	private int paletteLength; // length of the palette chunk

	/**
	 * imageCount fixes how many ids exist; loadOffsets reads only the offset table, leaving the
	 * image bytes unread until loadData.
	 */
	protected SpriteRenderer(short imageCount)
	{
		palettePos = -1;
		images = new Image[imageCount]; 
		loadOffsets();
	}

	private void loadOffsets()
	{
		try
		{
			DataInputStream stream; // the data input stream

			if ((stream = SaveData.open("/image.dat")) != null)
			{
				// The header holds a count n followed by n + 1 offsets, so image i spans
				// offsets[i] up to offsets[i + 1]; for example a count of 2 reads three offsets.
				int length = stream.readInt() + 1;

				offsets = new int[length];
				for (int index = 0; index < length; index++)
					offsets[index] = stream.readInt();
				stream.close();
			}
		}
		catch (Exception e) { }
	}

	public final void loadImage(int index)
	{
		// Uses packed data only for an id inside the table with a non-empty span. For example,
		// with offsets {0, 120, 120}, id 0 is decoded from bytes 0..119, while id 1, of length 0,
		// falls back to "/1.png".
		if (offsets != null && index < offsets.length - 1 && offsets[index + 1] - offsets[index] > 0)
		{
			loadData(); // loads the whole image data into memory

			images[index] = Image.createImage(imageData, offsets[index], offsets[index + 1] - offsets[index]);
			// Unless keepData is set, the whole packed buffer is dropped after each decode and
			// read again on the next load.
			if (!keepData)
				imageData = null;
		}
		else
			try
			{
				images[index] = Image.createImage("/" + index + ".png");
			}
			catch (Exception e) { }
	}

	private Image getImage(int index)
	{
		// Images load lazily on first draw or size query, so a released image comes back when it
		// is next used.
		if (images[index] == null)
			loadImage(index);
		return images[index];
	}

	private int getImageWidth(int index)
	{
		return getImage(index).getWidth();
	}

	private int getImageHeight(int index)
	{
		return getImage(index).getHeight();
	}

	public final void releaseImage(int index)
	{
		images[index] = null;
	}

	public final void releaseAll()
	{
		for (int index = 0; index < images.length; index++)
			images[index] = null;
	}

	protected final void setGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public final void drawImage(int index, int x, int y)
	{
		graphics.drawImage(getImage(index), x, y, 0);
	}

	public final void drawRegionOffset(int index, int x, int y, int w, int h, int ox, int oy)
	{
		setClip(x, y, w, h);
		drawImage(index, x + ox, y + oy);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	public final void resetClip()
	{
		// A 1000 by 1000 clip from the origin serves as the whole screen.
		graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setColorRgb(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	public final void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	public final void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	public final void drawMirroredRegion( int index, int x, int y, int w, int h, int ox, int oy, int mirror)
	{
		int width = getImageWidth(index),
		   height = getImageHeight(index),
		   x2, y2;

		x2 = 0;
		y2 = 0;

		// A negative offset means the frame starts inside the image, so its magnitude becomes the
		// source position; a positive offset starts at the image's left or top edge.
		int srcX = (-ox < 0) ? 0 : -ox; // source position inside the image
		int srcY = (-oy < 0) ? 0 : -oy;

		// The drawn part is cut short where it would run past the image's right or bottom edge.
		int regionWidth = (srcX + w > width) ? width - srcX : w; // size of the part of the image drawn
		int regionHeight = (srcY + h > height) ? height - srcY : h;

		switch (mirror) {
		case 0: // not mirrored
			x2 = x + ox;
			y2 = y + oy;
			break;
		case 1: // mirrored horizontally
			if (ox > 0)
				x2 = x - ox;
			else if (w - ox > width) {
				// When the frame box reaches past the image's right edge, the shorter slice is
				// drawn against the box's right side. For example, image width 40, w 20 and ox -30
				// give srcX 30, regionWidth 10 and x2 = x + 10.
				regionWidth = width + ox;

				x2 = x + w - regionWidth;
			}
			else
				x2 = x;

			if (oy > 0)
				y2 = y + oy;
			else if (h - oy > height) {
				regionHeight = height + oy;

				y2 = y;
			}
			else
				y2 = y;
			break;
		case 2: // mirrored vertically
			// Case 2 applies to y what case 1 applies to x: a positive offset moves up, and a
			// slice cut at the bottom edge sits against the box's bottom.
			if (oy > 0)
				y2 = y - oy;
			else if (h - oy > height) {
				regionHeight = height + oy;

				y2 = y + h - regionHeight;
			}
			else
				y2 = y;

			if (ox > 0)
				x2 = x + ox;
			else if (w - ox > width) {
				regionWidth = width + ox;

				x2 = x;
			}
			else
				x2 = x;
			break;
		}
		// The clip limits drawing to the w by h frame box; case 0 relies on it, since it draws the
		// whole image shifted by the offset.
		setClip(x, y, w, h);

		switch (mirror) { 
		case 0:
			drawImage(index, x2, y2); 
			break;
		case 1:
			graphics.drawRegion(getImage(index), srcX, srcY, regionWidth, regionHeight, Sprite.TRANS_MIRROR, x2, y2, 0);
			break;
		case 2:
			graphics.drawRegion(getImage(index), srcX, srcY, regionWidth, regionHeight, Sprite.TRANS_MIRROR_ROT180, x2, y2, 0);
			break;
		}
		setClip(x, y, w, h);
	}
    public final void drawMirroredImage(int index, int x, int y, int mirror)
	{

		// The caller's clip is saved first, because drawMirroredRegion leaves the clip set to the
		// image box.
		int x2 = graphics.getClipX(), y2 = graphics.getClipY(),
		width = graphics.getClipWidth(), height = graphics.getClipHeight();
		drawMirroredRegion(index, x, y, getImageWidth(index), getImageHeight(index), 0, 0, mirror);
		// restore the previous clip area
		setClip(x2, y2, width, height);
	}

	private void loadData()
	{
		if (imageData == null)
			try
				{
				DataInputStream stream;

				// Re-reads the offset table from the start of the file, then reads all image
				// bytes, whose total size is the last offset.
				int length = (stream = SaveData.open("/image.dat")).readInt() + 1;

				offsets = new int[length]; 
				for (int index = 0; index < length; index++) 
					offsets[index] = stream.readInt(); 

			 imageData = new byte[offsets[length - 1]]; 
			stream.readFully(imageData); 
			stream.close();
			}
			catch (Exception e) { }
	}

	public final void recolorImage(int index, int target, int[] colorOld, int[] colorNew)
	{
		loadData(); 

		// index must have an entry in the offset table; a zero-length span leaves target
		// untouched.
		int offset = offsets[index],
			length = offsets[index + 1] - offsets[index];
		
		if (length == 0) 
			return;

		// The original palette chunk is saved before patching so it can be put back when the
		// buffer is kept.
		extractChunk(offset, length); 
			replacePalette(colorOld, colorNew); 

	  
		try
		{
			// The patched bytes are decoded into target, and images[index] is left as it was.
			images[target] = Image.createImage(imageData, offset, length); 
		}
		catch (Exception e) { }

		if (!keepData) 
			imageData = null; 
		else // restore the original palette chunk
		{
			// paletteLength + 8 covers the chunk type, the palette data and the CRC.
			System.arraycopy(savedChunk, 0, imageData, palettePos, paletteLength + 8);
		}

		savedChunk = null;
	}

	private void replacePalette(int[] colorOld, int[] colorNew)
	{
		// With no palette chunk found, the image is decoded with its colours unchanged.
		if (palettePos == -1) 
			return;

		int i, length = colorOld.length, pos; 
		for (i = 0; i < length;  i++) 
		{
			// Palette entries are 3 bytes of red, green and blue after the 4-byte chunk type, and
			// each old colour replaces only its first matching entry. For example, colour 0x102030
			// matches the bytes 0x10, 0x20, 0x30.
			for (pos = palettePos + 4; pos < paletteLength + palettePos + 4; pos += 3) 
			{
				if ((imageData[pos] & 0xFF) == ((colorOld[i] >> 16) & 0xFF)
				&& (imageData[pos + 1] & 0xFF) == ((colorOld[i] >> 8) & 0xFF)
				&& (imageData[pos + 2] & 0xFF) == (colorOld[i] & 0xFF))
				{
					imageData[pos] = (byte)((colorNew[i] >> 16) & 0xFF); 
					imageData[pos + 1] = (byte)((colorNew[i] >> 8) & 0xFF); 
					imageData[pos + 2] = (byte)(colorNew[i] & 0xFF);
					break; 
				}
			}
		}
		// The CRC covers the chunk type and data, paletteLength + 4 bytes, as a PNG decoder
		// checks.
		writeCrc(imageData, palettePos, paletteLength + 4); 
	}

	private void extractChunk(int offset, int length)
	{
		// Only the given image's span is searched, so a palette in a neighbouring image is never
		// matched.
		palettePos = indexOf(imageData, offset, length, new byte[] {'P', 'L', 'T', 'E'});

		if (palettePos != -1)
		{
			// the chunk's length is stored in the 4 bytes before it
			paletteLength = SaveData.bytesToInt(imageData[palettePos - 4],
				imageData[palettePos - 3], 
				imageData[palettePos - 2],
				imageData[palettePos - 1]
			);

			savedChunk = new byte[paletteLength + 8];

			System.arraycopy(imageData, palettePos, savedChunk, 0, paletteLength + 8);
		}
	}

	private void writeCrc(byte[] data, int offset, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];

			// Builds the reflected CRC-32 lookup table once and reuses it.
			for (int n = 0; n < 256; n++) 
			{
				int c = n,
				k = 8;

				while (--k >= 0) 
					c = ((c & 1) != 0) ? 0xEDB88320 ^ (c >>> 1) : c >>> 1; 
				crcTable[n] = c;
			}
		}
		// Starts at all ones and is inverted at the end, as CRC-32 requires.
		int crc = 0xFFFFFFFF; // CRC 

		// After the loop, offset points just past the covered bytes and length is -1, so offset +
		// length + 1 is the first byte after them, where the CRC is written.
		while (--length >= 0) 
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8); 

		// write the CRC right after the data it covers
		System.arraycopy(SaveData.intToBytes(crc ^ 0xFFFFFFFF), 0, data, offset + length + 1, 4); 
	}

	private static int indexOf(byte[] src, int offset, int length, byte[] pattern)
	{
		// Starting positions stop before scanRange, so for offset 8, length 100 and a 4-byte
		// pattern, positions 8 to 103 are tried; only the first four pattern bytes are compared.
		int pos, scanRange = length + offset - pattern.length;

		// look for the pattern in the byte array
		for (pos = offset;
		pos < scanRange;
		pos++)
		{
			if (src[pos] == pattern[0] // first byte matches
				&& src[pos + 1] == pattern[1] // second byte matches
				&& src[pos + 2] == pattern[2] // third byte matches
				&& src[pos + 3] == pattern[3]) // fourth byte matches
				return pos;
		}
		return -1; // pattern not found
	}
}
