/*
 * Simulates the fish in the underwater part of a fishing game, using fixed-point numbers where
 * 65536 is one unit and a full turn of angle is 2^24. The constructor loads per-type tables from a
 * CSV resource, spawnFish fills up to 18 fish slots, and update() runs once per frame to move
 * every fish and to run the current mode. A fish near the lure may bite, go through a strike
 * sequence and, once the mode is 6, fight until it escapes, is recorded as a catch, or line
 * tension reaches its cap. requestMode and updateTransition fade out before calling setMode, which
 * sets up each mode's state. Lure, rod, effects and text output are read from or sent to
 * FishingGame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import unnamed.Rect;
import unnamed.ClipState;
import unnamed.Tween;
import unnamed.RandomSource;

/**
 * Each per-fish array is indexed by a slot from 0 to fishCount-1. fishState values used here are 0
 * swimming, 1 heading for the lure, 2 fighting, 3 set when the catch is recorded in mode 8, and 5
 * fleeing.
 */
final class FishingScene {

	/**
	 * Static but replaced and reseeded by every constructor, so all instances share the most
	 * recently created generator.
	 */
	private static RandomSource random;

	public int mode = 10;
	public int elapsedTime;
	private static int onePercent = FixedPoint.parse("0.01");
	private static final int spawnRangeX = FixedPoint.parse("20.0");
	private static final int spawnMinY = FixedPoint.parse("-8.0");
	private static final int spawnMaxY = FixedPoint.parse("2.0");
	private static final int surfaceSpawnMinY = FixedPoint.parse("12.0");
	private static final int surfaceSpawnMaxY = FixedPoint.parse("18.0");
	private static final int minSwimSpeed = FixedPoint.parse("0.5");
	private static final int maxSwimSpeed = FixedPoint.parse("2.0");
	private static final int fleeSpeed = FixedPoint.parse("5");
	private static final int minFleeTime = FixedPoint.parse("3");
	private static final int maxFleeTime = FixedPoint.parse("5");
	public static final int boundaryLeft = FixedPoint.parse("-21.0");
	public static final int boundaryRight = FixedPoint.parse("21.0");
	public static final int boundaryTop = FixedPoint.parse("-16.0");
	public static final int boundaryBottom = FixedPoint.parse("18.0");
	private static int surfaceY = FixedPoint.parse("12");
	private static int landingRange = FixedPoint.parse("4");
	private static final int tailRate = FixedPoint.parse("800");
	/**
	 * One row per fish type, 0 to 5; each pair is scaled by a random factor from scaleMin to
	 * scaleMax in spawnFish and then used as the two terms of the mouth offset.
	 */
	private static int[][] sizeTable = {
			{ FixedPoint.parse("0.4"), FixedPoint.parse("0.6") },
			{ FixedPoint.parse("0.7"), FixedPoint.parse("0.8") },
			{ FixedPoint.parse("0.8"), FixedPoint.parse("0.9") },
			{ FixedPoint.parse("0.9"), FixedPoint.parse("1.1") },
			{ FixedPoint.parse("1.1"), FixedPoint.parse("1.2") },
			{ FixedPoint.parse("1.2"), FixedPoint.parse("1.4") } };
	private static int scaleMin = FixedPoint.parse("0.7");
	private static int scaleMax = FixedPoint.parse("1.0");
	/**
	 * Third component is always set to 0 here; motion and distances use only x and y.
	 */
	public int[][] position = new int[18][3];
	public static int[][] mouthPosition = new int[18][3];
	private int[][] velocity = new int[18][3];
	public int[][] fishSize = new int[18][2];
	public int[] angle = new int[18];
	public int[] tailPhase = new int[18];
	public int[] shade = new int[18];
	private int[] phase = new int[18];
	public int[] fishType = new int[18];
	public int[] fishState = new int[18];
	private int[] catchWeight = new int[18];
	private int[] idleTimer = new int[18];
	private int[] fleeTimer = new int[18];
	private boolean[] surfaceFish = new boolean[18];
	public int fishCount;
	public int activeFish; // -1 when no fish is on the lure
	public int anchorX;
	public int struggleType; // 0 = key 8, 1 = key 4, 2 = key 2
	private int fishStrength;
	private int tensionRatio;
	private int lineTension;
	public int arrowAnim;
	private int struggleTimer; // time until the next struggle change (1-3s)
	private int strikeStage;
	private int hookTimer;
	private int jumpsLeft;
	private int settleDistance;
	private static int minStruggleTime = FixedPoint.parse("1.0");
	private static int maxStruggleTime = FixedPoint.parse("3.0");
	private static final int shakeMin = FixedPoint.parse("2");
	private static final int shakeMax = FixedPoint.parse("10");
	private static final int searchRadius = FixedPoint.parse("6");
	private static final int splashRangeNear = FixedPoint.parse("14");
	private static final int splashRangeMid = FixedPoint.parse("22");
	private static final int splashRangeFar = FixedPoint.parse("25");
	private static final int cooldownMin = FixedPoint.parse("0.4");
	private static final int cooldownMax = FixedPoint.parse("1.2");
	private static final int startTensionMin = FixedPoint.parse("0.2");
	private static final int startTensionMax = FixedPoint.parse("0.8");
	private static final int tensionRecover = FixedPoint.parse("0.2");
	private static final int decayRate = FixedPoint.parse("0.02");
	private static final int wiggleStep = FixedPoint.parse("2");
	private static final int dartSpeed = FixedPoint.parse("8"); // swim toward lure speed
	private static final int firstSettleDistance = FixedPoint.parse("2");
	private static final int settleMin = FixedPoint.parse("2");
	private static final int settleMax = FixedPoint.parse("5");
	private static final int settleThreshold = FixedPoint.parse("0.5");
	private static final int hookSeconds = FixedPoint.parse("1.25");
	private static final int hookPower = FixedPoint.parse("1.5");
	/**
	 * Per-type columns filled by loadFishData and indexed by fishType; a column missing from the
	 * file leaves its array null.
	 */
	private static short[] minWeights = null;
	private static short[] maxWeights = null;
	private static short[][] lureAttract = new short[5][];
	private static short[] startStrength = null;
	private static short[] strengthIncRate = null;
	private static short[] strengthDecRate = null;
	private static short[][] fishStats = new short[10][];
	private static short[] dataBuffer = null;
	private static int[] scoreBuffer = null;
	public static int[][] catchLog = null;
	private int[] screenPoint = new int[4];
	private int bubbleTimer = FixedPoint.parse("3.0");
	/**
	 * Fade state: transitionPhase 1 fades in, 2 fades out toward pendingMode, 0 means the scene is
	 * running; phaseTimer counts up to a quarter unit and transitionAlpha runs from 0 to 65536.
	 */
	private static int pendingMode = -1;
	public static int transitionPhase = 1;
	private static int phaseTimer = 0;
	public static int transitionAlpha = 0;
	private static int[] cumulativeOdds = new int[5];
	private int actionTimer = 0;
	/**
	 * Times in milliseconds of the last counted repeat for each held struggle key, used to limit
	 * repeats to one per 150 ms.
	 */
	private long lastTapTimeDown = 0;
	private long lastTapTimeLeft = 0;
	private long lastTapTimeRight = 0;
	/**
	 * Scratch vector reused by each Tween.subtract call in update, so its contents are only valid
	 * right after that call.
	 */
	private int[] vectorBuffer = new int[3];

	static {
		dataBuffer = null;
		scoreBuffer = null;
		catchLog = null;
		pendingMode = -1;
		transitionPhase = 1;
		phaseTimer = 0;
		transitionAlpha = 0;
		cumulativeOdds = new int[5];
	}

	/**
	 * The fish tables are static but are reloaded on every construction.
	 */
	public FishingScene() {
		random = new RandomSource();
		random.reseed((int) System.currentTimeMillis());
		loadFishData();
	}

	/**
	 * Matches each CSV header by exact name and stores that column; unknown columns are ignored,
	 * and the row Vector is emptied afterwards since only the extracted arrays are kept.
	 */
	private static void loadFishData() {
		Vector table = new Vector();
		String[] columns = Rect.readCsv("/fishdata.bin", table);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].compareTo("MinWeightLbs") == 0) {
				minWeights = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("MaxWeightLbs") == 0) {
				maxWeights = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("Lure1_Attract_Per") == 0) {
				lureAttract[0] = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("Lure2_Attract_Per") == 0) {
				lureAttract[1] = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("Lure3_Attract_Per") == 0) {
				lureAttract[2] = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("Lure4_Attract_Per") == 0) {
				lureAttract[3] = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("Lure5_Attract_Per") == 0) {
				lureAttract[4] = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("StartStrength") == 0) {
				startStrength = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("StrengthIncRate") == 0) {
				strengthIncRate = Rect.getShortColumn(table, i);
			} else if (columns[i].compareTo("StrengthDecRate") == 0) {
				strengthDecRate = Rect.getShortColumn(table, i);
			}
		}
		table.removeAllElements();
	}

	/**
	 * Inclusive at both ends: randomRange(0, 2) yields 0, 1 or 2. Works for fixed-point bounds
	 * too, e.g. randomRange(minStruggleTime, maxStruggleTime) gives any raw value between 1.0 and
	 * 3.0.
	 */
	public static int randomRange(int low, int high) {
		return Math.abs(random.next()) % (high - low + 1) + low;
	}

	private static boolean randomFlag() {
		if ((random.next() & 1) == 1)
			return true;
		return false;
	}

	/**
	 * Keeps the low 24 bits, i.e. a uniformly chosen angle within one full turn.
	 */
	private static int randomAngle() {
		return random.next() & 0xFFFFFF;
	}

	public final void startFishing() {
		setMode(1);
	}

	public final void reset() {
		fishCount = 0;
		activeFish = -1;
	}

	/**
	 * Clears key state so a press that triggered the change is not seen again by the new mode, and
	 * puts the transition into the running phase immediately.
	 */
	public final void setMode(int newMode) {
		ClipState.clearKeys();
		phaseTimer = 0;
		transitionPhase = 0;
		transitionAlpha = 0;
		mode = newMode;
		elapsedTime = 0;
		switch (mode) {
		case 1:
			activeFish = -1;
			break;
		// Mode 6 starts the fight and needs activeFish to be a valid slot. Strength starts at the
		// table percentage times 0.01, e.g. 40 gives 0.4.
		case 6:
			fishState[activeFish] = 2;
			struggleType = randomRange(0, 2);
			fishStrength = startStrength[fishType[activeFish]] * onePercent;
			tensionRatio = FishingGame.getTensionRatio();
			// Starting tension is interpolated by the tension ratio: a ratio of 0.5 gives 0.2 +
			// 0.5 * 0.6 = 0.5.
			lineTension = FixedPoint.lerp(tensionRatio, startTensionMin, startTensionMax);
			arrowAnim = 0;
			struggleTimer = randomRange(minStruggleTime, maxStruggleTime);
			anchorX = position[activeFish][0];
			break;
		// Entering mode 8 marks the fish as caught so releaseFish will no longer send it fleeing,
		// and logs its pre-rolled weight.
		case 8:
			fishState[activeFish] = 3;
			recordCatch(catchWeight[activeFish]);
			break;
		// Mode 10 lets go of any fish still on the lure.
		case 10:
			if (activeFish != -1)
				releaseFish(activeFish);
			break;
		default:
			break;
		}
		// Notifies the application last, after all of this mode's state has been set.
		GameApp.instance.onStateChange(newMode);
	}

	/**
	 * Per-frame step: moves each fish according to its state, updates shading, tail and mouth
	 * position, then runs the bite check in mode 5 or the fight in mode 6, then schedules ambient
	 * bubbles.
	 */
	public final void update() {
		// Frozen while a fade is in progress.
		if (transitionPhase != 0)
			return;
		int dt = Application.frameDeltaFixed;
		elapsedTime += dt;

		for (int fish = 0; fish < fishCount; fish++) {
			// Bite cooldown counts down in Application.frameTime units and never goes below zero.
			idleTimer[fish] = FixedPoint.max(0, idleTimer[fish] - Application.frameTime);

			switch (fishState[fish]) {
			case 0:
			case 5: {
				position[fish][0] += FixedPoint.mul(velocity[fish][0], dt);
				position[fish][1] += FixedPoint.mul(velocity[fish][1], dt);
				// Horizontal edges clamp the fish and reverse its x speed, so it bounces.
				if (position[fish][0] < boundaryLeft) {
					position[fish][0] = boundaryLeft;
					velocity[fish][0] = -velocity[fish][0];
				}
				if (position[fish][0] > boundaryRight) {
					position[fish][0] = boundaryRight;
					velocity[fish][0] = -velocity[fish][0];
				}
				// Surface fish use surfaceY as their upper limit, so they stay between 12 and 18;
				// vertical speed flips only while moving outward past a limit, which avoids
				// flipping back and forth on consecutive frames.
				int floorY = surfaceFish[fish] ? surfaceY : boundaryTop;
				if (position[fish][1] < floorY && velocity[fish][1] < 0)
					velocity[fish][1] = -velocity[fish][1];
				if (position[fish][1] > boundaryBottom && velocity[fish][1] > 0)
					velocity[fish][1] = -velocity[fish][1];

				// turn towards the direction of travel
				int targetAngle = angleOf(velocity[fish]);
				int currentAngle = angle[fish];
				// A fleeing fish turns a full turn per second, a swimming one an eighth of a turn
				// per second.
				int turnRate = fishState[fish] == 5 ? 16777216 : 2097152;
				int turnStep = FixedPoint.mul(turnRate, Application.frameDeltaFixed);
				boolean turnPositive = false;
				// Wraps the difference into a half turn either way so the fish turns the short way
				// round.
				int diff = targetAngle - currentAngle;
				if (diff < -8388608) // -2 to the 23rd
					diff += 16777216; // 2 to the 24th
				else if (diff > 8388608)
					diff -= 16777216;
				if (diff > 0)
					turnPositive = true;
				// Overshoot test: if a step flips which side of the target the angle lies on, the
				// angle snaps to the target. E.g. current 100, target 150, step 80 gives 180,
				// which has crossed, so 150 is used.
				boolean wasAbove = currentAngle > targetAngle;
				int newAngle;
				if (turnPositive)
					newAngle = currentAngle + turnStep;
				else
					newAngle = currentAngle - turnStep;
				if ((newAngle > targetAngle) != wasAbove)
					newAngle = targetAngle;
				angle[fish] = newAngle & 0xFFFFFF;
				break;
			}
			default:
				break;
			}

			// The strike sequence: stage 0 backs off, stage 1 darts at the lure, stage 2 backs off
			// again between jumps, stage 3 waits for the player's strike.
			if (fishState[fish] == 1) { // heading for lure
				Tween.subtract(vectorBuffer, FishingGame.lurePose, position[fish]);
				int dirX = vectorBuffer[0];
				int dirY = vectorBuffer[1];
				// Unit direction from fish to lure; left zero when the fish sits exactly on the
				// lure.
				int dist = FixedPoint.sqrt(FixedPoint.mul(dirX, dirX) + FixedPoint.mul(dirY, dirY));
				if (dist > 0) {
					dirX = FixedPoint.div(dirX, dist);
					dirY = FixedPoint.div(dirY, dist);
				}

				// The fish faces the lure during every stage except 3, where it keeps its last
				// heading.
				int lureAngle = angleOf(vectorBuffer);
				if (strikeStage != 3)
					angle[fish] = lureAngle;

				Tween.subtract(vectorBuffer, FishingGame.lurePose, mouthPosition[fish]);
				int mouthToLureX = vectorBuffer[0];
				int mouthToLureY = vectorBuffer[1];
				int mouthDist = FixedPoint.sqrt(FixedPoint.mul(mouthToLureX, mouthToLureX) + FixedPoint.mul(mouthToLureY, mouthToLureY));
				// mouthDist is measured from the mouth as computed at the end of the previous
				// frame.
				switch (strikeStage) {
				case 0: { // Stage: Wiggle
					velocity[fish][0] = -FixedPoint.mul(dirX, wiggleStep);
					velocity[fish][1] = -FixedPoint.mul(dirY, wiggleStep);
					position[fish][0] += FixedPoint.mul(velocity[fish][0], dt);
					position[fish][1] += FixedPoint.mul(velocity[fish][1], dt);
					// Backs away from the lure at speed 2 until the mouth is 2 units off, then
					// starts the dart.
					if (mouthDist >= firstSettleDistance)
						strikeStage = 1;
					break;
				}
				case 1: { // Stage: Dart to lure
					// Reaching within half a unit counts as a touch: either another jump with a
					// splash, or the final touch that opens the strike window.
					if (mouthDist < settleThreshold) {
						FishingGame.projectPoint(screenPoint, mouthPosition[activeFish]);
						int screenX = screenPoint[0];
						int screenY = screenPoint[1];
						// Each earlier touch picks a new back-off distance from 2 to 5 units for
						// stage 2.
						if (jumpsLeft > 0) {
							FishingGame.effects.spawn(1, screenX, screenY);
							settleDistance = randomRange(settleMin, settleMax);
							strikeStage = 2;
							jumpsLeft--;
							break;
						}
						// Final touch: the fish drifts toward the lure at speed 1.5 and the player
						// has 1.25 seconds, while isFishHooked is true, to strike.
						FishingGame.effects.spawn(2, screenX, screenY); // final jump
						hookTimer = hookSeconds;
						velocity[fish][0] = FixedPoint.mul(dirX, hookPower);
						velocity[fish][1] = FixedPoint.mul(dirY, hookPower);
						strikeStage = 3;
						break;
					}
					// Darts at speed 8 and then recomputes the mouth from the moved body, so the
					// overshoot test below uses this frame's position.
					velocity[fish][0] = FixedPoint.mul(dirX, dartSpeed);
					velocity[fish][1] = FixedPoint.mul(dirY, dartSpeed);
					position[fish][0] += FixedPoint.mul(velocity[fish][0], dt);
					position[fish][1] += FixedPoint.mul(velocity[fish][1], dt);
					int mouthOffset = fishSize[fish][1] + (fishSize[fish][0] >> 1);
					int offsetX = FixedPoint.mul(mouthOffset, FixedPoint.sin(angle[fish] + 4194304));
					int offsetY = FixedPoint.mul(mouthOffset, FixedPoint.sin(angle[fish]));
					mouthPosition[fish][0] = position[fish][0] + offsetX;
					mouthPosition[fish][1] = position[fish][1] + offsetY;
					Tween.subtract(vectorBuffer, FishingGame.lurePose, mouthPosition[fish]);
					int toLureX = vectorBuffer[0];
					int toLureY = vectorBuffer[1];
					// the mouth passed the lure: snap it onto the lure
					if ((FixedPoint.mul(toLureX, velocity[fish][0])
							+ FixedPoint.mul(toLureY, velocity[fish][1])) <= 0) {
						mouthPosition[fish][0] = FishingGame.lurePose[0];
						mouthPosition[fish][1] = FishingGame.lurePose[1];
						position[fish][0] = mouthPosition[fish][0] - offsetX;
						position[fish][1] = mouthPosition[fish][1] - offsetY;
					}
					break;
				}
				case 2: {
					velocity[fish][0] = -FixedPoint.mul(dirX, wiggleStep);
					velocity[fish][1] = -FixedPoint.mul(dirY, wiggleStep);
					position[fish][0] += FixedPoint.mul(velocity[fish][0], dt);
					position[fish][1] += FixedPoint.mul(velocity[fish][1], dt);
					if (mouthDist >= settleDistance)
						strikeStage = 1;
					break;
				}
				// If the strike window runs out the fish is released and the scene reports a miss
				// through mode 13.
				case 3:
					position[fish][0] += FixedPoint.mul(velocity[fish][0], dt);
					position[fish][1] += FixedPoint.mul(velocity[fish][1], dt);
					hookTimer -= dt;
					if (hookTimer <= 0) {
						releaseFish(fish);
						setMode(13);
						FishingGame.textPanel.clearAll();
						FishingGame.textPanel.appendText(FishingGame.gameFont, "TOO LATE!\n");
						FishingGame.textPanel.appendText(FishingGame.smallFont, "Tip: Strike (press 8 or DOWN) as soon as you see a splash!");
						FishingGame.textPanel.onLayout();
					}
					break;
				default:
					break;
				}
			}

			// When the flee time runs out the fish returns to normal swimming with a new random
			// velocity.
			if (fishState[fish] == 5) {
				fleeTimer[fish] -= dt;
				if (fleeTimer[fish] <= 0) {
					fleeTimer[fish] = 0;
					fishState[fish] = 0;
					randomizeVelocity(fish);
				}
			}

			// Fish on the lure or fighting are drawn at full shade.
			if (fishState[fish] == 2 || fishState[fish] == 1)
				shade[fish] = 65536;
			else {
				// oscillates between 0.5 and 1.0 while swimming
				shade[fish] = (FixedPoint.sin(phase[fish]) + 65536 >> 2)
						+ 32768;
				// The phase advances three eighths of a turn per second; with sin in -1..1, (sin +
				// 1) / 4 + 0.5 stays between 0.5 and 1.0.
				phase[fish] += FixedPoint.mul(6291456, Application.frameDeltaFixed);
				phase[fish] &= 0xFFFFFF;
			}

			// Only fighting and fleeing fish wag their tails.
			boolean wagging = false;
			switch (fishState[fish]) {
			case 2:
			case 5:
				wagging = true;
				break;
			default:
				break;
			}
			if (wagging) {
				tailPhase[fish] += FixedPoint.mul(tailRate, dt);
				tailPhase[fish] &= 0xFFFFFF;
			} else if (tailPhase[fish] != 0) {
				tailPhase[fish] += FixedPoint.mul(16777216, dt);
				if (tailPhase[fish] > 16777216) // 2 to 24
					tailPhase[fish] = 0;
			}

			// The mouth sits along the heading, one size term plus half the other ahead of the
			// body; sin of angle plus a quarter turn serves as cosine.
			int mouthOffset = fishSize[fish][1] + (fishSize[fish][0] >> 1);
			mouthPosition[fish][0] = position[fish][0]
					+ FixedPoint.mul(mouthOffset, FixedPoint.sin(angle[fish] + 4194304));
			mouthPosition[fish][1] = position[fish][1] + FixedPoint.mul(mouthOffset, FixedPoint.sin(angle[fish]));
		}
		if (MainMenu.gameMode == 1) {
			for (int i = 1; i < ((Object[]) null).length; i++) {
				((int[]) null)[i] -= Application.frameTime;
				if (((int[]) null)[i] <= 0) {
					short statsType = ((short[]) null)[i];
					((int[]) null)[i] = (30 * (100 - fishStats[statsType][5]) / 100 + 30) * 1000 + (randomRange(0, 10000) - 10000 >> 1);
					for (int odds = 0; odds < 5; odds++) {
						short rowType = ((short[]) null)[i];
						short chance = fishStats[rowType][odds];
						cumulativeOdds[odds] = chance;
						if (odds != 0 && chance != 0)
							cumulativeOdds[odds] += cumulativeOdds[odds - 1];
					}
					int roll = randomRange(1, 100);
					int picked = -1;
					int slot = 0;
					while (slot < 5) {
						if (roll >= cumulativeOdds[slot]) {
							slot++;
							continue;
						}
						picked = slot;
						break;
					}
					if (picked != -1) {
						recordCatch(randomWeight(picked));
					}
				}
			}
		}
		// Mode 5 looks for a biter while the lure waits; mode 6 runs the fight.
		switch (mode) {
		case 5:
			// Only one fish may be on the lure; the loop stops at the first fish that strikes.
			if (activeFish == -1) {
				for (int i = 0; i < fishCount; i++) {
					boolean strikes = false;
					// A fish can bite only while swimming, with its cooldown expired, its mouth
					// within 2 units of the lure, and its velocity pointing toward the lure
					// (positive dot product).
					if (fishState[i] == 0 && idleTimer[i] <= 0) {
						int[] lurePos = FishingGame.lurePose;
						int[] mouth = mouthPosition[i];
						if (FixedPoint.sqrt(FixedPoint.mul(lurePos[0] - mouth[0], lurePos[0] - mouth[0])
								+ FixedPoint.mul(lurePos[1] - mouth[1], lurePos[1] - mouth[1])) < 0x20000) {
							int dx = FishingGame.lurePose[0] - mouthPosition[i][0];
							int dy = FishingGame.lurePose[1] - mouthPosition[i][1];
							// only fish swimming towards the lure can bite
							if ((FixedPoint.mul(dx, velocity[i][0])
									+ FixedPoint.mul(dy, velocity[i][1])) > 0) {
								int lureIndex = FishingGame.getEquipment(3);
								// Chance is the lure's table percentage plus 10: a value of 25
								// gives 35, so rolls 0 to 34 bite. Any roll, win or lose, restarts
								// the cooldown.
								int attractChance = lureAttract[lureIndex][fishType[i]] + 10;
								int roll = randomRange(0, 99);
								idleTimer[i] = 30;
								// In game mode 0 a roll of 99 is the only miss.
								if (MainMenu.gameMode == 0)
									attractChance = 99;
								if (roll < attractChance)
									strikes = true;
							}
						}
					}
					if (strikes) {
						fishState[i] = 1;
						strikeStage = 0;
						hookTimer = 0;
						// Type 5 makes 6 to 8 extra jumps before the strike window, other types 0
						// to 3.
						if (fishType[i] == 5)
							jumpsLeft = randomRange(6, 8);
						else
							jumpsLeft = randomRange(0, 3);
						activeFish = i;
						FishingGame.projectPoint(screenPoint, mouthPosition[i]);
						FishingGame.effects.spawn(1, screenPoint[0], screenPoint[1]);
						break;
					}
				}
			}
			break;
		case 6: {
			// Advances 16 animation frames per second.
			arrowAnim += FixedPoint.mul(1048576, dt);
			// The mask works as a wrap only when frameCount is a power of two.
			arrowAnim &= (FishingGame.downArrow.frameCount << 16) - 1;
			// A tension ratio of 1.0 or more makes tension build even when the player is not
			// reeling.
			boolean tooHeavy = tensionRatio >= 65536;
			struggleTimer -= dt;
			struggle: {
				// Every 1 to 3 seconds the fish changes which key the player must press and grows
				// stronger by its rate times 66, about a thousandth of the 65536 cap per rate
				// point.
				if (struggleTimer <= 0) {
					struggleTimer = randomRange(minStruggleTime, maxStruggleTime);
					struggleType = randomRange(0, 2);
					fishStrength += strengthIncRate[fishType[activeFish]] * 66;
					// Reaching full strength ends the fight; breaking out of the labelled block
					// skips the rest of this frame's fight logic.
					if (fishStrength >= 65536) {
						fishStrength = 65536;
						releaseFish(activeFish);
						setMode(13);
						FishingGame.textPanel.clearAll();
						FishingGame.textPanel.appendText(FishingGame.gameFont, "FISH GOT AWAY!\n");
						FishingGame.textPanel.appendText(FishingGame.smallFont,
								"Tip: Fight against the fish to reduce its strength!");
						FishingGame.textPanel.onLayout();
						break struggle;
					}
				}
				// A fresh press always counts as a pull; a held key counts again only once 150 ms
				// have passed since its last counted repeat.
				boolean pulled = false;
				boolean reeling = ClipState.isKeyHeld(16);
				switch (struggleType) {
				case 0:
					if (ClipState.isKeyPressed(8))
						pulled = true;
					if (ClipState.isKeyHeld(8)) {
						// held key repeats at most every 150 ms
						long currentTimeMillis = System.currentTimeMillis();
						// The break leaves the switch, so this repeat is not counted.
						if (lastTapTimeDown != 0 && currentTimeMillis - lastTapTimeDown <= 150)
							break;
						lastTapTimeDown = currentTimeMillis;
						pulled = true;
					}
					break;
				case 1:
					if (ClipState.isKeyPressed(4))
						pulled = true;
					if (ClipState.isKeyHeld(4)) {
						long currentTimeMillis = System.currentTimeMillis();
						if (lastTapTimeRight != 0 && currentTimeMillis - lastTapTimeRight <= 150)
							break;
						lastTapTimeRight = currentTimeMillis;
						pulled = true;
					}
					break;
				case 2:
					if (ClipState.isKeyPressed(2))
						pulled = true;
					if (ClipState.isKeyHeld(2)) {
						long currentTimeMillis = System.currentTimeMillis();
						if (lastTapTimeLeft != 0 && currentTimeMillis - lastTapTimeLeft <= 150)
							break;
						lastTapTimeLeft = currentTimeMillis;
						pulled = true;
					}
					break;
				default:
					break;
				}
				// Each pull weakens the fish; when not reeling it also slackens the line by 0.02 *
				// (2 - strength) / 2, e.g. strength 0.5 gives 0.015. The slack is skipped when the
				// tension ratio is 1.0 or more.
				if (pulled) {
					fishStrength -= strengthDecRate[fishType[activeFish]] * 66;
					if (fishStrength <= 0)
						fishStrength = 0;
					if (!reeling) {
						int slack = FixedPoint.mul(decayRate, 131072 - fishStrength >> 1);
						if (!tooHeavy)
							lineTension -= slack;
						if (lineTension <= 0)
							lineTension = 0;
					}
				}
				// Tension grows at 0.2 * strength per second while reeling, and at a quarter of
				// that when only the tension ratio forces it; it is capped at 1.0.
				if (reeling || tooHeavy) {
					int gain = FixedPoint.mul(tensionRecover, fishStrength);
					if (!reeling)
						gain >>= 2;
					lineTension += FixedPoint.mul(gain, dt);
					if (lineTension > 65536)
						lineTension = 65536;
				}
				// The fish is redrawn each frame at its anchor plus a random jitter whose range
				// grows from 2 to 10 units per second with tension.
				position[activeFish][0] = anchorX;
				int shake = FixedPoint.lerp(lineTension, shakeMin, shakeMax);
				position[activeFish][0] += FixedPoint.mul(randomRange(-shake, shake), dt);
				int driftSpeed = FixedPoint.parse("5");
				// The anchor drifts toward x = 0 at 5 units per second and stops there without
				// crossing.
				if (anchorX > 0) {
					anchorX -= FixedPoint.mul(driftSpeed, dt);
					anchorX = FixedPoint.max(anchorX, 0);
				} else if (anchorX < 0) {
					anchorX += FixedPoint.mul(driftSpeed, dt);
					anchorX = FixedPoint.min(anchorX, 0);
				}
				// Each frame the fish gets a random heading between an eighth and three eighths of
				// a turn.
				angle[activeFish] = randomRange(2097152, 6291456);
				actionTimer -= dt;
				// Every 0.4 to 1.2 seconds an effect is chosen by the fish's vertical distance
				// from the rod: within 14 it shows the fish and splashes, within 22 one of two
				// splashes, within 25 effect 2, otherwise effect 0.
				if (actionTimer <= 0) {
					FishingGame.projectPoint(screenPoint, position[activeFish]);
					int screenX = screenPoint[0];
					int screenY = screenPoint[1];
					int distance = position[activeFish][1] - FishingGame.rodPose[1];
					if (distance <= splashRangeNear) {
						FishingGame.effects.showFish(fishType[activeFish], screenX, screenY);
						boolean bigSplash;
						// Types 0 and 1 get both splashes only half the time; larger types always
						// get both.
						if (fishType[activeFish] < 2)
							bigSplash = randomFlag();
						else
							bigSplash = true;
						if (bigSplash) {
							FishingGame.effects.spawn(3, screenX, screenY);
							FishingGame.effects.spawn(4, screenX, screenY);
						} else if (randomFlag())
							FishingGame.effects.spawn(3, screenX, screenY);
						else
							FishingGame.effects.spawn(4, screenX, screenY);
					} else if (distance <= splashRangeMid)
						FishingGame.effects.spawn(randomFlag() ? 3 : 4, screenX, screenY);
					else if (distance <= splashRangeFar)
						FishingGame.effects.spawn(2, screenX, screenY);
					else
						FishingGame.effects.spawn(0, screenX, screenY);
					actionTimer = randomRange(cooldownMin, cooldownMax);
				}
			}
			// Skipped when the fish escaped this frame. Nearby swimming fish flee from the
			// fighting fish; the fighting fish itself is in state 2, which scareFish leaves alone.
			if (activeFish != -1) {
				scareFish(position[activeFish], searchRadius, false);
				// Reaching the tension cap switches to mode 12, one of the two modes isLineLoose
				// reports.
				if (lineTension >= 65536)
					setMode(12);
			}
			break;
		}
		default:
			break;
		}
		// Every 3 to 8 seconds spawns ambient effect 12, 13 or 14 in a random slot from 0 to 17.
		bubbleTimer -= Application.frameDeltaFixed;
		if (bubbleTimer <= 0) {
			int bubbleSlot = randomRange(0, 17);
			FishingGame.effects.spawnAmbient(randomRange(12, 14), bubbleSlot);
			bubbleTimer = randomRange(3, 8) << 16;
		}
	}

	/**
	 * Repeating the mode already pending, or the current mode when no fade-out is running, is
	 * ignored; otherwise the fade-out starts and setMode runs once it ends.
	 */
	public final void requestMode(int newMode) {
		if (transitionPhase == 2 && pendingMode == newMode)
			return;
		if (transitionPhase != 2 && mode == newMode)
			return;
		pendingMode = newMode;
		transitionPhase = 2;
	}

	/**
	 * Call once per frame alongside update, which does nothing while a fade runs.
	 */
	public final void updateTransition() {
		if (transitionPhase != 0) {
			// Each fade lasts a quarter unit of time (16384), and multiplying by 4 maps that to
			// alpha 0 to 1.
			phaseTimer = FixedPoint.clamp(phaseTimer + Application.frameDeltaFixed, 0, 16384);
			if (transitionPhase == 1)
				transitionAlpha = FixedPoint.mul(phaseTimer, 262144);
			else
				transitionAlpha = 65536 - FixedPoint.mul(phaseTimer, 262144);
			// At the end of a fade-out the pending mode is entered; setMode sets the phase to 0
			// itself, so the scene resumes without a fade-in.
			if (phaseTimer >= 16384) {
				phaseTimer = 0;
				if (transitionPhase == 2) {
					setMode(pendingMode);
					return;
				}
				transitionPhase = 0;
			}
		} else {
			transitionAlpha = 65536;
		}
	}

	/**
	 * catchLog must already hold a row 0 long enough for the next catchCount index; each catch
	 * updates the count, total weight and score together.
	 */
	private static void recordCatch(int weight) {
		catchLog[0][FishingGame.catchCount] = weight;
		FishingGame.catchCount++;
		FishingGame.totalWeight += weight;
		FishingGame.score = FishingGame.totalWeight * 10; // score is ten times the total weight caught
	}

	/**
	 * Table weights are multiplied by 16: a minimum of 2 and maximum of 5 give a value from 32 to
	 * 80.
	 */
	private static int randomWeight(int type) {
		return randomRange(minWeights[type] << 4, maxWeights[type] << 4);
	}

	/**
	 * Appends fish after the existing ones, so fishCount plus count must not exceed the 18 slots;
	 * reset() sets the count back to zero.
	 */
	public final void spawnFish(int type, int count) {
		for (int n = 0; n < count; n++) {
			int index = fishCount++;
			fishType[index] = type;
			boolean nearSurface = false;
			// Only type 0 in game mode 1 lives near the surface, spawning between 12 and 18
			// instead of between -8 and 2.
			if (MainMenu.gameMode == 1 && type == 0)
				nearSurface = true;
			surfaceFish[index] = nearSurface;
			position[index][0] = randomRange(-spawnRangeX, spawnRangeX);
			if (nearSurface) {
				position[index][1] = randomRange(surfaceSpawnMinY, surfaceSpawnMaxY);
			} else
				position[index][1] = randomRange(spawnMinY, spawnMaxY);
			position[index][2] = 0;
			randomizeVelocity(index);
			int scale = randomRange(scaleMin, scaleMax);
			fishSize[index][0] = FixedPoint.mul(sizeTable[type][0], scale);
			fishSize[index][1] = FixedPoint.mul(sizeTable[type][1], scale);
			angle[index] = angleOf(velocity[index]);
			tailPhase[index] = 0;
			fleeTimer[index] = 0;
			shade[index] = 0;
			// A random shading phase keeps fish from pulsing in step.
			phase[index] = randomAngle();
			fishState[index] = 0;
			catchWeight[index] = randomWeight(type);
			// Delays each new fish's first chance to bite.
			idleTimer[index] = randomRange(30, 900);
		}
	}

	/**
	 * Picks a speed from 0.5 to 2; sin of the heading plus a quarter turn gives the x part.
	 */
	private void randomizeVelocity(int fish) {
		int speed = randomRange(minSwimSpeed, maxSwimSpeed);
		int heading;
		if (surfaceFish[fish]) { // surface fish swim roughly left or right
			// Surface fish head along 0 or a half turn, plus or minus 16 raw units, so they move
			// almost level.
			heading = ((randomFlag() ? 8388608 : 0) + randomRange(-16, 16)) & 0xFFFFFF;
		} else
			heading = randomAngle();
		velocity[fish][0] = FixedPoint.mul(speed, FixedPoint.sin(heading + 4194304));
		velocity[fish][1] = FixedPoint.mul(speed, FixedPoint.sin(heading));
		velocity[fish][2] = 0;
	}

	/**
	 * Returns the direction of a vector as an angle in 0 to 2^24, consistent with sin(angle)
	 * giving y; a zero vector yields 0.
	 */
	private static int angleOf(int[] vec) {
		int x = vec[0];
		int y = vec[1];
		int length = FixedPoint.sqrt(FixedPoint.mul(x, x)
				+ FixedPoint.mul(y, y));
		if (length == 0)
			return 0;
		// A quarter turn minus asin(x / length) is the angle from +x for the upper half; e.g. (0,
		// 1) gives a quarter turn, (1, 0) gives 0.
		int result = 4194304 - FixedPoint.asin(FixedPoint.div(x, length));
		// For negative y the angle is mirrored and wrapped, so (0, -1) becomes three quarters of a
		// turn.
		if (y < 0)
			result = -result & 0xFFFFFF;
		return result;
	}

	public final boolean isFishOnLine() {
		if (mode == 6 || mode == 7 || mode == 8)
			return true;
		return false;
	}

	public final boolean isLineLoose() {
		if (mode == 9 || mode == 12)
			return true;
		return false;
	}

	/**
	 * Requires an active fish; true once it is within 4 units of the rod vertically.
	 */
	public final boolean isHookInRange() {
		if (position[activeFish][1] - FishingGame.rodPose[1] <= landingRange)
			return true;
		return false;
	}

	/**
	 * Moves the active fish toward smaller y by the given raw amount.
	 */
	public final void pullFish(int amount) {
		position[activeFish][1] -= amount;
	}

	public final int getCatchWeight() {
		return catchWeight[activeFish];
	}

	/**
	 * Only swimming or fleeing fish react; without force, fish farther than radius are left alone,
	 * compared on squared distance to avoid a square root per fish.
	 */
	public final void scareFish(int[] target, int radius, boolean force) {
		int x1 = target[0];
		int y1 = target[1];
		int radiusSq = FixedPoint.mul(radius, radius);
		for (int fish = 0; fish < fishCount; fish++) {
			switch (fishState[fish]) {
			case 0:
			case 5: {
				int dx = position[fish][0] - x1;
				int dy = position[fish][1] - y1;
				int distSq = FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy);
				if (!force && distSq > radiusSq)
					break;
				int dist = FixedPoint.sqrt(distSq);
				int dirX;
				int dirY;
				if (dist > 0) {
					dirX = FixedPoint.div(dx, dist);
					dirY = FixedPoint.div(dy, dist);
				} else {
					dirX = 65536;
					dirY = 0;
				}
				velocity[fish][0] = FixedPoint.mul(dirX, fleeSpeed);
				velocity[fish][1] = FixedPoint.mul(dirY, fleeSpeed);
				fishState[fish] = 5;
				// Taking the larger timer means a repeated scare can lengthen a flee but never
				// shorten it.
				fleeTimer[fish] = FixedPoint.max(fleeTimer[fish],
						randomRange(minFleeTime, maxFleeTime));
				if (fish == activeFish)
					activeFish = -1;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * An index of -1 is ignored. Fish already in state 3 keep their velocity; any other fish flees
	 * along +y for 3 to 5 seconds.
	 */
	public final void releaseFish(int fish) {
		if (fish == -1)
			return;
		if (fishState[fish] != 3) {
			velocity[fish][0] = 0;
			velocity[fish][1] = fleeSpeed;
			fishState[fish] = 5;
			fleeTimer[fish] = FixedPoint.max(fleeTimer[fish],
					randomRange(minFleeTime, maxFleeTime));
		}
		// Letting go of the active fish also clears all running effects.
		if (activeFish == fish) {
			activeFish = -1;
			FishingGame.effects.clearAll();
		}
	}

	public final int getFishStrength() {
		return fishStrength;
	}

	public final int getLineTension() {
		return lineTension;
	}

	public final int getTensionRatio() {
		return tensionRatio;
	}

	/**
	 * True only during strike stage 3, the window in which the player must strike.
	 */
	public final boolean isFishHooked() {
		if (activeFish == -1 || fishState[activeFish] != 1 || strikeStage != 3)
			return false;
		return true;
	}

	/**
	 * Types 0 and 1, 2 and 3 share names; types outside 0 to 5 get an empty string.
	 */
	public static String getFishName(int type) {
		switch (type) {
		case 0:
			return "Smallmouth Bass";
		case 1:
			return "Smallmouth Bass";
		case 2:
			return "Spotted Bass";
		case 3:
			return "Spotted Bass";
		case 4:
			return "Largemouth Bass";
		case 5:
			return "Scary Bass";
		}
		return "";
	}
}
