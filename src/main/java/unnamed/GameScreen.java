/*
 * Runs one fighting match between a hero Fighter and up to two FightBot enemies, which init()
 * links as opponents of each other. A per-frame state machine in update() moves through intro,
 * round start, fight, round end and a high-score splash, while paint() draws either the fighters
 * or the splash bars. Most methods share HUD actors through Indicators.items by fixed index: 0
 * hero gauge, 1 enemy gauge, 2 and 3 coin counters, 4 hit effect, 5 key controller, 6 text panel,
 * 7 mode indicator, 8 power meter. init() must run first, then setBounds(), then stop() or
 * startLevel(), before update() and paint() run each frame. Values carried between rounds and
 * screens pass through Game's static fields.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen implements Screen, Task {
	/**
	 * Registered as Display2.entityManager by init(); update() calls its updateAll() once per
	 * frame before the state logic.
	 */
	public Indicators indicators = null;
	public KeyController heroKeys = null;
	public Fighter hero = null;
	public FightBot[] enemies = null;
	public TextPanel overlay = null;
	/**
	 * Current step of update()'s state machine; stop() sets it to 2 and startLevel() sets it to 40
	 * or 14.
	 */
	public int state = 0;
	public boolean active = false;
	/**
	 * Set by the first init() so later calls only reset lastTimeLeft and lastHealth; while false,
	 * isLevelComplete() reports true.
	 */
	public boolean started = false;
	/**
	 * Written only by checkEndCondition(): true when the enemy gauge hit zero while the hero gauge
	 * was non-zero.
	 */
	public boolean roundWon = false;
	/**
	 * Game.now at the start of the current timed phase; each timed state measures its elapsed time
	 * against this.
	 */
	public long lastTick;
	/**
	 * Targets that the hero gauge, enemy gauge and score count up to during round start, through
	 * advanceCounters() and advanceTimer().
	 */
	public int targetHeroHealth;
	public int targetEnemyHealth;
	public int targetScore;
	/**
	 * Two screen x positions for the hero, one per facing side. The second is mirrored so it sits
	 * as far from the right edge, less 32, as the first sits from the left.
	 */
	public int[] cameraOffsets;
	/**
	 * Hero facing as last seen by updateCamera(); a difference starts a camera slide to the other
	 * side.
	 */
	public int prevFacing = 1;
	public int currentSide = 0;
	public int gState = 0;
	/**
	 * cameraSpeed is the slide rate scaled by frameTime >> 10, cameraSlack is the snap distance in
	 * px, and cameraLag is the signed lag from the previous frame, used to detect overshoot.
	 */
	public int cameraSpeed = 60;
	public int cameraSlack = 10;
	public int cameraLag = 0;
	public boolean camFollow = false;
	public int camMin;
	public int arenaWidth;
	public int camX;
	public int viewWidth;
	public int groundY;
	public int camMax;
	/**
	 * Resting cameraY, groundY - (screenHeight - 48); the camera only rises above it when the hero
	 * jumps in state 0.
	 */
	public int camTarget;
	public int enemyCount;
	/**
	 * moveDuration is the ms for the counters to fill in states 12 and 13; hitDuration is the ms
	 * for moveIndicator() to drain a full gauge.
	 */
	public int moveDuration = 3000;
	public int hitDuration = 3000;
	/**
	 * timeoutA is the ms for the splash bands to grow; timeoutB is the longest wait on the
	 * finished splash; timeoutC is the wait once the hero gauge reports pending == 1.
	 */
	public int timeoutA = 1000;
	public int timeoutB = 4000;
	public int timeoutC = 1000;
	public int splashHeight;
	public int splashY;
	/**
	 * While true, paint() draws the high-score splash instead of the fighters.
	 */
	public boolean fadeOut = false;
	public boolean splashDone = false;
	public Random random;
	public TileLayer flagSpriteA = null;
	public TileLayer flagSpriteB = null;
	/**
	 * Set in state 21: gaugeMax is the hero health when the drain starts, gaugeRate is the
	 * per-mode bonus scale, baseTarget is the score before the drain, and impactPower is the total
	 * score to add.
	 */
	public int gaugeMax;
	public int gaugeRate;
	public int lastTimeLeft;
	public int lastHealth;
	public int baseTarget;
	public int impactPower;
	/**
	 * Round results computed when the fight ends in state 0; pushState() and saveState() copy them
	 * to Game.
	 */
	public int nextScore;
	public int nextHealth;
	public int nextTimeLeft;
	/**
	 * The level backdrop that stop() saves before swapping in the intro backdrop; state 6 puts it
	 * back.
	 */
	public int savedBackground;
	public int savedMainDriftX;
	public int savedAltDriftX;
	public int savedAltDriftY;
	public TileLayer savedExtraMap;
	public int[][] savedGridA;
	public int[][] savedGridB;
	public Player hitSound = null;
	public Player ringSound = null;
	public Player scoreSound = null;
	/**
	 * Game.now time of the next blink toggle in state 4.
	 */
	public long sfxTime;
	/**
	 * fadeSpeed is the ms the fighters stay hidden per blink; fadeTimer grows by 6 per toggle and
	 * gives the ms they stay visible.
	 */
	public int fadeSpeed = 50;
	public int fadeTimer = 0;

	public GameScreen() {
	}

	public void init() {
		// Reset on every call, even after the first, so the next stop() uses the defaults rather
		// than the previous match's carried health and time.
		lastTimeLeft = -1;
		lastHealth = -1;
		if (started) {
			return;
		}
		started = true;
		camMin = 0;
		arenaWidth = 300;
		camX = 0;
		viewWidth = 400;
		// The camera range is the arena less the screen. For example, a 176 px screen
		// gives camMax = 300 - 176 = 124.
		camMax = arenaWidth - Display2.screenWidth;
		groundY = 132;
		// With a 176 px screen, offsets[0] = 44 - 16 = 28 and offsets[1] = 176 - 28 - 32 = 116.
		this.cameraOffsets = new int[2];
		this.cameraOffsets[0] = (Display2.screenWidth >> 2) - 16;
		this.cameraOffsets[1] = Display2.screenWidth - this.cameraOffsets[0] - 32;
		enemyCount = 2;
		hero = new Fighter(groundY, camMin, arenaWidth);
		// The array always has two slots, so enemyCount and the later setBounds() count must not
		// exceed 2. Each enemy's only opponent is the hero, and hero opponent slot i holds enemy
		// i.
		enemies = new FightBot[2];
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i] = new FightBot(groundY, camMin, arenaWidth);
			this.enemies[i].opponents[0] = hero;
			this.enemies[i].opponentCount = 1;
			hero.opponents[i] = this.enemies[i];
		}
		// The hero and both enemies receive the same sequences in the same order, so an animation
		// number means the same sequence for every fighter; selectAnimation(6) and the currentAnim
		// == 5 checks rely on this order.
		int[] sequence1 = { 0, 1 };
		hero.addFrames(sequence1);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence1);
		}
		int[] sequence2 = { 0, 2, 3, 2 };
		hero.addFrames(sequence2);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence2);
		}
		int[] sequence3 = { 4 };
		hero.addFrames(sequence3);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence3);
		}
		sequence3[0] = 5;
		hero.addFrames(sequence3);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence3);
		}
		sequence3[0] = 6;
		hero.addFrames(sequence3);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence3);
		}
		sequence3[0] = 7;
		hero.addFrames(sequence3);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence3);
		}
		sequence3[0] = 8;
		hero.addFrames(sequence3);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence3);
		}
		int[] sequence4 = { 4, 9 };
		hero.addFrames(sequence4);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence4);
		}
		sequence4[1] = 10;
		hero.addFrames(sequence4);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence4);
		}
		sequence4[1] = 11;
		hero.addFrames(sequence4);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence4);
		}
		sequence4[1] = 12;
		hero.addFrames(sequence4);
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].addFrames(sequence4);
		}
		// Called only after every addFrames() call for that fighter.
		hero.buildFrameTable();
		for (int i = 0; i < enemyCount; i++) {
			this.enemies[i].buildFrameTable();
		}
		this.indicators = new Indicators();
		// The order of this array fixes the indices used throughout the class; heroKeys and
		// overlay are assigned inside the initializer.
		Actor[] items = { new Gauge(100, 1, true), new Gauge(100, 2, true), new CoinCounter(1),
				new CoinCounter(2), new HitEffect(), this.heroKeys = new KeyController(), this.overlay = new TextPanel(),
				new ModeIndicator(Game.mode, Game.timeLimit, true), new PowerMeter() };
		// Keys are wired both ways: the hero reads heroKeys as its input, and heroKeys sends
		// events to the hero.
		hero.input = this.heroKeys;
		hero.facing = 1;
		this.heroKeys.listener = hero;
		Indicators.items = items;
		Display2.entityManager = this.indicators;
		Display2.forwardKeys = true;
		random = new Random();
		flagSpriteA = new TileLayer(5, 5, 1, 1, 0, 7, 40, 0);
		flagSpriteB = new TileLayer(5, 5, 1, 1, 0, 0, -40, 0);
		// Both flag sprites share this one 2x2 tile grid.
		int[][] row = { { 0, 0 }, { 0, 0 } };
		try {
			Image[] flagA = {
					Image.createImage("/menu/bluestars.png") };
			Image[] flagB = {
					Image.createImage("/menu/pinkstars.png") };
			flagSpriteA.images = flagA;
			flagSpriteA.tiles = row;
			flagSpriteB.images = flagB;
			flagSpriteB.tiles = row;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		hitSound = MidiPlayer.create("/worlds/all/hit.amr", "audio/amr");
		ringSound = MidiPlayer.create("/worlds/all/ring.mid", "audio/midi");
		scoreSound = MidiPlayer.create("/worlds/all/highscore.mid", "audio/midi");
	}

	public void execute(Object[] args) {
		// Runs items 0 to 4, 7 and 8 as tasks, skipping the key controller at 5 and the text panel
		// at 6. Each run item must implement Task, or the cast throws ClassCastException.
		for (int i = 0; i < 5; i++) {
			((Task) Indicators.items[i]).execute(null);
		}
		((Task) Indicators.items[7]).execute(null);
		((Task) Indicators.items[8]).execute(null);
	}

	public void start() {
		// The overlay is null until init() has run.
		if (this.overlay != null) {
			this.overlay.reset();
		}
	}

	public void setBounds(int offset, int extra, int playerHealth, int enemyScale) {
		++offset;
		++extra;
		// playerHealth is used as the number of active enemies. Each enemy's comboCount, 2 *
		// enemyScale, is added to every hit it lands in bounce(). The enemy gauge holds all
		// enemies' health, sized from enemies[0].maxHealth: two enemies of maxHealth 50 with
		// enemyScale 3 give 2 * 50 + 6 = 106.
		enemyCount = playerHealth;
		hero.opponentCount = playerHealth;
		hero.comboCount = 0;
		for (int i = 0; i < enemyCount; ++i) {
			this.enemies[i].comboCount = 2 * enemyScale;
		}
		((Gauge) Indicators.items[0]).maxValue = hero.maxHealth;
		((Gauge) Indicators.items[0]).value = hero.maxHealth;
		((Gauge) Indicators.items[1]).maxValue = playerHealth * this.enemies[0].maxHealth + 2 * enemyScale;
		((Gauge) Indicators.items[1]).value = playerHealth * this.enemies[0].maxHealth + 2 * enemyScale;
	}

	public void saveState() {
		// Commits the round results computed at round end, without the positions and animations
		// that pushState() also records.
		Game.heroScore = nextScore;
		Game.heroHealth = nextHealth;
		Game.timeLeft = nextTimeLeft;
	}

	public void pushState() {
		Game.levelComplete = false;
		if (isLevelComplete()) {
			Game.levelComplete = true;
		}
		// n counts the rounds recorded by the power meter.
		Game.upCount = ((PowerMeter) Indicators.items[8]).upCount;
		Game.downCount = ((PowerMeter) Indicators.items[8]).downCount;
		int n = Game.upCount + Game.downCount;
		// Mid-fight, the live HUD values are stored with phase 0, so startLevel() resumes in state
		// 40. Otherwise the values computed at round end are stored, and startLevel() will restart
		// the round through state 14.
		if (state == 0) {
			Game.heroScore = Indicators.items[2].getValue();
			Game.heroHealth = Indicators.items[0].getValue();
			Game.timeLeft = Indicators.items[7].getValue();
			Game.phase = 0;
			Game.enemyHealth = Indicators.items[1].getValue();
		} else {
			Game.heroScore = nextScore;
			Game.heroHealth = nextHealth;
			Game.timeLeft = nextTimeLeft;
			// Phase 2 when no round has been recorded yet. Phase 1 when the power meter is back at
			// zero in a non-zero mode. In any other case the fight menu is told the result before
			// phase 2.
			if (n == 0) {
				Game.phase = 2;
			} else if (Indicators.items[8].getValue() == 0 && Game.mode != 0) {
				Game.phase = 1;
			} else {
				Game.fightMenu.handleChoice(roundWon, nextScore);
				Game.phase = 2;
			}
			// Between rounds the enemy gauge is restored to full.
			Game.enemyHealth = ((Gauge) Indicators.items[1]).maxValue;
		}
		Game.heroX = hero.getX();
		Game.heroY = hero.getY();
		Game.heroVelX = hero.velocityX;
		Game.heroVelY = hero.velocityY;
		Game.botX = this.enemies[0].getX();
		Game.botY = this.enemies[0].getY();
		Game.botVelX = this.enemies[0].velocityX;
		Game.botVelY = this.enemies[0].velocityY;
		Game.bonus = Indicators.items[3].getValue();
		// Second-enemy data is saved only when two enemies are active, and startLevel() reads it
		// under the same condition.
		if (enemyCount > 1) {
			Game.bot2X = this.enemies[1].getX();
			Game.bot2Y = this.enemies[1].getY();
			Game.bot2VelX = this.enemies[1].velocityX;
			Game.bot2VelY = this.enemies[1].velocityY;
			Game.bot2Anim = this.enemies[1].currentAnim;
			Game.bot2State = this.enemies[1].state;
			Game.bot2Action = this.enemies[1].command;
		}
		Game.heroAnim = hero.currentAnim;
		Game.heroState = hero.state;
		Game.botAnim = this.enemies[0].currentAnim;
		Game.botState = this.enemies[0].state;
		Game.botAction = this.enemies[0].command;
	}

	public void startLevel() {
		Game.resetTimers();
		Game.display2.renderPaused = false;
		// Taken before the reset below clears the counter.
		targetScore = Indicators.items[2].getValue();
		for (int i = 0; i < Indicators.items.length; ++i) {
			Indicators.items[i].reset();
			Indicators.items[i].setActive(true);
		}
		// The hit effect and text panel stay hidden until needed; mode 0 has no power meter.
		Indicators.items[4].setActive(false);
		Indicators.items[6].setActive(false);
		Indicators.items[7].setValue(Game.mode);
		if (Game.mode == 0) {
			Indicators.items[8].setActive(false);
		}
		hero.reset();
		hero.setX(Game.heroX);
		hero.setY(Game.heroY);
		hero.velocityX = Game.heroVelX;
		hero.velocityY = Game.heroVelY;
		hero.facing = 1;
		currentSide = 0;
		this.enemies[0].reset();
		this.enemies[0].setX(Game.botX);
		this.enemies[0].setY(Game.botY);
		this.enemies[0].velocityX = Game.botVelX;
		this.enemies[0].velocityY = Game.botVelY;
		this.enemies[0].facing = 1;
		this.enemies[0].selectNearestOpponent();
		// FixedMath.sign(own x - opponent x) equal to facing means the fighter faces away from its
		// opponent. For example, with enemy x 200, hero x 100 and facing 1, sign(100) = 1, so the
		// enemy turns round.
		if (this.enemies[0].facing == FixedMath.sign(this.enemies[0].getX() - this.enemies[0].nearestOpponent.getX())) {
			this.enemies[0].turnAround();
		}
		if (enemyCount > 1) {
			this.enemies[1].reset();
			this.enemies[1].setX(Game.bot2X);
			this.enemies[1].setY(Game.bot2Y);
			this.enemies[1].velocityX = Game.bot2VelX;
			this.enemies[1].velocityY = Game.bot2VelY;
			this.enemies[1].facing = 1;
			this.enemies[1].selectNearestOpponent();
			if (this.enemies[1].facing == FixedMath.sign(this.enemies[1].getX()
					- this.enemies[1].nearestOpponent.getX())) {
				this.enemies[1].turnAround();
			}
		}
		hero.selectNearestOpponent();
		if (hero.facing == FixedMath.sign(hero.getX() - hero.nearestOpponent.getX())) {
			hero.turnAround();
			// The camera side follows the hero's turn so the offsets below match the new facing.
			currentSide = (currentSide + 1) % 2;
		}
		// The saved animation, state and command are applied after the turns above.
		hero.selectAnimation(Game.heroAnim);
		hero.state = Game.heroState;
		this.enemies[0].selectAnimation(Game.botAnim);
		this.enemies[0].state = Game.botState;
		this.enemies[0].command = Game.botAction;
		if (enemyCount > 1) {
			this.enemies[1].selectAnimation(Game.bot2Anim);
			this.enemies[1].state = Game.bot2State;
			this.enemies[1].command = Game.bot2Action;
		}
		camMin = 0;
		arenaWidth = 300;
		camX = 0;
		viewWidth = 400;
		prevFacing = hero.facing;
		Display2.cameraX = hero.getX() - cameraOffsets[currentSide];
		camTarget = groundY - (Display2.screenHeight - 48);
		Display2.cameraY = camTarget;
		updateCamera();
		lastTick = Game.now;
		hero.input.setActive(false);
		for (int j = 0; j < enemyCount; ++j) {
			this.enemies[j].input.setActive(false);
		}
		if (Game.mode == 2) {
			// In mode 2 the hero health carried in Game is the target; in the other modes it is
			// the gauge value after reset.
			targetHeroHealth = Game.heroHealth;
		} else {
			targetHeroHealth = Indicators.items[0].getValue();
		}
		targetEnemyHealth = Indicators.items[1].getValue();
		// Both gauges start at zero so states 12 and 13 can count them up to the targets.
		Indicators.items[0].setValue(0);
		Indicators.items[1].setValue(0);
		if (Game.mode == 1) {
			Indicators.items[7].setValue(7);
			// The same setValue(7)-then-negated-time pair stop() uses to load a time into item 7.
			Indicators.items[7].setValue(-Game.timeLeft);
		}
		Indicators.items[6].setValue(6);
		((PowerMeter) Indicators.items[8]).upCount = Game.upCount;
		((PowerMeter) Indicators.items[8]).downCount = Game.downCount;
		// The overlay is given the number of rounds recorded so far.
		overlay.displayTime = Game.downCount + Game.upCount;
		if (Game.phase == 0) {
			state = 40;
		} else {
			state = 14;
		}
		fadeOut = false;
		hero.visible = true;
		for (int l = 0; l < enemyCount; ++l) {
			this.enemies[l].visible = true;
		}
	}

	// Per-frame state machine: 0 = fight, 2..6 = intro blink and fade, 9..14 = round start,
	// 20..23 = round end, 30..31 = high score splash, 40..44 = resumed game
	public void update() {
		// HUD items update every frame, whatever the state.
		this.indicators.updateAll();
		switch (state) {
			case 0: {
				hero.update();
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].update();
				}
				// checkCollisions() applies damage and clears the hit flags; its true result only
				// triggers the sound here.
				if (checkCollisions()) {
					MidiPlayer.play(hitSound, 1);
				}
				// A true result ends the round. roundWon is true when the enemy gauge emptied.
				if (checkEndCondition()) {
					hero.input.setActive(false);
					hero.input.reset();
					for (int i = 0; i < enemyCount; ++i) {
						this.enemies[i].input.setActive(false);
						this.enemies[i].input.reset();
					}
					if (roundWon) {
						// The power meter gets +1 for a won round and -1 for a lost one.
						Indicators.items[8].setValue(1);
					} else {
						Indicators.items[8].setValue(-1);
					}
					if (Game.mode == 1) {
						Indicators.items[7].setValue(4);
					}
					if (!roundWon) {
						// On a loss the health carried forward is the full gauge maximum, and the
						// score stays as it is.
						nextScore = Indicators.items[2].getValue();
						nextHealth = ((Gauge) Indicators.items[0]).maxValue;
						nextTimeLeft = Indicators.items[7].getValue();
						if (isLevelComplete()) {
							// The overlay shows message 7 when mode 1 time ran out, message 2 for
							// any other game over, and message 5 when more rounds remain.
							Game.fightMenu.resetSession();
							if (Game.mode == 1) {
								if (Indicators.items[7].getValue() == 0) {
									Indicators.items[6].setValue(7);
								} else {
									Indicators.items[6].setValue(2);
								}
							} else {
								Indicators.items[6].setValue(2);
							}
						} else {
							Indicators.items[6].setValue(5);
						}
					} else {
						int bonusScale = 0;
						switch (Game.mode) {
							case 0: {
								bonusScale = 20;
								break;
							}
							case 1: {
								bonusScale = 22;
								break;
							}
							case 2: {
								bonusScale = 24;
								break;
							}
						}
						// Remaining health becomes bonus score at a per-mode rate: health 40 in
						// mode 1 gives 40 * 22 / 10 = 88 points. States 21 and 22 later show the
						// same total being counted in.
						nextScore = Indicators.items[2].getValue()
								+ Indicators.items[0].getValue() * bonusScale / 10;
						if (Game.mode == 2) {
							nextHealth = Indicators.items[0].getValue() + Game.healthBonus;
						} else {
							nextHealth = Indicators.items[0].getValue();
						}
						// In mode 2, health plus Game.healthBonus is capped at the gauge maximum.
						if (nextHealth > ((Gauge) Indicators.items[0]).maxValue) {
							nextHealth = ((Gauge) Indicators.items[0]).maxValue;
						}
						nextTimeLeft = Indicators.items[7].getValue() + Game.timeBonus;
						if (Indicators.items[8].getValue() > 0 || Game.mode == 0) {
							Indicators.items[6].setValue(1);
						} else {
							Indicators.items[6].setValue(4);
						}
						Indicators.items[7].setValue(5);
					}
					Indicators.items[6].setActive(true);
					Game.turnActive = true;
					state = 20;
				}
				// With the action key pressed, key-controller value 1 empties the enemy gauge, and
				// values 2 and 8 empty the hero gauge and fake a hit from enemies[0] using attack
				// 0. Value 2 also sets the score to 2000. The faked hit is resolved by
				// checkCollisions() on the next frame, and the empty gauges end the round through
				// checkEndCondition().
				if (Game.actionPressed) {
					if (Indicators.items[5].getValue() == 1) {
						Indicators.items[1].setValue(0);
					}
					if (Indicators.items[5].getValue() == 2) {
						Indicators.items[0].setValue(0);
						Indicators.items[2].setValue(2000);
						hero.hitByAttack = true;
						hero.lastAttacker = this.enemies[0];
						hero.attackIndex = 0;
						this.enemies[0].attackIndex = 0;
						if (this.enemies[1] != null) {
							this.enemies[1].attackIndex = 0;
						}
					}
					if (Indicators.items[5].getValue() == 8) {
						Indicators.items[0].setValue(0);
						hero.hitByAttack = true;
						hero.lastAttacker = this.enemies[0];
						hero.attackIndex = 0;
						this.enemies[0].attackIndex = 0;
						if (this.enemies[1] != null) {
							this.enemies[1].attackIndex = 0;
						}
					}
				}
				break;
			}
			case 2: {
				lastTick = Game.now;
				state = 3;
				break;
			}
			case 3: {
				// A 500 ms pause before the blink starts.
				if (lastTick + 500L < Game.now) {
					state = 4;
				}
				break;
			}
			case 4: {
				// Each toggle adds 6 ms to fadeTimer. Fighters stay hidden for fadeSpeed ms and
				// visible for the current fadeTimer ms, so the visible spells run 12, 24, 36 ms
				// and so on, and the blink slows down.
				if (sfxTime < Game.now) {
					fadeTimer += 6;
					if (hero.visible) {
						hero.visible = false;
						for (int j = 0; j < enemyCount; ++j) {
							this.enemies[j].visible = false;
						}
						sfxTime = Game.now + fadeSpeed;
					} else {
						hero.visible = true;
						for (int j = 0; j < enemyCount; ++j) {
							this.enemies[j].visible = true;
						}
						sfxTime = Game.now + fadeTimer;
					}
				}
				// The blink ends once fadeTimer passes 180. fadeSpeed becomes 100, so later intros
				// hide the fighters longer.
				if (fadeTimer > 180) {
					fadeSpeed = 100;
					fadeTimer = 0;
					sfxTime = 0L;
					hero.visible = true;
					for (int j = 0; j < enemyCount; ++j) {
						this.enemies[j].visible = true;
					}
					lastTick = Game.now;
					state = 5;
				}
				break;
			}
			case 5: {
				// A 2 s hold with the fighters visible, then a fade out.
				if (lastTick + 2000L < Game.now) {
					lastTick = Game.now;
					Game.display2.startFade(false, 5);
					state = 6;
				}
				break;
			}
			case 6: {
				// After 1280 ms, the fade is taken as finished, the level backdrop saved by stop()
				// is put back, and a fade in starts.
				if (lastTick + 1280L < Game.now) {
					Display2.backgroundColor = savedBackground;
					Display2.extraMap = savedExtraMap;
					Display2.mainMap.driftX = savedMainDriftX;
					Display2.mainMap.tiles = savedGridA;
					Display2.altMap.driftX = savedAltDriftX;
					Display2.altMap.driftY = savedAltDriftY;
					Display2.altMap.tiles = savedGridB;
					Game.display2.startFade(true, 5);
					state = 10;
				}
				break;
			}
			case 9: {
				// Waits until the text panel has finished its message.
				if (!Indicators.items[6].isActive()) {
					lastTick = Game.now;
					state = 12;
				}
				break;
			}
			case 10: {
				lastTick = Game.now;
				state = 11;
				break;
			}
			case 11: {
				// Once the fade in has had 1280 ms, the HUD is shown. Mode 0 has no power meter
				// and skips text message 3.
				if (lastTick + 1280L < Game.now) {
					Indicators.items[0].setActive(true);
					Indicators.items[1].setActive(true);
					Indicators.items[2].setActive(true);
					Indicators.items[3].setActive(true);
					Indicators.items[7].setActive(true);
					if (Game.mode != 0) {
						Indicators.items[8].setActive(true);
					}
					if (Game.mode == 0) {
						state = 12;
					} else {
						Indicators.items[6].setValue(3);
						Indicators.items[6].setActive(true);
						state = 9;
					}
				}
				break;
			}
			case 12: {
				// Fighters update with input disabled while the gauges and score count up from
				// lastTick.
				hero.update();
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].update();
				}
				advanceCounters();
				advanceTimer();
				// Hero state 3 starts the final countdown message, with the ring sound.
				if (hero.state == 3) {
					Indicators.items[6].setValue(0);
					Indicators.items[6].setActive(true);
					state = 13;
					MidiPlayer.play(ringSound, 10);
				}
				break;
			}
			case 13: {
				hero.update();
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].update();
				}
				boolean counters = advanceCounters();
				boolean sequence = advanceTimer();
				// The ring stops once both gauges are full, even if the score is still counting.
				if (counters && ringSound.getState() == Player.STARTED) {
					MidiPlayer.stop(ringSound);
				}
				// The fight starts only when the message has ended and every counter has reached
				// its target.
				if (!Indicators.items[6].isActive() && counters && sequence) {
					hero.input.setActive(true);
					for (int i = 0; i < enemyCount; ++i) {
						this.enemies[i].input.setActive(true);
					}
					if (Game.mode == 1) {
						Indicators.items[7].setValue(3);
					}
					state = 0;
				}
				break;
			}
			case 14: {
				hero.input.setActive(false);
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].input.setActive(false);
				}
				hero.reset();
				// Start spots are around the arena centre. With a 176 px screen, centre 150, the
				// hero stands at 150 - 60 = 90 and the enemies at 150 + 28 + 30 * i, giving 178
				// and 208.
				hero.setX((camMin + arenaWidth >> 1) - ((Display2.screenWidth >> 2) + 16));
				hero.setY(groundY - Display2.screenHeight / 3);
				hero.facing = 1;
				hero.turnAround();
				hero.turnAround();
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].reset();
					this.enemies[i].setX((camMin + arenaWidth >> 1) + ((Display2.screenWidth >> 2) - 16)
							+ 30 * i);
					this.enemies[i].setY(groundY - Display2.screenHeight / 3);
					this.enemies[i].facing = 1;
					this.enemies[i].turnAround();
				}
				prevFacing = hero.facing;
				currentSide = 0;
				Display2.cameraX = hero.getX() - cameraOffsets[currentSide];
				Display2.cameraY = groundY - (Display2.screenHeight - 48);
				updateCamera();
				// The coin counters are zeroed here so advanceTimer() in state 12 can count the
				// score back up to targetScore, which was set before entering this state.
				Indicators.items[2].reset();
				Indicators.items[3].reset();
				lastTick = Game.now;
				Indicators.items[6].setValue(3);
				Indicators.items[6].setActive(true);
				if (Game.mode == 0) {
					state = 12;
				} else {
					state = 9;
				}
				break;
			}
			case 20: {
				hero.update();
				for (int i = 0; i < enemyCount; ++i) {
					this.enemies[i].update();
				}
				// A guarded hero means the round was lost, and the turn ends when the hero reaches
				// animation 5. After a win, it ends only when every enemy is in animation 5.
				if (hero.guarded) {
					if (hero.currentAnim == 5) {
						Game.turnActive = false;
					}
				} else {
					boolean turnOngoing = false;
					for (int i = 0; i < enemyCount; ++i) {
						if (this.enemies[i].currentAnim != 5) {
							turnOngoing = true;
						}
					}
					Game.turnActive = turnOngoing;
				}
				if (!Indicators.items[6].isActive()
						&& (!Game.turnActive || (Game.mode == 1 && Indicators.items[7].getValue() <= 0))) {
					state = 21;
					MidiPlayer.play(ringSound, 10);
					Indicators.items[7].setValue(6);
					if (roundWon) {
						if (Game.mode == 1) {
							// In mode 1 the time bonus is loaded into item 7, and the result is
							// kept for the next stop().
							Indicators.items[7].setValue(-Game.timeBonus);
							lastTimeLeft = Indicators.items[7].getValue();
						}
						if (Game.mode == 2 && Indicators.items[0].getValue()
								+ Game.healthBonus < ((Gauge) Indicators.items[0]).maxValue) {
							// lastHealth is kept for stop() in mode 2.
							targetHeroHealth = (lastHealth = Indicators.items[0].getValue()
									+ Game.healthBonus);
						} else {
							targetHeroHealth = ((Gauge) Indicators.items[0]).maxValue;
						}
					}
				}
				break;
			}
			case 21: {
				if (roundWon) {
					hero.input.setActive(false);
					for (int i = 0; i < enemyCount; ++i) {
						this.enemies[i].input.setActive(false);
					}
					// gaugeRate matches case 0's bonusScale for each mode, so the score drained
					// into the counter equals the nextScore total computed there.
					gaugeMax = Indicators.items[0].getValue();
					switch (Game.mode) {
						case 0: {
							gaugeRate = 20;
							break;
						}
						case 1: {
							gaugeRate = 22;
							break;
						}
						case 2: {
							gaugeRate = 24;
							break;
						}
					}
					baseTarget = Indicators.items[2].getValue();
					impactPower = Indicators.items[0].getValue() * gaugeRate / 10;
					lastTick = Game.now;
					state = 22;
				} else {
					MidiPlayer.stop(ringSound);
					// After a lost round that ends the level, a non-zero score that qualifies for
					// the score store opens the splash; otherwise the main menu returns and the
					// screen is released. If the level goes on, the next round starts through
					// state 14.
					if (isLevelComplete()) {
						Game.fightMenu.handleChoice(roundWon, Indicators.items[2].getValue());
						if (Indicators.items[2].getValue() != 0
								&& Game.scoreStore.qualifies(Indicators.items[2].getValue(), Game.mode)) {
							splashHeight = 0;
							splashY = Display2.screenHeight;
							fadeOut = true;
							state = 30;
							lastTick = Game.now;
							Game.display2.setInMenu(true);
							MidiPlayer.play(scoreSound, 1);
						} else {
							Game.menuController.showMainMenu();
							setActive(false);
							dispose();
						}
					} else {
						targetScore = Indicators.items[2].getValue();
						state = 14;
					}
				}
				break;
			}
			case 22: {
				// moveIndicator() runs once per frame until the hero gauge is empty.
				if (moveIndicator()) {
					MidiPlayer.stop(ringSound);
					// The round restarts in place when the power meter is back at zero in a
					// non-zero mode; otherwise control passes to the fight menu.
					if (Indicators.items[8].getValue() == 0 && Game.mode != 0) {
						state = 14;
					} else {
						state = 23;
					}
					targetScore = Indicators.items[2].getValue();
				}
				break;
			}
			case 23: {
				Game.fightMenu.handleChoice(roundWon, Indicators.items[2].getValue());
				Game.fightMenu.setActive(true);
				Game.menuController.showCanvas(Game.fightMenu);
				setActive(false);
				dispose();
				break;
			}
			case 30: {
				Game.display2.removeCommand(MenuController.exitCommand);
				int maxHeight = Display2.screenHeight >> 1;
				// The bands grow linearly to half the screen over timeoutA. With a 208 px screen
				// and 500 ms elapsed, 104 * 500 / 1000 = 52, so splashY = 156.
				splashHeight = (int) (maxHeight * (Game.now - lastTick)) / timeoutA;
				splashY = Display2.screenHeight - splashHeight;
				// Once a band passes half the screen, both are clamped to meet at the middle.
				if (splashHeight > maxHeight) {
					splashHeight = maxHeight;
					splashY = maxHeight;
					splashDone = true;
					state = 31;
					lastTick = Game.now;
					Indicators.items[0].setActive(true);
					((Gauge) Indicators.items[0]).pending = 0;
				}
				break;
			}
			case 31: {
				// Leaves after timeoutC once the gauge's pending flag is 1, or after timeoutB in
				// any case.
				if ((((Gauge) Indicators.items[0]).pending == 1 && lastTick + timeoutC < Game.now)
						|| lastTick + timeoutB < Game.now) {
					dispose();
					Game.taskQueue.clearImageCache();
					// fadeOut and splashDone are both cleared so the next paint() draws the
					// fighters.
					fadeOut = (splashDone = false);
					Game.display2.setInMenu(false);
					Game.fightMenu.handleChoice(roundWon, Indicators.items[2].getValue());
					Game.menuController.nameEntry.layout();
					Game.menuController.showCanvas(Game.menuController.nameEntry);
					Game.display2.addCommand(MenuController.exitCommand);
					setActive(false);
				}
				break;
			}
			case 40: {
				// A resumed fight restores the HUD values that pushState() stored.
				Indicators.items[0].setValue(Game.heroHealth);
				Indicators.items[1].setValue(Game.enemyHealth);
				Indicators.items[2].setValue(Game.heroScore);
				Indicators.items[3].setValue(Game.bonus);
				lastTick = Game.now;
				// Overlay messages then run in turn: 6, then 3 (skipped in mode 0), then 0, each
				// waiting for the previous one to end.
				Indicators.items[6].setValue(6);
				Indicators.items[6].setActive(true);
				if (Game.mode == 0) {
					state = 43;
				} else {
					state = 42;
				}
				break;
			}
			case 42: {
				if (!Indicators.items[6].isActive()) {
					Indicators.items[6].setValue(3);
					Indicators.items[6].setActive(true);
					state = 43;
				}
				break;
			}
			case 43: {
				if (!Indicators.items[6].isActive()) {
					Indicators.items[6].setValue(0);
					Indicators.items[6].setActive(true);
					state = 44;
				}
				break;
			}
			case 44: {
				// Input is enabled only after the last message; mode 1 also gets item 7 set to 3
				// again, as in state 13.
				if (!Indicators.items[6].isActive()) {
					hero.input.setActive(true);
					for (int i = 0; i < enemyCount; ++i) {
						this.enemies[i].input.setActive(true);
					}
					if (Game.mode == 1) {
						Indicators.items[7].setValue(3);
					}
					state = 0;
				}
				break;
			}
		}
		// The camera is updated after every state, including states that moved no fighter.
		updateCamera();
	}

	public void setActive(boolean flag) {
		active = flag;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Prepares the intro: fighters hidden at their start spots, counters zeroed, backdrop swapped,
	 * then state 2. It reads Display2.mainMap and altMap, so it cannot run after dispose() until those are
	 * set again.
	 */
	public void stop() {
		Game.resetTimers();
		Game.display2.renderPaused = false;
		targetScore = Indicators.items[2].getValue();
		for (int i = 0; i < Indicators.items.length; ++i) {
			Indicators.items[i].reset();
			// Unlike startLevel(), every HUD item starts hidden; state 11 shows them after the
			// intro.
			Indicators.items[i].setActive(false);
		}
		Indicators.items[7].setValue(Game.mode);
		hero.reset();
		// The same start spots as state 14, with the fighters hidden for the blink.
		hero.setX((camMin + arenaWidth >> 1) - ((Display2.screenWidth >> 2) + 16));
		hero.setY(groundY - Display2.screenHeight / 3);
		hero.facing = 1;
		hero.visible = false;
		for (int i = 0; i < enemyCount; ++i) {
			this.enemies[i].reset();
			this.enemies[i].setX((camMin + arenaWidth >> 1) + ((Display2.screenWidth >> 2) - 16)
					+ 30 * i);
			this.enemies[i].setY(groundY - Display2.screenHeight / 3);
			this.enemies[i].facing = 1;
			this.enemies[i].turnAround();
			this.enemies[i].visible = false;
		}
		camMin = 0;
		arenaWidth = 300;
		camX = 0;
		viewWidth = 400;
		prevFacing = hero.facing;
		currentSide = 0;
		Display2.cameraX = hero.getX() - cameraOffsets[currentSide];
		camTarget = groundY - (Display2.screenHeight - 48);
		Display2.cameraY = camTarget;
		updateCamera();
		lastTick = Game.now;
		hero.input.setActive(false);
		for (int i = 0; i < enemyCount; ++i) {
			this.enemies[i].input.setActive(false);
		}
		// lastHealth and lastTimeLeft stay -1 until round end sets them, so the defaults apply on a
		// first intro.
		if (Game.mode == 2 && lastHealth != -1) {
			targetHeroHealth = lastHealth;
		} else {
			targetHeroHealth = Indicators.items[0].getValue();
		}
		targetEnemyHealth = Indicators.items[1].getValue();
		if (Game.mode == 1) {
			if (lastTimeLeft == -1) {
				Indicators.items[7].setValue(7);
				Indicators.items[7].setValue(-Game.timeLimit);
			} else {
				Indicators.items[7].setValue(7);
				Indicators.items[7].setValue(-lastTimeLeft);
			}
		}
		// Gauges and score start at zero so states 12 and 13 count them up from lastTick.
		Indicators.items[0].setValue(0);
		Indicators.items[1].setValue(0);
		Indicators.items[2].setValue(0);
		Indicators.items[6].setValue(0);
		fadeOut = false;
		// keep the level backdrop and swap in a plain one for the intro
		savedBackground = Display2.backgroundColor;
		savedExtraMap = Display2.extraMap;
		savedMainDriftX = Display2.mainMap.driftX;
		savedGridA = Display2.mainMap.tiles;
		savedAltDriftX = Display2.altMap.driftX;
		savedAltDriftY = Display2.altMap.driftY;
		savedGridB = Display2.altMap.tiles;
		Display2.backgroundColor = 0;
		Display2.extraMap = null;
		Display2.mainMap.driftX = 64;
		// The plain backdrop uses only the last Display2.mainMap image index. -1 cells are left empty.
		int n = Display2.mainMap.images.length - 1;
		int[][] array = { { n, -1 }, { -1, n } };
		Display2.mainMap.tiles = array;
		Display2.altMap.driftX = 16;
		Display2.altMap.driftY = 0;
		// Every altMap cell takes the index n - 1, computed from mainMap's image count.
		int[][] row = { { n - 1, n - 1 }, { n - 1, n - 1 } };
		Display2.altMap.tiles = row;
		state = 2;
	}

	public void paint(Graphics g) {
		if (fadeOut) {
			// The top band grows down from y 0 and the bottom band grows up from splashY. The dark
			// bars ride on the bands' inner edges and reach the screen edges when the splash is
			// complete.
			int barSize = Game.fightMenu.barHeight;
			int middleY = Display2.screenHeight >> 1;
			int middleX = Display2.screenWidth >> 1;
			g.setColor(Game.colorBlue);
			g.fillRect(0, 0, Display2.screenWidth, splashHeight);
			g.fillRect(0, splashY, Display2.screenWidth, splashHeight);
			g.setColor(Game.colorDarkBlue);
			g.fillRect(0, splashHeight - middleY, Display2.screenWidth, barSize);
			g.fillRect(0, splashY + middleY - barSize, Display2.screenWidth, barSize);
			g.setColor(Game.colorNavy);
			g.drawLine(0, splashHeight - middleY + barSize, Display2.screenWidth,
					splashHeight - middleY + barSize);
			g.drawLine(0, splashY + middleY - barSize, Display2.screenWidth,
					splashY + middleY - barSize);
			// A random colour each frame makes the text flicker.
			g.setColor(random.nextInt());
			g.setFont(Game.smallFont);
			// The text hugs the edges of the two bars.
			g.drawString(Game.languageLoader.getString("ALIENSCUM15"), middleX, splashHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(Game.languageLoader.getString("ALIENSCUM15"), middleX, splashY + 1, Graphics.HCENTER | Graphics.TOP);
			if (splashDone) {
				// The score is drawn only after the bands have met.
				Indicators.items[2].paint(g);
			}
		} else {
			// Enemies are drawn first so the hero appears on top.
			for (int i = 0; i < enemyCount; ++i) {
				this.enemies[i].paint(g);
			}
			hero.paint(g);
		}
	}

	public boolean isLevelComplete() {
		if (!started) {
			return true;
		}
		// A guarded hero means a lost round. Only then can the level be over: in modes 0 and 2, or
		// when the power meter is negative, a loss ends the level at once. In mode 1 with a
		// non-negative meter it ends the level only when item 7 is at or below 0, and in any other
		// mode it does not. A won round never completes the level.
		if (hero.guarded) {
			if (Indicators.items[8].getValue() >= 0 && Game.mode != 2 && Game.mode != 0) {
				if (Game.mode != 1) {
					return false;
				}
				if (Indicators.items[7].getValue() > 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean advanceCounters() {
		// Both gauges rise linearly from zero over moveDuration: target 100 with 1500 ms elapsed
		// gives 100 * 1500 / 3000 = 50.
		Indicators.items[0]
				.setValue((int) ((Game.now - lastTick) * targetHeroHealth) / moveDuration);
		Indicators.items[1]
				.setValue((int) ((Game.now - lastTick) * targetEnemyHealth) / moveDuration);
		// The hero gauge is clamped to its target.
		if (Indicators.items[0].getValue() > targetHeroHealth) {
			Indicators.items[0].setValue(targetHeroHealth);
		}
		// Returns true only when both gauges are exactly at their targets.
		if (Indicators.items[0].getValue() == targetHeroHealth
				&& Indicators.items[1].getValue() == targetEnemyHealth) {
			return true;
		}
		return false;
	}

	private boolean advanceTimer() {
		// The score rises linearly like the gauges and is clamped. A targetScore of 0 returns true
		// on the first call.
		Indicators.items[2]
				.setValue((int) ((Game.now - lastTick) * targetScore) / moveDuration);
		if (Indicators.items[2].getValue() >= targetScore) {
			Indicators.items[2].setValue(targetScore);
			return true;
		}
		return false;
	}

	/**
	 * Drains the hero gauge toward zero and moves the score from baseTarget up to baseTarget +
	 * impactPower in step with it. Each frame the gauge loses frameTime * gaugeMax / hitDuration,
	 * rounded up by the integer division. For example, value 40, gaugeMax 40, frameTime 50 and
	 * hitDuration 3000 give (120000 - 2000) / 3000 = 39.
	 */
	private boolean moveIndicator() {
		int gaugePhase = Indicators.items[0].getValue() * hitDuration
				- (int) (Game.frameTime * gaugeMax);
		// Dividing by hitDuration turns the scaled value back into gauge units.
		Indicators.items[0].setValue(gaugePhase / hitDuration);
		// The score is linear in the drained share. With gaugeMax 40 and impactPower 88 it is
		// baseTarget + 44 at gauge 20 and baseTarget + 88 at 0, the same total that case 0 put
		// into nextScore. gaugeMax is non-zero here because roundWon is only set while item
		// 0 is non-zero.
		Indicators.items[2].setValue(
				baseTarget + (gaugeMax - Indicators.items[0].getValue()) * impactPower / gaugeMax);
		// Returns true once the gauge is empty, which ends state 22.
		if (Indicators.items[0].getValue() <= 0) {
			return true;
		}
		return false;
	}

	public void dispose() {
		// Stops the sounds, drops the display maps and releases the fighters' sprites.
		MidiPlayer.stop(scoreSound);
		MidiPlayer.stop(ringSound);
		Display2.altMap = null;
		Display2.extraMap = null;
		Display2.mainMap = null;
		Game.taskQueue.sleepMs = 100;
		hero.releaseSprite();
		for (int i = 0; i < enemyCount; ++i) {
			this.enemies[i].releaseSprite();
		}
		System.gc();
	}

	private boolean checkCollisions() {
		// The hero hit flag is set when the hero was struck this frame; enemy flags mark enemies
		// that were struck.
		if (hero.hitByAttack) {
			boolean mutualHit = false;
			for (int i = 0; i < enemyCount; ++i) {
				if (this.enemies[i].hitByAttack) {
					// On a mutual hit, the fighter with the larger squared speed wins, so no
					// square root is needed. bounce takes the loser first. A hero already knocked
					// down by an earlier enemy has no attack left and loses this one too.
					if (hero.attackIndex >= 0 && hero.velocityX * hero.velocityX + hero.velocityY * hero.velocityY > this.enemies[i].velocityX
							* this.enemies[i].velocityX + this.enemies[i].velocityY * this.enemies[i].velocityY) {
						bounce(this.enemies[i], hero);
					} else {
						bounce(hero, this.enemies[i]);
					}
					// Without a mutual hit, the hero takes the hit from lastAttacker.
					mutualHit = true;
				}
			}
			if (!mutualHit) {
				bounce(hero, hero.lastAttacker);
			}
			// All hit flags are cleared so each hit is applied exactly once.
			for (int i = 0; i < enemyCount; ++i) {
				this.enemies[i].hitByAttack = false;
			}
			hero.hitByAttack = false;
			return true;
		}
		// Enemies hit while the hero was not hit each lose to the hero.
		boolean towardsPlayer = false;
		for (int i = 0; i < enemyCount; ++i) {
			if (this.enemies[i].hitByAttack) {
				bounce(this.enemies[i], hero);
				this.enemies[i].hitByAttack = false;
				towardsPlayer = true;
			}
		}
		return towardsPlayer;
	}

	private void bounce(Fighter loser, Fighter winner) {
		if (loser == hero) {
			// The loser's gauge drops by the winner's attack column 4 plus its comboCount; column
			// 4 at 10 with comboCount 6 removes 16. Column 5 is added to the winner's coin
			// counter: item 3 when the hero loses, item 2 when an enemy loses. winner.attackIndex
			// must be a valid row of attackData.
			Indicators.items[0].setValue(
					Indicators.items[0].getValue() - (winner.attackData[winner.attackIndex][4] + winner.comboCount));
			Indicators.items[3].setValue(
					Indicators.items[3].getValue() + winner.attackData[winner.attackIndex][5]);
		} else {
			Indicators.items[1].setValue(
					Indicators.items[1].getValue() - (winner.attackData[winner.attackIndex][4] + winner.comboCount));
			Indicators.items[2].setValue(
					Indicators.items[2].getValue() + winner.attackData[winner.attackIndex][5]);
		}
		// attackIndex -1 marks the loser as having no live attack, which checkCollisions() reads
		// in later mutual hits.
		loser.attackIndex = -1;
		loser.state = 5;
		loser.selectAnimation(6);
		// A moving winner is pushed back against its facing at 5 << 10 = 5120.
		if (winner.velocityX != 0) {
			winner.velocityX = -(winner.facing * 5 << 10);
		}
		// The hit effect shows the column 5 value centred between columns 0 and 3 horizontally,
		// offset by 16 px and facing, and between getY() plus columns 2 and 4 vertically, 16 px
		// higher.
		Indicators.items[4].setValue(winner.attackData[winner.attackIndex][5]);
		Indicators.items[4].setPosition(winner.getX() + 16 + winner.facing * winner.attackData[winner.attackIndex][0]
				+ winner.getX() + 16 + winner.facing * winner.attackData[winner.attackIndex][3] >> 1,
				(winner.getY() + winner.attackData[winner.attackIndex][2] + winner.getY()
						+ winner.attackData[winner.attackIndex][4] >> 1) - 16);
		Indicators.items[4].setActive(true);
	}

	private boolean checkEndCondition() {
		// An empty hero gauge is a loss. It is checked first, so it wins over a mode 1 timeout or
		// an empty enemy gauge on the same frame.
		if (Indicators.items[0].getValue() != 0) {
			if (Game.mode == 1 && Indicators.items[7].getValue() <= 0) {
				roundWon = false;
				hero.guarded = true;
				return true;
			}
			// On a win every enemy is forced into the knock-down state 5 and animation 6 that
			// bounce() uses, and marked guarded.
			if (Indicators.items[1].getValue() == 0) {
				roundWon = true;
				for (int i = 0; i < enemyCount; ++i) {
					if (this.enemies[i].state != 5) {
						this.enemies[i].state = 5;
						this.enemies[i].selectAnimation(6);
					}
					this.enemies[i].guarded = true;
				}
				return true;
			}
			return false;
		}
		roundWon = false;
		hero.guarded = true;
		return true;
	}

	private void updateCamera() {
		if (state == 0) {
			// Vertical follow runs only during the fight: the camera stays at camTarget until the
			// hero rises above camTarget + 30, then keeps the hero 30 px below its top.
			if (hero.getY() < camTarget + 30) {
				Display2.cameraY = -30 + hero.getY();
			} else {
				Display2.cameraY = camTarget;
			}
		}
		// A turn switches to the other screen offset and starts a slide from the current lag.
		if (hero.facing != prevFacing) {
			camFollow = true;
			currentSide = (currentSide + 1) % 2;
			// For example, with offsets 28 and 116, hero x 200 and cameraX 172, a turn gives a lag
			// of 172 + 116 - 200 = 88. The camera then moves to 112, then 52, and the lag of -32
			// changes sign, so it snaps to 200 - 116 = 84.
			cameraLag = Display2.cameraX + cameraOffsets[currentSide] - hero.getX();
			prevFacing = hero.facing;
		}
		int delta = hero.getX() - cameraOffsets[currentSide];
		if (camFollow) {
			// slide towards the new side until the target is reached or overshot
			int currentLag = Display2.cameraX + cameraOffsets[currentSide] - hero.getX();
			// The slide moves cameraSpeed * frameTime >> 10 px per frame, for example 60 with
			// frameTime 1024. It snaps once within cameraSlack or when the lag changes sign,
			// which means it overshot.
			if (cameraSlack <= Math.abs(currentLag)
					&& FixedMath.sign(currentLag) == FixedMath.sign(cameraLag)) {
				Display2.cameraX -= FixedMath.sign(currentLag)
						* (cameraSpeed * Game.frameTime >> 10);
			} else {
				Display2.cameraX = delta;
				camFollow = false;
			}
			cameraLag = currentLag;
		} else {
			Display2.cameraX = delta;
		}
		// The camera is always clamped to camMin..camMax after following or sliding.
		if (Display2.cameraX > camMax) {
			Display2.cameraX = camMax;
		} else if (Display2.cameraX < camMin) {
			Display2.cameraX = camMin;
		}
	}
}
