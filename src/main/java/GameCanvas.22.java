import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;
	public static int frameCount;
	public static byte[][] animData;
	public static int keysPressed;
	public static int keyState;
	public static int introStep;
	public static int[] screenStack = new int[8];
	public static int screenDepth = 0;
	public static String[] playerNames = new String[9];
	private static byte[] packedData;
	private static byte[] secondaryData;
	public static String[] itemNames;
	public static String[] hintTexts;
	public static String[] altItemNames;
	public static String[] difficultyNames;
	public static String[] menuTexts;
	public static int[] slotTypes;
	public static byte[][] formations;
	public static int[] gridCounts;
	public static byte[][] bitmapTable;
	public static short[] baseX3;
	public static int screenWidth = 240;
	public static int cursorX;
	public static int cursorY;
	public static int scrollX;
	public static int scrollY;
	public static Sprite[] actorList;
	public static int currentStage = 0;
	public static boolean forcedMove;
	public static int clockTicks;
	public static boolean forceExit;
	public static int actionCode;
	public static int lives;
	public static int gold;
	public static int fuelLeft;
	public static int powerLevel;
	public static int gearChangeCount;
	public static boolean[] keyLatched;
	public static int hitIndex = -1;
	public static final int[][] spawnPoints = {{63, 108}, {150, 115}, {36, 104},
		{92, 93}, {34, 108}, {63, 108}, {63, 108}};
	public static int bestScore;
	public static boolean animating;
	public static int[] selectionOrder;
	public static int queueSize;
	public static int currentCell;
	public static boolean canRecruit;
	public static int hintTimer;
	public static int baseX2;
	public static int ownedMask;
	public static int currentLevel;
	public static Sprite[] sprites;
	public static int[] partnerIndex;
	public static int[] posX;
	public static int[] posY;
	public static int[] speed;
	public static int[] attackTimer;
	public static int[] moveTimer;
	public static int[] animIndex;
	public static int[] assignedTimes;
	public static byte[] assignedSlot;
	public static byte[][] slotParams;
	public static boolean[] activeFlags;
	public static int[] lastActionTick;
	private static int[] assignedSlot2;
	public static int[] retreatTick;
	private static int[] savedX;
	private static int[] savedY;
	private static int[] savedIndex;
	private static int[] lastKind;
	private static boolean[] saved;
	public static int bonusTile;
	public static boolean helpVisible;
	public static int actionBudget;
	public static int idleTimer;
	public static int[] slotStates;

	private static void orderUnit(int unit) {
		if (sprites[unit] != null) { /** some units don't have a sprite */
			switch (sprites[unit].kind) {
				case 4:
				case 5:
				case 8:
				case 9:
					sprites[unit].setAction(0);
					break;
				case 6:
				case 7:
				case 10:
				case 11:
					sprites[unit].setAction(2);
					break;
			}
		}

	}

	/**
	 * Only the first save is kept; later calls are ignored until restoreUnitState clears the flag.
	 */
	private static void saveUnitState(int m) {
		if (!saved[m]) {
			savedX[m] = posX[m];
			savedY[m] = posY[m];
			if (sprites[m] != null) {
				savedIndex[m] = sprites[m].index;
			}
			saved[m] = true;
		}
	}

	private static void restoreUnitState(int m) {
		if (saved[m]) {
			posX[m] = savedX[m];
			posY[m] = savedY[m];
			if (sprites[m] != null) {
				sprites[m].index = savedIndex[m];
			}
			saved[m] = false;
		}
	}

	private static void resetUnitCounters(int m) {
		attackTimer[m] = 0;
		moveTimer[m] = 0;
	}

	private static void initSlots() {
		int i, j;
		byte[] arr = loadPage(1);
		j = 0;
		for (i = 0; i < 9; i++) {
			speed[i] = 1;
			assignedSlot2[i] = -1;
			partnerIndex[i] = -1;
			activeFlags[i] = false;
			animIndex[i] = -1;
			assignedTimes[i] = -1;
			assignedSlot[i] = -1;
			retreatTick[i] = -1;
			saved[i] = false;
			// Page 1 holds 5 bytes per unit: a byte that sets flag 16 when zero, then the four
			// slotParams bytes, 45 bytes in all.
			setUnitFlag(i, 16, (arr[j] == 0));
			j++;
			slotParams[i] = new byte[4];
			System.arraycopy(arr, j, slotParams[i], 0, 4);
			j += slotParams[i].length;
			startUnitState(i, 2);
		}
		animData[1] = null;
	}

	/**
	 * For unit 0, returns the first unit with flag 2 that isBlocked lets pass; any other unit is
	 * tested only against unit 0. Returns -1 when none qualifies.
	 */
	private static int findFreeSlot(int unit, int dx, int dy) {
		int blocker;
		if (unit == 0) {
			for (blocker = 0; blocker < 9; blocker++) {
				if (hasUnitFlag(blocker, 2) && !isBlocked(unit, blocker, dx, dy)) {
					return blocker;
				}
			}
		} else if (!isBlocked(unit, 0, dx, dy)) {
			return 0;
		}
		return -1;
	}

	private static boolean isBlocked(int u, int obs, int adx, int ady) {

		// A unit never clears itself, and flag 1024 (set while moving with flag 512, 64 or 8)
		// makes every test fail.
		if (u == obs || hasUnitFlag(u, 1024)) {
			return true;
		}
		// Offset after the step, e.g. posX[u]=100, adx=2, posX[obs]=95 gives dx=7; adx>0 so
		// counX=1 and the result is true.
		int dx = posX[u] + adx - posX[obs],
				dy = posY[u] + ady - posY[obs];

		int counX = dx < 0 ? adx < 0 ? 1 : 0
				: adx > 0 ? 1 : 0, // 1 when the offset and the step have the same sign.
				counY = dy < 0 ? ady < 0
						? 1 : 0 : ady > 0 ? 1 : 0;

		if (Math.abs(dx) <= 12 && Math.abs(dy) <= 6
				&& counX == 0 && counY == 0) // Close to the other unit and not stepping away from it.
		{
			return false;
		}
		return true;
	}

	/**
	 * The order of checks matters: unit 0 always passes, currentLevel and unit 8 never do, and
	 * bonusTile passes even while animating.
	 */
	private static boolean canReach(int unit, int cell) {
		if (unit == 0) {
			return true;
		}

		if (unit == currentLevel || unit == 8) {
			return false;
		}

		if (bonusTile == unit) {
			return true;
		}

		if (animating) {
			return false;
		}

		int i;
		// classifyLink and getConflictState answer 1 for yes and 2 for no; anything else falls
		// through to the direction test.
		if( ( i = classifyLink( unit, cell ) ) == 1 )
		{
			return true;
		} else if( i == 2 ) return false;


		if ( (i = getConflictState( unit, cell ) ) == 1 )
		{
			return true;
		} else if( i == 2 ) return false;

		if ((i = getDirection( unit, baseX2 ) ) == -3) { /** Undefined: use the current level's direction,
			 and refuse when all four mask bits are set. */
			i = getDirection( currentLevel, baseX2 );
			int exit = 1;
			// exit stays 1 only when all four low bits of ownedMask are set.
			for (int j = 0; j < 4; j++) {
				if ((ownedMask & (1 << j)) == 0) {
					exit = 0;
				}
			}
			if (exit != 0) {
				return false;
			}
		}
		int link = findLinkedStage( unit, i ),
				conflict = getConflictingId( unit, i );

		if (link != -1) {
			i = getDirection( link, baseX2 );
		} else if (conflict != -1) {
			// Con el que genera conflicto
			i = getDirection( conflict, baseX2 );
		}

		// -2 matches any cell.
		if (i != cell && i != -2) {
			return false;
		}

		return true;
	}

	private static int getDirection(int cell, int base) {
		// Picks one of the four slotParams bytes from base; e.g. base 800 gives 800 % 1440 / 360 =
		// 2.
		return slotParams[cell][base % 1440 / 360];
	}

	private static int findReachableSlot(int unit) {
		if (hasUnitFlag(unit, 2)) // Already assigned: return the stored cell.
		{
			return lastActionTick[unit];
		}

		// Scans cells 0 to 6, one per spawn point.
		for (int m = 0; m < 7; m++) // First reachable cell.
		{
			if (canReach(unit, m)) {
				return m;
			}
		}

		return -1;
	}

	private static void releaseSprite(int unit) {
		if (sprites[unit] != null) {
			sprites[unit].release();
			sprites[unit] = null;
		}
	}

	/**
	 * Leaves the old state before entering the new one; startUnitState skips the leave phase.
	 */
	private static void transitionUnit(int unit, int action) {
		runUnitState(unit, 3);
		slotStates[unit] = action;
		runUnitState(unit, 2);
	}

	private static void startUnitState(int unit, int action) {
		slotStates[unit] = action;
		runUnitState(unit, 2);
	}

	// Phase p: 0 updates the state, 2 enters it, 3 leaves it.
	private static void runUnitState(int u, int p) {
		switch (slotStates[u]) {
			case 0:
				updateIdle(u, p);
				break;
			case 1:
				updateMoving(u, p);
				break;
			case 2:
				updateAttacking(u, p);
				break;
			case 3:
				updateDead(u, p);
				break;
		}
	}

	private static void updateIdle(int u, int p) {
		if (p == 0) {
			steerUnit(u);
			// With the budget at 200, the third update reaches -13, which triggers markReachable
			// and a reset.
			actionBudget -= 71;
			if (actionBudget < 0) {
				markReachable( posX[u], posY[u] );	
				actionBudget = 200;
			}
			selectionOrder[queueSize++] = u;
			if( !helpVisible && !forceExit && ( keyState & 0x408020 ) != 0 && hintTimer > 0 ) startUnitState( u, 3 );

			if (!activeFlags[u]) {
				if (keysPressed != 0) {
					idleTimer = 15000;
					return;
				}
				// Kinds 32 and 33 are the idle animations; while one plays, wait for it to finish
				// and restore lastKind.
				if ( sprites[u].kind != 33 && sprites[u].kind != 32 )
				{
				// From 15000, about 212 updates without input pass before the idle animation.
				// Kinds other than 0 to 3 keep counting down without a reset.
				idleTimer -= 71; /** the timer counts down.... */
				if (idleTimer <= 0) { /**The idle timer is over, now run the animation. */
					lastKind[u] = sprites[u].kind;
					if (sprites[u].kind == 0 || sprites[u].kind == 1) {
						sprites[u].setAction( 32 );
						return;
					}
					if (sprites[u].kind == 2 || sprites[u].kind == 3) {

						sprites[u].setAction( 33 );
						return;
					}
				}
				}
				else 
				{
					if( sprites[u].isFinished() ) 
					{
						sprites[u].setAction( lastKind[u] );			/*** restore the previous animation */
						idleTimer = 15000;
						return;
					}
				}
			}
		} else if (p == 2) {
			setUnitFlag( u, 2, true );				
		} else if (p == 3) {			
			setUnitFlag( u, 2, false );
		}
	}

	private static void updateMoving(int u, int p) {

		if (p == 0) {
			steerUnit(u);
			if (hasUnitFlag(u, 512) || hasUnitFlag(u, 64) || hasUnitFlag(u, 8)) {
				setUnitFlag(u, 1024, true);
			} else {
				setUnitFlag(u, 1024, false);
			}
			// When the retreat expires on screen 9, clearing flag 2 sends the unit back to state 2
			// below.
			if (hasUnitFlag(u, 8) && baseX2 >= retreatTick[u] && screenStack[screenDepth] == 9) 
			{
				retreatTick[u] = -1;
				setUnitFlag(u, 2, false);
			}
			if (!hasUnitFlag(u, 2)) {
				transitionUnit(u, 2);
				return;
			}

			if (/** Cannot reach the current cell: retreat for a few ticks */ !hasUnitFlag(u, 8) && !canReach(u, currentCell) && !isSpecialEvent(u) && !animating) {
				setUnitFlag(u, 8, true);
				selectionOrder[queueSize++] = u;
				setUnitFlag(u, 1024, true);
				// E.g. baseX2 at 100 ends the retreat at 105.
				retreatTick[u] = baseX2 + 5;
				return;
			}
			selectionOrder[queueSize++] = u;
		} else if (p == 2) {				
			if (sprites[u] == null) {
				sprites[u] = buildActor(u, true, true);
			}
			setUnitFlag(u, 2, true);
			setUnitFlag(u, 8, false);
			setUnitFlag(u, 64, false);
			// findReachableSlot returns this stored cell while flag 2 is set.
			lastActionTick[u] = currentCell;
		} else if (p == 3) {
			freeSlot( assignedSlot2[u] );	
			releaseSprite( u );
			setUnitFlag(u, 512, false);
		}
	}

	private static void updateAttacking(int u, int p) {
		
		if (p == 0) {
		
			if (!canReach( u, currentCell ) )	/*** can't reach? */
			{
				// Clearing 2048 lets the unit be queued again once it can reach the cell.
				setUnitFlag( u, 2048, false );
				return;
			}

			if( u == 0 )				/*** if it is you, we will move directly */
			{
				transitionUnit( u, 0 );
				return;
			}

			if( animating )					/*** if you are animating, do not do anything else.*/
			{
				return;
			}

			if( countActivePlayers() >= 2 ) return;	 // 2 of the same group is enough.

			if( canRecruit )		// recruiting?
			{
				int i;
				// A negative result means no free slot; the unit retries on a later update.
				if( ( i = allocSlot() ) >= 0 )
				{
					transitionUnit( u, 1 );
					setUnitPath(u, i);
					return;
				}
			}
			else if( !hasUnitFlag( u, 2048 ) && screenStack[screenDepth] == 9 )
			{
				forcedMove = true;
				addUniqueItem(u);  // we add this one to the list of those who need attention.
				setUnitFlag(u, 2048, true);
				return;
			}
			
		} else if (p == 2) {
			setUnitFlag(u, 2, false);
			retreatTick[u] = -1;
			setUnitFlag(u, 2048, false);
			setUnitFlag(u, 512, false);
		} else if (p == 3) {
			setUnitFlag(u, 2048, false);
			setUnitFlag(u, 512, false);
		}
	}

	private static void updateDead(int u, int p) {
		if (p == 0) {
			selectionOrder[queueSize++] = u;
		} else if (p == 2) {
			steerUnit(u);
			instance.pushState(25);
		}
	}
}
