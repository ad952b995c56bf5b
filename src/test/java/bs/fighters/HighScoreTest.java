/*
 * Checks high scores from a lost game through name entry, the table and clearing it, then checks
 * ScoreStore's ranking directly. The tests run in name order: a leaves the table shown and b
 * clears it with Clear and Yes. Because the table is empty again, the five scores saved in c are
 * the only entries it ranks.
 */
package bs.fighters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Game;
import unnamed.GameScreen;
import unnamed.MenuController;
import unnamed.ScoreStore;

/** Game over with a qualifying score, name entry, the table and Clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

    @Test
    public void a_aLostGameWithAQualifyingScoreAsksForTheNameAndShowsTheTable() throws Exception {
        // Starts or reuses the emulator and waits for the main menu.
        Phone.startAtMainMenu();
        final MenuController menus = Game.menuController;
        final GameScreen fight = (GameScreen) Game.currentScreen;
        // Mode 0 is story mode, with the first fighter and the suggested opponent.
        Phone.newGame(0);
        // debug key 2: the hero loses at once with 2000 points
        Phone.debugKey(fight, Canvas.KEY_NUM2);
        // State 31 is the splash the fight shows once the game is over.
        Phone.waitFor("the splash", 15000, () -> fight.state == 31);
        assertTrue(Game.display2.inMenu);
        // A game that has ended leaves no session to resume.
        assertFalse("the game is over, so is its session", Game.fightMenu.hasSession());
        // Key 1 on the splash leads to name entry because the score qualifies.
        Phone.key(Canvas.KEY_NUM1);
        Phone.shown(() -> menus.nameEntry);
        assertEquals(2000, Game.scoreStore.score);
        // A, then C (two steps right), then B; the form shows the symbol under the cursor
        // in the current slot each time it paints
        int[] keys = { Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM5 };
        // The 200 ms pause after each key leaves time for the form to paint and take the symbol
        // under the cursor. Traced: 5 enters A, two 6 presses move to C, 5 enters C, 4 moves back
        // to B and 5 enters B. After the third letter the table opens.
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            Thread.sleep(200);
        }
        Phone.shown(() -> menus.highScoresMenu);
        // Row 1 holds the first place: rank "1 ", the name, the score and a final "1"; rows
        // without a score show "-".
        assertArrayEquals(new String[] { "1 ", "ACB", "2000", "1" }, (String[]) menus.highScoresMenu.items.elementAt(1));
        assertArrayEquals(new String[] { "2 ", "-", "-", "-" }, (String[]) menus.highScoresMenu.items.elementAt(2));
    }

    @Test
    public void b_clearAsksFirstAndClearsOnlyOnYes() throws Exception {
        final MenuController menus = Game.menuController;
        // Clear first opens a one-line confirmation popup without touching the table.
        Phone.command(MenuController.clearCommand);
        assertEquals(1, menus.highScoresMenu.wrappedLines.size());
        // No closes the popup (no wrapped lines left) and the entry stays.
        Phone.command(MenuController.noCommand);
        assertEquals(0, menus.highScoresMenu.wrappedLines.size());
        assertEquals("ACB", ((String[]) menus.highScoresMenu.items.elementAt(1))[1]);
        Phone.command(MenuController.clearCommand);
        // Yes empties the table: the row shows "-" and the store reports no scores.
        Phone.command(MenuController.yesCommand);
        assertEquals("-", ((String[]) menus.highScoresMenu.items.elementAt(1))[1]);
        assertFalse(Game.scoreStore.hasScores);
        Phone.command(MenuController.confirmCommand);
        Phone.shown(() -> menus.mainMenu);
    }

    @Test
    public void c_fiveBestScoresAreKeptBestFirst() throws Exception {
        ScoreStore store = Game.scoreStore;
        // Saved in unsorted order, so the table has to sort them; the second setScore argument is
        // 1 to 5 here.
        int[] scores = { 300, 100, 500, 200, 400 };
        for (int i = 0; i < scores.length; i++) {
            store.setScore(scores[i], i + 1);
            store.saveScore("P" + i, 0);
        }
        // With five scores the table is full, so a score must beat the lowest (100) to qualify: 50
        // does not, 150 does.
        assertFalse(store.qualifies(50, 1));
        assertTrue(store.qualifies(150, 1));
        // LOW with 50 is not taken in, while NEW with 150 pushes out P1's 100 and takes fifth
        // place.
        store.setScore(50, 9);
        store.saveScore("LOW", 0);
        store.setScore(150, 9);
        store.saveScore("NEW", 0);
        String[][] rows = store.getHighScores(0);
        String[] names = new String[5];
        String[] values = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = rows[i][1];
            values[i] = rows[i][2];
        }
        assertArrayEquals(new String[] { "500", "400", "300", "200", "150" }, values);
        // Names follow the scores best first: 500 is P2 and 400 is P4, down to NEW with 150.
        assertArrayEquals(new String[] { "P2", "P4", "P0", "P3", "NEW" }, names);
    }
}
