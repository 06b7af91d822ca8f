import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static final int SCREENWIDTH = 240;

	private static final int STATE_GAMESTART = 0;

	public static int frameCount;
	private static Player player = null;
	public static int counter = 0;
	private static byte[] primaryData;
	private static byte[] secondaryData;
	private static boolean needsRedraw;
	private static GameResource firstResource;
	private static GameResource secondResource;
	public static boolean completed;
	public static boolean roundOver;
	public static boolean roundPaused;
	public static boolean quitFromStart;
	public static int difficulty;
	public static int currentStage;
	public static int currentWave;
	public static int initStage;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuCount;
	private static int[] scoreThresholds = { 7200, 10000, 0 };
	private static int[] stageBonuses = { 400, 300, 200 };
	public static int gameState;
	public static int currentScore;
	public static int bestScore;
	public static int blinkTimer;
	public static boolean levelStarted;
	public static boolean newHighScore;
	public static boolean dirtyHud;
	public static boolean bonusShown2;
	private static int[] asteroidX;
	private static int[] asteroidY;
	private static int[] asteroidRadius;
	private static int[] asteroidAngle;
	private static int[] asteroidVelX;
	private static int[] asteroidVelY;
	private static int[] explodeFrame;
	private static int asteroidCount;
	private static int spawnRate;
	private static byte[] asteroidTier;
	private static int[][] asteroidShape;
	private static int[] asteroidVertexCount;
	private static final int[] tierScale = { 50, 80, 80 };
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bulletAngle;
	private static boolean[] bulletActive;
	private static int fireCooldown;
	private static boolean fireRequested;
	private static int shipX = 491520;
	private static int shipY = 655360;
	private static int shipAngle = 0;
	private static int shipVelX = 0;
	private static int shipVelY = 0;
	private static int hitFlash = 0;
	private static boolean turningLeft = false;
	private static boolean turningRight = false;
	private static boolean thrusting = false;
	public static String statusText;

	/* reset to start a new game */
	private static void resetGame2() {
		roundOver = false;
		roundPaused = false;
		shipX = 491520;
		shipY = 655360;
		shipAngle = 0;
		shipVelX = 0;
		shipVelY = 0;
		hitFlash = 0;
		turningLeft = false;
		turningRight = false;
		thrusting = false;
		bonusShown2 = false;
		completed = false;
		asteroidCount = 0;
		spawnRate = 3;
		// The arrays must exist, and asteroidCount must be 0, before spawnInitialAsteroids runs,
		// because spawnAsteroid writes into them and increments the count.
		asteroidX = new int[20];
		asteroidY = new int[20];
		asteroidRadius = new int[20];
		asteroidAngle = new int[20];
		asteroidVelX = new int[20];
		asteroidVelY = new int[20];
		explodeFrame = new int[20];
		asteroidTier = new byte[20];
		asteroidShape = new int[20][];
		asteroidVertexCount = new int[20];
		bulletX = new int[15];
		bulletY = new int[15];
		bulletAngle = new int[15];
		bulletActive = new boolean[15];
		spawnInitialAsteroids(spawnRate);
		for (int n = 0; n < bulletActive.length; n++) {
			bulletActive[n] = false;
		}
		fireCooldown = 4;
		currentScore = 0;
		newHighScore = false;
		blinkTimer = 50;
		levelStarted = false;
		needsRedraw = true;
		dirtyHud = true;
		setState2(STATE_GAMESTART);
	}

	/* spawn one asteroid into a free slot */
	private static void spawnAsteroid(int x, int y, int radius, int vx, int vy,
			int tier) {

		// A zero radius marks a free slot. When all 20 slots are taken, the asteroid is silently
		// not spawned and the count is left unchanged.
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] == 0) {
				asteroidCount++;
				asteroidX[n] = x;
				asteroidY[n] = y;
				asteroidRadius[n] = radius;

				// keep a minimum speed along the weaker axis
				if (vx * vx + vy * vy < 1024 * 1024) {
					if (Math.abs(vx) < Math.abs(vy)) {
						vx = (vx == 0 ? 1024 : 1024 * (vx / Math.abs(vx)));
					} else {
						vy = (vy == 0 ? 1024 : 1024 * (vy / Math.abs(vy)));
					}
				}

				// tierScale damps speed by tier: tier 0 moves at 50% and tiers 1 and 2 at 80%.
				vx = vx * tierScale[tier] / 100;
				vy = vy * tierScale[tier] / 100;
				asteroidVelX[n] = vx;
				asteroidVelY[n] = vy;
				explodeFrame[n] = 0;
				asteroidTier[n] = (byte) tier;

				asteroidShape[n] = new int[8];
				asteroidVertexCount[n] = 0;

				// random outline: vertex angles grow until the circle is closed
				for (int i = 1; i < 8; i++) {
					int deltaAngle = nextRandom(30, 90);
					asteroidShape[n][i] = asteroidShape[n][i - 1] + deltaAngle;
					if (asteroidShape[n][i] > 330) {
						if (asteroidShape[n][i] < 360) {
							asteroidVertexCount[n] = i + 1;
						} else {
							asteroidVertexCount[n] = i;
						}
						break;
					}
				}

				if (asteroidVertexCount[n] == 0) {
					asteroidVertexCount[n] = 8;
				}

				return;
			}
		}
	}

	/* draw all active asteroids */
	private static void drawAsteroids(javax.microedition.lcdui.Graphics g) {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0) {
				continue;
			}

			if (explodeFrame[n] == 0) {
				g.setColor(0xFFFFFF);
				int scaledRadius = asteroidRadius[n] >> 12;
				int vertexCount = asteroidVertexCount[n];

				for (int i = 0; i < vertexCount; i++) {
					g.drawLine(
							(asteroidX[n]
									+ scaledRadius * sinDegrees(asteroidShape[n][i])) >> 12,
							(asteroidY[n]
									+ scaledRadius * sinDegrees(90 - asteroidShape[n][i])) >> 12,
							(asteroidX[n]
									+ scaledRadius * sinDegrees(asteroidShape[n][(i + 1)
											% vertexCount])) >> 12,
							(asteroidY[n]
									+ scaledRadius * sinDegrees(90 - asteroidShape[n][(i + 1)
											% vertexCount])) >> 12);

				}

				continue;
			}

			// 522240 is 255 * 2048, so the fade reaches about zero when explodeFrame is twice the
			// pixel radius, the frame on which moveAsteroids frees the slot. For a 15 px asteroid,
			// frame 29 gives 255 - 29 * 8 = 23. The radius is always positive here, so the
			// division is safe.
			int fade = 255 - explodeFrame[n] * (522240 / asteroidRadius[n]);
			g.setColor(fade, fade, fade);

			int currentAngle = asteroidAngle[n];
			int radius = (asteroidRadius[n] >> 12) + explodeFrame[n];
			int splinterAngle = explodeFrame[n] * 360 / 15;

			// four spinning triangular splinters flying outwards
			for (int s = 0; s < 4; s++) {
				int cx = (asteroidX[n]
						+ radius * sinDegrees(currentAngle)) >> 12;
				int cy = (asteroidY[n]
						+ radius * sinDegrees(90 - currentAngle)) >> 12;

				int ax1 = (4 * sinDegrees(splinterAngle)) >> 12;
				int ay1 = (4 * sinDegrees(90 - splinterAngle)) >> 12;
				int ax2 = (4 * sinDegrees(120 + splinterAngle)) >> 12;
				int ay2 = (4 * sinDegrees(210 - splinterAngle)) >> 12;
				int ax3 = (4 * sinDegrees(240 + splinterAngle)) >> 12;
				int ay3 = (4 * sinDegrees(330 - splinterAngle)) >> 12;

				g.drawLine(cx + ax1, cy + ay1, cx + ax2, cy + ay2);
				g.drawLine(cx + ax2, cy + ay2, cx + ax3, cy + ay3);
				g.drawLine(cx + ax3, cy + ay3, cx + ax1, cy + ay1);

				currentAngle += 90;
				splinterAngle += 90;
			}
		}
	}

	/* advance asteroid physics each frame */
	private static void moveAsteroids() {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0) {
				continue;
			}

			asteroidX[n] += asteroidVelX[n];
			asteroidY[n] += asteroidVelY[n];
			// wrap around the playfield (fixed point, 12 fraction bits)
			asteroidX[n] = (asteroidX[n] + 868352) % 868352;
			asteroidY[n] = (asteroidY[n] + 1105920) % 1105920;

			if (explodeFrame[n] > 0) {
				// The explosion starts at 1 and steps by 2, so it lasts about radius-in-pixels
				// frames. asteroidCount drops only here, so the next wave waits until every
				// explosion has finished.
				if (explodeFrame[n] >= (asteroidRadius[n] >> 12) << 1) {
					asteroidRadius[n] = 0;
					asteroidCount--;
				} else {
					explodeFrame[n] += 2;
				}
			}
		}
	}

	/* check bullet vs asteroid hits */
	private static void checkBulletHits() {
		for (int ai = 0; ai < 20; ai++) {
			if (asteroidRadius[ai] <= 0 || explodeFrame[ai] != 0) {
				continue;
			}

			for (int bi = 0; bi < 15; bi++) {
				long dx = asteroidX[ai] - bulletX[bi];
				long dy = asteroidY[ai] - bulletY[bi];
				long radius = asteroidRadius[ai];

				// Squared fixed-point distances do not fit in an int; a 15 px radius is 61440, and
				// its square is about 3.7e9. The comparison is therefore done in long.
				if (bulletActive[bi] && radius * radius > dx * dx + dy * dy) {
					explodeFrame[ai] = 1;

					// split into two smaller asteroids
					if (asteroidTier[ai] > 0) {
						long childRadius = radius >> 1;
						int cx = asteroidX[ai];
						int cy = asteroidY[ai];
						// This speed is 1.5 times the child's pixel radius, and it divides the
						// random velocity, so smaller children fly faster. Tier 2 halves to 7 px,
						// giving speed 10; tier 1 halves to 3 px, giving speed 4. Tier 0 never
						// splits, so the divisor is never zero.
						int speed = (int) (3L * (childRadius >> 12) / 2);
						int mass = 15;
						int range = 7;
						spawnAsteroid(cx, cy, (int) childRadius,
								((nextRandom(0, mass) - range) << 12) / speed
										* 2,
								((nextRandom(0, mass) - range) << 12) / speed
										* 2,
								asteroidTier[ai] - 1);
						spawnAsteroid(cx, cy, (int) childRadius,
								((nextRandom(0, mass) - range) << 12) / speed
										* 2,
								((nextRandom(0, mass) - range) << 12) / speed
										* 2,
								asteroidTier[ai] - 1);
					}

					bulletActive[bi] = false;
					byte tierByte = asteroidTier[ai];
					// stageBonuses is indexed by tier, so tiers must stay in 0..2. Tier 2 scores
					// 400 and tier 0 scores 200.
					updateScore(currentScore
							+ stageBonuses[tierByte]);

					playSound(19, false);
				}
			}
		}

		if (asteroidCount == 0) {
			spawnRate++;
			// The cap matches the 20 asteroid slots. At high counts, split children are dropped
			// once the slots run out.
			if (spawnRate > 20) {
				spawnRate = 20;
			}
			spawnInitialAsteroids(spawnRate);
		}
	}

	/* fire bullets and move active ones */
	private static void updateBullets() {
		fireCooldown--;
		// The cooldown counts down every frame, so a shot fires at most every 5 frames. If no
		// bullet slot is free, the cooldown still resets and fireRequested stays set.
		if (fireRequested && fireCooldown < 0) {
			for (int n = 0; n < 15; n++) {
				if (!bulletActive[n]) {
					bulletX[n] = shipX + sinDegrees(shipAngle) * 14;
					bulletY[n] = shipY + sinDegrees(90 - shipAngle) * 14;
					bulletAngle[n] = shipAngle;
					bulletActive[n] = true;
					fireRequested = false;
					break;
				}
			}
			fireCooldown = 4;
		}

		for (int n = 0; n < 15; n++) {
			if (!bulletActive[n]) {
				continue;
			}

			bulletX[n] += sinDegrees(bulletAngle[n]) * 4;
			bulletY[n] += sinDegrees(90 - bulletAngle[n]) * 4;

			int x = bulletX[n] >> 12;
			int y = bulletY[n] >> 12;

			// Unlike asteroids, bullets do not wrap; they are removed once they leave the screen.
			if (x < 0 || x > SCREENWIDTH || y < 0 || y > 320) {
				bulletActive[n] = false;
			}
		}
	}

	/* draw active bullets */
	private static void drawBullets(javax.microedition.lcdui.Graphics g) {
		for (int n = 0; n < 15; n++) {
			if (!bulletActive[n]) {
				continue;
			}

			int x = bulletX[n] >> 12;
			int y = bulletY[n] >> 12;

			g.setColor(0xFF << 8);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);
		}
	}

	/* update ship movement and input response */
	private static void updateShip() {
		if (turningRight) {
			shipAngle = (shipAngle + 12) % 360;
		}
		if (turningLeft) {
			// Adding 360 before % keeps the heading in 0..359 when it turns past zero.
			shipAngle = (shipAngle + 360 - 12) % 360;
		}

		if (thrusting) {
			shipVelX += 30 * sinDegrees(shipAngle) / 100;
			shipVelY += 30 * sinDegrees(90 - shipAngle) / 100;

			// A clamp of 32768 is 8 px per frame on each axis.
			if (shipVelX > 32768) {
				shipVelX = 32768;
			} else if (shipVelX < -32768) {
				shipVelX = -32768;
			}
			if (shipVelY > 32768) {
				shipVelY = 32768;
			} else if (shipVelY < -32768) {
				shipVelY = -32768;
			}
		} else {
			// friction slows the ship down when not thrusting
			if (shipVelX > 0) {
				// 655 is about 0.16 px per frame. The velocity is clamped at zero so it cannot
				// oscillate around zero.
				shipVelX -= 655;
				if (shipVelX < 0) {
					shipVelX = 0;
				}
			} else if (shipVelX < 0) {
				shipVelX += 655;
				if (shipVelX > 0) {
					shipVelX = 0;
				}
			}

			if (shipVelY > 0) {
				shipVelY -= 655;
				if (shipVelY < 0) {
					shipVelY = 0;
				}
			} else if (shipVelY < 0) {
				shipVelY += 655;
				if (shipVelY > 0) {
					shipVelY = 0;
				}
			}
		}

		shipX = (shipX + shipVelX + 868352) % 868352;
		shipY = (shipY + shipVelY + 1105920) % 1105920;
	}

	/* draw ship and collision flash */
	private static void drawFrame(javax.microedition.lcdui.Graphics g) {
		int frontX = (shipX + sinDegrees(shipAngle) * 14) >> 12;
		int frontY = (shipY + sinDegrees(90 - shipAngle) * 14) >> 12;
		int leftX = (shipX + sinDegrees(shipAngle + 180 - 30) * 14) >> 12;
		int leftY = (shipY + sinDegrees(90 - (shipAngle + 180 - 30)) * 14) >> 12;
		int rightX = (shipX + sinDegrees(shipAngle + 180 + 30) * 14) >> 12;
		int rightY = (shipY + sinDegrees(90 - (shipAngle + 180 + 30)) * 14) >> 12;

		if (hitFlash == 0) {
			g.setColor(0x00FF00);
			g.drawLine(frontX, frontY, leftX, leftY);
			g.drawLine(leftX, leftY, rightX, rightY);
			g.drawLine(rightX, rightY, frontX, frontY);
		} else if (hitFlash < 20) {
			int intensity = 255 * (20 - hitFlash) / 20;
			g.setColor(intensity << 8);

			g.drawLine(frontX + nextRandom(0, hitFlash) - hitFlash / 2, frontY
					+ nextRandom(0, hitFlash) - hitFlash / 2, leftX
					+ nextRandom(0, hitFlash) - hitFlash / 2, leftY
					+ nextRandom(0, hitFlash) - hitFlash / 2);
			g.drawLine(leftX + nextRandom(0, hitFlash) - hitFlash / 2, leftY
					+ nextRandom(0, hitFlash) - hitFlash / 2, rightX
					+ nextRandom(0, hitFlash) - hitFlash / 2, rightY
					+ nextRandom(0, hitFlash) - hitFlash / 2);
			g.drawLine(rightX + nextRandom(0, hitFlash) - hitFlash / 2, rightY
					+ nextRandom(0, hitFlash) - hitFlash / 2, frontX
					+ nextRandom(0, hitFlash) - hitFlash / 2, frontY
					+ nextRandom(0, hitFlash) - hitFlash / 2);

			hitFlash++;
		}

		if (hitFlash == 0 && thrusting) {
			g.setColor(0x00FF00);

			// Two exhaust lines are drawn at 10 degrees either side of the tail, from 14 px to
			// 17.5 px behind the centre.
			g.drawLine(
					((shipX + sinDegrees(shipAngle + 180 - 10) * 14) >> 12),
					((shipY + sinDegrees(90 - (shipAngle + 180 - 10)) * 14) >> 12),
					((shipX + sinDegrees(shipAngle + 180 - 10) * 14 * 5 / 4) >> 12),
					((shipY + sinDegrees(90 - (shipAngle + 180 - 10)) * 14 * 5 / 4) >> 12));

			g.drawLine(
					((shipX + sinDegrees(shipAngle + 180 + 10) * 14) >> 12),
					((shipY + sinDegrees(90 - (shipAngle + 180 + 10)) * 14) >> 12),
					((shipX + sinDegrees(shipAngle + 180 + 10) * 14 * 5 / 4) >> 12),
					((shipY + sinDegrees(90 - (shipAngle + 180 + 10)) * 14 * 5 / 4) >> 12));
		}
	}

	/* check ship collision with asteroids */
	private static void checkShipCollision() {
		for (int n = 0; n < 20; n++) {
			if (asteroidRadius[n] <= 0 || explodeFrame[n] != 0) {
				continue;
			}

			// distances from the asteroid to the nose, the two rear corners and the centre of the ship
			long frontDx = asteroidX[n] - (shipX + sinDegrees(shipAngle) * 14);
			long frontDy = asteroidY[n] - (shipY + sinDegrees(90 - shipAngle) * 14);
			long leftDx = asteroidX[n] - (shipX + sinDegrees(shipAngle + 180 - 30) * 14);
			long leftDy = asteroidY[n] - (shipY + sinDegrees(90 - (shipAngle + 180 - 30)) * 14);
			long rightDx = asteroidX[n] - (shipX + sinDegrees(shipAngle + 180 + 30) * 14);
			long rightDy = asteroidY[n] - (shipY + sinDegrees(90 - (shipAngle + 180 + 30)) * 14);
			long centreDx = asteroidX[n] - shipX;
			long centreDy = asteroidY[n] - shipY;
			long radius = asteroidRadius[n];
			// The centre test adds 6 * 4 * 1024 = 24576, which is 6 px of ship body on top of the
			// asteroid radius.
			long centreRadius = asteroidRadius[n] + 6 * 4 * 1024;

			// Collisions only count while hitFlash is 0, so one hit starts the flash and later
			// asteroids pass through the wreck.
			boolean hitCombat = hitFlash == 0
					&& (centreRadius * centreRadius > centreDx * centreDx + centreDy * centreDy
							|| radius * radius > frontDx * frontDx + frontDy * frontDy
							|| radius * radius > leftDx * leftDx + leftDy * leftDy
							|| radius * radius > rightDx * rightDx + rightDy * rightDy);

			if (!hitCombat) {
				continue;
			}

			explodeFrame[n] = 1;
			asteroidAngle[n] = nextRandom(0, 360);

			long hitRadius = asteroidRadius[n];

			if (hitFlash == 0 && asteroidTier[n] > 0) {
				long childRadius = hitRadius >> 1;
				int cx = asteroidX[n];
				int cy = asteroidY[n];
				int speed = (int) (3L * (childRadius >> 12) / 2);
				int mass = 15;
				int range = 7;
				// Asteroids hit by the ship spawn children that move at 3 times the step used for
				// bullet splits, where the factor is 2.
				spawnAsteroid(cx, cy, (int) childRadius,
						((nextRandom(0, mass) - range) << 12) / speed * 3,
						((nextRandom(0, mass) - range) << 12) / speed * 3,
						asteroidTier[n] - 1);
				spawnAsteroid(cx, cy, (int) childRadius,
						((nextRandom(0, mass) - range) << 12) / speed * 3,
						((nextRandom(0, mass) - range) << 12) / speed * 3,
						asteroidTier[n] - 1);
			}

			hitFlash++;
			setState2(2);
		}
	}

	/* update score and best score */
	private static void updateScore(int score) {
		// Scores only change while gameState is 1.
		if (gameState == 1) {
			currentScore = score;

			if (currentScore > bestScore) {
				bestScore = currentScore;
				newHighScore = true;
				dirtyHud = true;
			}
		}
	}

	private static void setState2(int newState) {
		gameState = newState;
		needsRedraw = true;
	}

	/* end the round and play the result sound */
	private static void restartStage() {
		setState2(3);

		// On difficulty 2 the result sound depends on a new high score; otherwise it depends on
		// completed.
		if (difficulty != 2) {
			if (completed) {
				playSound(9, true);
			} else {
				playSound(14, true);
			}
		} else {
			if (newHighScore) {
				playSound(9, true);
			} else {
				playSound(14, true);
			}
		}

		for (int n = 0; n < 15; n++) {
			bulletActive[n] = false;
		}
	}

	/* spawn initial asteroids at random edge positions */
	private static void spawnInitialAsteroids(int count) {
		for (int n = 0; n < count; n++) {
			// Spawns happen within 35 px of the left edge, mirrored to the right half the time.
			// Swapping x and y then moves half of them to the top or bottom.
			int x = nextRandom(0, 35);
			int y = nextRandom(0, 212);
			if (nextRandom(0, 100) < 50) {
				x = 212 - x;
			}

			int axis = nextRandom(0, 100);
			int nx, ny;
			if (axis < 50) {
				nx = x;
				ny = y;
			} else {
				nx = y;
				ny = x;
			}

			// aim towards the middle of the playfield
			spawnAsteroid(nx << 12, ny << 12, 60 * 1024,
					((106 - nx) << 12) / 212 * 3,
					((106 - ny) << 12) / 212 * 3, 2);
		}
	}

	/* finish the round and decide whether the target score was reached */
	private static void finishStage() {
		if (gameState == 0) {
			quitFromStart = true;
		}

		// Difficulty 2 always counts as completed. A round already marked completed stays
		// completed.
		if (!completed && difficulty != 2
				&& currentScore < scoreThresholds[difficulty]) {
			completed = false;
		} else {
			completed = true;
		}

		restartStage();
	}
}
