/*
 * Runs the game's menus, loading, level select, results and story screens on a fixed 128x160
 * canvas as a static state machine driven by the inherited screenState. Each tick, update may
 * first show a rotate prompt, then calls updateScreen. For the current screen, updateScreen runs a
 * one-time entry step while transitionState is 0 or 512, marks it running with 0x201, and then
 * does that screen's per-frame logic. paintScreen draws the matching screen into the buffer.
 * setScreen runs leaveScreen cleanup for the old and new screen before switching. Level progress
 * lives in three per-level arrays that are packed into saveBuffer and stored as record 1 of a
 * record store, and stateFlags bits keep each screen's paint and update from running before its
 * start step has set it up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 * Handles menus, screen transitions, buttons, save/load, level select, level results, help, and story.
 */
public class GameCanvas extends DataReader 
{
	/**
	 * Fixes the logical canvas at 128x160 before any instance exists; every layout calculation
	 * below hardcodes the same two numbers.
	 */
	static 
	{
		DataReader.setCanvasWidth(128);
		DataReader.setCanvasHeight(160);
	}

	/**
	 * Captured once in the constructor; when true, the touch variants of prompts are shown (text
	 * 26 instead of 25, texts[15] instead of texts[14]) and the story hint changes.
	 */
	private static boolean pointerEvents = false;
	/**
	 * Set while the rotate prompt is visible so that, on the first update after it is dismissed,
	 * showNotify is called exactly once.
	 */
	private static boolean repaintPending = false;

	/**
	 * Bitmask of screen-specific flags; each flag below is a distinct power of two. flagOptions is
	 * shared by both the level select screen and the results screen, so only one of them can be
	 * active at a time.
	 */
	public static int stateFlags = 0x0;
	public static int flagSplash = 1;
	public static int flagSaving = 2;
	public static int flagPaused = 4;
	public static int flagLoading = 8;
	public static int flagHelp = 16;
	public static int flagText = 32;
	public static int flagButtons = 64;
	public static int flagStory = 128;
	public static int flagLevelSelect = 256;
	public static int flagOptions = 512;
	public static int flagMenuStory = 1024;

	/**
	 * Bit 0x08 asks paintLoading to draw its text once, and bit 0x10 asks paintHelp to draw the
	 * full help image once; each painter clears its bit after drawing.
	 */
	public static int drawFlags = 0x0;
	/**
	 * Screen that was active before the last setScreen; returnToMenu goes back to it, and the
	 * language screen checks it for 6 to know it was opened from options.
	 */
	private static int previousScreen = 0;// previous screen
	private static int screenTimer = 0;

	//transition	
	private static int transitionState = 0;
	
	//splash
	private static long splashStartTime = 0;
	/**
	 * Both sprites exist only between startSplash and stopSplash; paintSplash and updateSplash
	 * check flagSplash so that they never touch the null sprites.
	 */
	private static Sprite splashSprite = null;
	private static Sprite backgroundSprite = null;

	//loading
	private static Sprite []loadingSprites = new Sprite[2];
	/**
	 * Selects the loading script run by updateLoading: 0 is a plain ramp, 1 is boot, 4 sets up a
	 * level, and 6 prepares help.
	 */
	private static int loadingState = 0;
	/**
	 * Loading percentage, stepped by updateLoading until it reaches 100.
	 */
	private static int loadingProgress = 0;
	/**
	 * Screen entered when loading finishes; for target 10 (gameplay) the switch waits for a key
	 * press or tap.
	 */
	private static int loadingTarget = 0;
	/**
	 * Y position of the loading text, placed just above the progress sprite by initLoading.
	 */
	private static int loadingTextY;

	//help
	static private Image helpImage = null;
	public static int helpCounter = 0;

	/**
	 * Items given to MenuView.show for the language screen; the handler stores the selected
	 * position (0..2), not the item value, as selectedLanguage, and that position also picks the
	 * results icon sheet.
	 */
	private final static int languageItems[] = 
	{
		4,
		5,
		7
	};

	/**
	 * Position 0 turns music off and position 1 turns it on (see onSoundSelect).
	 */
	private final static int soundItems[] = 
	{
		19,
		18
	};

	/**
	 * Positions 0, 1 and 2 lead to level select (12), options (6) and the quit question (13).
	 */
	public final static int mainMenuItems[] = 
	{
		13,
		16,
		0
	};

	/**
	 * Position 0 toggles music, 1 opens the language screen, and 2 opens screen 11.
	 */
	public static int optionsItems[] = 
	{
		10,
		2,
		21
	};

	public final static int onOffTexts[] = 
	{
		18,
		19
	};

	/**
	 * Position 0 resumes, 1 restarts the current level through its intro, and 2 returns to the
	 * main menu.
	 */
	public final static int pauseItems[] = 
	{
		20,
		40,
		8
	};

	/**
	 * Position 0 goes back to the previous screen, and position 1 enters screen 5, which sets
	 * screenState to -1.
	 */
	private final static int quitItems[] = 
	{
		19,
		18
	};

	//buttons
	private static int selectedLanguage  = -1;
	/**
	 * Index 0 is the left soft-key button and index 1 the right one. The array is created once in
	 * setButtonsInternal and set to null by clearButtons.
	 */
	public static Sprite[] buttonSprites = null;
	/**
	 * Per-button state: 0 or -1 means inactive and hidden, and a positive value picks the tile
	 * through buttonTile. Index 0 pairs with key 18 (left soft key) and index 1 with key 19.
	 */
	private static int buttonStates[] = { -1, -1 };
	/**
	 * True while a touch that started on that button is still in progress; checkButtonTouch uses
	 * it to detect the finger sliding off the button.
	 */
	private static boolean buttonPressed[] = { false, false };

	//text input
	private static int textColumnA = 85;
	private static int textColumnB = 106;
	private static int textStep = 1;
	private static int textRowA = 106;
	private static int textRowB = 0;
	/**
	 * Text shown by screen 11, built once in startSaving.
	 */
	private static String savingMessage;
	private static int textIndex = 0;
	private static int textLimit = 35;
	private static boolean textDone = false;
	private static String emptyText = "";

	//level max score
	public static final int levelCount = Game.count;
	/**
	 * Record layout: 12 header bytes, then 6 bytes per level holding the medal at +0, the unlocked
	 * byte at +1 and the score at +2. For example, 10 levels give 72 bytes, and level 3 starts at
	 * offset 12+18=30.
	 */
	public static final int saveSize = 12 + 6*levelCount;

	/**
	 * Medals earned per level; levelIconFor compares them against 1, 2 and 3.
	 */
	private static final byte bestMedal[] = new byte[levelCount];
	/**
	 * Best score per level; it is written with writeValue and read back with readShort from offset
	 * +2.
	 */
	private static final int bestScore[] = new int[levelCount];
	/**
	 * The value 1 means unlocked and any other value means locked. Level 0 is forced to 1 on every
	 * save and load.
	 */
	private static final byte levelUnlocked[] = new byte[levelCount];
	/**
	 * In-memory image of the single stored record, filled by loadOrSaveRecords and the progress
	 * methods.
	 */
	static byte saveBuffer[] = new byte[saveSize];

	//level select
	private static int levelPage = 0;
	/**
	 * Cursor position within the current page (0..gridCount-1), not an absolute level index.
	 */
	private static int levelCursor = 0;
	/**
	 * Icon size taken from frame 0 of sheet 8; the gap is one sixth of it.
	 */
	private static int iconWidth = 0;
	private static int iconGap = 0;
	/**
	 * Grid dimensions chosen by enterLevelSelect from the icon size.
	 */
	private static int gridColumns = 0;
	private static int gridRows = 0;
	/**
	 * Number of icons on the current page; changePage lowers it on the last page.
	 */
	private static int gridCount = 0;
	/**
	 * Offsets that center the grid on the canvas.
	 */
	private static int gridLeft = 0;
	private static int gridTop = 0;

	//results
	private static int optionCursor = 0;
	private static boolean optionsFlagA = false;
	/**
	 * Whether the third ("next") button of the results screen is drawn and reachable.
	 */
	private static boolean nextShown = true;

	/**
	 * Results-screen layout, all computed by layoutOptions.
	 */
	private static int optionsX1 = 0;
	private static int optionsX2 = 0;
	private static int optionsY1 = 0;
	private static int optionsOffsetY = 0;
	private static int optionsRowY1 = 0;
	private static int optionsRowY2 = 0;
	private static int optionsRowY3 = 0;
	private static int optionsRowY4 = 0;
	private static int optionsRowY5 = 0;
	private static int optionsRowY6 = 0;
	/**
	 * Left X of the three square result buttons, which share optionButtonY and optionButtonSize.
	 */
	private static int optionButtonX1 = 0;
	private static int optionButtonX2 = 0;
	private static int optionButtonX3 = 0;
	private static int optionButtonY = 0;
	private static int optionButtonSize = 0;

	//menu story
	private static Actor storySprite;
	/**
	 * Bounds of the story text panel and its inner padding, computed by enterStory.
	 */
	private static int storyX, storyY, storyRight, storyBottom, storyWidth, storyPad;


	public GameCanvas(Object owner, Object display) 
	{
		super(owner, display);

		// Queried once; decides which touch or keypad text variants are used for the rest of the
		// run.
		pointerEvents = hasPointerEvents();
	}

	/**
	 * Initializes input bindings and engine timing.
	 */
	public void init() 
	{
		super.init();

 		initKeys();

		// Maps raw key codes to engine key ids. Ids 7..15 are digits 1..9, 16/17 are star/pound,
		// and 1..5 are up/down/left/right/fire. The direction entries use Canvas action constants
		// because remapKey hands over the game action for non-digit keys.
		bindKey(false, Canvas.KEY_NUM1, 7);
		bindKey(false, Canvas.KEY_NUM2, 8);
		bindKey(false, Canvas.KEY_NUM3, 9);
		bindKey(false, Canvas.KEY_NUM4, 10);
		bindKey(false, Canvas.KEY_NUM5, 11);
		bindKey(false, Canvas.KEY_NUM6, 12);
		bindKey(false, Canvas.KEY_NUM7, 13);
		bindKey(false, Canvas.KEY_NUM8, 14);
		bindKey(false, Canvas.KEY_NUM9, 15);
		bindKey(false, Canvas.KEY_POUND, 17);
		bindKey(false, Canvas.KEY_STAR, 16);
		bindKey(false, Canvas.UP, 1);
		bindKey(false, Canvas.DOWN, 2);
		bindKey(false, Canvas.LEFT, 3);
		bindKey(false, Canvas.RIGHT, 4);
		bindKey(false, Canvas.FIRE, 5);
		// soft keys
		bindKey(false, -6, 18);
		bindKey(false, -7, 19);

		// 30 frames per second; the tick delay is set to 1000.
		DataReader.setFrameRate(30);
		DataReader.setTickDelay(1000);
	}

	/**
	 * Keeps digit, star, pound and soft key codes and turns other keys into their game action.
	 *
	 * @param keyCode raw key code
	 * @param softLeft left soft key code
	 * @param softRight right soft key code
	 * @return key code passed on to the engine
	 */
	private final int remapKey(int keyCode, int softLeft, int softRight)
	{
		// Soft keys pass through untouched so they reach their bindings as -6 and -7.
		if (keyCode != softLeft && keyCode != softRight)
		{
			try
			{
				switch (keyCode)
				{
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					return keyCode;
				default:
					{
						// getGameAction can throw for some key codes; the catch below then hands
						// over the raw code.
						int gameAction = getGameAction(keyCode);

						// A key with no direction or fire action breaks out to the raw-code
						// return. A key whose action is UP returns Canvas.UP, which matches the UP
						// binding from init.
						if (gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT
							&& gameAction != Canvas.FIRE)
						{
							break;
						}

						return gameAction;
					}
				}

				return keyCode;
			}
			catch (Exception e)
			{
				return keyCode;
			}
		}

		return keyCode;
	}

	/**
	 * Clears input and active actors.
	 */
	public void release()
	{
		super.release();
		DataReader.resetInput();
		Actor.clearActors();
	}

	/**
	 * Resets the transition buffer and restarts the music of the current screen.
	 */
	public void onFrame() 
	{
		super.onFrame();

		// The buffer is cleared to black whenever transitionState is at or above 512, which
		// includes the running value 0x201. The state is then set to 512, so the entry blocks in
		// updateScreen that accept 512 run again on the next update.
		if (transitionState >= 512)
		{
			TextHelper.clipTo(buffer, 0, 0, 128, 160); 
			buffer.setColor(0);
			buffer.fillRect(0, 0, 128, 160);

			transitionState = 512;
		}

		// Whenever this runs during gameplay (screen 10), the game switches to the pause menu and
		// pauses.
		if (screenState == 10) 
		{
			setScreen(8);
			Game.setPaused(true);
		}

		switch (screenState) 
		{
		// The help screen falls through after asking for its image to be redrawn, so it gets the
		// menu track like the other menu screens.
		case 3:
			drawFlags |= 0x10;
		case 4:
		case 6:
		case 7:
		case 11:
			//play menu music
			playTrack(1, 0);
			break;
		case 10:
			setScreen(8);
			Game.setPaused(true);
			break;
		default:
			break;
		}
	}

	public void keyPressed(int keyCode)
	{
		super.keyPressed(remapKey(keyCode, -6, -7));
	}

	public void keyRepeated(int keyCode)
	{
		super.keyRepeated(remapKey(keyCode, -6, -7));
	}

	public void keyReleased(int keyCode)
	{
		super.keyReleased(remapKey(keyCode, -6, -7));
	}

	/**
	 * Applies the current tick and updates the menu-driven screen state.
	 */
	public void update() 
	{
		// When the display is not portrait, a centered rotate prompt is drawn and every other
		// update is skipped. The prompt stays until a touch anywhere on screen or an action press,
		// which sets screenState to -1.
		if (screenState != -1 && !TextHelper.isPortrait(listener))
		{
			repaintPending = true;

			buffer.setClip(0, 0, getWidth(), getHeight());
			buffer.setColor(0);
			buffer.fillRect(0, 0, getWidth(), getHeight());

			// The font and texts are loaded here because the prompt can appear before the splash
			// screen has loaded them.
			TextHelper.loadFont( 0 );

			if (!TextHelper.hasTexts()){
				TextHelper.loadTexts( 0 );
			}

			TextHelper.setFontIndex( 0 );

			int idx = 25;

			if ( pointerEvents ) {
				idx = 26;
			}

			TextHelper.drawFontText( TextHelper.getText( idx ), buffer, getWidth(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

			if ( !isPointerIn( 0, 0, getWidth(), getHeight() ) && !isActionPressed() ) {
				return;
			}

			screenState = -1;
		}

		// After the prompt has been dismissed, showNotify runs once to restore the display.
		if (repaintPending)
		{
			repaintPending = false;

			showNotify();			
		}

		updateScreen();

		// The screen is painted only while transitionState is above 512, which is the running
		// value 0x201 set by each entry block.
		if ( transitionState > 512 ) {
			paintScreen( buffer );
		}
	}

	/**
	 * Paints the current screen state.
	 *
	 * @param g graphics context for output
	 */
	static final void paintScreen(Graphics g)
	{
		switch (screenState)
		{
		case 0: 
			paintSplash(g);
			break;
		case 1:
			MenuView.paint(g);
			TextHelper.setFontIndex(0);
			TextHelper.clipTo(g, 0, 0, 128, TextHelper.currentFontHeight()*2);

			TextHelper.drawFontText(TextHelper.getText(23), g, 128, 128/2, TextHelper.currentFontHeight(), Graphics.HCENTER | Graphics.VCENTER);
			// The language screen shows a right "back" button (state 3) only when it was opened
			// from options.
			if (previousScreen == 6)
			{
				setButtons(3, 2);
				paintButtons(g);
			}
			else
			{
				setButtons(-1, 2);
				paintButtons(g);
			}			
			break;
		case 2:	              
			MenuView.paint(g);
			TextHelper.setFontIndex(0);
			TextHelper.clipTo(g, 0, 0, 128, TextHelper.currentFontHeight()*2);

			TextHelper.drawFontText(TextHelper.getText(24), g, 128, 128/2, TextHelper.currentFontHeight(), Graphics.HCENTER | Graphics.VCENTER); 
			paintButtons(g);
			break;
		case 3:
			paintHelp(g);
			break;
		case 4:		
			MenuView.paint(g);
			paintButtons(g);
			break;
		case 6:		
			MenuView.paint(g);
			paintButtons(g);
			break;
		case 8:
			MenuView.paint(g);
			break;
		case 9:
			paintLoading(g);
			paintButtons(g);
			break;
		// Gameplay is drawn by Game.paintAll, with the soft-key buttons painted on top.
		case 10:
			paintPauseBackground(g);
			paintButtons(g);
			break;
		case 11:
			paintSaving(g);
			break;
		case 12:
			paintLevelSelect(g);	
			break;
		case 13:
			MenuView.paint(g);
			TextHelper.setFontIndex(0);
			TextHelper.clipTo(g, 0, 0, 128, 160);

			TextHelper.drawFontText(TextHelper.getText(27), g, 128, 128/2, TextHelper.currentFontHeight(), Graphics.HCENTER | Graphics.TOP); 
			paintButtons(g);				
			break;
		case 14:
			paintOptions(g);
			break;	
		case 15:
			paintStory(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates state logic for the current screen.
	 */
	static final void updateScreen()
	{
		switch (screenState)
		{
		case 0: 
			// The splash entry runs only on the first arrival (0), never on a re-entry at 512.
			if ((transitionState == 0))
			{
				transitionState = 0x201;
				startSplash();
			}

			updateSplash();
			break;
		case 1:
			// The entry block runs on a fresh setScreen (0) or a re-entry (512). Setting 0x201 at
			// once keeps the block from running again every frame.
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;

				stopSplash();			

				MenuView.show(0, 0, 128, 160, languageItems, false);

				if (previousScreen == 6)
				{
					setButtons(3, 2);
				}
				else
				{
					setButtons(-1, 2);
				}				
			}
			MenuView.update();
			updateButtons();
			break;
		case 2:	
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;

				MenuView.show(0, 0, 128, 160, soundItems, false);
				setButtons(-1, 2);
			}
			MenuView.update();
			updateButtons();
			break;
		case 3:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;
				// The help image is drawn straight into the buffer during entry so it is visible
				// on the first frame.
				paintHelp(buffer);

				playTrack(1, 0);
			}

			updateHelp();
			break;
		case 4:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;

				MenuView.show(0, 0, 128, 160, mainMenuItems, false);

				TextHelper.loadFont(0);
				setButtons(-1, 2);

				try 
				{						
					// Audio queries can throw; the error is swallowed so the menu still opens
					// without music.
					if (!Actor.isPlaying(0))
					{
						playTrack(1, 0);
					}
				}
				catch (Exception e) {}
			}

			MenuView.update();
			updateButtons();
			break;
		case 5:
			// The quit choice ends here; no case handles -1, so later updates do nothing.
			screenState = -1;
			break;
		case 6:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;								

				MenuView.show(0, 0, 128, 160, optionsItems, false);				
				setButtons(3, 2);			
			}

			MenuView.update();
			updateButtons();
			break;
		case 8:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;

				TextHelper.loadFont(0);
				// The pause menu is shown with its flag set to true, unlike the other menus, and
				// active actors are cleared.
				MenuView.show(0, 0, 128, 160, pauseItems, true);
				Actor.clearActors();
			}

			MenuView.update();
			break;
		case 9:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;	
			}

			updateLoading();
			break;
		case 10:
			// A fresh start (0) begins the game. A return from the pause menu arrives at 512
			// through returnToMenu and resumes instead. Both set flagPaused, which is what lets
			// paintPauseBackground and updatePause run.
			if (transitionState == 0)
			{
				transitionState = 0x201;
				beginGame();

				playTrack(2, 0);
			}
			else if (transitionState == 512)
			{
				transitionState = 0x201;
				stateFlags |= flagPaused;
				resumeGame();
				Game.setFocus(true);

				playTrack(2, 0);
			}

			updatePause();
			break;
		case 11:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;	

				startSaving();
			}

			updateSaving();
			break;	
		case 12:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;	

				enterLevelSelect();
			}

			updateLevelSelect();
			break;	
		case 13:
			if (transitionState == 0 || transitionState == 512)
			{
				transitionState = 0x201;								

				MenuView.show(0, 0, 128, 160, quitItems, false);				
				setButtons(3, 2);			
			}

			MenuView.update();
			updateButtons();
			break;
		case 14:	
			// The results and story screens run their entry only at 0, so a re-entry value of 512
			// does not rebuild them.
			if (transitionState == 0)
			{				
				enterOptions();
				transitionState = 0x201;	
			}
			updateOptions();
			break;	
		case 15:	
			if (transitionState == 0)
			{				
				enterStory();			
				transitionState = 0x201;	
			}
			updateStory();
			break;	
		default:
			break;				
		}

		// Actors advance after every screen's logic, whatever the screen is.
		Actor.updateActors();
	}

	/**
	 * Switches to a new screen and resets transitions and input state.
	 *
	 * @param screen target screen state
	 */
	public static final void setScreen(int screen)
	{
		// Input is cleared so the key or tap that caused the switch does not also act on the new
		// screen.
		DataReader.resetInput();
		DataReader.resetPointers();

		// leaveScreen reads the old screenState, so it must run before screenState is replaced.
		leaveScreen(screen);

		// A value of 0 makes the new screen's entry block run on the next updateScreen.
		transitionState = 0;		
		previousScreen = screenState;
		screenState = screen;
		screenTimer = 0;
	}

	/**
	 * Returns to the previous menu screen.
	 */
	private static final void returnToMenu()
	{
		// Backing out of options always leads to the main menu, whatever came before.
		if (screenState == 6)
		{
			previousScreen = 4;
		}

		// Leaving the pause menu while the game flag is still set returns to gameplay instead of
		// the stored screen.
		if (screenState == 8 
			&& (stateFlags & flagPaused) != 0)
		{
			previousScreen = 10;
		}		

		setScreen(previousScreen);
		// 0x200 equals 512, so the target treats this as a re-entry; gameplay uses that value to
		// resume rather than begin.
		transitionState = 0x200;
	}

	/**
	 * Performs cleanup when leaving the current screen.
	 *
	 * @param screen target screen state
	 */
	private static final void leaveScreen(int screen)
	{		
		switch (screenState)
		{
		case 0:
			{
				// When leaving the splash, saved records are loaded. A stored language loads its
				// texts and makes loading continue to the sound screen (2); without one, loading
				// goes to the language screen (1). The loading script 1 is set up here, before
				// screen 9 becomes current.
				stopSplash();

				int mode = 2;

				loadOrSaveRecords(false);

				if (selectedLanguage != -1)
				{
					TextHelper.loadTexts(selectedLanguage);
				}
				else
				{
					mode = 1;
				}

				startLoading(mode, 1);
			}
			break;
		case 2:
			{
				MenuView.hide();
				// The shared background image is dropped together with the sound menu.
				Sprite.sharedImage = null;			
			}
			break;
		case 3:
			stopHelp();
			break;	
		case 8:
			// Going from the pause menu to the main menu releases the game; resuming keeps it.
			if (screen == 4)
			{
				Game.releaseGame();
			}
			break;
		case 9:
			stopLoading();
			break;
		case 10:
			// Leaving gameplay for anything other than the pause menu releases it.
			if (screen != 8)
			{
				Game.releaseGame();
			}			
			break;
		case 12:
			{
				leaveLevelSelect();			
			}
			break;
		case 14:
			leaveOptions();
			break;
		case 15:
			leaveStory();
			break;
		default:
			break;
		}

		switch (screen)
		{			
		// Entering the main menu always releases the game and all loaded game data.
		case 4:	
			{
				Game.releaseGame();		
				Game.releaseAll();
			}
			break;
		// Gameplay does not use the shared image or the soft-key sprites, so both are released.
		case 10:		
			{
				//game playing
				Sprite.sharedImage = null;
				clearButtons();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the splash screen and initializes its sprites.
	 */
	private static final void startSplash()
	{
		splashStartTime = System.currentTimeMillis();

		short parameters[] = 
		{
			103,
			0, 0,
			0,
		};

		splashSprite = new Sprite(parameters);

		// The logo is centered horizontally and set one third of the way down; for example, a
		// 64x48 image lands at (32, 37).
		splashSprite.setPosition((128 - splashSprite.image.getWidth())/2, (160-splashSprite.image.getHeight())/3);

		short parameters1[] = 
		{
			100,
			0, 0,
			128, 160,
		};

		backgroundSprite = new Sprite(parameters1);
		// The white full-screen background is marked with flag 256, the redraw mark also used by
		// updateButtonSprites.
		backgroundSprite.setColor(0xffffff);
		backgroundSprite.setFlag(256);

		// Text set 0 is loaded so text is available before any language has been chosen.
		TextHelper.loadTexts(0);

		stateFlags |= flagSplash;
	}

	/**
	 * Stops the splash screen and releases sprites.
	 */
	private static final void stopSplash()
	{
		stateFlags &= ~flagSplash;		
		splashSprite = null;
		backgroundSprite = null;

		TextHelper.runGc();
	}

	/**
	 * Paints the splash screen.
	 *
	 * @param g graphics context for output
	 */
	private static final void paintSplash(Graphics g)
	{
		if ((stateFlags & flagSplash) == 0)
		{
			return;
		}

		// Both sprites draw into DataReader.buffer, the same surface update passes to paintScreen.
		backgroundSprite.paint(DataReader.buffer, 0, 0);
		splashSprite.paint(DataReader.buffer, 0, 0);
	}

	/**
	 * Updates the splash sprites and transitions to loading after delay.
	 */
	private static final void updateSplash()
	{
		if ((stateFlags & flagSplash) == 0)
		{
			return;
		}

		backgroundSprite.update();
		splashSprite.update();

		long currentTime = System.currentTimeMillis();
		
		// After 3000 ms the splash hands over to loading; leaveScreen picks the loading target.
		if (currentTime >= splashStartTime + 3000)
		{
			setScreen(9);
		}
	}

	/**
	 * Starts the loading screen for a target screen and state.
	 *
	 * @param s target screen state
	 * @param m loading stage
	 */
	private static final void startLoading(int s, int m)
	{
		// For example, onSoundSelect calls startLoading(3, 6), which runs the help script and then
		// opens screen 3. Screen 9's entry does not reset these values, so they must be set before
		// or while switching to 9.
		loadingTarget = s;
		initLoading();
		loadingState = m;
		loadingProgress = 0;

		// Both soft-key buttons are hidden while loading.
		setButtons(-1, -1);

		stateFlags |= flagLoading;
		// Asks paintLoading to draw its text on the next paint.
		drawFlags |= 0x08;
	}

	/**
	 * Stops the loading screen and releases resources.
	 */
	private static final void stopLoading()
	{
		stateFlags &= ~flagLoading;
		loadingState = 0;
		loadingSprites = null;

		Game.releaseImages(0);
		TextHelper.runGc();
	}

	/**
	 * Initializes loading sprites and text placement.
	 */
	private static final void initLoading()
	{
		// stopLoading sets the array to null, so it is rebuilt here on the next load.
		if (loadingSprites == null)
		{
			loadingSprites = new Sprite[2];			
		}

		if (loadingSprites[1] == null)
		{
			short parameters[] = 
			{
				2,
				0, 0, 	
			};

			loadingSprites[1] = new Sprite(parameters);
		}

		TextHelper.loadFont(0);

		Drawable sheet = loadingSprites[1].sheet;

		loadingSprites[1].setLimit(0, 1);

		// The progress sprite is centered and sits 8 px above the bottom; a 40x10 frame lands at
		// (44, 142). Setting the target equal to the position keeps the sprite from moving.
		loadingSprites[1].positionX = 128/2 - sheet.widthOf(0)/2;
		loadingSprites[1].positionY = 160 - 8 - sheet.heightOf(0);
		loadingSprites[1].targetX = loadingSprites[1].positionX;
		loadingSprites[1].targetY = loadingSprites[1].positionY;
		loadingSprites[1].setFlag(256);

		ensureLoadingSprite();

		// The text sits one font height plus 2 px above the progress sprite.
		loadingTextY = (loadingSprites[1].positionY - TextHelper.currentFontHeight() - 1 - 1);

		TextHelper.setCursor(10, 0, 0);
	}

	/**
	 * Paints the loading screen overlay.
	 *
	 * @param g graphics context for output
	 */
	private static final void paintLoading(Graphics g)
	{
		if ((stateFlags & flagLoading) == 0)
		{
			return;
		}

		// Before gameplay with a background present, the screen is cleared to black first.
		if (loadingTarget == 10 && loadingSprites[0] != null)
		{
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
		}

		for (int i = 0; i < loadingSprites.length; ++i)
		{
			if (loadingSprites[i] != null)
			{
				loadingSprites[i].paint(g, 0, 0);
			}
		}

		if ((drawFlags & 0x08) != 0)
		{
			// "Loading" is shown until a language has been chosen; after that, text 17 is used.
			String text = "Loading";

			TextHelper.setFontIndex(0);

			if (selectedLanguage != -1)
			{
				TextHelper.setFontIndex(0);
				text = TextHelper.getText(17);
			}

			// Once the level is loaded, the progress sprite is done and gameplay is the target, a
			// blinking prompt (touch or keypad variant) replaces the text. In the blink's hidden
			// phase, the line is blacked out to erase it.
			if (loadingProgress >= 100 
				&& loadingSprites[1].isDone()
				&& loadingTarget == 10)
			{
				text = TextHelper.texts[14];

				if (pointerEvents)
				{
					text = TextHelper.texts[15];
				}

				if (!TextHelper.blinkVisible)
				{
					g.setColor(0);
					g.fillRect(0, loadingTextY - 1, 128, TextHelper.currentFontHeight() + 2);
				}

				TextHelper.drawBlinkText(g, text, 64, loadingTextY, Graphics.HCENTER);
			}
			else
			{
				TextHelper.drawFontText(text, g, 128, 128/2, loadingTextY, Graphics.HCENTER);	
			}

			// The bit is cleared so the text is drawn once; updateLoading sets it again every tick
			// while waiting for input.
			drawFlags &= ~0x08;
		}
	}

	/**
	 * Ensures the loading background sprite is created and updated.
	 */
	public static final void ensureLoadingSprite()
	{
		if (loadingSprites[0] == null)
		{
			// The shared image is cleared before the background sprite is built.
			Sprite.sharedImage = null;

			short parameters[] = 
			{
				5,
				0, 0, 
				2,
			};

			loadingSprites[0] = new Sprite(parameters);
		}
		loadingSprites[0].setFlag(256);
	}

	/**
	 * Releases the loading background sprite resources.
	 */
	public static final void releaseLoadingSprite()
	{
		if (loadingSprites[0] != null)
		{
			loadingSprites[0] = null;
			Sprite.sharedImage = null;
			MenuView.hide();
		}
	}

	/**
	 * Advances loading progress and transitions to the target screen.
	 */
	private static final void updateLoading()
	{
		if ((stateFlags & flagLoading) == 0)
		{
			return;
		}

		// One step of the chosen script runs per update, driven by progress ranges.
		switch (loadingState)
		{
		// The plain ramp takes ten updates: 0, 10, ..., 100.
		case 0:
			loadingProgress += 10;
			break;
		case 1:
			// The boot script moves 0→20 (font), 20→30 (font), 30→50 (music and sounds), 50→70,
			// and 70→100, which is five updates.
			if ((0 <= loadingProgress && loadingProgress < 20))
			{
				TextHelper.loadFont(0);
				loadingProgress += 20;
			}
			else 
				if ((20 <= loadingProgress && loadingProgress < 30))
				{
					TextHelper.loadFont(0);
					loadingProgress += 10;
				}

				else if ((30 <= loadingProgress && loadingProgress < 40))
				{
					// Audio errors are printed and ignored so that loading still reaches 100.
					try
					{						
						loadTrack("/0");

						Actor.setSoundCount(3);

						Actor.addSound("/6", 0);
						Actor.addSound("/6", 1);
						Actor.addSound("/6", 2);						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					loadingProgress += 20;
				}
				else if ((40 <= loadingProgress && loadingProgress < 60))
				{
					loadingProgress += 20;
				}
				else if ((60 <= loadingProgress && loadingProgress < 100))
				{
					loadingProgress = 100;
				}
			break;
		case 4:
			// Game.setLevel is called with steps 0 through 9, one per update at progress 0, 10,
			// ..., 90, before progress reaches 100.
			if (loadingProgress == 0)
			{
				Game.setLevel(0);
			}
			else if (10 <= loadingProgress && loadingProgress < 20)
			{
				Game.setLevel(1);
			}
			else if (20 <= loadingProgress && loadingProgress < 30)
			{
				Game.setLevel(2);
			}
			else if (30 <= loadingProgress && loadingProgress < 40)
			{
				Game.setLevel(3);
			}
			else if (40 <= loadingProgress && loadingProgress < 50)
			{
				Game.setLevel(4);
			}
			else if (50 <= loadingProgress && loadingProgress < 60)
			{
				Game.setLevel(5);
			}
			else if (60 <= loadingProgress && loadingProgress < 70)
			{
				Game.setLevel(6);
			}
			else if (70 <= loadingProgress && loadingProgress < 80)
			{
				Game.setLevel(7);
			}
			else if (80 <= loadingProgress && loadingProgress < 90)
			{
				Game.setLevel(8);
			}
			else if (90 <= loadingProgress && loadingProgress < 100)
			{
				Game.setLevel(9);
			}

			loadingProgress += 10;

			break;
		case 6:
			// The help script takes two updates: 0→20 loads the font, and at 20 neither of the
			// first two ranges matches, so startHelp runs and progress jumps to 100.
			if ((0 <= loadingProgress && loadingProgress < 20))
			{
				TextHelper.loadFont(0);
				loadingProgress += 20;
			}
			else 
				if ((40 <= loadingProgress && loadingProgress < 60))
				{
					loadingProgress += 20;

					TextHelper.runGc();
				}
				else
				{
					startHelp();

					loadingProgress = 100;
				}
			break;		
		default:
			break;
		}

		// The switch waits for both full progress and the progress sprite finishing its animation.
		if (loadingProgress >= 100
			&& loadingSprites[1] != null
			&& loadingSprites[1].isDone())
		{
			// Non-gameplay targets switch at once; gameplay waits for action, cancel, or key id 11
			// (digit 5).
			if (loadingTarget != 10 || isActionPressed() || isCancelPressed() || isPressed(11))
			{
				// The background is dropped before switching; leaveScreen for screen 9 then runs
				// stopLoading.
				loadingSprites[0] = null;
				Sprite.sharedImage = null;
				setScreen(loadingTarget);	
				resetPointers();
				return;
			}						
			else
			{
				// While waiting, the progress sprite gets flag 64 once, and the text bit is set
				// again each tick so the blinking prompt keeps being painted.
				if (!loadingSprites[1].hasFlag(64))
				{
					loadingSprites[1].setFlag(64);
				}

				drawFlags |= 0x08;
			}
		}

		for (int i = 0; i < GameCanvas.loadingSprites.length; ++i)
		{
			if (GameCanvas.loadingSprites[i] != null)
			{
				GameCanvas.loadingSprites[i].update();
			}
		}
	}

	/**
	 * Starts the tutorial/help screen.
	 */
	private static final void startHelp()
	{
		// The help image comes from resource "/3" with index 1. Setting bit 0x10 asks paintHelp to
		// draw it in full once.
		helpImage = TextHelper.createImage("/3", 1);

		TextHelper.setCursor(10, 0, 0);

		stateFlags |= flagHelp;
		drawFlags |= 0x10;
	}

	/**
	 * Stops the tutorial/help screen.
	 */
	private static final void stopHelp()
	{
		stateFlags &= ~flagHelp;	
		helpImage = null;

		TextHelper.runGc();
	}

	/**
	 * Paints the tutorial/help screen.
	 *
	 * @param g graphics context for output
	 */
	private static final void paintHelp(Graphics g)
	{
		if ((stateFlags & flagHelp) == 0)
		{
			return;
		}

		TextHelper.clipTo(g, 0, 0, 128, 160);

		// The full image is drawn only when requested; afterwards only the bottom prompt strip is
		// redrawn.
		if ((drawFlags & 0x10) != 0
			&& helpImage != null)
		{
			g.drawImage(helpImage, 128/2, 160/2, Graphics.HCENTER|Graphics.VCENTER);
		}

		drawFlags &= ~0x10;

		String text = TextHelper.texts[14];

		if (pointerEvents)
		{
			text = TextHelper.texts[15];
		}	

		// h is the top of the prompt strip, two font heights from the bottom; a 12 px font gives
		// h=136 and a 24 px strip.
		int h = 160 - 2*TextHelper.currentFontHeight();

		if (!TextHelper.blinkVisible)
		{
			// In the blink's hidden phase, the strip is copied back from the image, which erases
			// the prompt.
			g.drawRegion(helpImage, 0, h, 128, 160 - h, 0, 0, h, 0);
		}

		TextHelper.drawBlinkText(g, text, 64, h, Graphics.HCENTER|Graphics.TOP);		
	}

	/**
	 * Handles input on the help screen.
	 */
	private static final void updateHelp()
	{
		if ((stateFlags & flagHelp) == 0)
		{
			return;
		}

		// Action or cancel both leave help for the main menu.
		if (isActionPressed()
			|| isCancelPressed())
		{
			setScreen(4);

			resetInput();
			resetPointers();
		}
	}

	/**
	 * Handles the selected main menu option.
	 */
	public static final void onMainMenuSelect()
	{
		switch (MenuView.selectedIndex)
		{
		case 0:
			// Game.tab is reset before level select opens.
			Game.tab = 0;
			setScreen(12);
			Actor.clearActors();
			break;
		case 1:
			setScreen(6);			
			break;
		case 2:
			setScreen(13);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a music track from the engine player.
	 *
	 * @param track player track index
	 * @param snd sound index
	 */
	public static final void playTrack(int track, int snd)
	{
		// Plays on effect channel 0 with fixed remaining arguments 100 and 1.
		Actor.playEffect(0, track, snd, 100, 1);
	}

	/**
	 * Applies the sound choice and starts loading the help screen.
	 */
	public static final void onSoundSelect()
	{
		switch (MenuView.selectedIndex)
		{
		case 0:	
			DataReader.setMusicOn(false);
			transitionState = 0x201;
			break;
		case 1:	
			DataReader.setMusicOn(true);
			playTrack(0, 1);
			transitionState = 0x201;
			break;		
		default:
			break;
		}

		// The help loading script is set up before switching to screen 9, whose entry block keeps
		// it; help (3) opens when loading ends.
		startLoading(3, 6);
		setScreen(9);					
	}

	/**
	 * Handles menu selection on the options screen.
	 */
	public static final void onOptionsSelect()
	{
		switch (MenuView.selectedIndex)
		{
		case 0:
			{
				// Audio
				boolean musicOn = !DataReader.isMusicOn();

				// Turning music on sets the flag first so the menu track can start. Turning it off
				// stops actors and sounds before clearing the flag.
				if (musicOn)
				{
					DataReader.setMusicOn(musicOn);
					{
						playTrack(1, 0);
					}
				}
				else
				{
					Actor.clearActors();
					Actor.stopAll();

					DataReader.setMusicOn(musicOn);
				}

				// The menu is redrawn so the toggled setting shows at once.
				MenuView.needsRedraw = true;	

			}
			break;
		case 1:
			{
				// The language screen will see previousScreen 6, which makes it show a back button
				// and return here.
				setScreen(1);
			}
			break;
		case 2:
			{
				setScreen(11);
			}
			break;	
		case 9:
			{
				setScreen(7);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the chosen text set, saves it and moves to the next screen.
	 */
	public static final void onLanguageSelect()
	{
		// The menu position (0..2) is stored and saved at once, so the next start skips the
		// language screen; leaveScreen for the splash checks for -1.
		selectedLanguage = MenuView.selectedIndex;		
		loadOrSaveRecords(true);

		TextHelper.loadTexts(selectedLanguage);

		if (previousScreen == 6)
		{
			setScreen(6);
		}
		else
		{
			setScreen(2);
		}	
	}

	/**
	 * Handles the selected pause menu option.
	 */
	public static final void onPauseSelect()
	{
		switch (MenuView.selectedIndex)
		{
		case 0:
			// The game flag is cleared so returnToMenu uses the stored previousScreen (gameplay)
			// and does not force it. The gameplay re-entry sets the flag again through resumeGame.
			stateFlags &= ~flagPaused;

			returnToMenu();			
			Game.setFocus(true);
			Game.setPaused(false);		

			break;
		case 1: 
			// A restart goes through the loading ramp into the story intro (screen 15).
			startLevelIntro(Game.currentIndex());
			break;
		case 2:
			{
				setScreen(4);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the quit question's selection.
	 */
	public static final void onQuitSelect()
	{
		switch (MenuView.selectedIndex)
		{
		case 0:
			returnToMenu();
			break;

		case 1:
			setScreen(5);
			break;
		default:
			break;
		}
	}

	/**
	 * Converts a button state to the tile index of its sprite.
	 *
	 * @param state button state
	 * @param pressed true if the button is held down
	 * @return mapped tile index
	 */
	private static int buttonTile(int state, boolean pressed)
	{
		// Tile mapping, idle/pressed: state 2 gives 0/1, states 3 and 4 give 6/7, and state 5
		// gives 4/5; any other state gives -1. For example, state 5 while held gives tile 5.
		int index = -1;

		switch (state)
		{
		case 1:
			index = -1;
			break;
		case 2:
			if (pressed)
			{
				index = 1;
			}
			else
			{
				index = 0;
			}
			break;
		case 3:
			if (pressed)
			{
				index = 7;
			}
			else
			{
				index = 6;
			}
			break;	
		case 4:
			if (pressed)
			{
				index = 7;
			}
			else
			{
				index = 6;
			}
			break;
		case 5:
			if (pressed)
			{
				index = 5;
			}
			else
			{
				index = 4;			
			}			
			break;
		default:
			index = -1;
			break;
		}

		return index;
	}

	/**
	 * Updates left and right onscreen button states.
	 *
	 * @param right right button state
	 * @param left left button state
	 * @param reserved reserved parameter
	 */
	private static void applyPadButtons(int right, int left, int reserved)
	{
		// The incoming reserved value is discarded. right is stored at index 1 and left at index
		// 0, so setButtons(3, 2) gives the left button state 2 and the right button state 3.
		reserved = right;

		if (buttonStates == null)
		{
			buttonStates = new int[]{left, reserved};
		} 
		else
		{
			buttonStates[0] = left;
			buttonStates[1] = reserved;
		}

		for (int i = 0; i < buttonSprites.length; ++i)
		{
			Sprite s = buttonSprites[i];
			if (s != null)
			{
				// Positive states get their idle tile and the redraw mark; 0 and -1 get flag 64
				// instead.
				if (buttonStates[i] > 0)
				{
					int ix = buttonTile(buttonStates[i], false);
					buttonSprites[i].setTile(ix);
					buttonSprites[i].clearFlag(64);

					buttonSprites[i].setFlag(256);
				}
				else
				{
					buttonSprites[i].setFlag(64);
				}
			}
		}		
	}

	/**
	 * Creates onscreen button sprites for the current screen.
	 *
	 * @param right right button state
	 * @param left left button state
	 */
	private static void setButtons(int right, int left)
	{
		setButtonsInternal(right, left, -1);
	}

	/**
	 * Internal helper for applying button states.
	 *
	 * @param right right button state
	 * @param left left button state
	 * @param reserved reserved parameter
	 */
	private static void setButtonsInternal(int right, int left, int reserved)
	{
		// Sheet 2 is loaded on every call; the sprites read their sizes from frame 4.
		Game.loadImages(2);		

		Drawable sheet = Game.images[2];

		int h0 = 0, w0 = 0;
		int h1 = 0, w1 = 0;

		if (sheet != null)
		{
			// Both size pairs come from frame 4, so the centering terms are 0. The left button
			// sits at (0, 160-h) and the right at (128-w, 160-h); with 30x20 frames these are (0,
			// 140) and (98, 140).
			h0 = sheet.heightOf(4);
			w0 = sheet.widthOf(4);

			h1 = sheet.heightOf(4);
			w1 = sheet.widthOf(4);
		}

		// The sprites are built only once; later calls only change their states.
		if (buttonSprites == null)
		{
			buttonSprites = new Sprite[2];

			// left
			short parameters1[] = 
			{
				3,
				(short)((w0 - w1)/2), (short)(160 - h0 + ((h0 - h1)/2)),
				0,
			};

			buttonSprites[0] = new Sprite(parameters1);

			// right
			short parameters2[] = 
			{
				3,
				(short)(128 - w0  + ((w0 - w1)/2)), (short)(160 - h0 + ((h0 - h1)/2)),
				6,
			};		

			buttonSprites[1] = new Sprite(parameters2);			
		}

		applyPadButtons(right, left, reserved);

		stateFlags |= flagButtons;
	}

	/**
	 * Clears onscreen button sprites and related resources.
	 */
	private static void clearButtons()
	{
		// The sprites, the flag and sheet 2 are released together; setButtonsInternal rebuilds
		// them on demand.
		buttonSprites = null;

		stateFlags &= ~flagButtons;

		Game.releaseImages(2);
		TextHelper.runGc();
	}

	/**
	 * Marks onscreen button sprites for redraw.
	 */
	public static void updateButtonSprites()
	{
		for (int i = 0; i < buttonSprites.length; ++i)
		{
			Sprite s = buttonSprites[i];

			if (s != null)
			{
				s.setFlag(256);
			}
		}
	}

	/**
	 * Paints onscreen button sprites.
	 *
	 * @param g graphics context for output
	 */
	private static void paintButtons(Graphics g)
	{
		if ((stateFlags & flagButtons) == 0)
		{
			return;
		}

		TextHelper.setFontIndex(0);

		for (int i = 0; i < buttonSprites.length; ++i)
		{
			Sprite s = buttonSprites[i];

			if (s != null)
			{
				s.paint(g, 0, 0);
			}
		}
	}

	/**
	 * Processes onscreen button input and triggers actions.
	 */
	private static final void updateButtons()
	{
		if ((stateFlags & flagButtons) == 0)
		{
			return;
		}

		// Touches are turned into soft-key press and release events first, so taps and real keys
		// both reach the isPressed(18/19) checks below.
		boolean hide = checkButtonTouch();
		// The right button (index 1) is active for key 19 and the left (index 0) for key 18 only
		// when their state is neither 0 nor -1.
		boolean isLaunchable = buttonStates[1] != 0 && buttonStates[1] != -1;
		boolean isSelectable = buttonStates[0] != 0 && buttonStates[0] != -1;

		// right soft key
		if (isPressed(19)
			&& isLaunchable)
		{
			switch (screenState)
			{
			case 1:
				{
					// On the language screen, the right button only acts when the screen was
					// opened from options.
					if (previousScreen == 6)
					{
						returnToMenu();
					}
				}
				break;		
			case 6:
			case 7:
			case 11:
				{
					setScreen(4);
				}
				break;
			case 12:
				{
					nextPage();
				}
				break;
			case 13:
				{
					setScreen(4);
				}
				break;
			case 15:
				{
					// On the story screen, the right button loads and starts the current level.
					startLevel(Game.currentIndex());
				}
				break;
			default:
				break;
			}

			resetInput();
		}
		// left soft key
		else if (isPressed(18)
			&& isSelectable)
		{
			switch (screenState)
			{
			case 1:
			case 2:
			case 4:
			case 6:			
			case 13:	
				{
					// On list screens, the left button confirms the highlighted menu item through
					// MenuView.
					MenuView.pressed = true;
				}
				break;		
			case 10:
				{
					// During gameplay, the left button pauses only while the round is neither won
					// nor lost.
					if (Game.getMode() != Game.MODE_WON
						&& Game.getMode() != Game.MODE_LOST)
					{
						setScreen(8);
						Game.setPaused(true);
					}
				}
				break;				
			case 12:
				{
					previousPage();						
				}
				break;
			default:
				break;
			}

			resetInput();
		}
		else if (isHeld(19)
			&& isLaunchable
			&& !hide)
		{
			// While a soft key is held, its button shows the pressed tile.
			buttonSprites[1].setTile(buttonTile(buttonStates[1], true));
			buttonSprites[1].setFlag(256);
		}
		else if (isHeld(18)
			&& isSelectable
			&& !hide)
		{
			buttonSprites[0].setTile(buttonTile(buttonStates[0], true));
			buttonSprites[0].setFlag(256);
		}	
		else if (hide)
		{
			buttonSprites[0].setTile(buttonTile(buttonStates[0], false));
			buttonSprites[0].setFlag(256);
			buttonSprites[1].setTile(buttonTile(buttonStates[1], false));
			buttonSprites[1].setFlag(256);

			resetInput();
		}
	}

	/**
	 * Checks touches over on-screen buttons and emits soft key events.
	 */
	private static final boolean checkButtonTouch()
	{
		boolean ok = false;

		for (int i = 0; i < buttonSprites.length; ++i)
		{
			Sprite s = buttonSprites[i];

			if (s != null)
			{
				// The frame rect is [left, top, right, bottom]; each test below turns it into
				// width and height.
				int rect[] = s.getFrameRect();

				// Inactive buttons ignore touches and forget any touch that was in progress.
				if (buttonStates[i] == 0
					|| buttonStates[i] == -1)
				{
					buttonPressed[i] = false;
					continue;
				}

				// A touch starting on a button sends the raw soft-key press (-6 left, -7 right)
				// through the listener, just as a key would.
				if (isPointerPressed(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))
				{
					buttonPressed[i] = true;	
					if (i == 0)
					{
						listener.keyPressed(-6);
					}
					else
					{
						listener.keyPressed(-7);					
					}
				}		

				boolean pressed = isPointerIn(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);				
				// The drag-off case: the pointer is no longer within the button although the touch
				// started on it.
				boolean flag = !contains(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]) && buttonPressed[i];

				// The result accumulates across both buttons, so a drag-off on either button
				// reports true.
				ok = ok || flag;

				if (pressed
					|| ok)
				{
					buttonPressed[i] = false;

					// The soft-key release is sent only when isPointerIn holds. In both cases the
					// touch is finished and the pointers are reset.
					if (pressed)
					{
						if (i == 0)
						{
							listener.keyReleased(-6);
						}
						else
						{
							listener.keyReleased(-7);					
						}
					}					

					resetPointers();
				}
			}
		}

		return ok;
	}	

	//save & load---------------------------------------------------
	private static void startSaving()
	{
		stateFlags |= flagSaving;

		// Only a right "back" button (state 3) is shown; updateButtons sends screen 11 back to the
		// main menu.
		setButtons(3, -1);

		savingMessage = TextHelper.replaceVersion(TextHelper.getText(22));		
		TextHelper.drawhint(savingMessage, 106);
	}

	private static void paintSaving(Graphics g)
	{
		if ((stateFlags & flagSaving) == 0)
		{
			return;
		}

		// The bubble text is drawn only on ticks when updateBubble reports a change.
		if (TextHelper.updateBubble())
		{
			TextHelper.drawBubbleSprites(savingMessage, g, MenuView.decorations[0], null);			
		}

		// The buttons are marked for redraw every frame so the bubble cannot leave them
		// overwritten.
		updateButtonSprites();		
		paintButtons(g);
	}

	private static void updateSaving()
	{
		if ((stateFlags & flagSaving) == 0)
		{
			return;
		}

		updateButtons();
	}

	//load game---------------------------------------------------------
	private static final void startLevelIntro(int index) {
		// The intro uses the plain ten-step loading script before showing screen 15.
		Actor.clearActors();
		Game.setCurrent(index);
		startLoading(15, 0);
		setScreen(9);		
	}

	private static final void startLevel(int index) {
		// Gameplay uses the level script (4), which calls Game.setLevel ten times before waiting
		// for input.
		Actor.clearActors();
		Game.setCurrent(index);
		startLoading(10, 4);
		setScreen(9);
	}

	//game----------------------------------------------------------
	private static final void beginGame()
	{		
		// flagPaused is what lets paintPauseBackground and updatePause run gameplay, so both begin
		// and resume set it.
		stateFlags |= flagPaused;
	}

	private static final void resumeGame()
	{
		stateFlags |= flagPaused;
	}

	//pause----------------------------------------------------
	private static final void paintPauseBackground(Graphics g)
	{
		if ((stateFlags & flagPaused) == 0)
		{
			return;
		}

		Game.paintAll(g);
	}

	private static final void updatePause()
	{
		if ((stateFlags & flagPaused) == 0)
		{
			return;
		}

		// Key 18 or a touch on the HUD's pause button rect opens the pause menu.
		int rect[] = Hud.getPauseButtonRect();

		if (isPressed(18)
			|| isPointerIn(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))
		{
			setScreen(8);
			Game.setPaused(true);
		}

		// Game.update still runs on this tick, even when the pause menu was just requested.
		Game.update();		
	}

	public static final void setRecordEntry(int slot, byte medalsCount, int scoreValue) {
		// Slots past the end are ignored; slot must not be negative.
		if (slot < levelCount) {
			bestMedal[slot] = medalsCount;
			bestScore[slot] = scoreValue;
		}
	}

	public static final boolean isLocked(int slot) {
		// Slots past the last level count as unlocked, which lets layoutOptions offer "next" on
		// the final level; activateOption then opens level select.
		if (slot < levelCount) {
			return levelUnlocked[slot] != 1;
		}
		return false;
	}

	public static final void unlockLevel(int slot) {
		// Unlocks the level after slot; for the last level nothing changes.
		int next = slot + 1;
		if (next < levelCount) {
			levelUnlocked[next] = 1;
		}
	}

	public static final void saveProgress() {
		// Level 0 is always unlocked before packing, so the first level stays playable.
		levelUnlocked[0] = 1;

		for (int i = 0; i < levelCount; ++i) {
			writeValue(GameCanvas.saveBuffer, 12 + 6 * i, GameCanvas.bestMedal[i]);
			writeValue(GameCanvas.saveBuffer, 12 + 6 * i + 1, GameCanvas.levelUnlocked[i]);
			writeValue(GameCanvas.saveBuffer, 12 + 6 * i + 2, GameCanvas.bestScore[i]);
		}
	}

	public static final void loadProgress() {
		for (int i = 0; i < GameCanvas.levelCount; ++i) {
			GameCanvas.bestMedal[i] = readByte(GameCanvas.saveBuffer, 12 + 6 * i);
			GameCanvas.levelUnlocked[i] = readByte(GameCanvas.saveBuffer, 12 + 6 * i + 1);
			GameCanvas.bestScore[i] = readShort(GameCanvas.saveBuffer, 12 + 6 * i + 2);
		}

		GameCanvas.levelUnlocked[0] = 1;
	}

	/**
	 * Loads or saves game records from persistent storage.
	 *
	 * @param save true to save data
	 */
	public static void loadOrSaveRecords(boolean save)
	{
		if (save)
		{
			// The language position goes at offset 0 and is read back with readShort; offset 8 is
			// written as 0.
			writeValue(GameCanvas.saveBuffer, 0, GameCanvas.selectedLanguage);

			writeValue(GameCanvas.saveBuffer, 8, 0);

			saveProgress();
		}

		RecordStore rs = null;

		try
		{
			final String path = "/bb_rec.sav";

			// The store is created if it is missing.
			rs = RecordStore.openRecordStore(path, true);

			// The first save adds the record; later saves and all loads use record id 1. A load
			// with no record returns early, leaving selectedLanguage at -1 and the arrays
			// unchanged.
			boolean exist = rs.getNumRecords() > 0;

			if (!exist)
			{
				if (save)
				{
					rs.addRecord(saveBuffer, 0, saveSize);
				}
				else
				{
					rs.closeRecordStore();
					return;
				}
			}
			else
			{
				if (save)
				{
					rs.setRecord(1, saveBuffer, 0, saveSize);
				}
				else
				{
					rs.getRecord(1, saveBuffer, 0);
				}
			}

			rs.closeRecordStore();
		}
		catch (Exception e)
		{		
			// On any storage error the store is closed and the method returns without applying the
			// buffer.
			e.printStackTrace();

			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception ignored) {}

			return;
		}			

		// The buffer is unpacked only after a successful read.
		if (!save)
		{	
			selectedLanguage = readShort(saveBuffer, 0);

			//scores
			loadProgress();
		}
	}

//level select----------------------------------------------------
	private static void enterLevelSelect()
	{
		stateFlags |= flagOptions;
		setButtons(5, 4);

		if (Sprite.sharedImage == null)
		{
			// The background is loaded only when no shared image is already present.
			Sprite.sharedImage = TextHelper.createImage("/3", 2);
		}

		Game.loadImages(8);

		iconWidth = Game.images[8].widthOf(0);
		iconGap = iconWidth / 6;

		//col
		for (int i = 4; i > 0; --i)
		{
			// Column count is tried from 4 down to 1, keeping the first count whose leftover width
			// exceeds count*gap. With 24 px icons and a 4 px gap: 4 columns leave 12 (not >16), 3
			// columns leave 40 (>12), so 3 columns are used.
			int d = 128 - (iconWidth + iconGap)*i - iconGap;

			gridColumns = i;

			if (d > i * iconGap)
			{
				break;
			}
		}

		//row				
		for (int i = 4; i > 0; --i)
		{
			// Rows use the same test on the height; with 24 px icons, 4 rows leave 44 > 16, so 4
			// rows are used.
			int d = 160 - (iconWidth + iconGap)*i - iconGap;

			gridRows = i;

			if (d > i * iconGap)
			{
				break;
			}
		}

		levelCursor = 0;

		// Centering for that example: left = (128-84-4)/2 = 20 and top = (160-112-4)/2 = 22.
		gridLeft = (128 - (iconWidth + iconGap)*gridColumns - iconGap)/2;
		gridTop = (160 - (iconWidth + iconGap)*gridRows - iconGap)/2;

		levelPage = 0;
		gridCount = gridColumns * gridRows;

		refreshLevelPage();
	}

	private static void refreshLevelPage()
	{
		int left = 0;
		int right = 0;

		// buttonStates[0] (left key) is 3 on the first page, where going back returns to the main
		// menu, and 4 on later pages.
		if (levelPage > 0)
		{
			right = 4;
		}
		else
		{
			right = 3;
		}

		// more levels after this page
		if (Game.count > gridColumns * gridRows
			&& (Game.count - levelPage * gridColumns * gridRows) > (gridColumns * gridRows))
		{
			left =  5;
		}

		setButtons(left, right);
	}

	private static void leaveLevelSelect()
	{
		stateFlags &= ~flagOptions;
		Game.releaseImages(8);
	}

	private static void paintLevelSelect(Graphics g)
	{
		if ((stateFlags & flagOptions) == 0)
		{
			return;
		}

		g.drawImage(Sprite.sharedImage, 0, 0, 0);

		Drawable s = Game.images[8];
		int x = 0, y = 0;
		// base is the absolute index of the first icon on this page.
		int base = levelPage * gridColumns * gridRows;
		int idx = base;

		for (int j = 0; j < gridRows; ++j)
		{
			y = gridTop + j * (iconWidth + iconGap);

			for (int i = 0; i < gridColumns; ++i)
			{
				// Drawing stops at the page size or at the last level, whichever comes first.
				if (idx >= (base + gridCount)
					|| idx >= Game.count)
				{
					break;
				}

				x = gridLeft + i * (iconWidth + iconGap);

				int index = levelIconFor(idx, levelCursor == (idx - base));				
				s.drawFrame(g, index, x, y, 0);	

				++idx;				
			}
		}

		// The counter is absolute; on page 1 with 12 per page and cursor 2, it reads "15/20".
		TextHelper.drawFontText((base + levelCursor + 1) + "/" + Game.count, g, 128, 128/2, 160 - 5 * TextHelper.currentFontHeight()/3, Graphics.HCENTER);

		// The full-screen background covers the buttons, so they are marked for redraw every
		// frame.
		buttonSprites[0].setFlag(256);
		buttonSprites[1].setFlag(256);

		paintButtons(g);
	}

	private static int levelIconFor(int levelIndex, boolean selected)
	{
		int index = 0;

		// Locked levels use frame 0, or frame 1 when selected. Unlocked ones use 2 plus medals, or
		// 6 plus medals when selected, with medals capped at 3; selected with 2 medals gives frame
		// 8.
		if (isLocked(levelIndex))
		{	
			if (selected)
			{
				index = 1;
			}			
		}
		else
		{
			byte star = bestMedal[levelIndex];
			int base = 2;		

			if (selected)
			{
				base = 6;

				index = base;

				if (star >= 1)
				{
					index = base + 1;
				}				
				if (star >= 2)
				{
					index = base + 2;
				}
				if (star >= 3)
				{
					index = base + 3;
				}				
			}
			else
			{
				base = 2;			

				index = base;

				if (star >= 1)
				{
					index = base + 1;
				}				
				if (star >= 2)
				{
					index = base + 2;
				}
				if (star >= 3)
				{
					index = base + 3;
				}				
			}
		}

		return index;
	}

	private static void updateLevelSelect()
	{
		if ((stateFlags & flagOptions) == 0)
		{
			return;
		}

		int x = 0, y = 0;
		int base = levelPage * gridColumns * gridRows;
		int idx = base;

		for (int j = 0; j < gridRows; ++j)
		{
			y = gridTop + j * (iconWidth + iconGap);

			for (int i = 0; i < gridColumns; ++i)
			{
				if (idx >= (base + gridCount))
				{
					break;
				}

				x = gridLeft + i * (iconWidth + iconGap);


				// A touch down moves the cursor; a touch completing on an icon opens the level
				// under the cursor.
				if (isPointerPressed(x, y, iconWidth, iconWidth))
				{
					levelCursor = idx - base;
				}
				else if (isPointerIn(x, y, iconWidth, iconWidth))
				{
					selectLevel();
				}

				++idx;				
			}
		}

		if (isLeftPressed())
		{
			// Left on the first cell goes to the previous page, or to the main menu on page 0.
			if (levelCursor > 0)	
			{
				--levelCursor;
			}
			else
			{
				previousPage();
			}
		}
		else if (isRightPressed())
		{
			// Right on the last cell goes to the next page when there is one.
			if ((levelCursor + 1) < (gridCount))
			{
				++levelCursor;
			}
			else
			{
				nextPage();
			}			
		}
		else if (isUpPressed())
		{
			// Up moves one row and clamps at the first cell; down moves only if the target cell
			// exists on this page.
			levelCursor -= gridColumns;

			if (levelCursor < 0)
			{
				levelCursor = 0;
			}				
		}
		else if (isDownPressed())
		{
			if ((levelCursor + gridColumns) < (gridCount))
			{
				levelCursor += gridColumns;
			}			
		}
		else if (isActionPressed())
		{
			selectLevel();
		}

		updateButtons();
	}

	private static void selectLevel()
	{
		int slot = -1;

		if (levelPage == 0)
		{
			// Absolute slot = page * icons per page + cursor; on page 0 this reduces to the
			// cursor.
			slot = levelCursor;
		}
		else
		{
			slot = levelCursor + levelPage * (gridColumns * gridRows);
		}

		// Locked levels ignore the selection; unlocked ones go straight to the story intro with
		// game data released.
		if (!isLocked(slot))
		{
			Game.releaseAll();
			Game.setCurrent(slot);

			setScreen(15);	
			levelCursor = 0;
		}
	}

	private static void changePage(int index)
	{
		if (index > 0)
		{
			// Paging forward happens only if at least one level lies beyond the current page.
			int inc = Game.count - (levelPage + 1) * gridColumns * gridRows;

			inc = Math.min(gridColumns * gridRows, inc);

			if (inc > 0)
			{
				++levelPage;
				levelCursor = 0;
			}				
		}
		else
		{
			if (levelPage > 0)
			{
				--levelPage;
				levelCursor = 0;
			}	
			else
			{
				// Paging back from the first page leaves for the main menu.
				setScreen(4);
			}
		}

		// The icon count is recomputed for the new page; with 20 levels and 12 per page, page 1
		// gets 8.
		int inc = Game.count - levelPage * gridColumns * gridRows;

		gridCount = Math.min(gridColumns * gridRows, inc);
	}

	private static void nextPage()
	{
		changePage(1);

		refreshLevelPage();						
	}

	private static void previousPage()
	{				
		changePage(-1);

		refreshLevelPage();			
	}

	//level results------------------------------------------
	private static void loadResultIcons()
	{
		// The results sheet depends on the language position: 0 uses sheet 5, 1 uses 7, 2 uses 6,
		// and anything else uses 5. loadResultIcons, releaseResultIcons and currentResultIcon must
		// keep the same mapping.
		switch (selectedLanguage)
		{
		case 0:
			Game.loadImages(5);
			break;
		case 1:
			Game.loadImages(7);
			break;
		case 2:
			Game.loadImages(6);
			break;
		default:
			Game.loadImages(5);
			break;
		}
	}

	private static void releaseResultIcons()
	{
		switch (selectedLanguage)
		{
		case 0:
			Game.releaseImages(5);
			break;
		case 1:
			Game.releaseImages(7);
			break;
		case 2:
			Game.releaseImages(6);
			break;
		default:
			Game.releaseImages(5);
			break;			
		}
	}

	private static Drawable currentResultIcon()
	{
		switch (selectedLanguage)
		{
		case 0:
			return Game.images[5];
		case 1:
			return Game.images[7];
		case 2:
			return Game.images[6];
		default:
			return Game.images[5];			
		}
	}

	private static void enterOptions()
	{
		// Shares flagOptions with level select. setButtons(5, 4) gives the left button state 4 and
		// the right button state 5.
		stateFlags |= flagOptions;
		setButtons(5, 4);

		TextHelper.loadFont( 0 );
		Sprite.sharedImage = TextHelper.createImage("/3", 2);

		Game.loadImages( 4 );

		loadResultIcons();

		optionCursor = 0;

		optionsFlagA = false;
		nextShown = true;

		// The layout reads sizes from sheets 4 and the results sheet, so it must run after they
		// are loaded.
		layoutOptions();
	}

	private static void leaveOptions()
	{
		stateFlags &= ~flagOptions;
		Sprite.sharedImage = null;
		Game.releaseImages(4);

		releaseResultIcons();
	}

	private static void paintOptions(Graphics g)
	{
		if ((stateFlags & flagOptions) == 0)
		{
			return;
		}

		g.drawImage(Sprite.sharedImage, 0, 0, 0);

		Drawable box = Game.images[4];

		// Draws the panel from frames 0..7 of sheet 4 between the computed vertical offset and
		// optionsY1.
		Actor.paintSprites(g, box, 1, optionsOffsetY, 126, optionsY1, 8, 0, 1, 2, 3, 4, 6, 5, 7);

		Drawable s = currentResultIcon();

		boolean won = Game.getMode() == Game.MODE_WON;
		// The title frame is 2 for a win and 1 otherwise.
		int index = won?2:1;

		s.drawFrame( g, index, (128 - s.widthOf( index ))/2, optionsRowY1, 0);

		int medalsWidth = box.widthOf( 12 );
		int cx = ( 128 - medalsWidth )/2;

		// Medals appear only after a win: frame 9 for none, up to frame 12 for three or more
		// stars.
		int max = 0;

		if ( won ) {
			max = Game.getStars();
		}

		index = 9;

		if ( max > 2 ) 
		{
			index = 12;
		} 
		else if ( max > 1 ) 
		{
			index = 11;
		} 
		else if ( max > 0 ) 
		{
			index = 10;
		}

		if ( index >= 0 ) {
			box.drawFrame(g, index, cx, optionsRowY2, 0);
		}

		// The score line appears only when a bonus was earned.
		if ( Game.getBonus() > 0 ) {
			TextHelper.drawFontText( " " + TextHelper.getText( 37 ) + ": " + Game.getScore(), g, 128, 128/2, optionsRowY3, Graphics.HCENTER );
		}

		// Button frames: retry 13/14, level select 15/16, next 17/18; the higher frame marks the
		// button under the cursor.
		index = 13;

		if ( optionCursor == 0 ) {
			index = 14;
		}

		
		box.drawFrame(g, index, optionButtonX1, optionButtonY, 0);

		index = 15;		

		if ( optionCursor == 1 ) {
			index = 16;
		}		

		box.drawFrame(g, index, optionButtonX2, optionButtonY, 0);

		if (nextShown)
		{
			index = 17;

			if ( optionCursor == 2 ) 
			{
				index = 18;
			}

			box.drawFrame(g, index, optionButtonX3, optionButtonY, 0);
		}
	}

	private static void updateOptions()
	{
		if ((stateFlags & flagOptions) == 0)
		{
			return;
		}

		// For each button, a touch down moves the cursor to it and a touch completing on it
		// activates the current option.
		if (isPointerPressed(optionButtonX1, optionButtonY, optionButtonSize, optionButtonSize))
		{
			optionCursor = 0;
		}
		else if (isPointerIn(optionButtonX1, optionButtonY, optionButtonSize, optionButtonSize))
		{
			activateOption();
		}

		if (isPointerPressed(optionButtonX2, optionButtonY, optionButtonSize, optionButtonSize))
		{
			optionCursor = 1;
		}
		else if (isPointerIn(optionButtonX2, optionButtonY, optionButtonSize, optionButtonSize)
			|| isActionPressed())
		{
			activateOption();
		}

		if (nextShown)
		{
			if (isPointerPressed(optionButtonX3, optionButtonY, optionButtonSize, optionButtonSize))
			{
				optionCursor = 2;
			}
			else if (isPointerIn(optionButtonX3, optionButtonY, optionButtonSize, optionButtonSize))
			{
				activateOption();
			}
		}

		if ( isUpPressed() ) 
		{
			if ( optionCursor > 0 ) 
			{
				--optionCursor;
			}
		}
		else if ( isDownPressed() )
		{
			// Down is limited to 3 positions, or 2 when "next" is hidden.
			int count = 3;

			if (!nextShown)
			{
				count = 2;
			}

			if (( optionCursor + 1 ) < count ) 
			{
				++optionCursor;
			}
		}
		else if ( isActionPressed() ) 
		{
			activateOption();
		}
	}

	private static void activateOption()
	{
		if ( optionCursor == 0 ) 
		{
			// Retry restarts the current level through its intro; the middle option opens level
			// select.
			startLevelIntro( Game.currentIndex() );
		} 
		else if ( optionCursor == 1 ) 
		{
			setScreen( 12 );
		} 
		else if ( optionCursor == 2 ) 
		{
			// Next starts the following level's intro, or opens level select after the last level.
			int next = Game.currentIndex() + 1;

			if ( next < Game.count ) 
			{
				startLevelIntro( next );
			} 
			else 
			{
				setScreen( 12 );
			} 
		}
	}

	private static void layoutOptions()
	{
		Drawable box = Game.images[4];
		Drawable s = currentResultIcon();

		//title
		optionsX2 = box.heightOf(4);
		optionsX1 = 3;

		//icon
		int top = optionsX2 + 6;
		optionsRowY1 = top;

		boolean won = Game.getMode() == Game.MODE_WON;
		int index = won?2:1;

		int rowY = top + ( s.heightOf(index) + 3 );
		int fontHeight = TextHelper.currentFontHeight();

		//score label
		optionsRowY3 = rowY;
		rowY += fontHeight + 3;
		optionsRowY2 = rowY;
		rowY += box.heightOf( 12 ) + 6;
		optionsRowY4 = rowY;
		rowY += 3;
		optionsRowY5 = rowY;
		optionsY1 = rowY;

		//buttons
		optionButtonSize = box.widthOf( 17 );
		optionButtonY = 160 - optionButtonSize;
		int space = optionButtonSize/2;

		optionButtonX1 = ( 128 - ( optionButtonSize + space ) * 2 - optionButtonSize ) / 2;
		optionButtonX2 = optionButtonX1 + optionButtonSize + space;
		optionButtonX3 = optionButtonX2 + optionButtonSize + space;

		// center the content vertically above the buttons
		optionsOffsetY = ( 160 - optionButtonSize - optionsY1 )/2;

		if ( optionsOffsetY > 0 ) {
			optionsY1 += optionsOffsetY;
			optionsRowY1 += optionsOffsetY;
			optionsRowY3 += optionsOffsetY;
			optionsRowY6 += optionsOffsetY;
			optionsRowY2 += optionsOffsetY;
			optionsRowY4 += optionsOffsetY;
			optionsRowY5 += optionsOffsetY;
		} else {
			optionsOffsetY = 0;
		}

		// The panel's bottom edge is raised by 3 px.
		optionsY1 -= 3;

		// "Next" is offered after a win, or when the next level is already unlocked or lies past
		// the last level.
		nextShown = won || !isLocked( Game.currentIndex() + 1 );
	}

	//menu story-------------------------------------
	private static int hintTextId()
	{
		// Text 30 is the usual hint; text 54 is used for the first level on keypad devices.
		int line = 30;

		if (!pointerEvents && Game.currentIndex() == 0)
		{
			line = 54;
		}

		return line;
	}

	/**
	 * Initializes the storybook screen and its elements.
	 */
	public static void enterStory()
	{
		stateFlags |= flagMenuStory;

		Game.loadImages(9);	

		Game.loadImages(4);

		// The illustration actor uses frame 0 of sheet 9, starting at (12, 5).
		storySprite = new Actor();
		storySprite.setSheet(Game.images[9]);
		storySprite.setFrame(0);

		TextHelper.loadFont(0);

		storySprite.setPosition(12, 5);

		if ( Sprite.sharedImage == null ) {
			Sprite.sharedImage = TextHelper.createImage( "/3", 2 );
		}

		int rect[] = new int[4];
			
		// rect receives the frame bounds [left, top, right, bottom] at the actor's position.
		storySprite.getSheet().computeFrameRect( rect, storySprite.getIndex(), 0, storySprite.positionX, storySprite.positionY, 0 );

		// The panel spans from the frame's left edge to its mirror on the right and ends at y 128,
		// with its top 64 px above that. If the frame bottom is lower, the panel top moves down to
		// it. Otherwise the actor moves down so its bottom meets the panel top; with top 5 and
		// bottom 50, positionY becomes 64-50+5 = 19.
		storyX = rect[0];
		storyRight = 128 - rect[0];
		storyBottom = 128;
		storyY = storyBottom - 64;

		if ( storyY < rect[3] ) {
			storyY = rect[3];
		} else {
			storySprite.positionY = storyY - rect[3] + rect[1];
		}

		// A frame left edge of 12 gives a width of 104 and a padding of 3.
		storyWidth = 128 - 2 * rect[0];		
		storyPad = storyWidth / 30;

		// The left button is hidden (state 0) and the right one (state 5) starts the level.
		setButtons(5, 0);
			
		int left = storyX + storyPad;
		int top = storyY + storyPad;

		// The bubble fills the panel inside the padding.
		TextHelper.startBubble(TextHelper.getText(hintTextId()), storyWidth - storyPad * 2, storyBottom - top - storyPad, left, top);		
	}

	/**
	 * Draws the storybook screen and text.
	 *
	 * @param g graphics context for output
	 */
	public static void paintStory(Graphics g)
	{
		if ((stateFlags & flagMenuStory) == 0)
		{
			return;
		}

		g.drawImage( Sprite.sharedImage, 0, 0, 0 );

		// Panel frames 0..7 of sheet 4 frame the text area.
		Actor.paintSprites(g, Game.images[4], storyX, storyY, storyRight, storyBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
		
		storySprite.render();
	
		if (TextHelper.updateBubble())
		{
			TextHelper.drawBubbleSprites(TextHelper.getText(30), g, null, null);			
		}

		// The buttons are marked for redraw each frame because the background image covers them.
		updateButtonSprites();		
		paintButtons(g);
	}

	/**
	 * Updates the storybook animation and input handling.
	 */
	public static void updateStory()
	{
		// The update runs without checking flagMenuStory, so storySprite must already have been
		// created by enterStory.
		storySprite.update();

		updateButtons();

		// Action starts the level, the same as the right soft key.
		if ( isActionPressed() ) 
		{
			startLevel( Game.currentIndex() );
		}
	}

	/**
	 * Releases storybook resources and clears the story sprite.
	 */
	public static void leaveStory()
	{
		// The background and both sheets are released and the actor dropped; enterStory creates
		// them again on the next visit.
		Sprite.sharedImage = null;
		Game.releaseImages(9);

		Game.releaseImages(4);
		storySprite = null;

		stateFlags &= ~flagMenuStory;
	}
}
