/*
 * Drives story mode from the main menu through a fight, a won round and resuming the selection,
 * all in one running emulator session. The tests run in name order because each one continues from
 * the screen and game state the previous one left behind. The fight is started in a, the opponent
 * is knocked down in b and let loose in c, and the round is won in d. d_b and d_c then leave the
 * selection and resume it, and e relies on the selection screen still being shown. Key 5 confirms,
 * 6 moves the focus right, 9 attacks and 0 is a debug key.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FightBot;
import unnamed.Game;
import unnamed.GameScreen;
import unnamed.Indicators;

/** Story mode from the menu through fights and won rounds, and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * Screen object read once at startup; the later waits poll its state, so they only pass if the
     * same GameScreen object runs every fight.
     */
    static GameScreen fight;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start returns at once when Game.display is already set, so this reuses a MIDlet
        // that an earlier class left running.
        Phone.startAtMainMenu();
        fight = (GameScreen) Game.currentScreen;
    }

    @Test
    public void a_storyModeSelectionLoadsAndStartsTheFight() throws Exception {
        // The first 5 confirms the main menu's current item, which must be New game for the mode
        // menu to open; the second 5 confirms the first mode.
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.menuController.modeMenu);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.fightMenu);
        // Mode 0 is story and selection state 0 is choosing the player's own fighter.
        assertEquals(0, Game.mode);
        assertEquals(0, Game.fightMenu.state);
        // without the debug switch, 0 unlocks nothing
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(0, Game.fightMenu.unlockedLevel);
        // Confirming the fighter moves the selection to state 1, where an opponent is chosen.
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(1, Game.fightMenu.state);
        // One step right moves the focus from the first offered opponent (slot 1) to slot 2, so
        // confirming here records 2 as the opponent.
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(2, Game.fightMenu.state);
        assertEquals(2, Game.fightMenu.opponentSlot.index);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.display2);
        // Returns only once Game.display2 is current, the fight's state is 0 and the hero's input
        // takes keys.
        Phone.fighting(fight);
        assertEquals("Kai", fight.hero.characterName);
        assertEquals("Jun", fight.enemies[0].characterName);
        assertEquals(3, Game.fightMenu.levelLoader.levelId);
        // Item 0 is the hero's gauge and item 1 the opponent's; 60 and 65 match the maxHealth that
        // RulesTest reads for characters 1 and 3.
        assertEquals(60, Indicators.items[0].getValue());
        assertEquals(65, Indicators.items[1].getValue());
    }

    @Test
    public void b_anAttackThatReachesTheOpponentKnocksItDownAndScores() throws Exception {
        final FightBot bot = fight.enemies[0];
        // With its input off the bot stands still, so the hero can be placed and the hit lands in
        // a known way.
        bot.input.setActive(false);
        // State 3 is standing on the ground; the wait also lets any earlier recovery flashing end
        // before the attack.
        Phone.waitFor("both on the ground", 5000, () -> bot.state == 3 && fight.hero.state == 3 && !bot.recovering);
        // Puts the hero 24 px to the left of the bot, which brings the bot within reach of the
        // attack.
        fight.hero.setX(bot.getX() - 24);
        // Facing 1 points towards larger x, towards the bot here.
        Phone.waitFor("hero facing the bot", 2000, () -> fight.hero.facing == 1);
        Phone.key(Canvas.KEY_NUM9);
        Phone.waitFor("the hit", 3000, () -> Indicators.items[1].getValue() < 65);
        // The hero's first attack does 13 damage (12 + character 1 in RulesTest's data), so the
        // gauge drops from 65 to 52.
        assertEquals(65 - 13, Indicators.items[1].getValue());
        // The hit also adds 10 to item 2 and activates item 4.
        assertEquals(10, Indicators.items[2].getValue());
        assertTrue(Indicators.items[4].isActive());
        assertEquals(5, bot.state);
        Phone.waitFor("knocked down", 3000, () -> bot.currentAnim == 5);
        // After the knockdown the bot stands again in state 3 with recovering set, the state that
        // b started by waiting to end.
        Phone.waitFor("up again and flashing", 3000, () -> bot.state == 3 && bot.recovering);
    }

    @Test
    public void c_theComputerOpponentPressesItsOwnKeys() throws Exception {
        FightBot bot = fight.enemies[0];
        // Switching input back on hands the bot to its own decision code.
        bot.input.setActive(true);
        int x = bot.getX();
        int health = Indicators.items[0].getValue();
        // Any one sign of action is enough: a change of x, a leap (state 4) or the hero's gauge
        // going down.
        Phone.waitFor("the bot acts", 8000, () -> bot.getX() != x || bot.state == 4 || Indicators.items[0].getValue() < health);
    }

    @Test
    public void d_aWonRoundReturnsToTheSelectionWithTheCoins() throws Exception {
        // Debug key 0 empties the opponent's gauge; debugKey holds it until the fight's state
        // leaves 0.
        Phone.debugKey(fight, Canvas.KEY_NUM0);
        assertTrue(fight.roundWon);
        Phone.shown(() -> Game.fightMenu);
        // The beaten opponent's slot is marked chosen, and the selection is back in state 1 to
        // pick the next one.
        assertTrue(Game.fightMenu.slots[2].chosen);
        assertEquals(1, Game.fightMenu.state);
        // the remaining health is turned into coins: 20 per 10 health in story mode
        assertTrue(Game.fightMenu.counter.getValue() > 10);
        // A beaten slot may not be offered as a fresh choice: it must be disabled or chosen.
        assertFalse(Game.fightMenu.slots[2].enabled && !Game.fightMenu.slots[2].chosen);
        // The focus has moved away from the beaten slot.
        assertNotEquals(2, Game.fightMenu.selected);
    }

    @Test
    public void d_bSelectionLeftWithBackResumesAtTheStepReached() throws Exception {
        // The coins won in d, kept to compare with the value the resume restores.
        int coins = Game.fightMenu.counter.getValue();
        Phone.command(unnamed.MenuController.backCommand);
        Phone.shown(() -> Game.menuController.mainMenu);
        // Index -1 means no item is marked, so Resume can be selected now that a session exists.
        Phone.waitFor("Resume offered", 2000, () -> Game.menuController.mainMenu.markedIndex == -1);
        // Wiping the coins and the chosen mark in memory shows that the values checked below come
        // from the saved session.
        Game.fightMenu.counter.setValue(0);
        Game.fightMenu.slots[2].chosen = false;
        Game.menuController.mainMenu.selectItem("Resume");
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.fightMenu);
        assertEquals(1, Game.fightMenu.state);
        // The resumed selection keeps the hero's fighter in slot 0.
        assertEquals(0, Game.fightMenu.mainSlot.index);
        assertTrue(Game.fightMenu.slots[2].chosen);
        assertEquals(coins, Game.fightMenu.counter.getValue());
    }

    @Test
    public void d_cAChosenOpponentIsTheOneResumed() throws Exception {
        // From the focus left by d, one step right and a confirm pick slot 3 and move on to state
        // 2.
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(2, Game.fightMenu.state);
        assertEquals(3, Game.fightMenu.opponentSlot.index);
        // Leaving in state 2 and resuming must bring back state 2 with opponent 3, not the earlier
        // state-1 step.
        Phone.command(unnamed.MenuController.backCommand);
        Phone.shown(() -> Game.menuController.mainMenu);
        Game.menuController.mainMenu.selectItem("Resume");
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.fightMenu);
        assertEquals(2, Game.fightMenu.state);
        assertEquals(3, Game.fightMenu.opponentSlot.index);
    }

    @Test
    public void e_debugKeysOnTheSelectionWorkOnlyWithTheSwitchOn() throws Exception {
        // The switch is on only for this one key press, so no later key sees it.
        Game.cheatsEnabled = true;
        Phone.key(Canvas.KEY_NUM0);
        Game.cheatsEnabled = false;
        // With the switch on, key 0 raises unlockedLevel from 0 to 1 and enables slot 1.
        assertEquals(1, Game.fightMenu.unlockedLevel);
        assertTrue(Game.fightMenu.slots[1].enabled);
    }
}
