/*
 * Checks the fight's rules with direct calls instead of keys: level and character parsing, text
 * wrapping, round messages, the time-mode clock, the selection states and unlocking, the computer
 * opponent's decisions and a double hit. The class has no fixed test order, so each test sets up
 * the fields it depends on. The shared screen and fight menu come from the MIDlet that Phone.start
 * starts or reuses. Game.paused stays set from the start, and tick is the only thing that moves
 * the game clock.
 */
package bs.fighters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataLoader;
import unnamed.Display2;
import unnamed.FightBot;
import unnamed.FightMenu;
import unnamed.Fighter;
import unnamed.Game;
import unnamed.GameScreen;
import unnamed.Indicators;
import unnamed.MenuCanvas;
import unnamed.ModeIndicator;
import unnamed.Tally;
import unnamed.TextPanel;

/**
 * The rules the fight rests on: the data parsers, round messages and line wrapping, the clock, the
 * selection state machine, round completion and unlocking, the computer opponent's decisions and
 * mutual hits. The game's own clock is held still (Game.paused) and moved by hand.
 */
public class RulesTest {

    static GameScreen screen;
    static FightMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start alone: no key is sent, so the waits below decide when the menus and fighter
        // images are ready.
        Phone.start();
        Phone.waitFor("menus", 10000, () -> Phone.current() == Game.menuController.mainMenu && Game.fightMenu.fighterImages != null);
        screen = (GameScreen) Game.currentScreen;
        menu = Game.fightMenu;
        menu.initSlots();
        menu.startNewGame();
        // With the game paused the loop leaves Game.now alone, so only tick changes it.
        Game.paused = true;
    }

    /**
     * Sets the frame length that update methods use and moves Game.now by the same amount.
     */
    static void tick(int ms) {
        Game.frameTime = ms;
        Game.now += ms;
    }

    @Test
    public void everyCharacterAndLevelFileLoads() throws Exception {
        // Expected values for characters and levels 1 to 5, in that order.
        int[] health = { 60, 55, 65, 58, 70 };
        String[] names = { "Dojo", "Harbour", "Forest", "Desert", "Temple" };
        for (int n = 1; n <= 5; n++) {
            FightBot bot = new FightBot(132, 0, 300);
            // The true argument is the one the bots are loaded with; the hero uses false
            // elsewhere.
            bot.loadCharacter(n, true);
            assertEquals(n, bot.characterId);
            assertEquals(health[n - 1], bot.maxHealth);
            // Attack 0's damage is 12 + n: 13 for character 1 and 17 for character 5.
            assertEquals(12 + n, bot.attackData[0][4]);
            assertEquals(4, bot.attackData.length);
            assertArrayEquals(new int[] { -8, 4, 8, 32 }, bot.hitbox);
            // Both scale with n: character 1 gets 45 and 425, character 5 gets 65 and 325.
            assertEquals(40 + 5 * n, bot.chanceToAct);
            assertEquals(450 - 25 * n, bot.actionDelay);
            assertArrayEquals(new int[] { 0, 40, 90 }, bot.attackDistances);
            assertArrayEquals(new int[] { 30, 40, 30 }, bot.attackWeights);
            assertEquals(15, bot.triggerDistance);
            assertEquals(50, bot.edgeRange);
            assertEquals(13, bot.sprite.getRawFrameCount());
            Tally level = new Tally();
            level.loadLevel(n);
            assertEquals(names[n - 1], level.name);
            assertEquals(16, level.mainMap.tiles.length);
            assertEquals(0, level.mainMap.tiles[5][3]);
            // Tile -1 leaves a cell empty, while 0 is the first tile.
            assertEquals(-1, level.mainMap.tiles[4][3]);
            assertEquals(5, level.mainMap.tileShiftX);
            assertEquals(2, level.altMap.scrollShiftX);
            assertEquals(1, level.altMap.tiles[3][2]);
            // two tiles, then the two star images
            assertEquals(4, level.mainMap.images.length);
            // Level 9 does not exist; loading it must leave the earlier level in place.
            level.loadLevel(9);
            assertEquals("a missing level leaves the loaded one", n, level.levelId);
        }
        Tally level = new Tally();
        level.loadLevel(2);
        // publish copies the level's time limit and time bonus into Game; level 2 gives 80 and 25.
        level.publish();
        assertEquals(80, Game.timeLimit);
        assertEquals(25, Game.timeBonus);
        // an empty grid leaves its layer out
        String text = new String(DataLoader.readResourceBytes("/levels/1/level.bla"));
        // Level 1's extra-layer grid is replaced by an empty one, which leaves the extra map null
        // while the alternate map still loads its four images.
        level.parseLevel(text.replace("{-1,-1;\n-1,-1;}", "{}").getBytes());
        assertNull(level.extraMap);
        assertEquals(4, level.altMap.images.length);
    }

    /**
     * Joins the lines with no separator, so the joined text equals the input only if wrapping lost
     * and added no characters.
     */
    static String joined(Vector lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) text.append(lines.elementAt(i));
        return text.toString();
    }

    @Test
    public void aWordWiderThanTheLineIsBrokenWithoutLosingALetter() throws Exception {
        // A word of 62 characters with no spaces is too wide for a line, so it must be split
        // inside the word.
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
        MenuCanvas help = new MenuCanvas("", false, null);
        // execute(null) and reset prepare the canvas before text is added.
        help.execute(null);
        help.reset();
        help.addText(word);
        assertTrue(help.items.size() > 2);
        assertEquals(word, joined(help.items));
        // Popup text is wrapped into wrappedLines, apart from the items list.
        help.showPopup(word);
        assertEquals(word, joined(help.wrappedLines));
        TextPanel panel = new TextPanel();
        // setValue(1) on a TextPanel wraps caveLabel into its lines.
        panel.caveLabel = word;
        panel.setValue(1);
        assertEquals(word, joined(panel.lines));
        // Each line must fit the screen width minus textX on both sides.
        for (int i = 0; i < help.items.size(); i++) {
            assertTrue(Game.smallFont.stringWidth((String) help.items.elementAt(i)) <= Display2.screenWidth - 2 * help.textX);
        }
    }

    @Test
    public void roundMessagesCountDownAndCloseOnTime() throws Exception {
        // setValue(0) starts the countdown shown before a fight.
        TextPanel panel = new TextPanel();
        panel.reset();
        panel.setValue(0);
        panel.setActive(true);
        panel.update();
        assertEquals("3", panel.lines.elementAt(0));
        // Ticks of 1001 ms each pass just over one second, and every update moves the message on
        // one step: 3, 2, 1, Fight!, then closed.
        tick(1001);
        panel.update();
        assertEquals("2", panel.lines.elementAt(0));
        tick(1001);
        panel.update();
        tick(1001);
        panel.update();
        assertEquals("Fight!", panel.lines.elementAt(0));
        tick(1001);
        panel.update();
        assertFalse(panel.isActive());
        // round numbers count up; a key closes a message only after the first second
        panel.setValue(3);
        // The second setValue(3) shows "Round 2".
        panel.setValue(3);
        assertEquals("Round 2", panel.lines.elementAt(0));
        panel.setActive(true);
        // Key '5' within the first second after opening leaves the message open; after 1001 ms the
        // same key closes it.
        panel.keyPressed('5');
        assertTrue(panel.isActive());
        tick(1001);
        panel.keyPressed('5');
        assertFalse(panel.isActive());
        // Value 7 gives two lines, with "Game over" as the second.
        panel.setValue(7);
        assertEquals(2, panel.lines.size());
        assertEquals("Game over", panel.lines.elementAt(1));
    }

    @Test
    public void theTimeModeClockRunsOnlyWhenStarted() {
        ModeIndicator clock = new ModeIndicator(1, 0, true);
        // After setValue(7), setValue(-90) reads back as 90.
        clock.setValue(7);
        clock.setValue(-90);
        assertEquals(90, clock.getValue());
        // A frame time of 2048 takes two seconds off a running clock.
        Game.frameTime = 2048;
        // The clock has not been started yet, so it stays at 90.
        clock.update();
        assertEquals(90, clock.getValue());
        // setValue(3) starts the clock, and one update takes it from 90 to 88.
        clock.setValue(3);
        clock.update();
        assertEquals(88, clock.getValue());
        // setValue(4) stops it again, so the next update leaves 88.
        clock.setValue(4);
        clock.update();
        assertEquals(88, clock.getValue());
    }

    @Test
    public void theLastFighterJoinsOnlyAfterThreeDefeatsAndFourCompleteTheRound() throws Exception {
        // Story mode, level 1, nothing unlocked or beaten, focus on slot 0 and state 0; later
        // steps depend on this known start.
        Game.mode = 0;
        menu.initSlots();
        menu.resetSession();
        menu.unlockedLevel = 0;
        menu.level = 1;
        for (int i = 0; i < 5; i++) menu.slots[i].chosen = false;
        menu.selected = 0;
        menu.state = 0;
        // Confirms fighter 0: state 1, slot 4 not offered yet, and the focus moves to the first
        // opponent, slot 1.
        menu.advance();
        assertEquals(1, menu.state);
        assertEquals(0, menu.mainSlot.index);
        assertFalse(menu.slots[4].enabled);
        assertEquals(1, menu.selected);
        // Key -3 moves left from slot 1; it skips slot 0 (the fighter) and the disabled slot 4,
        // landing on 3.
        menu.keyPressed(-3);
        assertEquals("focus wraps past the fighter itself", 3, menu.selected);
        // three opponents beaten: the last slot can be picked
        menu.opponentSlot.index = 3;
        menu.slots[1].chosen = true;
        menu.slots[2].chosen = true;
        // A win against slot 3 with slots 1 and 2 already beaten counts as three defeats, adds 300
        // coins and enables slot 4 with the focus on it.
        menu.handleChoice(true, 300);
        assertEquals(300, menu.counter.getValue());
        assertEquals(1, menu.state);
        assertTrue(menu.slots[4].enabled);
        assertEquals(4, menu.selected);
        // Slot 4's image is kept to check that completing the round changes it.
        Image hidden = menu.slots[4].selectedImage;
        // the fourth defeat completes the round and unlocks the next fighter
        menu.opponentSlot.index = 4;
        // The fourth win completes the round: the level becomes 2, one more fighter is unlocked,
        // the chosen marks are cleared and no fighter is selected (-1).
        menu.handleChoice(true, 500);
        assertEquals(2, menu.level);
        assertEquals(1, menu.unlockedLevel);
        assertFalse(menu.slots[3].chosen);
        assertNotSame(hidden, menu.slots[4].selectedImage);
        assertTrue(menu.slots[1].enabled);
        assertEquals(-1, menu.mainSlot.index);
        menu.unlockedLevel = 0;
        // Reloading the stored session restores unlockedLevel 1 after it was cleared in memory.
        menu.loadSession(false);
        assertEquals("the unlock is stored", 1, menu.unlockedLevel);
    }

    @Test
    public void theComputerOpponentWalksUpAndStrikes() throws Exception {
        // Uses the second enemy slot and pairs it with the hero both ways so each has an opponent.
        final FightBot bot = screen.enemies[1];
        final Fighter hero = screen.hero;
        hero.loadCharacter(1, false);
        bot.loadCharacter(2, true);
        bot.opponents[0] = hero;
        hero.opponents[0] = bot;
        hero.opponentCount = 1;
        bot.reset();
        hero.reset();
        // Bot at x 40 and hero at x 220, on the same ground line at y 132.
        hero.setX(220);
        bot.setX(40);
        hero.setY(132);
        bot.setY(132);
        bot.input.setActive(true);
        // With no delay, a 100 percent chance to act and all weight on range 0, the bot decides
        // every frame.
        bot.actionDelay = 0;
        bot.chanceToAct = 100;
        bot.attackWeights = new int[] { 100, 0, 0 };
        // 30 frames of 16 ms let both fighters settle on the ground.
        for (int i = 0; i < 30; i++) {
            tick(16);
            hero.update();
            bot.update();
        }
        assertEquals(3, bot.state);
        assertEquals(1, bot.facing);
        // keyStates[6] is the bot's own right key, held to walk towards the hero.
        assertTrue("walks towards the opponent", bot.input.keyStates[6]);
        int x = bot.getX();
        for (int i = 0; i < 20; i++) {
            tick(16);
            bot.update();
        }
        assertTrue(bot.getX() > x);
        // close in with range 2: it charges (key 5) and leaps
        bot.attackWeights = new int[] { 0, 0, 100 };
        // At x 160 the bot is 60 px from the hero; with all weight on range 2 it charges with key
        // 5 until it leaps (state 4), within 200 frames.
        bot.setX(160);
        for (int i = 0; i < 200 && bot.state != 4; i++) {
            tick(16);
            bot.update();
        }
        assertEquals("the bot leapt at the opponent", 4, bot.state);
        // weights that pick no range still close in
        bot.attackWeights = new int[] { 0, 0, 0 };
        bot.reset();
        bot.setX(40);
        bot.setY(132);
        for (int i = 0; i < 30; i++) {
            tick(16);
            bot.update();
        }
        assertEquals(3, bot.state);
        x = bot.getX();
        for (int i = 0; i < 20; i++) {
            tick(16);
            bot.update();
        }
        assertTrue(bot.getX() > x);
    }

    @Test
    public void aHeroKnockedDownByOneEnemyLosesTheSecondExchangeToo() throws Exception {
        // Two enemies hit the hero with attack 0 in the same check, and the first enemy is
        // recorded as the last attacker.
        Fighter hero = screen.hero;
        FightBot first = screen.enemies[0];
        FightBot second = screen.enemies[1];
        hero.loadCharacter(1, false);
        first.loadCharacter(2, true);
        second.loadCharacter(3, true);
        screen.enemyCount = 2;
        hero.attackIndex = first.attackIndex = second.attackIndex = 0;
        hero.hitByAttack = first.hitByAttack = second.hitByAttack = true;
        hero.lastAttacker = first;
        // slower than the first enemy, faster than the second
        hero.velocityX = 2048;
        first.velocityX = 4096;
        second.velocityX = 0;
        Indicators.items[0].setValue(60);
        // checkCollisions is private, so it is called by reflection; it returns TRUE when a hit
        // was scored.
        Method collide = GameScreen.class.getDeclaredMethod("checkCollisions");
        collide.setAccessible(true);
        assertEquals(Boolean.TRUE, collide.invoke(screen));
        // The hero ends knocked down (state 5), and both enemies' damage is taken from the gauge.
        assertEquals(5, hero.state);
        // With both combo counts at 0, characters 2 and 3 deal 14 + 15 = 29, leaving 60 - 29 = 31.
        int damage = first.attackData[0][4] + first.comboCount + second.attackData[0][4] + second.comboCount;
        assertEquals(60 - damage, Indicators.items[0].getValue());
    }
}
