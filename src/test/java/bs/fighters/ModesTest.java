/*
 * Plays a round in survival mode and then one in time mode, each won with the debug key. The tests
 * run in name order: a ends on the fight menu, and b goes back from there to the main menu. fight
 * and menus are read once from the MIDlet that startAtMainMenu starts or reuses.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Game;
import unnamed.GameScreen;
import unnamed.Indicators;
import unnamed.MenuController;

/** Fights in the other modes: survival heals between rounds, time mode adds seconds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    static GameScreen fight;
    static MenuController menus;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMainMenu();
        fight = (GameScreen) Game.currentScreen;
        menus = Game.menuController;
    }

    // debug key 0 empties the opponents' gauge, so the hero wins the round

    @Test
    public void a_survivalCarriesHealthOverAndHealsAfterAWin() throws Exception {
        // Mode 2 is survival.
        Phone.newGame(2);
        // A hero gauge of 30 makes the bonus added after the win easy to check.
        Indicators.items[0].setValue(30);
        Phone.debugKey(fight, Canvas.KEY_NUM0);
        // one win of two: the next round follows on the same screen
        Phone.waitFor("round two", 30000, () -> fight.state == 0 && fight.hero.input.isActive());
        // Round two runs on the same screen, without a trip through the menus.
        assertEquals(Game.display2, Phone.current());
        // The gauge carries over and gets Game.healthBonus added once, for example 30 + bonus.
        assertEquals(30 + Game.healthBonus, Indicators.items[0].getValue());
        assertEquals(1, ((unnamed.PowerMeter) Indicators.items[8]).upCount);
        // The second win ends the match and goes back to the fight menu in state 2.
        Phone.debugKey(fight, Canvas.KEY_NUM0);
        Phone.shown(() -> Game.fightMenu);
        assertEquals(2, Game.fightMenu.state);
    }

    @Test
    public void b_timeModeAddsSecondsForAWonRound() throws Exception {
        Phone.command(MenuController.backCommand);
        Phone.shown(() -> menus.mainMenu);
        Phone.newGame(1);
        // Item 7 is the time-mode clock, which starts above 60 seconds.
        int seconds = Indicators.items[7].getValue();
        assertTrue(seconds > 60);
        Phone.debugKey(fight, Canvas.KEY_NUM0);
        Phone.waitFor("round two", 30000, () -> fight.state == 0 && fight.hero.input.isActive());
        int left = Indicators.items[7].getValue();
        // The clock gains Game.timeBonus once for the win and keeps running during the wait for
        // round two, so up to 10 seconds may be used.
        assertTrue(left + " left of " + seconds, left > seconds + Game.timeBonus - 10 && left <= seconds + Game.timeBonus);
    }
}
