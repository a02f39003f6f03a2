/*
 * Holds fixed sprite-frame and image-size tables read from "/table.dat" when the class is first
 * used, and drives scene loading into a SpriteRenderer. Each call to loadScene handles one load
 * step, chosen by MainGame.loadStep and MainGame.loadingScene. Step 0 drops cached images, and
 * step 1 loads or recolours the images a scene needs. Every call advances loadStep and clears
 * MainGame.loading once loadSteps is reached. drawSprite uses the frame table to turn a frame
 * number into a clipped, possibly mirrored draw of part of an image.
 */
import java.io.DataInputStream;

public final class SceneTable
{
	public static final short[] imageWidths = new short[75];
	/**
	 * Six parallel frame tables indexed by frame number 0..25 (source image id, mirror flags, draw
	 * offset and clip size); imageHeights is a separate per-image table.
	 */
	public static final byte
 	spriteIndex[] = new byte[26]
	, spriteMirror[] = new byte[26]
	, offsetX[] = new byte[26]
	, offsetY[] = new byte[26]
	, width[] = new byte[26]
	, height[] = new byte[26]
	, imageHeights[] = new byte[75];
	/**
	 * Runs once when the class is initialised, so the tables are filled before any member is used.
	 */
	static
	{
		loadTables();
	}
	private static void loadTables()
	{
		int index;
		DataInputStream stream = SaveData.open("/table.dat");

		// Any read failure is swallowed, leaving the unread entries at their default zero.
		try
		{
			// The file holds 26 six-byte frame records, then 75 big-endian shorts of image widths,
			// then 75 bytes of image heights; the read order must match this layout exactly.
			for (index = 0; index < 26; index++)
			{
				spriteIndex[index] = stream.readByte();
				spriteMirror[index] = stream.readByte();
				offsetX[index] = stream.readByte();
				offsetY[index] = stream.readByte();
				width[index] = stream.readByte();
				height[index] = stream.readByte();
			}
			for (index = 0; index < 75; index++)
				imageWidths[index] = stream.readShort();

			for (index = 0; index < 75; index++)
				imageHeights[index] = stream.readByte();

			stream.close();
		}
		catch (Exception e) {    }
	}

	public static void loadScene(SpriteRenderer renderer)
	{
		int variantCount = 0; // how many colour variants of the dice sprites are made
		int slot;

		// Step 0 clears every cached image before a new scene, except for scene 11, which keeps
		// the current images and releases only the variant sets itself.
		if (MainGame.loadStep == 0 && MainGame.loadingScene != 11)
			renderer.releaseAll();

		// All image work happens on step 1; other steps only advance the counter below.
		if (MainGame.loadStep == 1)
		{
			switch (MainGame.loadingScene)
			{
			case 0:
				renderer.loadImage(44);
				renderer.loadImage(42);
				break;
			case 1:
				renderer.loadImage(48);
				renderer.loadImage(44);
				renderer.loadImage(42);

				// recolorImage(source, target, old, new) writes a recoloured copy of image 1 into
				// image id 158, leaving the source image as it was.
				renderer.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});

				break;
			case 2:
				renderer.loadImage(44);
				renderer.loadImage(42);
				break;
			case 3:
				// Cases 3 to 8 set variantCount from 1 to 6, which decides below how many
				// recoloured blocks of sprites 61..74 are built.
				variantCount = 1;

				renderer.recolorImage(23, 145, new int[] {10724596, 3355596, 658291},
				new int[] {12513763, 6940870, 51113});

				renderer.recolorImage(24, 150, new int[] {1315189, 2960314, 5329368},
				new int[] {3724717, 5957314, 8448975});
				break;
			case 4:
				variantCount = 2;

				renderer.recolorImage(23, 146, new int[] {10724596, 3355596, 658291},
				new int[] {16749464, 16727107, 15532044});

				renderer.recolorImage(1, 155, new int[] {3127855, 3394611, 3267633},
				new int[] {9053195, 10759439, 12333584});

				renderer.recolorImage(24, 151, new int[] {1315189, 2960314, 5329368},
				new int[] {16449543, 16722993, 16733014});
				break;
			case 5:
				variantCount = 3;

				renderer.recolorImage(23, 147, new int[] {10724596, 3355596, 658291},
				new int[] {14940415, 14414847, 13496063});

				renderer.recolorImage(1, 156, new int[] {3127855, 3394611, 3267633},
				new int[] {16777215, 15923455, 15201279});

				renderer.recolorImage(24, 152, new int[] {1315189, 2960314, 5329368},
				new int[] {8827865, 9618666, 11193841});
				break;
			case 6:
				variantCount = 4;

				renderer.recolorImage(23, 148, new int[] {10724596, 3355596, 658291},
				new int[] {13628347, 155119203, 6937388});

				renderer.recolorImage(1, 157, new int[] {3127855, 3394611, 3267633},
				new int[] {3127855, 3394611, 3267633});

				renderer.recolorImage(24, 153, new int[] {1315189, 2960314, 5329368},
				new int[] {7003184, 8842323, 10743931});
				break;
			case 7:
				variantCount = 5;

				renderer.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});
				break;
			case 8:
				variantCount = 6;

				renderer.recolorImage(23, 149, new int[] {10724596, 3355596, 658291},
				new int[] {16773812, 16769882, 16760873});

				renderer.recolorImage(1, 159, new int[] {3127855, 3394611, 3267633},
				new int[] {16774324, 16771162, 16762665});

				renderer.recolorImage(24, 154, new int[] {1315189, 2960314, 5329368},
				new int[] {16763136, 16766464, 16768568});
				break;
			case 9:
				renderer.loadImage(42);
				break;
			case 10:
				renderer.loadImage(44);
				renderer.loadImage(22);

				renderer.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});

				break;
			case 11:
				renderer.loadImage(44);
				renderer.loadImage(0);

				slot = 0;

				// Releases sprites 61..74 and the same slot in each of the five 14-image variant
				// blocks starting at 75, 89, 103, 117 and 131.
				for (int index = 61; index < 75; index++)
				{
					renderer.releaseImage(index);
					renderer.releaseImage(75 + slot);
					renderer.releaseImage(89 + slot);
					renderer.releaseImage(103 + slot);
					renderer.releaseImage(117 + slot);
					renderer.releaseImage(131 + slot);

					slot++;
				}

				break;
			}

			// Each variant block holds 14 images, one per source sprite 61..74, at the block start
			// plus the sprite's distance from 61.
			if (variantCount != 0)
			{
				int offset = 0;

				// o is the source colour set replaced in every variant; each n array gives the
				// three replacement colours for one block.
				int[] o = new int[] {8377178, 6270783, 4164138},
				n1 = new int[] {15220778, 12070944, 8921104},
				n2 = new int[] {3837160, 2780344, 1723528},
				 n3 = new int[] {11039802, 8410152, 5781528},
				  n4 = new int[] {9063112, 6959256, 4857960},
				   n5 = new int[] {16113738, 13678640, 11046944};

				slot = 61;

				// make the colour variants of sprites 61 to 74
				for (; slot < 75; slot++, offset++)
				{
					renderer.recolorImage(slot, 75 + offset, o, n1);
					renderer.recolorImage(slot, 89 + offset, o, n2);

					// Blocks 75 and 89 are always made, 103 needs variantCount 2 or more, 117
					// needs 3 or more and 131 needs 5 or more. For example case 5 (variantCount 3)
					// fills 75, 89, 103 and 117, 56 images in all, and leaves 131 empty.
					if (variantCount > 1)
						renderer.recolorImage(slot, 103 + offset, o, n3);
					if (variantCount > 2)
						renderer.recolorImage(slot, 117 + offset, o, n5);
					if (variantCount > 4)
						renderer.recolorImage(slot, 131 + offset, o, n4);
				}
			}
		}

		// Every call advances the step even when nothing was loaded; loading is cleared only once
		// loadStep reaches loadSteps.
		MainGame.loadStep++;
		if (MainGame.loading && MainGame.loadStep >= MainGame.loadSteps)
			MainGame.loading = false;
	}

  	public static void drawSprite(SpriteRenderer renderer, int index, int x, int y, int mirror)
	{
			// The caller's mirror flags are XORed with the frame's own, so a frame stored mirrored
			// and drawn mirrored again shows unmirrored.
			renderer.drawMirroredRegion(spriteIndex[index], x, y, width[index], height[index], offsetX[index], offsetY[index], mirror ^ spriteMirror[index]);
			// drawMirroredRegion leaves its clip set to the frame box, so the clip is widened
			// again for later drawing.
			renderer.resetClip();
	}
}
