import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and shared by all screens. Screen handlers take an id: 0 updates and reads
 * keys, 1 paints, 2 enters, 3 leaves and 4 pauses. Each handler first passes state - 1 and the
 * same id to dispatchCommand, and acts on input only when state equals stateTop.
 */
public final class GameCanvas extends Canvas
	implements Runnable
{

	// key bit for the confirm key
	private static final int KEY_ATTACK			=  0x00004000;

	// frame time subtracted from the message timer each tick
	private static final int MIN_FRAMES = 71;

	// row height of the level up list
	private static final int LIST_SPACING = 24 + 4;

	// number of entries kept in the message history
	private static final int HISTORY_SIZE = 10;

	public static int stage;
	public static int subStage;
	public static short[][]	tileData	= new short[8][];
	public static int keysPressed;
	public  static int keyState;
	public static int cursor;

	private Graphics graphics;

	public static boolean soundOn;

	// index of the topmost state on the state stack
	public static int stateTop = 0;
	private boolean pendingExit = false;

	public String firstText;
	public  Sprite			currentUnit;

	public static String[]				playerNames	= new String[9];
	public static byte[]	packedData2;
	public static String[]				dayLabels;
	private static byte[]			packedData;

	// two skill indices per unit
	private static byte[]			pairTable;
	private static String[]				statNames;
	public static int[]	starY;
	public static byte[][] packedTables;
	private static String[]				hintTexts;
	private static boolean needsRedraw;
	private static Sprite headerSprite;
	private static Sprite bigSprite;
	public static int turnCount;
	public static short[][] animFrames;

	public Image backgroundImage;

	public static int clipY = 0;
	public static int screenHeight = 320;

	public static boolean cancelRequested;
	public static int dialogState;
	public static int battleTurn;
	public static int lastInput;
	public static int animFrame;
	public static int currentWave;
	public static int currentStage;
	public static int currentRound;

	public static boolean busy;
	private static boolean gameWon = false;
	private static int frameTimer;
	private static int hudValue;
	private static int hudNextValue;
	private static short historyCount;

	public static int cursorY2;
	public static int abilityLevel;
	public static int[] levelCounts = new int[7];
	public static int aeLevel;
	public static int difficulty2;
	public static int bonusCount;
	public static int alLevel;
	public static int animTimer;
	public static int stateTimer;

	public static byte lastAction;

	// pending changes to skills and stats
	public static byte[] playerCounts;
	public static byte[] enemyCounts;
	public static short extraCount;

	public static int optionCount;
	public static byte[] optionOrder;
	public static boolean[] optionEnabled;
	public static boolean autoAdvance;
	public static String statusText;

	// general purpose dynamic text box coords
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;

	public static String messageText;

	public static int queuedACount;
	public static int queuedBCount;

	private static Sprite currentSprite;
	private static String[] lines;
	private static int messageIndex;
	private static int offsetY;
	private static int sizeY;
	private static int padding;
	private static int maxLineWidth;
	private static short[] historyStack;

	// true while a selection menu is shown with the message
	private static boolean hasLabels;
	private static int pendingSound;

	public static boolean animating;
	public static boolean endSignal;
	public static short delayShort;
	public static boolean lockFlag;
	public static boolean choiceMade;
	public static boolean messagesReady;
	public static boolean doneFlag;
	public static boolean hasKeys;

	public static int lastUnitType;
	public static String[] infoLines;
	public static int currentCell;
	public static int baseX2;
	public static int lastStage;
	public static int[][] branchTable;
	public static byte branchState;
	public static byte activeIndex;
	public static byte dayPhase;
	public static int deadlineTime;

	public static String titleText;
	public static String[] menuItems;

	private static Sprite activeLabel;
	private static Sprite font;
	private static Sprite negativeFont;
	private static Sprite largeFont;

	private static short[] baseValues2;
	private static short energy;
	private static byte[] attributes;

	public static int hotIndex;
	public static int currentLevel;
	private static boolean fadeActive;

	public static Sprite[]			sprites;
	public static int[]	posX;
	public static int[]	posY;
	public static int[]	lastScrollX;
	public static int[]	lastScrollY;
	public static int[]	speed;
	public static int[]	animIndex;
	public static boolean[] activeFlags;


	private void handleBattleScreen( int id, int state )
	{
		if ( id == 0 )
		{
			dispatchCommand(state - 1, 0);

			if ( state == stateTop )
			{
				switch( lastAction )
				{
					case 0x01:
						if ( stateTimer < 0 )
						{
							lastAction = 0x02;
							stateTimer = 0x03;
						}
						break;

					case 0x02:

						if ( stateTimer < 0 )
						{
							boolean doNextAction = true;

							// apply the next pending change, one per step
							for ( int i = 0; i < optionOrder.length; i++ )
							{
								// In optionOrder, -1 stands for extraCount, 0 to 3 index
								// playerCounts, and 4 or more index enemyCounts at value - 4.
								if ( optionOrder[i] == -1 )
								{
									if ( extraCount == 0 )
										continue;

									if ( extraCount > 0 )
									{
										playSound(15, true);
									}

									setEnergy(energy + extraCount);
									extraCount = 0;
									doNextAction = false;
									break;
								}
								else if ( optionOrder[i] < 4 )
								{
									byte id2 = optionOrder[i];

									if ( playerCounts[id2] == 0 )
										continue;

									setSkill(id2, baseValues2[id2] + playerCounts[id2]);
									playerCounts[id2] = 0;
									doNextAction = false;
									break;
								}
								else
								{
									int id2 = optionOrder[i] - 4;

									if ( enemyCounts[id2] == 0 )
										continue;

									adjustStat(id2, attributes[id2] + enemyCounts[id2]);
									enemyCounts[id2] = 0;
									doNextAction = false;
									break;
								}
							}

							if ( doNextAction )
							{
								lastAction = 0x03;
								stateTimer = 0x1e;
							}
							else
							{
								stateTimer = 0x03;
							}
						}

						break;

					case 0x03:

						if ( ( ( keyState & KEY_ATTACK ) != 0 ) || stateTimer < 0 )
						{
							// Only one follow-up is pushed per close. A capped stat from
							// setLevelDataWithTitle comes first, and cursorY2 is then left as it
							// is.
							popState();

							if ( hotIndex >= 0 )
							{
								int id2 = getWeakerSkill(hotIndex);
								// These two lines are read by formatMessage when scripted message
								// text is built, and cleared when that screen leaves.
								infoLines = new String[2];
								infoLines[0] = statNames[id2];
								infoLines[1] = playerNames[hotIndex];
								lastUnitType = hotIndex;
								pendingSound = 202;
								pushState(51);
								hotIndex = -1;
							}
							else if ( cursorY2 >= 0 )
							{
								lastUnitType = cursorY2;
								pendingSound = 209;
								pushState(51);
								cursorY2 = -1;
							}
						}

						break;
				}

				// This runs after the switch, so a timer of 0x03 set in a case first drops to 2,
				// and the next step runs four updates later. A timer of 0x1e closes the screen 31
				// updates later unless confirm is pressed.
				stateTimer--;

				// confirm key skips the animation and applies everything at once
				if ( ( lastAction == 0x01 || lastAction == 0x02 ) && ( ( keyState & KEY_ATTACK ) != 0 ) )
				{
					// This follows the switch, so the screen closes no earlier than the next
					// update. The loops assume playerCounts has at least 4 entries and enemyCounts
					// at least 9.
					lastAction = 0x03;
					stateTimer = 0x1e;

					if ( playerCounts != null )
					{
						for ( int i = 0; i < 4; i++ )
						{
							setSkill(i, baseValues2[i] + playerCounts[i]);
							playerCounts[i] = 0;
						}
					}

					if ( enemyCounts != null )
					{
						for ( int i = 0; i < 9; i++ )
						{
							adjustStat(i, attributes[i] + enemyCounts[i]);
							enemyCounts[i] = 0;
						}
					}

					setEnergy(energy + extraCount);
					extraCount = 0;
				}

				return;
			}
		}
		else if ( id == 1 )
		{
			dispatchCommand(state - 1, 1);

			// The panel height is 28 per row plus 26, centred on a 320-pixel screen. For example,
			// 3 rows give 110, so y = 105 and the first row sits at 142.
			int w = optionCount * LIST_SPACING + 21 + 5;
			int listY = 0;
			int y = ( 320 - w ) >> 1;

			drawTitledPanel(10, y, 220, w, statusText);

			y += 37;

			for ( int i = 0; i < optionOrder.length; i++ )
			{
				int index = 26 + ( headerSprite.frame.getWidth() >> 1 );

				if ( optionOrder[i] == -1 )
				{
					short caution = clampTime(extraCount);
					drawItemRow(index, y, headerSprite, 4, readString(0, 33), extraCount, optionEnabled[i], energy, caution );
				}
				else if ( optionOrder[i] < 4 )
				{
					byte id2 = optionOrder[i];
					byte caution = clampStat( playerCounts[id2], id2 );
					drawItemRow(index, y, headerSprite, id2, statNames[id2], playerCounts[id2], optionEnabled[i], baseValues2[id2], caution );
				}
				else
				{
					int id2 = optionOrder[i] - 4;

					byte caution = clampOffset(enemyCounts[id2], id2);
					drawItemRow(index, y, bigSprite, id2 - 1, new StringBuffer().append(playerNames[id2]).append(" ").append(readString(0, 29)).toString(), enemyCounts[id2], optionEnabled[i], attributes[id2], caution );
				}

				y += 28;
			}

			drawSoftKeys(0, -1);

			return;
		}
		else if ( id == 2 )
		{
			// lastAction 0x01 waits out stateTimer before the first change is applied.
			lastAction = 0x01;
			stateTimer = 0x03;

			pauseGame();

			// count the options to show
			optionCount = 0;

			if ( playerCounts != null )
			{
				for ( int i = 0; i < playerCounts.length; i++ )
				{
					if ( playerCounts[i] != 0 )
					{
						optionCount++;
					}
				}
			}

			if ( enemyCounts != null )
			{
				for ( int i = 0; i < enemyCounts.length; i++ )
				{
					if ( enemyCounts[i] != 0 )
					{
						optionCount++;
					}
				}
			}

			if ( extraCount != 0 )
				optionCount++;

			// Both arrays are sized by the nonzero count. The second pass fills positive entries
			// before negative ones, so every slot is filled exactly once. A negative extra entry
			// is always the final slot, which is why it does not advance index.
			optionOrder = new byte[optionCount];
			optionEnabled = new boolean[optionCount];

			int index = 0;

			// gains first, then losses
			if ( playerCounts != null )
			{
				for ( int i = 0; i < playerCounts.length; i++ )
				{
					if ( playerCounts[i] > 0 )
					{
						optionOrder[index] = (byte) i;
						optionEnabled[index] = true;
						index++;
					}
				}
			}

			if ( enemyCounts != null )
			{
				for ( int i = 0; i < enemyCounts.length; i++ )
				{
					if ( enemyCounts[i] > 0 )
					{
						optionOrder[index] = (byte) ( 4 + i );
						optionEnabled[index] = true;
						index++;
					}
				}
			}

			if ( extraCount > 0 )
			{
				optionOrder[index] = -1;
				optionEnabled[index] = true;
				index++;
			}

			if ( playerCounts != null )
			{
				for ( int i = 0; i < playerCounts.length; i++ )
				{
					if ( playerCounts[i] < 0 )
					{
						optionOrder[index] = (byte) i;
						optionEnabled[index] = false;
						index++;
					}
				}
			}

			if ( enemyCounts != null )
			{
				for ( int i = 0; i < enemyCounts.length; i++ )
				{
					if ( enemyCounts[i] < 0 )
					{
						optionOrder[index] = (byte) ( 4 + i );
						optionEnabled[index] = false;
						index++;
					}
				}
			}

			if ( extraCount < 0 )
			{
				optionOrder[index] = -1;
				optionEnabled[index] = false;
			}

			resetInputState();
			return;
		}
		else if ( id == 3 )
		{
			lastAction = 0x00;

			playerCounts = null;
			enemyCounts = null;
			optionOrder = null;
			optionEnabled = null;

			autoAdvance = true;

			resumeGame();

			return;
		}
		else if ( id == 4 )
		{
			pauseGame();
			return;
		}
	}

	private static void setLevelData(byte[] counts, byte[] enemies, int extra) {
		setLevelDataWithTitle(counts, enemies, extra, readString(0, 23));
	}

	/**
	 * Stores the given arrays themselves, so zeroing entries while the screen runs also changes
	 * the caller's arrays. For units 1 to 6 other than currentLevel, a stat is capped at the lower
	 * of its two skills after the pending skill changes, and a tie picks the second skill.
	 * Example: attribute 7, skills 5+1 and 4+0, pending stat change +1 gives an excess of 7-4+1 =
	 * 4. The stat change becomes -3, so the stat ends at 4. hotIndex keeps the last unit capped.
	 */
	private static void setLevelDataWithTitle(byte[] counts, byte[] enemies, int extra, String title) {
		playerCounts = counts;
		enemyCounts = enemies;
		extraCount = (short) extra;
		statusText = title;

		if (playerCounts != null) {
			// a stat may not exceed the lower of its two skills
			for (int unit = 1; unit < 7; unit++) {
				if (unit != currentLevel)
				{
					byte first = pairTable[(unit << 1) + 0];
					byte second = pairTable[(unit << 1) + 1];
					byte cheaper = (byte) (baseValues2[first] + playerCounts[first] < baseValues2[second] + playerCounts[second] ? first : second);
					byte excess = (byte) (attributes[unit] - baseValues2[cheaper] - playerCounts[cheaper]);

					if (enemyCounts != null) {
						excess += enemyCounts[unit];
					}

					if (excess > 0 && attributes[unit] > 0) {
						if (enemyCounts == null) {
							// Nine entries, the length the confirm-key skip in handleBattleScreen
							// walks.
							enemyCounts = new byte[9];
						}

						enemyCounts[unit] -= excess;

						hotIndex = unit;
					}
				}
			}
		}
	}

	private void drawItemRow(int ax, int ay, Sprite graphicsa, int row2, String text, int alt, boolean selected, int normValue, int modValue) {
		graphicsa.setFrame(row2);
		graphicsa.setPosition(ax, ay + 1);
		graphicsa.paint(graphics);

		ax += 7 + (int) ( graphicsa.frame.getWidth() >> 1 );

		String itemName = new StringBuffer().append(text).append(": ").toString();
		int textPixelWidth = font.stringWidth(itemName);

		// The plain font is drawn one pixel higher than largeFont and negativeFont throughout the
		// row.
		font.drawString(graphics, itemName, ax, ay + 1, 0, 2);
		ax += textPixelWidth;

		String itemText = new StringBuffer().append("").append(normValue).toString();
		int itemWidth;

		// A count already applied and zeroed shows only the value, in largeFont for a gain row and
		// negativeFont for a loss row. A pending count adds its delta after the value, with "+"
		// for gains, while negatives carry their own minus sign.
		if ( alt == 0 )
		{
			if ( selected )
			{
				itemWidth = largeFont.stringWidth(itemText);
				largeFont.drawString(graphics, itemText, ax, ay + 2, 0, 2);
			}
			else
			{
				itemWidth = negativeFont.stringWidth(itemText);
				negativeFont.drawString(graphics, itemText, ax, ay + 2, 0, 2);
			}
		}
		else
		{
			itemWidth = font.stringWidth(itemText);
			font.drawString(graphics, itemText, ax, ay + 1, 0, 2);
		}

		ax += itemWidth + 2;

		if ( alt > 0 )
		{
			itemText = new StringBuffer().append("+").append(modValue).toString();
			largeFont.drawString(graphics, itemText, ax, ay + 2, 0, 2);
		}
		else if ( alt < 0 )
		{
			itemText = new StringBuffer().append("").append(modValue).toString();
			negativeFont.drawString(graphics, itemText, ax, ay + 2, 0, 2);
		}
	}

	/**
	 * message box screen
	 *
	 * @param id
	 * @param state
	 */
	private void handleDialogScreen( int id, int state )
	{
		if ( id == 0 )
		{
			dispatchCommand(state - 1, 0);
			if ( state == stateTop && ( ( keyState & KEY_ATTACK ) != 0 ) )
			{
				popState();
			}
		}
		else if ( id == 1 )
		{
			dispatchCommand(state - 1, 1);
			drawPanel(boxX, boxY, boxWidth, boxHeight);

			font.drawText( graphics, messageText, boxX + ( boxWidth >> 1 ), boxY + ( boxHeight >> 1 ), boxWidth - 6, boxHeight, 0, 3 );

			drawButtons(0, -1, 0);
			return;
		}
		else if ( id == 2 )
		{
			pauseGame();
			resetInputState();
			return;
		}
		else if ( id == 3 )
		{
			resumeGame();
			messageText = null;
			return;
		}
		else if ( id == 4 )
		{
			pauseGame();
			return;
		}
	}

	/**
	 * scripted message screen
	 *
	 * @param id
	 * @param state
	 */
	private void handleMenuScreen( int id, int state )
	{
		if ( id == 0 )
		{
			dispatchCommand(state - 1, 0);
			if ( state == stateTop )
			{
				if ( !animating )
				{
					popState();
					return;
				}

				// expand all remaining lines at once
				if ( lockFlag )
				{
					for ( int i = messageIndex + 1; i < lines.length; i++ )
					{
						lines[i] = expandTags(lines[i]);

						// expandTags may change the state stack, so this stops once this screen is
						// no longer on top.
						if ( state != stateTop )
							return;
					}

					return;
				}
				else if ( !messagesReady )
				{
					pushState(52);
					return;
				}

				if ( doneFlag )
				{
					lines[0] = expandTags(lines[0]);
					doneFlag = false;
				}

				// move sprites towards their targets
				for ( int i = 0; i < 9; i++ )
				{
					if ( sprites[i] != null && ( posX[i] != lastScrollX[i] || posY[i] != lastScrollY[i] ) )
					{
						// Snapping when closer than speed keeps a step from overshooting the
						// target.
						if ( Math.abs( posX[i] - lastScrollX[i] ) < speed[i] )
							posX[i] = lastScrollX[i];

						if ( Math.abs( posY[i] - lastScrollY[i] ) < speed[i] )
							posY[i] = lastScrollY[i];

						int x;
						int y;

						if ( posX[i] > lastScrollX[i] )
						{
							x = -speed[i];
						}
						else if (  posX[i] < lastScrollX[i] )
						{
							x = speed[i];
						}
						else
						{
							x = 0;
						}

						if ( posY[i] > lastScrollY[i] )
						{
							y = -speed[i];
						}
						else if ( posY[i] < lastScrollY[i] )
						{
							y = speed[i];
						}
						else
						{
							y = 0;
						}

						posX[i] += x;
						posY[i] += y;
						sprites[i].setPosition( posX[i], posY[i] );

						if ( posX[i] == lastScrollX[i] && posY[i] == lastScrollY[i] )
						{
							// arrived, restore the stored frame
							if ( animIndex[i] >= 0 )
							{
								sprites[i].setFrame(animIndex[i]);
							}

							animIndex[i] = -1;
						}
						else
						{
							// walking frame for the movement direction
							int angleOld = -1;

							if ( x > 0 )
							{
								if ( y < 0 )
									angleOld = 9;
								else if ( y > 0 )
									angleOld = 8;
								else
									angleOld = 4;
							}
							else if ( x < 0 )
							{
								if ( y < 0 )
									angleOld = 10;
								else if ( y > 0 )
									angleOld = 11;
								else
									angleOld = 6;
							}
							else if ( y > 0 )
							{
								angleOld = 7;
							}
							else if ( y < 0 )
							{
								angleOld = 5;
							}

							// Setting the frame only on a change keeps the walk animation from
							// restarting every update.
							if ( sprites[i].currentFrame != angleOld )
							{
								sprites[i].setFrame(angleOld);
								sprites[i].animate(1, false);
							}
						}
					}
				}

				if ( hasLabels )
				{
					int result;

					// A result of -1 or 1 cancels the menu, 0 means a choice was made, and any
					// other value keeps waiting.
					if ( ( result = handleMenuNav(menuItems.length, state, 262148, 2097408, -1 ) ) == -1 || result == 1 )
					{
						choiceMade = false;
						busy = true;
						popState();
						return;
					}

					if ( result != 0 )
						return;

					choiceMade = true;
					hasLabels = false;
					gameWon = true;

					// Only the branch whose text id matches pendingSound sets dayPhase 7 and moves
					// the clock forward by column 4. lastStage keeps the time before the jump.
					if ( pendingSound == branchTable[activeIndex][2] )
					{
						dayPhase = 7;
						int waitTime = branchTable[activeIndex][4];

						lastStage = baseX2;
						setMinuteOfWeek( baseX2 + waitTime );
					}
				}

				// frameTimer is reset to MIN_FRAMES after each line, so it reaches 0 on every
				// update, and the wait per line comes from delayShort. After a line advances,
				// delayShort is -1, so only the key mask or a menu choice moves on until
				// delayShort is set positive again.
				frameTimer -= MIN_FRAMES;

				if ( frameTimer <= 0 )
				{
					if (delayShort > 0)
						delayShort--;

					if ( delayShort == 0 || gameWon || ( ( keyState & 0x408020 ) != 0  ) )
					{
						if ( ( keyState & 0x408020 ) != 0 )
						{
							playSound(16, true);
						}

						delayShort = -1;
						gameWon = false;

						if ( messageIndex == lines.length - 1 )
						{
							busy = true;
							popState();
							pendingExit = false;
						}
						else
						{
							// advance to the next line
							historyStack[historyCount++] = (short) hudValue;

							if ( historyCount == HISTORY_SIZE )
							{
								historyCount--;
							}

							// hudNextValue is written by drawText while the current line is
							// painted.
							hudValue = hudNextValue;

							messageIndex++;

							lines[messageIndex] = expandTags(lines[messageIndex]);
							frameTimer = MIN_FRAMES;

							endSignal = true;
							clipY = 0;
							screenHeight = 320;
						}

						needsRedraw = true;
					}
				}

				if ( ( keyState & KEY_ATTACK ) != 0 )
					lockFlag = true;

				tickFade();

				return;
			}
		}
		else if ( id == 1 )
		{
			dispatchCommand(state - 1, 1);
			if ( state == stateTop )
			{
				if ( !messagesReady )
					return;

				endSignal = true;
				if ( fadeActive || endSignal )
				{
					String textBoxName = lines[messageIndex];

					graphics.setClip(0, 0, 240, 320 );

					// An empty line draws no box and leaves endSignal set.
					if ( textBoxName.length() > 0 )
					{
						endSignal = false;

						// text box background and border
						graphics.setColor( 0xffffff );
						graphics.fillRect( offsetY, 226, sizeY,  70 );
						graphics.setColor( 0x000000);
						graphics.drawRect(offsetY, 226, sizeY - 1, 70 );

						hudNextValue = activeLabel.drawText(graphics, textBoxName, padding, 234, maxLineWidth, 0, 16, 0 );

						if ( currentSprite != null )
							currentSprite.paint(graphics);
					}

					if ( hasLabels )
						drawSoftKeys(0, 2 );
					else
						drawSoftKeys(1, 2 );
				}

				if ( hasLabels )
					drawMenu();
			}

			drawForeground(graphics);

			return;
		}
		else if ( id == 2 )
		{
			lockFlag = false;
			hasLabels = false;
			historyCount = 0;
			hudValue = 0x00;
			frameTimer = MIN_FRAMES;
			messageIndex = 0;

			animating = true;

			gameWon = false;

			historyStack = new short[ HISTORY_SIZE ];

			pauseGame();

			for ( int i = 0; i < 9; i++ )
			{
				activeFlags[i] = true;
				// Targets start at the current positions with speed 1, so nothing moves until a
				// target is changed.
				lastScrollX[i] = posX[i];
				lastScrollY[i] = posY[i];
				speed[i] = 1;
			}

			currentSprite = null;

			// face the sprites towards each other
			for (int unit = 0; unit < 9; unit++) {
				if (unit != 0 && sprites[unit] != null) {
					faceUnit(unit, 0);
					faceUnit(0, unit);
				}

				if ( sprites[unit] != null )
				{
					saveUnitState(unit);
				}
			}

			String text;

			// "[L" prefix links the text of another entry
			if ( ( text = readString(7, pendingSound) ).indexOf("[L") > -1 )
			{
				int string = Integer.parseInt(text.substring(2, 5));
				text = new StringBuffer().append(text.substring(6)).append(readString(7, string)).toString();
			}

			if ( branchState == (byte) 1 )
			{
				// replace time placeholders
				int index = text.indexOf("%t");

				while ( index > -1 )
				{
					text = new StringBuffer().append(text.substring(0, index)).append(formatTime(deadlineTime)).append(text.substring(index + "%t".length())).toString();
					index = text.indexOf("%t");
				}
			}

			if ( infoLines != null )
				text = formatMessage(text, infoLines);

			queuedACount = 0;
			queuedBCount = 0;
			// hasKeys is read on leaving, to decide whether queued units out of reach lose flag 2.
			hasKeys = false;

			scanMarkup( text);
			messagesReady = false;
			wrapText(text);

			resetInputState();
			return;
		}
		else if ( id == 3 )
		{
			titleText = null;
			menuItems = null;
			lines = null;
			currentSprite = null;
			historyStack = null;
			infoLines = null;

			resumeGame();

			for ( int i = 0; i < 9; i++ )
			{
				activeFlags[i] = false;

				restoreUnitState(i);
				resetUnitCounters(i);

				if ( i != 0 && hasKeys && isQueued(i) && !canReach(i, currentCell) )
					setUnitFlag(i, 2, false);
			}

			releaseSprites(false);

			cancelRequested = true;

			if ( levelCounts[currentWave] == 0)
				animating = false;
			fadeActive = false;

			return;
		}
		else if ( id == 4 )
		{
			pauseGame();
			return;
		}
	}

}
