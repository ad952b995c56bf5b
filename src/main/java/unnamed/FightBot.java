package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Computer-controlled fighter. It plays only by pressing and releasing keys on its own
 * KeyController, so the base class handles it like a key-driven fighter. command holds the
 * current state, 0 to 3.
 */
public class FightBot extends Fighter  {

	public Random random;
	
	public int chanceToAct = 50;
	public int actionDelay = 0;
	public int precision = 600;

	public int closingDistance = 30;
	public int attackHoldTime = 1500;
	public int attackHoldVariance = 500;
	public int closingMinDistance = 17;
	public int closingMinHeight = 30;
	public int closingIdleTime = 1500;
	public int closingIdleVariance = 500;

	public long closingSince = 0;

	public long closingEdgeSince = 0;

	public int[] spareSlots = new int[3];
	
	public int command;

	public long lastUpdate;

	public long commandTime;

	// a held key 5 is released once this time has passed
	public long holdDeadline;
	
	public long attackStart;
	
	public int attackDuration;
	
	public boolean strikePending = false;

	public int[] attackDistances;

	public int[] attackWeights;

	public int attackRange = -1;

	public int attackWait = 0;

	public int holdBase = 110;

	public int holdJitter = 20;

	public int triggerDistance = 15;
	
	public boolean inAttackRange = false;
	
	public int index;
	
	public int escapeDistance = 80;

	public int edgeRange = 50;
	public int[] aboveWeights;
	public int[] belowWeights;

	public int[] ownPos;

	public int[] otherPos;
	
	public int dist;
	
	public int dist2;
	
	public String reason = "";
	
	public FightBot(int startY, int leftEdge, int rightEdge) {
		super(startY, leftEdge, rightEdge);
		input = new KeyController();
		input.listener = this;
		random = new Random();
		ownPos = new int[2];
		otherPos = new int[2];
		attackDistances = new int[3];
		attackWeights = new int[3];
		aboveWeights = new int[4];
		belowWeights = new int[4];
	}
	
	public void reset() {
		super.reset();
		// Both timers start at the reset moment, so the reaction delay and the state timers count
		// from there.
		lastUpdate = Game.now;
		commandTime = Game.now;
		// A new round starts in state 2, which approaches and picks an attack.
		command = 2;
	}
	
	public void update() {
		// Any exception from the behavior or the base update is swallowed, so this fighter skips
		// the rest of that frame.
		try {
		selectNearestOpponent();
		updateBehavior();
		super.update();
		}
		catch (Exception ignored) {}
	}
	
	public void paint(Graphics graphics) {
		super.paint(graphics);
	}
	
	private void updateBehavior() {
		// while the reaction delay runs, only release held keys
		if((lastUpdate + actionDelay) > Game.now) {
			clearLocks();
			return;
		}
		// The timer only moves when the bot acts. With actionDelay 0 it acts on every update.
		lastUpdate = Game.now;
		
		measureDistances();
		classifySituation();
		
		// A stunned opponent, or one knocked out (state 5), overrides the state machine.
		if(nearestOpponent.recovering || nearestOpponent.state == 5) {
			// throw in some naive reaction
			approachOrRetreat();
		} else {
			switch (command) {
			case 0:
				if(dist < closingMinDistance || dist2 < closingMinHeight) {
					goToCommand(1);
					break;
				}
				// Set once per state entry. 0 means unset, and goToCommand clears it. The
				// remainder keeps the sign of nextInt, so 1500 and 500 give an idle time of 1001
				// to 1999 ms.
				if(closingEdgeSince == 0)
					closingEdgeSince = commandTime + closingIdleTime + (random.nextInt() % closingIdleVariance);
				// True near the limit on the side opposite to facing, with the opponent within
				// edgeRange.
				if(((facing > 0 && (centerX() - leftLimit < edgeRange)) || (facing < 0 && (rightLimit - centerX() < edgeRange)))
						&& dist2 < edgeRange) {
					if(rollChance()) {
						goToCommand(2);
					}
				}
				// Once the idle time is over, leave for state 2, or for state 3 if in animation 0.
				// approachOrRetreat below still runs in this same update.
				if(closingEdgeSince < Game.now) {
					if(rollChance())
						goToCommand(2);
					else
					if (currentAnim == 0) {
						goToCommand(3);
					}
				}
				approachOrRetreat();
				break;
			case 3:
				if(closingSince == 0)
					closingSince = commandTime + attackHoldTime + (random.nextInt() % attackHoldVariance);
				// Stay in state 3 only while far away and the hold time is not over. Otherwise
				// leave at random.
				if(dist >= closingDistance && closingSince >= Game.now) {
					releaseMoveKey();
					break;
				}
				if(rollChance())
					goToCommand(2);
				else 
					goToCommand(0);
				break;
			case 1:
				// The side step below still runs in the update that switches to state 2.
				if((dist > closingMinDistance) && (dist2 > closingMinHeight)) {
					goToCommand(2);
				}
				if(centerX() == leftLimit || rightLimit == centerX()) {
					System.out.println("Edging");
				}
				chooseSideMove();
				break;
			case 2:
				if(dist < closingMinDistance || dist2 < closingMinHeight) {
					goToCommand(1);
					break;
				}
				// attackInRange runs first and presses keys every update. With chanceToAct 50, the
				// two failed rolls let state 3 follow about one time in four.
				if(attackInRange() && !rollChance() && !rollChance()) {
					goToCommand(3);
				}
				break;
			} 	
		}
		// publish own state and the situation seen in the opponent
		publishedState = command;
		nearestOpponent.publishedState = index;
	}

	private boolean rollChance() {
		// The roll lies in 0..99, so chanceToAct works as a percentage.
		return (Math.abs(random.nextInt()) % 100) < chanceToAct;
	}

	private void approachOrRetreat() {
		// just let go of the direction key when being out of range
		if((dist > escapeDistance) && (dist2 > escapeDistance)) {
			releaseMoveKey();
		} else  
		if(((facing > 0 && (centerX() - leftLimit < edgeRange)) || (facing < 0 && (rightLimit - centerX() < edgeRange)))
				&& dist2 < edgeRange) {
			// close to the edge: move forward and strike
			moveToward(facing);
			hitFor(70, facing);
		} else 
		if((index == 1) || (index == 2)) {
			int side = -facing;
			moveToward(side);
			hitFor(100, side);
			}
		else {
			moveToward(-facing);
		}
	}

	private void clearLocks() {
		if(input.keyStates[5]) {
			// A held strike key is let go after its deadline or once it is in the air (state 4). The
			// diagonal keys are only cleared when no strike is held.
			if(holdDeadline < Game.now || state == 4) {
				input.keyStates[5] = false;
			}
		}
		else {
			input.keyStates[1] = false;
			input.keyStates[3] = false;
			input.keyStates[7] = false;
			input.keyStates[9] = false;
		}		
	}

	private void classifySituation() {
		// Checked in order and the first match wins, so a close opponent is always index 1.
		if(dist < 30)
			index = 1;
		else
		if(nearestOpponent.state == 5)
			index = 4;
		// opponent is not moving
		else 
		if(nearestOpponent.velocityX == 0 && nearestOpponent.velocityY == 0)
			index = 3;
		else
		// opponent moves against its facing
		if(FixedMath.sign(nearestOpponent.velocityX) != nearestOpponent.facing)
			index = 0;
		else
		if(nearestOpponent.state != 3 && dist2 <= 60)
			index = 1;
		else
			index = 2;
	}

	// measure the one-dim. distances from here and there in 2d
	private void measureDistances() {
		// 2d extrapolation of other players target position
			switch (nearestOpponent.state) {
			// Attack phases other than 3, 4 and 5 keep the previous target.
			case 3:
				// Addition binds before the shift, so the whole fixed-point sum drops 8 bits into
				// pixels. Example: moveSpeed 2 adds 600 * 2 = 1200 fixed units, about 4.7 pixels
				// ahead.
				otherPos[0] = nearestOpponent.centerXFixed() + nearestOpponent.moveDir * (precision * nearestOpponent.moveSpeed) >> 8;
				otherPos[1] = nearestOpponent.groundY;
				break;
			case 4:
				otherPos[0] = nearestOpponent.centerXFixed() + (FixedMath.sign(nearestOpponent.velocityX) * (precision * Math.abs(nearestOpponent.velocityX) >> 10)) >> 8;
				// 4000 * 600 >> 7 is 18750. It is taken from velocityY before scaling by
				// precision/1024.
				otherPos[1] = nearestOpponent.posY - (FixedMath.sign(nearestOpponent.velocityY - (4000 * precision >> 7)) * (precision * Math.abs(nearestOpponent.velocityY - (4000 * precision >> 7)) >> 10)) >> 8;
				break;
			case 5:
				otherPos[0] = nearestOpponent.centerX();
				otherPos[1] = nearestOpponent.getY();
				break;
			}
		
			// own target position for comparison
			switch (state) {
			case 3:
				ownPos[0] = centerXFixed() + moveDir * (precision * moveSpeed) >> 8;
				ownPos[1] = groundY;
				break;
			case 4:
				ownPos[0] = centerXFixed() + (FixedMath.sign(velocityX) * (precision * Math.abs(velocityX) >> 10)) >> 8;
				ownPos[1] = posY - (FixedMath.sign(velocityY - (4000 * precision >> 7)) * (precision * Math.abs(velocityY - (4000 * precision >> 7)) >> 10)) >> 8;
				break;
			case 5:
				ownPos[0] = centerX();
				ownPos[1] = getY();
				break;
			}
		
			// keep targets from going below the ground line
			if(ownPos[1] > groundY)
				ownPos[1] = groundY;
			if(otherPos[1] > groundY)
				otherPos[1] = groundY;
			
			// measure two-dim manhattan
			dist = Math.abs(otherPos[0] - ownPos[0]) + Math.abs(otherPos[1] - ownPos[1]);
		
			// manhattan distance of the current sprite positions
			dist2 = Math.abs(this.getX() - nearestOpponent.getX()) + Math.abs(this.getY() - nearestOpponent.getY()) ;
	}

	// switch to another state and clear the per-state data
	private void goToCommand(int which) {
		// 0 marks the state timers as unset, so the next state sets them afresh. -1 makes
		// attackInRange choose a new range.
		attackRange = -1;
		inAttackRange = false;
		strikePending = false;
		closingSince = 0;
		closingEdgeSince = 0;
		commandTime = Game.now;
		command = which;
	}

		private void chooseSideMove() {
		// Screen y grows downward, so a larger own target y means being below the opponent's
		// target. aboveWeights is used then, belowWeights otherwise.
		if(ownPos[1] > otherPos[1]) {
			int side = pickWeighted(aboveWeights);
			moveRelative(side);
		}
		else {
			int side = pickWeighted(belowWeights);
			moveRelative(side);
		}	
	}
	
	// press one of the diagonal keys
	private void moveRelative(int relativeDir) {
		// Horizontal keys are released first, so only the diagonal stays held. An index outside
		// 0..3, such as -1 from pickWeighted, only releases them.
		releaseMoveKey();
		switch (relativeDir) {
		case 0:
			input.keyPressed('1');
			break;
		case 1:
			input.keyPressed('3');
			break;
		case 2:
			input.keyPressed('7');
			break;
		case 3:
			input.keyPressed('9');
			break;
		default:
			break;
		}
	}

	// picks an index with the given percentage weights, -1 if none hits
	private int pickWeighted(int[] w) {
		// Example with weights {20, 30, 50}: rolls 0..19 give 0, 20..49 give 1 and 50..99 give 2.
		// Weights summing below 100 return -1 for high rolls.
		int count = w.length;
		int roll = Math.abs(random.nextInt()) % 100;
		int sum = 0;
		int slot = 0;
		while(slot < count) {
			sum += w[slot];
			if(sum > roll)
				return slot;
			slot++;
		}
		return -1;
	}
	
	/**
	 * In the air (state 4) this steers toward the target x and reports in range. Otherwise the flag
	 * only stays true from an earlier call in the air under the same command.
	 */
	private boolean attackInRange() {
		if(state == 4) {
			int diff = otherPos[0] - ownPos[0];
			if(Math.abs(dist) > triggerDistance) {
				moveToward(FixedMath.sign(diff));
			}
			inAttackRange = true;
		}
		else {
			// hitFor had to turn first, so strike now with the stored wait.
			if(strikePending) {
				if(attackRange == 1) {
					hitFor(attackWait, 0);
				}
				else {
					hitFor(attackWait, facing);
				}
			}
			else {
				if(attackRange < 0) {
					// initially choose a attack range
					attackRange = pickWeighted(attackWeights);
				}
				// Range r means dist2 lies between attackDistances[r-1] and attackDistances[r].
				// Range 0, or -1 when no weight was hit, always closes in.
				if(attackRange <= 0 ||  dist2 > attackDistances[attackRange]) 
				{
					moveToward(facing);
					reason = "too far";
				}
				else if((dist2) < attackDistances[attackRange - 1]) 
				{
					// At a screen limit backing off is impossible, so strike instead.
					if(getX() == rightLimit || getX() == leftLimit) {
						hitFor(attackWait, facing);
					}
					else
						moveToward(-facing);
					reason = "too close";
				}
				else {
					// 110 plus a remainder of -19..19 gives 91 to 129.
					attackWait = holdBase + (random.nextInt() % holdJitter);
					if(attackRange == 1) {
						hitFor(attackWait, 0);
					}
					else {
						hitFor(attackWait, facing);
					}
				}
			}
			if(inAttackRange) return true;
		}
		return false;
	}

	private void hitFor(int howLong, int aFacing) {
		// Strike only when moving in the wanted direction or already in animation 2. Example:
		// howLong 110 gives 600 * 110 >> 7 = 515 ms.
		if((aFacing == moveDir) || (currentAnim == 2)) {
			// The start is reset every update until animation 2 runs, so hold time counts from
			// then.
			if(currentAnim != 2) {
				attackDuration = (600 * howLong) >> 7;
				attackStart = Game.now;
			}
			if((Game.now - attackStart) < attackDuration) 
				input.keyPressed('5');
			else
				// let go once pressed long enough
				input.keyReleased('5');
		} else {
			// Turn first. The flag makes the next attackInRange call resume the strike.
			strikePending = true;
			moveToward(aFacing);
		}
	}

	private void moveToward(int aFacing) {
		if(aFacing == 0) {
			releaseMoveKey();
		}
		// For aFacing 1 or -1 this presses '6' or '4' and releases the opposite key. Nothing is
		// pressed when already moving that way.
		else if(moveDir != aFacing) {
			input.keyReleased('5' - aFacing);
			input.keyPressed('5' + aFacing);
		} 
	}

	private void releaseMoveKey() {
		input.keyReleased('6');
		input.keyReleased('4');
	}
}
