import java.io.DataInputStream;

public final class SceneTable
{
	public static final short[] values = new short[75];
	public static final byte
 	spriteIndex[] = new byte[26]
	, paletteKey[] = new byte[26]
	, offsetX[] = new byte[26]
	, offsetY[] = new byte[26]
	, width[] = new byte[26]
	, height[] = new byte[26]
	, flags[] = new byte[75];
	static
	{
		loadTables();
	}
	private static void loadTables()
	{
		int index;
		DataInputStream stream = SaveData.open("/table.dat");

		try
		{
			for (index = 0; index < 26; index++)
			{
				spriteIndex[index] = stream.readByte();
				paletteKey[index] = stream.readByte();
				offsetX[index] = stream.readByte();
				offsetY[index] = stream.readByte();
				width[index] = stream.readByte();
				height[index] = stream.readByte();
			}
			for (index = 0; index < 75; index++)
				values[index] = stream.readShort();

			for (index = 0; index < 75; index++)
				flags[index] = stream.readByte();

			stream.close();
		}
		catch (Exception e) {    }
	}

	public static void drawScene(SpriteRenderer instance)
	{
		int variantCount = 0; // jumlah varian warna sprite yang dibuat
		int slot;

		if (MainGame.lives == 0 && MainGame.maxLevel != 11)
			instance.releaseAll();

		if (MainGame.lives == 1)
		{
			switch (MainGame.maxLevel)
			{
			case 0:
				instance.loadImage(44);
				instance.loadImage(42);
				break;
			case 1:
				instance.loadImage(48);
				instance.loadImage(44);
				instance.loadImage(42);

				instance.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});

				break;
			case 2:
				instance.loadImage(44);
				instance.loadImage(42);
				break;
			case 3:
				variantCount = 1;

				instance.recolorImage(23, 145, new int[] {10724596, 3355596, 658291},
				new int[] {12513763, 6940870, 51113});

				instance.recolorImage(24, 150, new int[] {1315189, 2960314, 5329368},
				new int[] {3724717, 5957314, 8448975});
				break;
			case 4:
				variantCount = 2;

				instance.recolorImage(23, 146, new int[] {10724596, 3355596, 658291},
				new int[] {16749464, 16727107, 15532044});

				instance.recolorImage(1, 155, new int[] {3127855, 3394611, 3267633},
				new int[] {9053195, 10759439, 12333584});

				instance.recolorImage(24, 151, new int[] {1315189, 2960314, 5329368},
				new int[] {16449543, 16722993, 16733014});
				break;
			case 5:
				variantCount = 3;

				instance.recolorImage(23, 147, new int[] {10724596, 3355596, 658291},
				new int[] {14940415, 14414847, 13496063});

				instance.recolorImage(1, 156, new int[] {3127855, 3394611, 3267633},
				new int[] {16777215, 15923455, 15201279});

				instance.recolorImage(24, 152, new int[] {1315189, 2960314, 5329368},
				new int[] {8827865, 9618666, 11193841});
				break;
			case 6:
				variantCount = 4;

				instance.recolorImage(23, 148, new int[] {10724596, 3355596, 658291},
				new int[] {13628347, 155119203, 6937388});

				instance.recolorImage(1, 157, new int[] {3127855, 3394611, 3267633},
				new int[] {3127855, 3394611, 3267633});

				instance.recolorImage(24, 153, new int[] {1315189, 2960314, 5329368},
				new int[] {7003184, 8842323, 10743931});
				break;
			case 7:
				variantCount = 5;

				instance.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});
				break;
			case 8:
				variantCount = 6;

				instance.recolorImage(23, 149, new int[] {10724596, 3355596, 658291},
				new int[] {16773812, 16769882, 16760873});

				instance.recolorImage(1, 159, new int[] {3127855, 3394611, 3267633},
				new int[] {16774324, 16771162, 16762665});

				instance.recolorImage(24, 154, new int[] {1315189, 2960314, 5329368},
				new int[] {16763136, 16766464, 16768568});
				break;
			case 9:
				instance.loadImage(42);
				break;
			case 10:
				instance.loadImage(44);
				instance.loadImage(22);

				instance.recolorImage(1, 158, new int[] {3127855, 3394611, 3267633},
				new int[] {58, 103, 146});

				break;
			case 11:
				instance.loadImage(44);
				instance.loadImage(0);

				slot = 0;

				for (int index = 61; index < 75; index++)
				{
					instance.releaseImage(index);
					instance.releaseImage(75 + slot);
					instance.releaseImage(89 + slot);
					instance.releaseImage(103 + slot);
					instance.releaseImage(117 + slot);
					instance.releaseImage(131 + slot);

					slot++;
				}

				break;
			}

			if (variantCount != 0)
			{
				int offset = 0;

				int[] o = new int[] {8377178, 6270783, 4164138},
				n1 = new int[] {15220778, 12070944, 8921104},
				n2 = new int[] {3837160, 2780344, 1723528},
				 n3 = new int[] {11039802, 8410152, 5781528},
				  n4 = new int[] {9063112, 6959256, 4857960},
				   n5 = new int[] {16113738, 13678640, 11046944};

				slot = 61;

				// buat varian warna untuk sprite 61 sampai 74
				for (; slot < 75; slot++, offset++)
				{
					instance.recolorImage(slot, 75 + offset, o, n1);
					instance.recolorImage(slot, 89 + offset, o, n2);

					if (variantCount > 1)
						instance.recolorImage(slot, 103 + offset, o, n3);
					if (variantCount > 2)
						instance.recolorImage(slot, 117 + offset, o, n5);
					if (variantCount > 4)
						instance.recolorImage(slot, 131 + offset, o, n4);
				}
			}
		}

		MainGame.lives++;
		if (MainGame.started && MainGame.lives >= MainGame.credits)
			MainGame.started = false;
	}

  	public static void drawSprite(SpriteRenderer instance, int index, int x, int y, int alignment)
	{
			instance.drawAnchoredRegion(spriteIndex[index], x, y, width[index], height[index], offsetX[index], offsetY[index], alignment ^ paletteKey[index]);
			instance.resetClip();
	}
}
