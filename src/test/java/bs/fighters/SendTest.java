/*
 * Drives the phone through sending its high score table over HTTP to a local ScoreServer, then
 * checks the answer form and the scores the server recorded. The proxy properties set in start
 * route the game's HTTP to the server's loopback port. send walks the menus, fills the login form
 * and flattens the answer into one string. The tests share the server's scores list and run in
 * name order, because later tests count scores recorded earlier and the last one stops the server.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Game;
import unnamed.HighscoreSender;
import stubs.ScoreServer;
import unnamed.MenuController;

/** The table is sent to the score server stand-in and the answer is shown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {

    /**
     * Shared by every test, so each scores count in a later test includes all earlier sends.
     */
    static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for the proxy setting.
        server = new ScoreServer(0, "kai:secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        Phone.startAtMainMenu();
        Game.scoreStore.setScore(700, 2);
        Game.scoreStore.saveScore("KAI", 0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String send(String user, String password) throws Exception {
        MenuController menus = Game.menuController;
        menus.showHighScores(0);
        Phone.shown(() -> menus.highScoresMenu);
        Phone.command(MenuController.sendCommand);
        Phone.shown(() -> HighscoreSender.loginForm);
        HighscoreSender.usernameField.setString(user);
        HighscoreSender.passwordField.setString(password);
        // Cleared so the wait below cannot be met by the answer form of an earlier send.
        HighscoreSender.resultForm = null;
        Phone.device().commandAction(new Command("OK", Command.OK, 1), HighscoreSender.loginForm);
        Phone.waitFor("the answer", 10000, () -> Phone.current() == HighscoreSender.resultForm);
        Form result = HighscoreSender.resultForm;
        String text = result.getTitle();
        // Joins the title and the text of each item with "|".
        for (int i = 0; i < result.size(); i++) {
            text += "|" + ((StringItem) result.get(i)).getText();
        }
        // OK on the answer goes back to the refreshed table
        Phone.device().commandAction(new Command("OK", Command.OK, 1), result);
        Phone.shown(() -> menus.highScoresMenu);
        return text;
    }

    @Test
    public void a_theTableIsSentAndItsPlaceComesBack() throws Exception {
        // With 900 already held and 700 sent as the best score, exactly one score is higher, so
        // the server answers position 2 and then holds two scores.
        server.scores.add(900);
        assertEquals("Scores sent|Scores sent|Your position: 2", send("kai", "secret"));
        assertEquals(2, server.scores.size());
        // the login text the server sent is kept and shown the next time
        Phone.command(MenuController.sendCommand);
        Phone.shown(() -> HighscoreSender.loginForm);
        assertEquals(ScoreServer.LOGIN_TEXT, ((StringItem) HighscoreSender.loginForm.get(0)).getText());
    }

    @Test
    public void b_aWrongPasswordIsRefused() throws Exception {
        String answer = send("kai", "wrong");
        assertTrue(answer, answer.startsWith("Sending failed"));
        // A refused login adds nothing, so the two scores from the first test remain.
        assertEquals(2, server.scores.size());
    }

    @Test
    public void b_bAReplyWithoutALengthIsReadToItsEnd() throws Exception {
        // With sized false the server gives no length and the body comes in chunks; 900 is still
        // the only higher score, so the position is 2 again.
        server.sized = false;
        assertEquals("Scores sent|Scores sent|Your position: 2", send("kai", "secret"));
        server.sized = true;
    }

    @Test
    public void c_aServerThatIsDownShowsTheFailure() throws Exception {
        // Stopping the shared server is why this test must sort last.
        server.stop();
        assertEquals("Sending failed|The score server could not be reached.", send("kai", "secret"));
    }
}
