/*
 * Walks the main menu, how to play, settings, language choice and exit in one session, in name
 * order. Each test continues from the screen the previous one left. d switches the language to
 * German, so e has to look for the German exit label. e ends the MIDlet, so it must stay the last
 * test in this class.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Display2;
import unnamed.Game;
import unnamed.MenuCanvas;
import unnamed.MenuController;
import unnamed.ProgressBar;

/** Main menu, how to play, settings, language, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Menu controller taken once at startup; its menus are reused by every test.
     */
    static MenuController menus;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtMainMenu();
        menus = Game.menuController;
    }

    /** Moves the main menu's selection to the item with the given label and confirms it. */
    static void choose(MenuCanvas menu, String label) throws Exception {
        // Moves down with key 8 at most ten times until the selected item reads the label, then
        // asserts it got there. The label must be in the menu's current language and below the
        // selection.
        for (int i = 0; i < 10 && !menu.getItem(menu.getSelectedIndex()).equals(label); i++) {
            Phone.key(Canvas.KEY_NUM8);
        }
        assertEquals(label, menu.getItem(menu.getSelectedIndex()));
        Phone.key(Canvas.KEY_NUM5);
    }

    @Test
    public void a_mainMenuSkipsTheMarkedResumeAndPlaysTitleMusic() throws Exception {
        assertEquals("New game", menus.mainMenu.getItem(0));
        // While no session is saved, Resume at index 1 is marked and skipped by moving.
        Phone.waitFor("Resume marked", 2000, () -> menus.mainMenu.markedIndex == 1);
        assertNotNull(Game.currentMidi);
        // From index 0, key 8 jumps over the marked index 1 to 2, and key code -1 moves back over
        // it to 0.
        menus.mainMenu.selectedIndex = 0;
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(2, menus.mainMenu.getSelectedIndex());
        Phone.key(-1);
        assertEquals(0, menus.mainMenu.getSelectedIndex());
        // a list with no other item to move to keeps its selection
        MenuCanvas list = new MenuCanvas("", true, menus);
        list.keyPressed(Canvas.KEY_NUM2);
        list.addText("only");
        list.setMarkedIndex(0);
        list.keyPressed(Canvas.KEY_NUM8);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void a_bTheLoadingBarMovesAtAnyFrameRate() throws Exception {
        ProgressBar bar = new ProgressBar();
        bar.setActive(true);
        // Paints into an off-screen image the size of the screen, so no display is needed.
        Graphics g = Image.createImage(Display2.screenWidth, Display2.screenHeight).getGraphics();
        // 40 paints 10 ms apart take about 400 ms; the fill must reach at least x = 5 however fast
        // the frames come.
        for (int i = 0; i < 40; i++) {
            bar.paint(g);
            Thread.sleep(10);
        }
        assertTrue("moved " + bar.fillX, bar.fillX >= 5);
    }

    @Test
    public void b_howToPlayScrollsAndReturns() throws Exception {
        choose(menus.mainMenu, "How to play");
        Phone.shown(() -> menus.helpMenu);
        // The help text has more than 10 lines, so it can scroll down.
        assertTrue(menus.helpMenu.items.size() > 10);
        assertTrue(menus.helpMenu.canScrollDown);
        // Keys 8 and -2 each scroll one line of itemHeight + lineGap, so the offset is minus two
        // line heights after both.
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(-2);
        assertEquals(-2 * (menus.helpMenu.itemHeight + menus.helpMenu.lineGap), menus.helpMenu.scrollOffset);
        assertTrue(menus.helpMenu.canScrollUp);
        // Key 2 scrolls one line back up.
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(-(menus.helpMenu.itemHeight + menus.helpMenu.lineGap), menus.helpMenu.scrollOffset);
        Phone.command(MenuController.confirmCommand);
        Phone.shown(() -> menus.mainMenu);
    }

    @Test
    public void c_soundToggleIsStoredAndItsLabelFlips() throws Exception {
        choose(menus.mainMenu, "Settings");
        Phone.shown(() -> menus.settingsMenu);
        // The label offers the opposite of the current setting: sound is on, so it reads "Turn
        // sound off".
        assertEquals("Turn sound off", menus.settingsMenu.getItem(0));
        menus.settingsMenu.selectedIndex = 0;
        Phone.key(Canvas.KEY_NUM5);
        assertEquals("Turn sound on", menus.settingsMenu.getItem(0));
        assertFalse(Game.soundOn);
        // The choice is written to the "audio" record store; the first byte of its first record is
        // 0 with sound off.
        RecordStore audio = RecordStore.openRecordStore("audio", false);
        assertEquals(0, audio.getRecord(audio.enumerateRecords(null, null, false).nextRecordId())[0]);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals("Turn sound off", menus.settingsMenu.getItem(0));
        assertTrue(Game.soundOn);
    }

    @Test
    public void d_chosenLanguageRelabelsEverythingAndIsUsedAtTheNextStart() throws Exception {
        // choose works on the settings menu as well, since it only reads labels and sends keys.
        choose(menus.settingsMenu, "Choose language");
        Phone.shown(() -> menus.languageMenu);
        assertEquals("English", menus.languageMenu.getItem(menus.languageMenu.getSelectedIndex()));
        // Picking a language returns to the settings menu.
        choose(menus.languageMenu, "Deutsch");
        Phone.shown(() -> menus.settingsMenu);
        // The switch relabels the settings and main menus, the fight menu titles and the shared
        // Back command.
        assertEquals("Ton aus", menus.settingsMenu.getItem(0));
        assertEquals("Neues Spiel", menus.mainMenu.getItem(0));
        assertEquals("Wähle deinen Kämpfer", Game.fightMenu.titles[0]);
        assertEquals("Zurück", MenuController.backCommand.getLabel());
        // the next start reads the stored choice back
        Game.languageLoader.strings.clear();
        assertTrue(new unnamed.LanguageLoader().loaded);
        assertEquals("Deutsch", Game.languageLoader.languageName);
        assertEquals("Spielanleitung", Game.languageLoader.getString("MENU_GAMES_HOWTOPLAY_TXT"));
        // Back from the settings menu returns to the main menu.
        Phone.command(MenuController.backCommand);
        Phone.shown(() -> menus.mainMenu);
    }

    @Test
    public void e_exitEndsTheMidletWithoutWritingASession() throws Exception {
        // "Beenden" is the exit item because d left the language on German.
        choose(menus.mainMenu, "Beenden");
        // Game.display is null once the MIDlet has been destroyed.
        Phone.waitFor("destroyApp", 5000, () -> Game.display == null);
        // Opened with create set, so an empty store also passes; zero records means nothing was
        // written on exit.
        RecordStore exit = RecordStore.openRecordStore("tobiwazwExitSession", true);
        assertEquals(0, exit.getNumRecords());
        assertNotNull(menus);
    }
}
