import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
	protected Image[] images; //  table untuk semua pengaturan sprite yang digunakan untuk permainan ini
	private Graphics graphics; //  Graphics untuk kanvas game untuk menggambar
	private int[] offsets; //   table offset untuk semua sprite dalam satu gambar terpadu dari semua sprite yang digunakan untuk permainan ini
	private byte[] imageData; //   Data gambar dari semua pengaturan sprite
	private boolean keepData; //   apakah data gambar tetap disimpan di memori setelah gambar dibuat
	private int[] crcTable; //   CRC lookup table 
	private byte[] savedChunk; //   The segmen data asli 
	private int dataPos; //  Posisi segmen data dalam gambar data 
	private int dataLength; // Panjang segmen data 

	protected SpriteRenderer(short length)
	{
		dataPos = -1;
		images = new Image[length]; 
		loadOffsets();
	}

	private void loadOffsets()
	{
		try
		{
			DataInputStream stream; //   aliran masukan data 

			if ((stream = SaveData.open("/image.dat")) != null)
			{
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
		if (offsets != null && index < offsets.length - 1 && offsets[index + 1] - offsets[index] > 0)
		{
			loadData(); // Memuat seluruh data gambar ke dalam memori

			images[index] = Image.createImage(imageData, offsets[index], offsets[index + 1] - offsets[index]);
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

	public final void releaseImage(int length)
	{
		images[length] = null;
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
		//   gambar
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

	public final void drawAnchoredRegion( int index, int x, int y, int w, int h, int ox, int oy, int anchor)
	{
		int width = getImageWidth(index),
		   height = getImageHeight(index),
		   x2, y2;

		x2 = 0;
		y2 = 0;

		int srcX = (-ox < 0) ? 0 : -ox; // posisi sumber di dalam gambar
		int srcY = (-oy < 0) ? 0 : -oy;

		int regionWidth = (srcX + w > width) ? width - srcX : w; // ukuran bagian gambar yang digambar
		int regionHeight = (srcY + h > height) ? height - srcY : h;

		switch (anchor) {
		case 0: // tanpa pencerminan
			x2 = x + ox;
			y2 = y + oy;
			break;
		case 1: // dicerminkan secara horizontal
			if (ox > 0)
				x2 = x - ox;
			else if (w - ox > width) {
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
		case 2: // dicerminkan secara vertikal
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
		setClip(x, y, w, h);

		switch (anchor) { 
		case 0:
			drawImage(index, x2, y2); 
			break;
		case 1:
			graphics.drawRegion(getImage(index), srcX, srcY, regionWidth, regionHeight, 2, x2, y2, 0);
			break;
		case 2:
			graphics.drawRegion(getImage(index), srcX, srcY, regionWidth, regionHeight, 1, x2, y2, 0);
			break;
		}
		setClip(x, y, w, h);
	}
    public final void drawClippedImage(int index, int x, int y, int anchor)
	{

		int x2 = graphics.getClipX(), y2 = graphics.getClipY(),
		width = graphics.getClipWidth(), height = graphics.getClipHeight();
		drawAnchoredRegion(index, x, y, getImageWidth(index), getImageHeight(index), 0, 0, anchor);
		// kembalikan area klip sebelumnya
		setClip(x2, y2, width, height);
	}

	private void loadData()
	{
		if (imageData == null)
			try
				{
				DataInputStream stream;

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

	public final void recolorImage(int index, int key, int[] colorOld, int[] colorNew)
	{
		loadData(); 

		int offset = offsets[index],
			length = offsets[index + 1] - offsets[index];
		
		if (length == 0) 
			return;

		extractChunk(offset, length); 
			replacePalette(colorOld, colorNew); 

	  
		try
		{
			images[key] = Image.createImage(imageData, offset, length); 
		}
		catch (Exception e) { }

		if (!keepData) 
			imageData = null; 
		else // pulihkan segmen data asli
		{
			System.arraycopy(savedChunk, 0, imageData, dataPos, dataLength + 8);
		}

		savedChunk = null;
	}

	private void replacePalette(int[] colorOld, int[] colorNew)
	{
		if (dataPos == -1) 
			return;

		int i, length = colorOld.length, pos; 
		for (i = 0; i < length;  i++) 
		{
			for (pos = dataPos + 4; pos < dataLength + dataPos + 4; pos += 3) 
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
		writeCrc(imageData, dataPos, dataLength + 4); 
	}

	private void extractChunk(int offset, int length)
	{
		dataPos = indexOf(imageData, offset, length, new byte[] {'P', 'L', 'T', 'E'});

		if (dataPos != -1)
		{
			// panjang segmen disimpan dalam 4 byte sebelum posisinya
			dataLength = SaveData.bytesToInt(imageData[dataPos - 4],
				imageData[dataPos - 3], 
				imageData[dataPos - 2],
				imageData[dataPos - 1]
			);

			savedChunk = new byte[dataLength + 8];

			System.arraycopy(imageData, dataPos, savedChunk, 0, dataLength + 8);
		}
	}

	private void writeCrc(byte[] data, int offset, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];

			for (int n = 0; n < 256; n++) 
			{
				int c = n,
				k = 8;

				while (--k >= 0) 
					c = ((c & 1) != 0) ? 0xEDB88320 ^ (c >>> 1) : c >>> 1; 
				crcTable[n] = c;
			}
		}
		int crc = 0xFFFFFFFF; // CRC 

		while (--length >= 0) 
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8); 

		// tulis CRC tepat setelah data yang dihitung
		System.arraycopy(SaveData.intToBytes(crc ^ 0xFFFFFFFF), 0, data, offset + length + 1, 4); 
	}

	private static int indexOf(byte[] src, int offset, int length, byte[] pattern)
	{
		int pos, scanRange = length + offset - pattern.length;

		// loop untuk memeriksa apakah polanya benar-benar ada dalam array byte
		for (pos = offset;
		pos < scanRange;
		pos++)
		{
			if (src[pos] == pattern[0] // byte pertama cocok dengan pola 
				&& src[pos + 1] == pattern[1] // byte kedua cocok dengan pola 
				&& src[pos + 2] == pattern[2] // byte ketiga cocok dengan pola 
				&& src[pos + 3] == pattern[3]) // byte keempat cocok dengan pola 
				return pos;
		}
		return -1; // pola tidak ditemukan 
	}
}
