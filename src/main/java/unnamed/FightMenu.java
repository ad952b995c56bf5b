/*
 * Runs the fight selection screen: it builds five fighter cells plus two display cells for the
 * player's fighter and the opponent, and moves through choose-fighter, choose-opponent,
 * start-fight, loading and fighting states as keys arrive. Defeated fighters are tracked in each
 * cell's chosen flag, and handleChoice feeds fight results back into that tally, the level and the
 * unlocked range. Progress and an interrupted fight are kept in two record stores as
 * comma-separated triples of value, random number and check value, and are read back by field
 * position. Slots must exist through initSlots before any session, key or paint code runs.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the canvas shown to the player and as a task that TaskQueue runs to load the menu
 * images.
 */
public class FightMenu extends Canvas implements Task {
	public boolean started = false;
	public boolean fightPending;
	public boolean active;
	
	public int titleY = 4;
	public int cellSize = 16;
	public int margin = 16;
	public int rowY = 28;
	public int columnCount = 5;
	public int columnGap;
	public int verticalGap;
	public int labelGap;
	public int barHeight;
	public int selected;
	/**
	 * 0 choose fighter, 1 choose opponent, 2 ready to start; these three double as indexes into
	 * titles. 3 waits for queued loading and 4 means finishFight has handed over to the fight.
	 */
	public int state;
	
	/**
	 * mainSlot and opponentSlot are display cells that are never enabled, so they always draw
	 * normalImage, which copySlot fills.
	 */
	public FighterSlot mainSlot;
	public FighterSlot opponentSlot;
	public FighterSlot[] slots;
	public static Image vsImage;
	public static Image unselectedImage;
	public static Image defeatedImage;
	public Image[] fighterImages;
	public Image[] fighterImagesUnavailable;
	public Tally levelLoader;
	
	public int saveVersion = 1;
	public String saveStoreName = "tobiwazwSession";
	public String exitStoreName = "tobiwazwExitSession";
	public String sessionStart = "<session>";
	public String sessionEnd = "</session>";

	public String[] titles = new String[3];
	public Gauge gauge;
	public CoinCounter counter;
	public ModeIndicator modeIndicator;
	public int unlockedLevel;
	public int level;

	public FightMenu() {
		// Spreads the free width over the four gaps between five cells; on a 176-pixel screen,
		// (176 - 80 - 32) / 4 gives 16.
		columnGap = (Display2.screenWidth - columnCount * cellSize - 2 * margin) / (columnCount - 1);
		verticalGap = 10;
		labelGap = 10;
		// With rowY 28 the top and bottom bars are 20 pixels tall.
		barHeight = rowY - 8;

		setCommandListener(Game.menuController);

		counter = new CoinCounter(0);
		counter.drawY = Display2.screenHeight - barHeight + 3;

		gauge = new Gauge(100, 0, false);
		modeIndicator = new ModeIndicator(Game.mode, 0, false);
		
		this.gauge.x = margin;
		this.gauge.y = (Display2.screenHeight >> 1) - 2;
		this.gauge.width = Display2.screenWidth - 2 * margin;
		this.gauge.height = 5;
		this.gauge.barWidth = this.gauge.width - 1;
		this.gauge.barHeight = this.gauge.height - 1;
		this.gauge.reset();

		levelLoader = new Tally();
		setFullScreenMode(false);
	}
	
	/**
	 * The current screen is re-initialised on every call, but the cells are built and the screen
	 * queued only the first time.
	 */
	public void initSlots() {
		Game.currentScreen.init();

		if (started) return;
		started = true;
		
		Game.taskQueue.enqueue((Task) Game.currentScreen, null);

		// The cells read fighterImages and fighterImagesUnavailable, so execute must already have
		// loaded them.
		slots = new FighterSlot[5];
		mainSlot = new FighterSlot(this, unselectedImage, unselectedImage, margin, rowY, -1, 1);
		opponentSlot = new FighterSlot(this, unselectedImage, unselectedImage, Display2.screenWidth - margin - cellSize, rowY, -1, 1);
		
		for (int i = 0; i < slots.length; i++) {
			// Cell i sits at margin + i * (cellSize + columnGap), one row below the two display
			// cells; with a gap of 16, cell 2 starts at x 80.
			slots[i] = new FighterSlot(this, fighterImages[i], fighterImagesUnavailable[i], margin + i * cellSize + i * columnGap, rowY + cellSize + verticalGap, i, 1);
		}
		
		// The last fighter has stage 2, so announceSelection queues two enemy tasks for it instead
		// of one.
		slots[slots.length - 1].stage = 2;
		
		slots[0].focused = true;
		slots[0].enabled = true;
		
		selected = 0;
		state = 0;
	}

	/**
	 * If any image fails to load, the rest of the block is skipped, including the counter, gauge
	 * and indicator setup and the main menu refresh.
	 */
	public void execute(Object[] args) {
		TaskQueue.taskCount += 13;
		
		try {
			defeatedImage = Image.createImage("/menu/fightmenu/imageDefeated.png");
			vsImage = Image.createImage("/menu/fightmenu/vs.png");
			unselectedImage = Image.createImage("/menu/fightmenu/unselected.png");

			Image[] tempFighterImages = { Image.createImage("/menu/fightmenu/earth_fighter1.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter2.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter3.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter4.png"), 
					Image.createImage("/menu/fightmenu/ketashi.png") };
			Image[] tempFighterImages2 = { Image.createImage("/menu/fightmenu/earth_fighter1_unavailable.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter2_unavailable.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter3_unavailable.png"), 
					Image.createImage("/menu/fightmenu/earth_fighter4_unavailable.png"), 
					Image.createImage("/menu/fightmenu/ketashi_unavailable.png") };

			fighterImages = tempFighterImages;
			fighterImagesUnavailable = tempFighterImages2;

			counter.execute(null);
			gauge.execute(null);
			modeIndicator.execute(null);
			Game.menuController.refreshMainMenu();
		}
		catch (Exception e) {
			System.out.println("an image in fightmenu is unreadable");
		}
	}
	
	public void loadTitles() {
		titles[0] = Game.languageLoader.getString("MENU_GAMES_CHOOSEYOURFIGHTER_TXT");
		titles[1] = Game.languageLoader.getString("MENU_GAMES_CHOOSEYOUROPPONENT_TXT");
		titles[2] = Game.languageLoader.getString("MENU_GAMES_STARTFIGHT_TXT");
	}

	/**
	 * A true won flag means a fight returned to this screen with the given coin total; false
	 * passes the coins and the level on to the choice listener.
	 */
	public void handleChoice(boolean won, int coins) {
		// A won fight refers to the opponent still held in opponentSlot, so that cell is marked
		// defeated before the defeated cells are counted.
		state = 0;
		
		if (won) {
			counter.setValue(coins);
			
			int len = slots.length;
			int fightCount = 0;
			
			if (opponentSlot.index >= 0)
				slots[opponentSlot.index].chosen = true;
			
			int participants = 0;
			
			for (int i = 0; i < len; i++) {
				if (slots[i].chosen)
					participants++;
			}
			
			// In mode 0, beating all four of the first fighters ends the round: the level rises,
			// the next fighter may unlock, the tally is cleared and progress is saved.
			if (Game.mode == 0) {
				if (participants == 4) {
					// The last fighter's revealed images are swapped in the first time a round is
					// cleared, before unlockedLevel can rise above 0.
					if (unlockedLevel == 0) {
						try {
							slots[4].selectedImage = TaskQueue.loadCachedImage("/menu/fightmenu/ketashi_revieled.png", "/menu/fightmenu/ketashi_revieled.png");
							slots[4].normalImage = TaskQueue.loadCachedImage("/menu/fightmenu/ketashi_revieled_unavailable.png", "/menu/fightmenu/ketashi_revieled_unavailable.png");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					level++;
					
					// A new fighter unlocks only when the round was won with the newest unlocked
					// fighter, and the count stops at 4.
					if (mainSlot.index == unlockedLevel && unlockedLevel < 4) {
						unlockedLevel++;
					}
					
					for (int i = 0; i < len; i++) {
						slots[i].chosen = false;
					}

					saveSession();
				}
				
				refreshSlots();
				
				// After a partial round refreshSlots keeps the fighter in slots, and advance from
				// state 0 re-locks that fighter and moves on to choosing the next opponent.
				if (participants != 4) {
					advance();
				}
			}
			else {
				// Outside mode 0 the round ends after three wins with one of the first four
				// fighters, or after four wins with the last fighter, because the last fighter
				// only becomes selectable once three are defeated.
				if ((participants == 3 && mainSlot.index != 4) || (mainSlot.index == 4 && participants == 4)) {
					level++;
					
					for (int i = 0; i < len; i++) {
						slots[i].chosen = false;
					}
					
					saveSession();
				}
				
				// refreshSlots overwrites selected, so the player's fighter is kept here and
				// restored so that the next opponent is picked and announced automatically,
				// leaving the screen in state 2.
				int selection = mainSlot.index;
				refreshSlots();
				selected = selection;
				advance();
				selectNext();
				
				if (selected == 4) {
					selectNext();
				}
				
				announceSelection();
				state = 2;
			}
		}
		else {
			// A lost fight records the coin total together with the level it was reached on.
			Game.scoreStore.setScore(coins, level);
		}
	}

	/**
	 * resetSession writes version 0 to the progress store and clearExitSession writes flag 0 to
	 * the exit store, so after both this returns false.
	 */
	public boolean hasSession() {
		if (isSessionStored(saveStoreName)) return true;
		return isSessionStored(exitStoreName);
	}
	
	/**
	 * Field 1 is the save version in the progress store and the live flag in the exit store; only
	 * a positive value counts as a stored session.
	 */
	private boolean isSessionStored(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			
			if (!records.hasNextElement()) {
				store.closeRecordStore();
				return false;
			}
			
			byte[] data = records.nextRecord();
			String text = new String(data);
			store.closeRecordStore();

			Integer.parseInt(getSessionField(text, 1));

			// A record that does not begin with sessionStart is ignored even though its field
			// parsed.
			if (text.indexOf(sessionStart) != 0) return false;
			
			return Integer.parseInt(getSessionField(text, 1)) > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * With resume false, only the unlocked level is read. With true, level, score and mode are
	 * also restored, and, when the exit store holds a live record, the interrupted fight or
	 * selection as well. The slots must already be built by initSlots.
	 */
	public void loadSession(boolean resume) {
		int slotMask = 0;
		int mode = -1;
		int score = 0;
		int selection = -1;
		int primarySelection = 0;
		int secondarySelection = 1;
		
		try {
			RecordStore store = RecordStore.openRecordStore(saveStoreName, true);

			// load progress
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			
			// An empty or foreign progress record starts the player with only the first fighter
			// unlocked.
			if (!records.hasNextElement()) {
				unlockedLevel = 0;
			}
			else {
				byte[] data = records.nextRecord();
				String record = new String(data);
				
				if (record.indexOf(sessionStart) != 0) {
					unlockedLevel = 0;
				}
				else {
					// Fields are read at positions 4, 7, 10, 13 and 16 because each saved value is
					// followed by its random number and check value.
					unlockedLevel = Integer.parseInt(getSessionField(record, 4));
					
					if (resume) {
						level = Integer.parseInt(getSessionField(record, 7));
						score = Integer.parseInt(getSessionField(record, 10));
						Game.mode = Integer.parseInt(getSessionField(record, 13));
						
						// Field 16 holds the clock in mode 1 and the hero health in mode 2,
						// matching what saveSession writes.
						if (Game.mode == 1) {
							((GameScreen)Game.currentScreen).lastTimeLeft = Integer.parseInt(getSessionField(record, 16));
						}
						else if (Game.mode == 2) {
							((GameScreen)Game.currentScreen).lastHealth = Integer.parseInt(getSessionField(record, 16));
						}
						
						modeIndicator.setValue(Game.mode);
					
						// The exit store is consulted only when resuming, and only after the
						// progress record has been accepted.
						RecordStore exitStore = RecordStore.openRecordStore(exitStoreName, true);
						RecordEnumeration exitRecords = exitStore.enumerateRecords(null, null, false);

						if (exitRecords.hasNextElement()) {
							byte[] exitData = exitRecords.nextRecord();
							String exitRecord = new String(exitData);
							
							if (exitRecord.indexOf(sessionStart) == 0) {
								// A flag of 0 is what clearExitSession writes, so a cleared exit
								// record restores nothing and selection stays -1.
								if (Integer.parseInt(getSessionField(exitRecord, 1)) != 0) {
									// Reads the values in the same order saveExitSession appends
									// them, stepping three fields per value; field 4 is the phase,
									// 7 the defeated mask, 10 and 13 the fighter and opponent
									// indexes.
									int fieldIndex = 4;
									selection = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									slotMask = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									primarySelection = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									secondarySelection = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroScore = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									score = Game.heroScore;
									Game.bonus = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.enemyHealth = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroHealth = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.timeLeft = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									((GameScreen)Game.currentScreen).lastTimeLeft = Game.timeLeft;
									((GameScreen)Game.currentScreen).lastHealth = Game.heroHealth;
									Game.upCount = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.downCount = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroX = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroY = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroVelX = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroVelY = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botX = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botY = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botVelX = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botVelY = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2X = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2Y = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2VelX = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2VelY = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2Anim = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2State = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.bot2Action = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroAnim = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.heroState = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botAnim = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botState = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
									fieldIndex += 3;
									Game.botAction = Integer.parseInt(getSessionField(exitRecord, fieldIndex));
								}
							}
						}

						exitStore.closeRecordStore();
					}
				}
			}
			
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any player past the first round sees the last fighter's revealed images.
		if (unlockedLevel > 0) {
			try {
				slots[4].selectedImage = TaskQueue.loadCachedImage("/menu/fightmenu/ketashi_revieled.png", "/menu/fightmenu/ketashi_revieled.png");
				slots[4].normalImage = TaskQueue.loadCachedImage("/menu/fightmenu/ketashi_revieled_unavailable.png", "/menu/fightmenu/ketashi_revieled_unavailable.png");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		counter.setValue(score);

		int len = slots.length;
		
		// Bit i of the mask marks cell i as defeated; a mask of 5 (binary 101) marks cells 0 and
		// 2.
		for (int i = 0; i < len; i++) {
			if ((slotMask & (1 << i)) != 0) {
				slots[i].chosen = true;
			}
			else {
				slots[i].chosen = false;
			}
		}
		
		refreshSlots();

		// selection is the stored phase; -1 means no exit record was applied.
		if (selection >= 0) {
			Game.phase = selection;

			// Phases 0 and 1 restart the interrupted fight with the saved fighter and opponent,
			// either straight away or by waiting in state 3 until the queue is idle.
			switch (selection) {
			case 0:
			case 1:
				this.selected = primarySelection;
				prepareOpponents();
				this.selected = secondarySelection;
				
				announceSelection();
				fightPending = true;

				if (!Game.taskQueue.busy) {
					finishFight();
				}
				else {
					state = 3;
				}

				break;
			// Phase 2 restores the selection screen as far as the saved indexes go: -1 for the
			// fighter leaves state 0, and -1 for the opponent leaves state 1.
			case 2:
				if (primarySelection < 0) {
					state = 0;
					return;
				}

				this.selected = primarySelection;
				prepareOpponents();

				if (secondarySelection < 0) {
					state = 1;
					return;
				}

				state = 2;
				// The saved opponent is announced, not the slot prepareOpponents focused.
				slots[this.selected].focused = false;
				this.selected = secondarySelection;
				announceSelection();
				fightPending = true;

				break;
			}
		}
	}

	/**
	 * Writes a single record holding version, unlocked level, level, coin total, mode and a
	 * mode-specific value, each as value, random number and check value, replacing the first
	 * record if one exists.
	 */
	public void saveSession() {
		try {
			int slotMask = 0;
			int len = slots.length;
			
			for (int i = 0; i < len; i++) {
				if (slots[i].chosen) {
					slotMask |= 1 << i;
				}
			}
			
			// version
			Random rand = new Random(System.currentTimeMillis());
			int random1 = rand.nextInt();
			// The check value is the string hash of the random number followed by the value,
			// shifted right one bit and raised by 13; segment builds each exit-record triple the
			// same way.
			int seed1 = (new StringBuffer().append(random1).append(String.valueOf(saveVersion)).toString().hashCode() >> 1) + 13;
			// progress
			rand = new Random(System.currentTimeMillis());
			int random2 = rand.nextInt();
			int seed2 = (new StringBuffer().append(random2).append(String.valueOf(unlockedLevel)).toString().hashCode() >> 1) + 13;
			// level
			rand = new Random(System.currentTimeMillis());
			int random3 = rand.nextInt();
			int seed3 = (new StringBuffer().append(random3).append(String.valueOf(level)).toString().hashCode() >> 1) + 13;
			// score
			rand = new Random(System.currentTimeMillis());
			int random4 = rand.nextInt();
			int seed4 = (new StringBuffer().append(random4).append(String.valueOf(counter.getValue())).toString().hashCode() >> 1) + 13;
			// mode
			rand = new Random(System.currentTimeMillis());
			int random5 = rand.nextInt();
			int seed5 = (new StringBuffer().append(random5).append(String.valueOf(Game.mode)).toString().hashCode() >> 1) + 13;
			// last health or clock of the current mode
			rand = new Random(System.currentTimeMillis());
			int random6 = rand.nextInt();
			// Mode 2 saves the last health, mode 1 the clock, and any other mode saves 0.
			String patternValue = Game.mode == 2 ? String.valueOf(((GameScreen)Game.currentScreen).lastHealth) : (Game.mode == 1 ? String.valueOf(((GameScreen)Game.currentScreen).lastTimeLeft) : String.valueOf(0));
			int seed6 = (new StringBuffer().append(random6).append(patternValue).toString().hashCode() >> 1) + 13;
			// sessionEnd follows the last check value with no comma, which is why getSessionField
			// falls back to the remainder for the final field.
			String record = new String(new StringBuffer()
					.append(sessionStart)
					.append(",").append(String.valueOf(saveVersion)).append(",").append(random1).append(",").append(seed1)
					.append(",").append(String.valueOf(unlockedLevel)).append(",").append(random2).append(",").append(seed2)
					.append(",").append(String.valueOf(level)).append(",").append(random3).append(",").append(seed3)
					.append(",").append(String.valueOf(counter.getValue())).append(",").append(random4).append(",").append(seed4)
					.append(",").append(String.valueOf(Game.mode)).append(",").append(random5).append(",").append(seed5)
					.append(",").append(patternValue).append(",").append(random6).append(",").append(seed6)
					.append(sessionEnd)
					.toString());
			RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			// Only the first record of the store is ever written, so the store holds at most the
			// one record written here.
			if (!records.hasNextElement()) {
				store.addRecord(record.getBytes(), 0, record.length());
			}
			else {
				store.setRecord(records.nextRecordId(), record.getBytes(), 0, record.length());
			}
			
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outside a running fight nothing is written unless at least one fighter is marked defeated.
	 */
	public void saveExitSession() {
		int fighterIndex;
		
		if (state != 4) {
			boolean picked = false;
			int len = slots.length;
			
			for (int i = 0; i < len; i++) {
				if (slots[i].chosen) {
					picked = true;
					break;
				}
			}
			
			if (!picked) return;
		}
		
		fighterIndex = mainSlot.index;
		int opponentIndex = opponentSlot.index;
		
		// Leaving from the menu stores phase 2 so loadSession rebuilds the selection screen;
		// leaving during a fight keeps the phase the fight screen holds.
		if (state != 4) {
			((GameScreen)Game.currentScreen).saveState();
			Game.phase = 2;
		}
		else {
			((GameScreen)Game.currentScreen).pushState();
		}
		
		int mask = 0;
		int len = slots.length;
		
		for (int i = 0; i < len; i++) {
			if (slots[i].chosen) {
				mask |= 1 << i;
			}
		}
		
		// A suspended session leaves the previous exit record untouched.
		if (Game.phase == 2 && mask == 0) return;
		if (Game.sessionSuspended) return;
		
		// Field 1 is written as 1 so that isSessionStored and loadSession treat this record as
		// live.
		String prefix = new String(sessionStart);
		prefix = new StringBuffer().append(prefix).append(segment(1)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.phase)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(mask)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(fighterIndex)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(opponentIndex)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroScore)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bonus)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.enemyHealth)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroHealth)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.timeLeft)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.upCount)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.downCount)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroX)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroY)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroVelX)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroVelY)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botX)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botY)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botVelX)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botVelY)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2X)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2Y)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2VelX)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2VelY)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2Anim)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2State)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.bot2Action)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroAnim)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.heroState)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botAnim)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botState)).toString();
		prefix = new StringBuffer().append(prefix).append(segment(Game.botAction)).toString();
		prefix = new StringBuffer().append(prefix).append(sessionEnd).toString();
		
		try {
			RecordStore store = RecordStore.openRecordStore(exitStoreName, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			if (!records.hasNextElement()) {
				store.addRecord(prefix.getBytes(), 0, prefix.length());
			}
			else {
				store.setRecord(records.nextRecordId(), prefix.getBytes(), 0, prefix.length());
			}
			
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String segment(int value) {
		Random rand = new Random(System.currentTimeMillis());
		int random = rand.nextInt();
		// Uses the same check formula as saveSession, so both stores share one triple layout.
		int seed = (new StringBuffer().append(random).append(String.valueOf(value)).toString().hashCode() >> 1) + 13;
		
		return new StringBuffer()
				.append(",").append(String.valueOf(value)).append(",").append(random).append(",").append(seed)
				.toString();
	}

	/**
	 * Clears the defeated flags, writes progress with version 0 so the store reads as no session,
	 * restores version 1, then marks the exit record dead and empties the player's display cell.
	 */
	public void resetSession() {
		try {
			int len = slots.length;
			
			for (int i = 0; i < len; i++) {
				slots[i].chosen = false;
			}
			
			saveVersion = 0;
			saveSession();
			saveVersion = 1;
			clearExitSession();
			mainSlot.index = -1;
			mainSlot.stage = 1;
			mainSlot.selectedImage = unselectedImage;
			mainSlot.normalImage = unselectedImage;
		}
		catch (Exception e) {}
	}

	public void clearExitSession() {
		try {
			String prefix = new String(sessionStart);
			prefix = new StringBuffer().append(prefix).append(segment(0)).toString();
			prefix = new StringBuffer().append(prefix).append(sessionEnd).toString();
			RecordStore store = RecordStore.openRecordStore(exitStoreName, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			
			if (!records.hasNextElement()) {
				store.addRecord(prefix.getBytes(), 0, prefix.length());
			}
			else {
				store.setRecord(records.nextRecordId(), prefix.getBytes(), 0, prefix.length());
			}
			
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Each call moves one state forward; state 0 locks in the focused fighter, state 1 announces
	 * the focused opponent, and state 2 starts loading the fight.
	 */
	public void advance() {
		if (state == 0) {
			prepareOpponents();

			// Mode 0 lets the player choose the opponent; other modes skip state 1 and take the
			// next free cell, stepping past the last fighter.
			if (Game.mode == 0) {
				state = 1;
			}
			else {
				if (selected == 4) {
					selectNext();
				}

				announceSelection();
				state = 2;
			}
		}
		else if (state == 1) {
			announceSelection();
			state = 2;
		}
		else if (state == 2) {
			// A fight started from the menu leaves fightPending false, so finishFight takes the
			// stop branch; only a resumed fight sets it true.
			fightPending = false;

			if (!Game.taskQueue.busy) {
				finishFight();
			}
			else {
				state = 3;
			}
		}
	}
	
	/**
	 * Copies the focused cell into opponentSlot and queues loading work for it, with the one-based
	 * fighter number as argument.
	 */
	private void announceSelection() {
		copySlot(slots[selected], opponentSlot);
		slots[selected].focused = false;

		Object[] workerArgs = new Object[2];
		workerArgs[0] = new Integer(selected + 1);
		workerArgs[1] = new Boolean(true);
		
		// One enemy task is queued per stage, so the last fighter, with stage 2, queues two.
		for (int i = 0; i < slots[selected].stage; i++) {
			Game.taskQueue.enqueue(((GameScreen)Game.currentScreen).enemies[i], workerArgs);
		}
		
		workerArgs[0] = new Integer(selected + 1);
		// The level loader is queued after the enemies and receives the same argument array.
		Game.taskQueue.enqueue(levelLoader, workerArgs);
	}

	/**
	 * Copies the focused cell into mainSlot, queues the hero task and moves focus to the next
	 * selectable opponent.
	 */
	private void prepareOpponents() {
		copySlot(slots[selected], mainSlot);
		
		int participants = 0;
		int len = slots.length;
		
		for (int i = 0; i < len; i++) {
			if (slots[i].chosen) {
				participants++;
			}
		}

		// The last fighter only becomes selectable once three others are defeated: with 3 defeated
		// the loop covers all five cells, otherwise only the first four.
		int limit = participants == 3 ? 5 : 4;

		for (int i = 0; i < limit; i++) {
			if (i == mainSlot.index) {
				slots[i].enabled = false;
			}
			else {
				slots[i].enabled = true;
			}
		}

		Object[] prepArgs = new Object[2];
		prepArgs[0] = new Integer(selected + 1);
		prepArgs[1] = new Boolean(false);
		Game.taskQueue.enqueue(((GameScreen)Game.currentScreen).hero, prepArgs);

		// Progress counters restart here, before the enemy and level tasks of announceSelection
		// are queued.
		TaskQueue.taskCount = 1;
		TaskQueue.doneCount = 0;
		selectNext();
	}

	/**
	 * The negative codes and keypad 4, 6 and 5 move focus left, right and advance; keypad 0, 1 and
	 * 2 act only while cheats are enabled.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == -3 || keyCode == KEY_NUM4) {
			selectPrevious();
		}
		else if (keyCode == -4 || keyCode == KEY_NUM6) {
			selectNext();
		}
		else if (keyCode == KEY_NUM5 || keyCode == -5) {
			advance();
		}
		else if (keyCode == KEY_NUM0 && Game.cheatsEnabled) {
			// Unlocks one more fighter, capped at 4, and saves at once.
			unlockedLevel++;
			level++;
			
			if (unlockedLevel > 4) {
				unlockedLevel = 4;
			}
			
			((GameScreen)Game.currentScreen).dispose();
			refreshSlots();
			saveSession();
		}
		else if (keyCode == KEY_NUM1 && Game.cheatsEnabled) {
			// Advances far enough for both a fighter and an opponent to be set, then reports a won
			// fight with a fixed score of 200.
			if (mainSlot.index == -1) {
				advance();
				advance();
			}
			else if (opponentSlot.index == -1) {
				advance();
			}

			((GameScreen)Game.currentScreen).nextScore = 200;
			((GameScreen)Game.currentScreen).nextHealth = 50;
			((GameScreen)Game.currentScreen).nextTimeLeft = 100;
			Indicators.items[2].setValue(200);
			handleChoice(true, ((GameScreen)Game.currentScreen).nextScore);
		}
		else if (keyCode == KEY_NUM2 && Game.cheatsEnabled) {
			try {
				// Deleting the progress store makes loadSession(false) start from unlocked level
				// 0.
				RecordStore.deleteRecordStore(saveStoreName);
				startNewGame();
				loadSession(false);
				resetSession();
				refreshSlots();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean isActive) {
		active = isActive;
	}

	/**
	 * Starts a fresh run at level 1 with no coins.
	 */
	public void startNewGame() {
		modeIndicator.setValue(Game.mode);
		counter.setValue(0);
		modeIndicator.reset();
		level = 1;
	}

	public void paint(Graphics g) {
		g.setColor(Game.colorBlue);
		g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

		// In state 3 each repaint checks the queue, draws the loading gauge from TaskQueue
		// progress, and hands over to the fight once the queue is idle.
		if (state == 3) {
			int height = rowY + 15;
			
			if (!Game.taskQueue.busy) {
				finishFight();
				return;
			}

			g.setColor(Game.colorDarkBlue);
			g.fillRect(0, 0, Display2.screenWidth, height);
			g.fillRect(0, Display2.screenHeight - height, Display2.screenWidth, height);
			g.setColor(Game.colorNavy);
			g.drawLine(0, height, Display2.screenWidth, height);
			g.drawLine(0, Display2.screenHeight - height, Display2.screenWidth, Display2.screenHeight - height);

			gauge.setValue(TaskQueue.getProgress());
			gauge.paint(g);
			
			modeIndicator.paint(g);
	        
			try {
				// Pauses each repaint for 50 ms while loading is in progress.
				Thread.sleep(50L);
			}
			catch (Exception e) {}
		}
		else {
			g.setColor(Game.colorDarkBlue);
			g.fillRect(0, 0, Display2.screenWidth, barHeight);
			g.fillRect(0, Display2.screenHeight - barHeight, Display2.screenWidth, barHeight);
			g.setColor(Game.colorNavy);
			g.drawLine(0, barHeight, Display2.screenWidth, barHeight);
			g.drawLine(0, Display2.screenHeight - barHeight, Display2.screenWidth, Display2.screenHeight - barHeight);
			g.setColor(Game.colorWhite);
			g.setFont(Game.smallFont);
			// titles holds three entries, so this branch relies on state being 0, 1 or 2.
			g.drawString(titles[state], Display2.screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);

			String levelText = new StringBuffer().append(Game.languageLoader.getString("MENU_GAMES_LEVEL_NUMBER_TXT")).append(": ").append(level).toString();
			g.drawString(levelText, 22, Display2.screenHeight - barHeight + 3, Graphics.TOP | Graphics.LEFT);

			counter.paint(g);
			modeIndicator.paint(g);

			if (state == 2) {
				g.setColor(Game.colorRed);
				
				int width = Game.smallFont.stringWidth(titles[state]) + 4;
				int fontHeight = Game.smallFont.getHeight();
				// Bit 9 of the millisecond clock flips every 512 ms, giving the same blink as a
				// focused FighterSlot.
				boolean blink = (System.currentTimeMillis() >> 9 & 1L) == 1L;
				
				if (blink) {
					g.drawRoundRect(Display2.screenWidth - width >> 1, titleY, width, fontHeight, 2, 2);
				}
			}

			g.drawImage(vsImage, Display2.screenWidth >> 1, mainSlot.y, Graphics.TOP | Graphics.HCENTER);
			mainSlot.draw(g);
			opponentSlot.draw(g);
			
			for (int i = 0; i < 5; i++) {
				slots[i].draw(g);
			}
		}
	}

	/**
	 * Hands the chosen fighter, opponent, opponent stage and zero-based level to the current
	 * screen, then switches the display to the game canvas.
	 */
	private void finishFight() {
		state = 4;
		levelLoader.publish();
		TaskQueue.sleepMs = 2000;
		// level starts at 1, so level - 1 passes 0 for the first level.
		Game.currentScreen.setBounds(mainSlot.index, opponentSlot.index, opponentSlot.stage, level - 1);
		setActive(false);
		Indicators.items[2].setValue(counter.getValue());
		
		// fightPending chooses between stopping and starting the current level; advance from state
		// 2 clears it and a resumed fight from loadSession sets it.
		if (!fightPending) {
			Game.currentScreen.stop();
		}
		else {
			((GameScreen)Game.currentScreen).startLevel();
		}
		
		Game.resetTimers();
		Game.menuController.showCanvas(Game.display2);
	}

	/**
	 * Enables cells up to unlockedLevel, clears the opponent and returns to state 0; focus then
	 * goes to the player's current fighter, or to the newest unlocked fighter when no round is in
	 * progress.
	 */
	private void refreshSlots() {
		for (int i = 0; i < slots.length; i++) {
			if (i <= unlockedLevel) {
				slots[i].enabled = true;
			}
			else {
				slots[i].enabled = false;
			}

			slots[i].focused = false;
		}

		opponentSlot.index = -1;
		opponentSlot.selectedImage = unselectedImage;
		opponentSlot.normalImage = unselectedImage;
		state = 0;
		
		int participants = 0;
		
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].chosen) {
				participants++;
			}
		}

		// Zero or four defeated fighters means no round is in progress, so the player's fighter is
		// cleared as well.
		if (participants == 4 || participants == 0) {
			mainSlot.index = -1;
			mainSlot.selectedImage = unselectedImage;
			mainSlot.normalImage = unselectedImage;
			this.selected = unlockedLevel;
		}
		else {
			// Mid-round, focus stays on the fighter the player is using, or on the first cell if
			// none is set.
			if (mainSlot.index < 0) {
				this.selected = 0;
			}
			else {
				this.selected = mainSlot.index;
			}
		}

		slots[this.selected].focused = true;
	}

	/**
	 * Returns the field at the given position, counting comma-separated pieces after sessionStart;
	 * the record starts with a comma, so field 0 is empty and field 1 is the version or live flag.
	 */
	private String getSessionField(String record, int fieldNumber) {
		String value = record.substring(sessionStart.length(), record.indexOf(sessionEnd));
		
		// For a body of ",1,r,c,2,r,c", one step leaves "1,r,c,2,r,c" and field 1 reads "1"; four
		// steps leave "2,r,c" and field 4 reads "2".
		for (int i = 0; i < fieldNumber; i++) {
			value = value.substring(value.indexOf(",") + 1);
		}
		
		// The last field has no trailing comma, so indexOf returns -1, substring throws, and the
		// whole remainder is returned.
		try {
			return value.substring(0, value.indexOf(","));
		}
		catch (Exception e) {
			return value;
		}
	}

	/**
	 * Focus is locked in state 2; otherwise it moves right, wrapping from the last cell to the
	 * first, skipping disabled and defeated cells.
	 */
	private void selectNext() {
		if (state == 2) return;

		slots[this.selected].focused = false;
		
		do {
			this.selected++;
			
			if (this.selected > slots.length - 1) {
				this.selected = 0;
			}
		} while (!slots[this.selected].enabled || slots[this.selected].chosen);
		
		slots[this.selected].focused = true;
	}

	/**
	 * Mirrors selectNext, moving left and wrapping from the first cell to the last.
	 */
	private void selectPrevious() {
		if (state == 2) return;

		slots[this.selected].focused = false;
		
		do {
			this.selected--;
			
			if (this.selected < 0) {
				this.selected = slots.length - 1;
			}
		} while (!slots[this.selected].enabled || slots[this.selected].chosen);
		
		slots[this.selected].focused = true;
	}

	/**
	 * Only index, stage and one image are copied; the enabled, focused and chosen flags stay on
	 * the source.
	 */
	private void copySlot(FighterSlot source, FighterSlot target) {
		target.index = source.index;
		target.stage = source.stage;
		// The source's selectedImage becomes the target's normalImage because display cells are
		// never enabled and so always draw normalImage.
		target.normalImage = source.selectedImage;
	}
}
