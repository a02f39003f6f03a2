/**
 * Runs the game's front-end screens: the sound prompt, splash, press-any-key, title menu,
 * settings, pause panel and the paged Instructions and About text. Every callback switches on the
 * controller's current state number, so the same fields (menuItems, selected, timer, blink, page)
 * serve whichever screen is active. init fills menuItems for the state, update advances timers,
 * blinking and key repeat, render draws the state's screen, and the key handlers move selected,
 * edit menuItems, change sound settings or call controller.switchState. A key press stores
 * pendingKey and countdown, which update replays on the paged screens. A static sine helper
 * mirrors a quarter-wave table into a full circle.
 */
public final class MenuScreen implements GameCallbacks {
	// Reference back to the main game for state management
	private MainGame controller;

	// Timer used for frame-based animations / wait logic
	private int timer = 0;

	/**
	 * In states 4 and 5 this holds alternating label and value strings, in state 6 combined
	 * strings such as "Sound On", and in states 8 and 9 the wrapped text lines.
	 */
	private String[] menuItems;    // Current menu item labels
	private String title;          // Screen title text
	/**
	 * On the paged screens this is the index of the first visible line and moves in steps of
	 * itemsPerPage; in settings it is the row, 0 or 1.
	 */
	private int selected;          // Selected item index
	/**
	 * The value -9999 means no key is held, so update does not repeat anything.
	 */
	private int pendingKey;        // Last pressed key, repeated while held
	private int countdown;         // Frames before the pending key repeats
	// Page index for long text screens
	public short page = 1;
	// Blink timer for animated arrows / cursors
	public byte blink = 0;
	// Hides the title menu arrows when set
	public boolean locked = false;
	// Menu panel layout
	private int panelWidth = 0;
	/**
	 * These values are computed in init and are read by paintSettings to place labels and the
	 * arrow.
	 */
	private int panelHeight = 0;
	private int panelX = 0;
	private int panelY = 0;
	// Number of menu items visible per page
	private int itemsPerPage;
	// Total pages in paged screens (Instructions / About)
	private byte pageCount = 0;

	// True when reset confirmation dialog is active
	 boolean confirmReset = false;

	 // Sine values for 0..90 degrees, scaled by 1024
	 private static final int[] sineTable = {
			0, 17, 35, 53, 71, 89, 107, 124, 142, 160,
			177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
			350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
			511, 527, 542, 557, 572, 587, 601, 616, 630, 644,
			658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
			784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
			886, 895, 904, 912, 920, 928, 935, 942, 949, 955,
			962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
			1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
	};
	public MenuScreen(MainGame controller)
	{
		confirmReset = false;
		this.controller = controller;
	}


	public final void init() {
		panelWidth = 128;
		// Two text lines and 8 pixels are kept free of the 110-pixel screen; with a glyph height
		// of 10 this gives 110 - 20 - 8 = 82, so panelY = (110 - 82) / 2 = 14.
		panelHeight = 110 - MainGame.textFont.getGlyphHeight() * 2 - 8;
		// With panelWidth fixed at 128 this always gives 0.
		panelX = (128 - panelWidth) / 2;
		panelY = (110 - panelHeight) / 2;

		// Each row takes a glyph height plus 2 pixels; with a glyph height of 10 this is (82 - 8)
		// / 12 = 6 rows. States 8 and 9 override it with 4.
		itemsPerPage = (panelHeight - 8) / (MainGame.textFont.getGlyphHeight() + 2);

		// States without a case return at once and keep whatever menuItems the previous state
		// left.
		switch (controller.getCurrentState()) {
			default:
				return;

			case 2:
				timer = 0;
				SoundManager.play(0, false);
				return;

			// Title menu. In mode 1 the list offers Resume Game; otherwise a positive first stat
			// adds Continue at the front. handleMenuKey compares against these exact labels.
			case 3:
				timer = 22;
				locked = false;
				if (controller.getMode() == 1) {
					menuItems = (new String[]{
							"Resume Game", "New Game", "Settings", "Instructions", "About"
					});
					return;
				}
				int[] stats = MainGame.loadStats();
				if (stats[0] > 0) {
					menuItems = (new String[]{
							"Continue", "New Game", "Settings", "Instructions", "About"
					});
					return;
				} else {
					menuItems = (new String[]{
							"New Game", "Settings", "Instructions", "About"
					});
					return;
				}

			case 4:
			case 5:
				// The pause menu's settings (state 5) share paintSettings and handleSettingsKey with
				// state 4, so both take the same four-entry pair layout.
				menuItems = new String[4];
				// Even slots hold labels and odd slots hold values with a leading space;
				// handleSettingsKey reads and rewrites only the odd slots through endsWith(" On")
				// or endsWith(" Off").
				menuItems[0] = "Sound";
				menuItems[1] = SoundManager.isSoundEnabled() ? " On" : " Off";
				menuItems[2] = "Vibration";
				menuItems[3] = SoundManager.isVibrationEnabled() ? " On" : " Off";
				title = "Settings";
				return;

			// The pause panel joins label and value into one string because handlePausedKey
			// matches whole strings such as "Vibration Off". The fourth entry exists only when
			// WitchScreen.state is 4.
			case 6:
				menuItems = new String[WitchScreen.state != 4 ? 3 : 4];
				menuItems[0] = "Sound";
				menuItems[0] = SoundManager.isSoundEnabled() ? menuItems[0] + " On" : menuItems[0] + " Off";
				menuItems[1] = "Vibration";
				menuItems[1] = SoundManager.isVibrationEnabled() ? menuItems[1] + " On" : menuItems[1] + " Off";
				menuItems[2] = "Back to Title";
				if (menuItems.length > 3) {
					menuItems[3] = "Select Worlds";
				}
				title = "Paused";

				return;

			// The text is wrapped at width 84 into lines. The footer shows pageCount, while paging
			// in handleInstructionsKey stops based on menuItems.length.
			case 8:
				pageCount = 17;
				menuItems = MainGame.textFont.wrapLines(("Your objective is to unlock all legendary worlds with adequate elements <Wind, Flame, Aqua, "
						+ " Earth, Light, Gloom> collected from the falling and tumbling dice. To collect the elements, fly over a dice, rotate the dice and make three or more same adjacent faces to dissolve them. Dissolved elements will be shown as collected elements on the top bar."
						+ "\nTo unlock the world, you need to forgo a certain number of elements."
						+ "\n1: Move to the Left"
						+ "\n3: Move Forward"
						+ "\n7: Move Backward"
						+ "\n9: Move to the Right"
						+ "\n5: Confirm the dice/ "
						+ "\nSwitch between "
						+ "\nmodes of Landing "
						+ "\nand Flying "
						+ "\nMode of Landing:"
						+ "\nYou can move the dice you are standing at in all directions,only if there are no obstacles."
						+ "\nMode of Flying:"
						+ "\nYou can fly over "
						+ "\nand land on any dice."
						+ "\nTo browse target "
						+ "\npage, press * "
						+ "\nduring the game."
						+ "\nLeft Soft Key: "
						+ "\n\t\tMain Menu"
						+ "\nRight Soft Key: "
						+ "\n\t\tPaused")
						.toCharArray(), 84);

				title = "Instructions";
				// This replaces the value computed above, so each page shows four wrapped lines.
				itemsPerPage = 4;
				return;

			case 9:
				pageCount = 3;
				// The text is wrapped at width 84, the same as Instructions, and is paged four
				// lines at a time.
				menuItems = MainGame.textFont.wrapLines("Nimbusoft\nMagical Dice \nV.1.0.0\nProgram by Nimbusoft.\n ~ Nimbusoft 2006.\nAll Rights Reserved.\nhttp://corp.\nnimbusoft.example".toCharArray(), 84);
				itemsPerPage = 4;
				title = "About";
		}
	}

	@Override
	public final void onHide()
	{
		// Stop any playing sound
		SoundManager.stopAll();
	}

	@Override
	public final void onShow() {
		// Sound 0 restarts when the screen is shown, except in states 0, 1, 5 and 6.
		switch (controller.getCurrentState()) {
			case 0:
			case 1:
			case 5:
			case 6:
				return;
			default:
				SoundManager.play(0, false);
		}
	}

	/**
	 * Called once per frame; only states 1, 2, 3, 8 and 9 advance anything.
	 */
	public final void update() {
		switch (controller.getCurrentState()) {
			case 1:
				// Splash hold: if timer starts at 0, the 21st update switches to state 2.
				if (++timer > 20) {
					controller.switchState((byte) 2);
				}
				break;
			case 2:
				timer++;
				// timer cycles 0..9. paintPressAnyKey draws the prompt only while timer <= 6, so
				// the text shows for 7 of every 10 frames.
				timer %= 10;
				break;
			case 8:
			case 9:
				// Key repeat: a pressed key is replayed once the countdown reaches zero, and only
				// while no release has cleared pendingKey to -9999.
				if (pendingKey != -9999 && countdown > 0 && --countdown == 0) {
					onKeyPressed(pendingKey);
				}
				// Toggles between 0 and 1 every frame; paintItems shifts the page arrows by this
				// many pixels.
				blink = (byte) (blink == 0 ? 1 : 0);
				break;
			case 3:
				// On the title menu, page acts as a two-frame divider. It goes 0, 1, 2 and resets
				// to 0, so blink advances every second frame and cycles 0, 1, 2 to nudge the
				// arrows in paintOptions.
				page++;
				if (page > 1) {
					blink++;
					if (blink > 2) {
						blink = 0;
					}

					page = 0;
				}
				// handleMenuKey sets timer to 22 on each move, and it counts down by 2 to 0.
				if (timer > 0) {
					timer -= 2;
				}
				if (confirmReset) {
					break;
				}
			default:
		}
	}

	/**
	 * States with no case here, such as 11, draw nothing from this screen.
	 */
	public final void render(SpriteRenderer renderer) {
		switch (controller.getCurrentState()) {
			case 0:
				paintSoundPrompt(renderer);
				break;
			case 1:
				paintSplash(renderer);
				break;
			case 2:
				paintPressAnyKey(renderer);
				break;
			case 3:
				paintOptions(renderer);
				break;
			case 4:
			case 5:
				paintSettings(renderer);
				break;
			case 6:
				paintPanel(renderer);
				break;
			case 8:
				paintInstructions(renderer);
				break;
			case 9:
				paintAbout(renderer);
				break;
		}
	}

	private void paintSoundPrompt(SpriteRenderer renderer) {
		renderer.setColor(0);
		renderer.fillRect(0, 0, 128, 110);
		paintBackground(renderer);
		// Zero rows and three columns give a one-line frame behind the question.
		paintBox(renderer, 22, 48, 0, 3);
		MainGame.textFont.drawString(renderer, (128 - MainGame.textFont.stringWidth("Enable Sound?")) / 2, 53, "Enable Sound?");
		paintSoftKeys(renderer, "Yes", "No");
		renderer.resetClip();
	}

	private static void paintBackground(SpriteRenderer renderer) {

		// Tiles image 43 every 30 pixels along y = 95, at x = 0, 30, 60, 90 and 120.
		for (int x = 0; x < 128; x += 30) {
			renderer.drawImage(43, x, 95);
		}
	}

	private void paintSplash(SpriteRenderer renderer) {
		// Image 14 is centered on the 128 x 110 screen using its stored size.
		int x = (128 - SceneTable.imageWidths[14]) / 2;
		int y = (110 - SceneTable.imageHeights[14]) / 2;
		renderer.setColorRgb(255, 255, 255);
		renderer.fillRect(0, 0, 128, 110);
		// The switch happens only once timer exceeds 40; the splash tick in update already
		// switches after 20.
		if (timer > 40) {
			controller.switchState((byte) 2);
		}
		renderer.drawImage(14, x, y);
	}

	private void paintPressAnyKey(SpriteRenderer renderer) {
		renderer.drawImage(31, 0, 0);
		// A mirrored copy of image 31 is drawn directly below the first one, starting at its
		// height.
		renderer.drawMirroredImage(31, 0, SceneTable.imageHeights[31], 2);
		renderer.resetClip();
		renderer.drawImage(13, (128 - SceneTable.imageWidths[13]) / 2, 30);
		renderer.setColorRgb(255, 255, 255);
		if (timer <= 6) {
			// The prompt is centered on x = 64; the last argument selects centered alignment, as
			// in paintOptions.
			MainGame.textFont.drawAlignedString(renderer, 64, 82, "Press Any Key", (byte) 1);
		}
		paintBackground(renderer);
	}

	private void paintGrid(SpriteRenderer renderer) {
		renderer.resetClip();


		// Tiles image 43 every 25 pixels in two rows, one 15 pixels above the image's own height
		// and one partly off the top edge, and then adds the bottom row from paintBackground.
		for (int x = 0; x < 128; x += 25) {
			renderer.drawImage(43, x, SceneTable.imageHeights[43] - 15);
			renderer.drawImage(43, x, -5);
		}
		paintBackground(renderer);
	}

	/**
	 * Builds a frame of cols tiles that are 25 pixels wide and rows tiles that are 15 pixels tall.
	 * For example, x = 22 and cols = 3 place the top pieces at x = 26, 51 and 76 and the right
	 * edge at 22 + 4 + 75 = 101. With rows = 0, the bottom edge sits at y + 10.
	 */
	private static void paintBox(SpriteRenderer renderer, int x, int y, int rows, int cols) {
		renderer.resetClip();

		SceneTable.drawSprite(renderer, 8, x, y, 0);
		byte colCounter = 0;

		byte rowCounter;
		byte colIndex;
		// colIndex is assigned inside the condition, so after the loop it equals cols and gives
		// the x of the right edge used below.
		while ((colIndex = colCounter) < cols) {
			renderer.drawImage(45, x + 4 + colIndex * 25, y);
			rowCounter = 0;

			while (rowCounter < rows) {
				renderer.drawImage(46, x + 4 + colIndex * 25, y + 10 + rowCounter * 15);
				SceneTable.drawSprite(renderer, 7, x, y + 10 + rowCounter * 15, 0);
				++rowCounter;
			}

			// Bottom edge of this column, placed just below the last row at y + 10 + rows * 15.
			renderer.drawMirroredImage(47, x + 4 + colIndex * 25, y + 10 + rowCounter * 15, 1);
			++colCounter;
		}

		rowCounter = 0;

		byte iconCounter;
		// As above, iconCounter leaves the loop equal to rows and sets the y of both bottom
		// corners.
		while ((iconCounter = rowCounter) < rows) {
			SceneTable.drawSprite(renderer, 7, x + 4 + colIndex * 25, y + 10 + iconCounter * 15, 1);
			++rowCounter;
		}

		SceneTable.drawSprite(renderer, 9, x, y + 10 + iconCounter * 15, 0);
		SceneTable.drawSprite(renderer, 8, x + 4 + colIndex * 25, y, 1);
		SceneTable.drawSprite(renderer, 9, x + 4 + colIndex * 25, y + 10 + iconCounter * 15, 1);
	}





	private void paintOptions(SpriteRenderer renderer)
	{
		renderer.drawImage(31, 0, 0);
		renderer.drawMirroredImage(31, 0, SceneTable.imageHeights[31], 2);
		renderer.resetClip();
		renderer.drawImage(13, (128 - SceneTable.imageWidths[13]) / 2, 30);
		paintBox(renderer, 22, 74, 0, 3);
		paintBackground(renderer);
		// Only the selected label is shown, centered; left and right keys step through the list.
		MainGame.textFont.drawAlignedString(renderer, 64, 79, menuItems[selected], (byte) 1);
		renderer.setColorRgb(255, 255, 255);

		// No left arrow on the first item and no right arrow on the last, and neither arrow while
		// locked. blink pushes both arrows outward by 0 to 2 pixels.
		if (selected != 0 && !locked) {
			SceneTable.drawSprite(renderer, 11, 14 - blink, 76, 0);
		}

		if (selected != menuItems.length - 1 && !locked) {
			SceneTable.drawSprite(renderer, 11, 104 + blink, 76, 1);
		}

		// The erase prompt covers the menu while confirmReset is set. handleMenuKey treats -22 as
		// No and a second confirm as Yes.
		if (confirmReset)
		{

			renderer.resetClip();
			paintBox(renderer, 12, 34, 2, 4);
			String[] lines = MainGame.textFont.wrapLines("This will erase the saved game. Are you sure?".toCharArray(), 95);

			for (int line = 0; line < lines.length; ++line)
				MainGame.textFont.drawString(renderer, 18, 41 + line * (MainGame.textFont.getGlyphHeight() + 1), lines[line]);

			this.paintSoftKeys(renderer, "Yes", "No");
		} else {
			this.paintSoftKeys(renderer, "Select", "Exit");
		}
	}





	private void paintSettings(SpriteRenderer renderer)
	{
		// Paint a full-screen background
		renderer.fillRect(0, 0, 128, 110);

		// Draw a large overlay sprite
		renderer.drawImage(30, 0, 15);

		// Draw the same overlay again, mirrored and offset by its width
		renderer.drawMirroredImage(30, SceneTable.imageWidths[30], 15, 1);

		// Reset clipping so subsequent draws fill the screen
		renderer.resetClip();

		// Start drawing background graphics
		int x = -16;
		// The loop draws four sprites at x = -16, 4, 24, 44 and y = 54, 52, 50, 48, each with a
		// mirror at 108 - x.
		int y = 54;

		for (byte i = 0; i < 4; ++i)
		{
			// Draw a sprite and its mirrored counterpart
			renderer.drawImage(1, x, y);
			renderer.drawMirroredImage(1, 108 - x, y, 1);

			// Move outward and slightly upward for next sprite
			x += 20;
			y -= 2;
		}

		// Draw a grid overlay
		this.paintGrid(renderer);

		// Draw the centered title text "Settings"
		MainGame.textFont.drawString(renderer,
				(128 - MainGame.textFont.stringWidth("Settings")) / 2, 3,
				"Settings");

		// Draw the menu panel frame
		paintBox(renderer, 10, 23, 3, 4);

		// Draw menu items (two rows of two options each)
		for (int row = 0; row < 4; row += 2)
		{
			// Pass row 0 draws menuItems[0] and [1], and pass row 2 draws [2] and [3] one glyph
			// height plus 12 pixels lower, so each label sits beside its value.
			int rowOffset = 0;

			// Add vertical spacing for the second row
			if (row != 0)
			{
				rowOffset = MainGame.textFont.getGlyphHeight() + 12;
			}

			// Draw left-side menu item label
			MainGame.textFont.drawString(renderer,
					panelX + 22,
					panelY + 30 + rowOffset - 7,
					this.menuItems[row]);

			// Draw right-side menu item label
			MainGame.textFont.drawString(renderer,
					panelX + 82,
					panelY + 30 + rowOffset - 7,
					this.menuItems[row + 1]);
		}

		// Draw the selection indicator / arrow
		SceneTable.drawSprite(renderer,
				11,
				panelX + 9,
				panelY + 28 + this.selected * (MainGame.textFont.getGlyphHeight() + 10) - 7,
				1);

		// Draw bottom soft-key labels
		this.paintSoftKeys(renderer, "Select", "Confirm");
	}


	/**
	 * Pause panel: a band over the lower screen shows one item at a time, with < and > when more
	 * items lie on that side.
	 */
	private void paintPanel(SpriteRenderer renderer)
	{
		renderer.setColor(14408667);
		renderer.fillRect(0, 65, 128, 45);
		MainGame.textFont.drawAlignedString(renderer, 64, 83, menuItems[selected], (byte) 1);
		if (selected != 0) {
			MainGame.textFont.drawString(renderer, 16, 82, "<");
		}

		if (selected != menuItems.length - 1) {
			MainGame.textFont.drawString(renderer, 104, 82, ">");
		}


		// Image 43 is tiled every 30 pixels at y = 95, and a mirrored copy at y = 60 frames the
		// band.
		for (short x = 0; x < 128; x += 30) {
			renderer.drawImage(43, x, 95);


			renderer.drawMirroredImage(43, x, 60, 2);
		}

		MainGame.textFont.drawString(renderer, (128 - MainGame.textFont.stringWidth(title)) / 2, 60, title);
		paintSoftKeys(renderer, "Select", "Back");
	}





	private void paintInstructions(SpriteRenderer renderer) {
		// Set again on every frame, so the four-line paging matches the key handler even though
		// init computes a different value.
		itemsPerPage = 4;
		// Draw a large overlay sprite
		renderer.drawImage(30, 0, 15);

		// Draw the same overlay again, mirrored and offset by its width
		renderer.drawMirroredImage(30, SceneTable.imageWidths[30], 15, 1);

		// Reset clipping so subsequent draws fill the screen
		renderer.resetClip();
		// Start drawing background graphics
		int x = -16;
		int y = 54;

		for (byte i = 0; i < 4; ++i)
		{
			// Draw a sprite and its mirrored counterpart
			renderer.drawImage(1, x, y);
			renderer.drawMirroredImage(1, 108 - x, y, 1);

			// Move outward and slightly upward for next sprite
			x += 20;
			y -= 2;
		}

		// Shows, for example, "Page 3/17"; page is changed only by the paging keys and by
		// handleMenuKey.
		MainGame.textFont.drawString(renderer, 72, 102, "Page " + page + "/" + pageCount);
		paintGrid(renderer);
		MainGame.textFont.drawString(renderer, (128 - MainGame.textFont.stringWidth("Instructions")) / 2, 3, "Instructions");
		paintBox(renderer, 10, 26, 3, 4);
		paintItems(renderer, 18, 28);
		paintSoftKeys(renderer, null, "Back");
	}
	private void paintAbout(SpriteRenderer renderer)
	{
		// Same layout as Instructions: four lines per page under a fixed title, with a page
		// footer.
		itemsPerPage = 4;

		// Draw background elements
		renderer.drawImage(30, 0, 15);

		renderer.drawMirroredImage(30,
				SceneTable.imageWidths[30],
				15,
				1);

		renderer.resetClip();

		// Draw diagonal decorative pattern
		int x = -16;
		int y = 54;

		for (byte i = 0; i < 4; ++i)
		{
			renderer.drawImage(1, x, y);

			renderer.drawMirroredImage(1,
					108 - x,
					y,
					1);

			x += 20;
			y -= 2;
		}

		// Paged screen display ("Page x / y")
		MainGame.textFont.drawString(renderer,
				72,
				102,
				"Page " + page + "/" + pageCount);

		paintGrid(renderer);

		// Centered About title text
		MainGame.textFont.drawString(renderer,
				(128 - MainGame.textFont.stringWidth("About")) / 2,
				3,
				"About");

		// Text box frame and the current page of text
		paintBox(renderer, 10, 26, 3, 4);
		paintItems(renderer, 18, 28);

		paintSoftKeys(renderer, null, "Back");
	}


	private void paintItems(SpriteRenderer renderer, int x, int y)
	{
		for (
				int index = selected;
				index < selected + itemsPerPage
						&& index < menuItems.length;
				++index)
		{
			MainGame.textFont.drawString(
					renderer,
					x + 4,
					y + 4 + (index - selected) *
							(MainGame.textFont.getGlyphHeight() + 3),
					menuItems[index]);
		}

		// Scroll arrows appear only when the text is longer than one page. The upper arrow needs
		// selected above 0; the lower one needs a later page start and page below pageCount.
		if (menuItems.length > itemsPerPage)
		{
			if (selected != 0)
			{
				SceneTable.drawSprite(renderer,
						10,
						56,
						17 - blink,
						0);
			}

			if (selected != menuItems.length - itemsPerPage
					&& page != pageCount)
			{
				SceneTable.drawSprite(renderer,
						10,
						56,
						91 + blink,
						2);
			}
		}
	}






	/**
	 * Sums the widths of the non-space characters, minus one each, then adds one back. For
	 * example, four characters of width 6 give 24 - 4 + 1 = 21. Spaces add nothing, and an empty
	 * string gives 1.
	 */
	private short measureText(String text)
	{
		short width = 0;

		for (byte index = 0;
			 index < text.length();
			 index++)
		{
			if (text.charAt(index) != ' ')
			{
				width += MainGame.textFont
						.charWidth(text.charAt(index));

				--width;
			}
		}

		return (short) (width + 1);
	}

	/**
	 * The left label is drawn at x = 2 and the right label ends 2 pixels from the right edge, both
	 * on the bottom text line; a null label is skipped. A right width of 21 gives x = 128 - 21 - 2
	 * = 105.
	 */
	private void paintSoftKeys(SpriteRenderer renderer, String leftLabel, String rightLabel) {
		short rightWidth = 0;

		if (rightLabel != null) {
			rightWidth = measureText(rightLabel);
		}

		if (leftLabel != null) {
			MainGame.textFont.drawString(renderer, 2, 110 - MainGame.textFont.getGlyphHeight(), leftLabel);
		}

		if (rightLabel != null) {
			MainGame.textFont.drawString(renderer, 128 - rightWidth - 2, 110 - MainGame.textFont.getGlyphHeight(), rightLabel);
		}
	}

	@Override
	public final void onKeyReleased(int key)
	{
		// Letting go of the key cancels the pending repeat started by its press.
		pendingKey = -9999;
	}

	@Override
	public final void onKeyPressed(int key) {
		// Remembers this key so update can repeat it on paged screens after 5 frames.
		pendingKey = key;
		countdown = 5;

		// Dispatches by state. Keys are ignored on the splash (state 1) and in any state not
		// listed.
		switch (controller.getCurrentState()) {
			case 0:
				handleSoundKey(key);
				break;

			case 1:
				break;

			case 2:
				// Any key leaves the press-any-key screen for the title menu.
				controller.switchState((byte) 3);
				timer = 20;
				break;

			case 3:
				handleMenuKey(key);
				break;


			case 4:
			case 5:
				handleSettingsKey(key);
				break;

			case 6:
				handlePausedKey(key);
				break;

			case 9:
				handleAboutKey(key);
				break;
			case 8:
				handleInstructionsKey(key);
				break;
		}
	}


	/**
	 * Only -21, which enables sound, and -22, which disables it, are accepted; either one then
	 * moves to the splash state 1.
	 */
	private void handleSoundKey(int key) {
		boolean enableSound;

		switch (key) {
			case -22:
				enableSound = false;
				break;
			case -21:
				enableSound = true;
				break;
			default:
				return;
		}

		SoundManager.setSoundEnabled(enableSound);
		controller.switchState((byte) 1);
	}

	private void handleMenuKey(int key) {
		String item;

		switch (key) {
			default:

				return;

			// With the erase prompt open this key only closes it; otherwise it calls
			// controller.stop.
			case -22:
				if (confirmReset) {
					confirmReset = false;
					return;
				}


				controller.stop();
				return;

			case -2:
			case 52: // '4'

				// Moving is blocked while the erase prompt is open, so the selection stays on New
				// Game for the second confirm.
				if (confirmReset || selected <= 0) {
					return;
				}

				selected--;
				timer = 22;
				return;

			case -5:
			case 54: // '6'

				if (confirmReset || selected >= menuItems.length - 1) {
					return;
				}

				selected++;
				timer = 22;
				return;

			case -21:
			case -20:
			case 53: // '5'

				// All renderer resources are released before any menu action is taken.
				controller.getRenderer().releaseAll();
				item = menuItems[selected];

				// --------------------
				// Resume current level
				// --------------------
				if (item.equals("Resume Game")) {
					MainGame.startLoading(MainGame.scene);
					controller.setMode((byte) 2);
					controller.switchState((byte) 11);
					return;
				}

				// --------------------
				// Start a new game
				// --------------------
				if (item.equals("New Game")) {

					// A save exists: ask before erasing it
					if (menuItems[0] == "Continue" || menuItems[0] == "Resume Game") {

						// The first confirm only opens the prompt; the next confirm press, with
						// the selection locked, reaches the erase below.
						if (!confirmReset) {
							confirmReset = true; // Ask for reset confirmation
							return;
						}

						// Writes a fresh 13-entry record whose first entry is 0, so the next title
						// menu offers no Continue.
						MainGame.saveStats(new int[]{
								0, 0, 0, 0, 0,
								0, 0, 1, 1, 1,
								1, 1, 1
						});

						controller.setMode((byte) 0);
						SoundManager.stopAll();
						MainGame.startLoading(MainGame.scene);
						controller.switchState((byte) 11);
						return;

					} else {
						// Create fresh save data
						MainGame.saveStats(new int[]{
								0, 0, 0, 0, 0,
								0, 0, 1, 1, 1,
								1, 1, 1
						});
					}

					// Mode 0 is set before entering state 11, as on the Continue path.
					controller.setMode((byte) 0);
					SoundManager.stopAll();           // Silence menu music
					controller.switchState((byte) 11);
					return;
				}

				// --------------------
				// Continue existing save
				// --------------------
				if (item.equals("Continue")) {
					controller.setMode((byte) 0);
					SoundManager.stopAll();
					controller.switchState((byte) 11);
					return;
				}

				// --------------------
				// Open settings menu
				// --------------------
				if (item.equals("Settings")) {
					// State 4 is the title-menu settings; handleSettingsKey returns from it to
					// state 3.
					controller.switchState((byte) 4);
					return;
				}

				// --------------------
				// Instructions menu
				// --------------------
				if (item.equals("Instructions")) {
					// Set before entering Instructions because the title screen's update uses page
					// as a frame counter.
					page = 1;                     // Reset paging
					controller.switchState((byte) 8);
					return;
				}

				// --------------------
				// About screen
				// --------------------
				if (item.equals("About")) {
					controller.switchState((byte) 9);
					return;
				}


		}
	}



	/**
	 * Selection keys change only the displayed values; -22 compares them with the current settings
	 * and applies them before leaving.
	 */
	private void handleSettingsKey(int key) {
		switch (key) {
			default:
				return;

			case -22: {
				// soundOn is captured before any change, so the state 4 check below can tell that
				// sound was just switched on.
				boolean soundOn = SoundManager.isSoundEnabled();

				if (!soundOn && menuItems[1].endsWith(" On")) {
					SoundManager.setSoundEnabled(true);
				} else if (soundOn && menuItems[1].endsWith(" Off")) {
					SoundManager.setSoundEnabled(false);
				}

				boolean vibrationOn = SoundManager.isVibrationEnabled();

				// Each setting is written only when the displayed value differs from the current
				// one.
				if (!vibrationOn && menuItems[3].endsWith(" On")) {
					SoundManager.setVibrationEnabled(true);
				} else if (vibrationOn && menuItems[3].endsWith(" Off")) {
					SoundManager.setVibrationEnabled(false);
				}

				switch (controller.getCurrentState()) {
					default:
						return;

					case 4:
						if (!soundOn && menuItems[1].endsWith(" On")) {
							// Sound 0 is restarted only when this visit turned sound on.
							SoundManager.play(0, false);
						}

						controller.switchState((byte) 3);
						return;

					case 5:
						// State 5 is reached from the pause panel, so leaving returns to state 6
						// instead of the title menu.
						controller.switchState((byte) 6);
						return;
				}
			}

			case 50:
			case -1:
				if (selected > 0) {
					selected--;
				}
				return;

			case 56:
			case -6:
				// With four entries this allows selected to be only 0 or 1, one per label/value
				// row.
				if (selected < menuItems.length - 3) {
					selected++;
				}
				return;

			// Row 0 flips menuItems[1] and row 1 flips menuItems[3]. Switching vibration on calls
			// vibrate once as a preview.
			case 53:
			case -20:
			case -21:
				if (selected == 0) {
					if (menuItems[1].endsWith(" Off")) {
						menuItems[0] = "Sound";
						menuItems[1] = " On";
					} else {
						menuItems[0] = "Sound";
						menuItems[1] = " Off";
					}
				} else if (selected == 1) {
					if (menuItems[3].endsWith(" Off")) {
						menuItems[2] = "Vibration";
						menuItems[3] = " On";
						SoundManager.vibrate();
					} else {
						menuItems[2] = "Vibration";
						menuItems[3] = " Off";
					}
				}

				return;
		}
	}


	private void handlePausedKey(int key) {
		switch (key) {
			default:
				return;

			case -22:
				// -22 returns to play: it loads the current scene in mode 2 and enters state 11.
				MainGame.startLoading(MainGame.scene);
				controller.setMode((byte) 2);
				SoundManager.stopAll();
				controller.switchState((byte) 11);
				return;

			case -2:
			case 52:
				if (selected > 0) {
					selected--;
				}

				return;

			case 54:
			case -5:
				if (selected < menuItems.length - 1) {
					selected++;
				}

				return;

			case 53:
			case -20:
			case -21:
				// Unlike the settings screen, each toggle here rewrites the label and applies the
				// setting at once.
				String item = menuItems[selected];

				if (item.equals("Sound On")) {
					menuItems[0] = "Sound Off";
					SoundManager.setSoundEnabled(false);
				} else if (item.equals("Sound Off")) {
					menuItems[0] = "Sound On";
					SoundManager.setSoundEnabled(true);
				} else if (item.equals("Vibration On")) {
					menuItems[1] = "Vibration Off";
					SoundManager.setVibrationEnabled(false);
				} else if (item.equals("Vibration Off")) {
					menuItems[1] = "Vibration On";
					SoundManager.setVibrationEnabled(true);
				} else if (item.equals("Back to Title")) {
					// Mode 1 makes init's title menu offer Resume Game.
					controller.setMode((byte) 1);
					SoundManager.play(0, false);
					controller.switchState((byte) 3);
					return;
				} else {
					if (item.equals("Select Worlds")) {
						MainGame.startLoading((byte) 1);
						// The world list is chosen from the saved stats: 7 entries when entries 9
						// and 10 are both 0, 6 entries when entries 6, 7 and 8 are all 0, and
						// otherwise unchanged.
						WitchScreen.elementCounts = MainGame.loadStats();
						int previousCount = WitchScreen.worldOrder.length;
						if (WitchScreen.elementCounts[9] == 0 && WitchScreen.elementCounts[10] == 0) {
							WitchScreen.worldOrder = new short[]{
									0, 1, 2, 3, 4, 5, 6
							};
						} else if (WitchScreen.elementCounts[6] == 0 && WitchScreen.elementCounts[7] == 0 && WitchScreen.elementCounts[8] == 0) {
							WitchScreen.worldOrder = new short[]{
									0, 1, 2, 3, 4, 6
							};
						}

						// The news banner appears only when the list grew; for example, going from
						// 6 to 7 worlds sets newsScroll to 69.
						if ( WitchScreen.worldOrder.length > previousCount) {
							WitchScreen.showingNews = true;
							WitchScreen.newsScroll = 69;
						}

						WitchScreen.state = 0;
						controller.setMode((byte) 2);
						SoundManager.stopAll();
						controller.switchState((byte) 11);
						return;
					}

					return;
				}

				return;
		}
	}

	private void handleAboutKey(int key) {
		switch (key) {
			default:
				return;

			case -22:
				controller.switchState((byte) 3);
				return;

			case -1:
			case 50:
				if (selected > 0) {
					// Steps back one page, for example from selected 4 and page 2 to selected 0
					// and page 1.
					selected -= itemsPerPage;
					page--;
				}

				return;

			case 56:
			case -6:
				// Advances only while a full page start remains; with 10 lines the page starts are
				// 0, 4 and 8, which is three pages.
				if (selected < menuItems.length - itemsPerPage) {
					selected += itemsPerPage;
					page++;
				}

				return;
		}
	}

	private void handleInstructionsKey(int key) {
		switch (key) {
			default:
				return;

			case 56:
			case -6:
				// The limit depends on the wrapped line count and not on pageCount, so the
				// footer's total is not checked here.
				if (selected < menuItems.length - itemsPerPage) {
					selected += itemsPerPage;
					page++;
				}

				return;

			case -22:
				controller.switchState((byte) 3);
				return;

			case -1:
			case 50:
				if (selected > 0) {
					selected -= itemsPerPage;
					page--;
				}

				return;
		}
	}

	/**
	 * Brings the angle into 0..360 by adding or subtracting 360, then folds it into the
	 * first-quadrant table with a sign, scaled by 1024. For example, -30 becomes 330 and returns
	 * -sineTable[30], and 150 returns sineTable[30].
	 */
	public static int sine(int angle) {
		for (; angle < 0; angle += 360) {
		}

		// The test is > 360, so 360 stays 360 and falls to the last branch as -sineTable[0].
		for (; angle > 360; angle -= 360) {
		}

		if (angle >= 0 && angle < 90) {
			return sineTable[angle];
		} else if (angle >= 90 && angle < 180) {
			// Angles 90 to 179 use the mirror 180 - angle; 90 reads index 90, the last entry of
			// the 91-entry table.
			return sineTable[180 - angle];
		} else if (angle >= 180 && angle < 270) {
			// Angles 180 to 269 repeat the first quadrant negated; for example, 200 returns
			// -sineTable[20].
			return -sineTable[angle - 180];
		} else {
			return -sineTable[360 - angle];
		}
	}
}
