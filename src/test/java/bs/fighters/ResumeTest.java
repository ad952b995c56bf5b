/*
 * Pauses a time-mode fight, resumes it, pauses again, exits to the main menu and resumes the saved
 * fight from there. The gauges and the clock are set or read before the exit and compared after
 * the resume. The fields the snapshot restores are overwritten first, so matching values must have
 * been read back from storage.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Game;
import unnamed.GameScreen;
import unnamed.Indicators;
import unnamed.MenuController;

/** Pause, resume, exit to the menu, and resume the saved fight from the menu. */
public class ResumeTest {

    @Test
    public void aPausedAndExitedFightResumesWhereItWasLeft() throws Exception {
        Phone.startAtMainMenu();
        final MenuController menus = Game.menuController;
        final GameScreen fight = (GameScreen) Game.currentScreen;
        // Resume is marked, so no session is saved yet.
        Phone.waitFor("Resume marked", 2000, () -> menus.mainMenu.markedIndex == 1);
        Phone.newGame(1);
        // Score 120 and health 33 differ from any start value, so they show what was restored.
        Indicators.items[2].setValue(120);
        Indicators.items[0].setValue(33);
        Phone.command(MenuController.pauseCommand);
        Phone.shown(() -> menus.pauseMenu);
        assertTrue(Game.paused);
        assertFalse(fight.isActive());
        // Game.now is the game clock; it must not move during 300 ms of pause.
        long clock = Game.now;
        Thread.sleep(300);
        assertEquals("the game clock stands still while paused", clock, Game.now);
        // 5 on the pause menu's first item continues the fight, and the clock runs again.
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.display2);
        Phone.waitFor("fight goes on", 2000, () -> fight.isActive() && Game.now > clock);
        Phone.command(MenuController.pauseCommand);
        Phone.shown(() -> menus.pauseMenu);
        int seconds = Indicators.items[7].getValue();
        assertTrue(seconds > 0);
        // 8 then 5 picks the pause menu's second item, which leaves the fight for the main menu.
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> menus.mainMenu);
        // Exiting saved a session, so Resume is no longer marked.
        assertEquals(-1, menus.mainMenu.markedIndex);
        // the snapshot is read back from the record store, not from memory
        Game.heroScore = Game.heroHealth = Game.timeLeft = Game.phase = -5;
        menus.mainMenu.selectItem("Resume");
        Phone.key(Canvas.KEY_NUM5);
        Phone.fighting(fight);
        assertEquals(120, Indicators.items[2].getValue());
        assertEquals(33, Indicators.items[0].getValue());
        // The clock may differ by one second from the value read at the pause.
        assertTrue(Math.abs(Indicators.items[7].getValue() - seconds) <= 1);
        // Game.phase was overwritten with -5 above, so 0 here came from the restored session.
        assertEquals(0, Game.phase);
    }
}
