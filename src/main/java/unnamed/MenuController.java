/*
 * Builds and runs the game's menu screens: the main, mode, settings, language, help, high-score
 * and pause canvases, a name-entry form and a text box. It registers itself as the command
 * listener of Game.display2 and of every screen it creates. The constructor creates the screens.
 * execute, run as a task on the worker thread, lets each menu canvas prepare itself. buildMenus
 * then fills in localized items and recreates the shared static commands. commandAction picks a
 * branch by which screen is currently shown. Slow work, such as starting a game or loading
 * languages, goes to Game.taskQueue, and the calling thread polls its busy flag and repaints a
 * popup until the work is done.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public class MenuController implements CommandListener, Task {

    /**
     * Static and shared by all screens. Each buildMenus call replaces every one of them with a new
     * Command object, and commandAction compares by reference, so only commands from the latest
     * buildMenus call are recognised.
     */
    public static Command pauseCommand;
    public static Command backCommand;
    public static Command exitCommand;
    public static Command okCommand;
    public static Command confirmCommand;
    public static Command sendCommand;
    public static Command clearCommand;
    public static Command yesCommand;
    public static Command noCommand;

    public MenuCanvas mainMenu;
    public MenuCanvas settingsMenu;
    public MenuCanvas pauseMenu;
    public MenuCanvas highScoresMenu;
    public MenuCanvas helpMenu;
    public MenuCanvas languageMenu;
    public MenuCanvas modeMenu;
    public NameEntryForm nameEntry;
    /**
     * currentDisplayable and previousDisplayable are updated only by showCanvas and showMainMenu.
     * showMainMenu resets previousDisplayable to null.
     */
    public Displayable currentDisplayable = null;
    public Displayable previousDisplayable = null;
    /**
     * Set to the shown screen only when it is a MenuCanvas, and null otherwise. The main loop
     * calls current.updateRepeat() while it is non-null.
     */
    public MenuCanvas current = null;
    public TextBox nameBox;
    public Image titleImage = null;

    /**
     * Game.display2 must already exist, because the listener is registered on it first. Titles are
     * empty and commands are absent until buildMenus runs.
     */
    public MenuController() {
        Game.display2.setCommandListener(this);
        this.mainMenu = new MenuCanvas("", true, this);
        this.mainMenu.setCommandListener(this);
        this.settingsMenu = new MenuCanvas("", true, this);
        this.settingsMenu.setCommandListener(this);
        this.languageMenu = new MenuCanvas("", true, this);
        this.languageMenu.setCommandListener(this);

        this.helpMenu = new MenuCanvas("", false, this);
        this.helpMenu.setCommandListener(this);
        this.highScoresMenu = new MenuCanvas("", false, this);
        this.highScoresMenu.setCommandListener(this);
        this.highScoresMenu.compact = true;
        // Its title is replaced with the localized name prompt in buildMenus.
        this.nameBox = new TextBox("c", "c", 1, 0);
        this.nameBox.setCommandListener(this);
        this.pauseMenu = new MenuCanvas("", true, this);
        this.pauseMenu.setCommandListener(this);
        this.nameEntry = new NameEntryForm();
        this.nameEntry.setCommandListener(this);
        this.modeMenu = new MenuCanvas("", true, this);
        this.modeMenu.setCommandListener(this);
    }

    /**
     * BsEntry enqueues this controller on the task queue, so these per-canvas setups run on the
     * worker thread. BsEntry waits for the worker to go idle before it creates the LanguageLoader.
     */
    @Override
    public void execute(Object[] arguments) {
        this.mainMenu.execute(null);
        this.modeMenu.execute(null);
        this.settingsMenu.execute(null);
        this.languageMenu.execute(null);
        this.helpMenu.execute(null);
        this.highScoresMenu.execute(null);
        this.pauseMenu.execute(null);
    }

    /**
     * Needs Game.languageLoader, Game.fightMenu, Game.display2 and Game.scoreStore to be set. It can
     * be called again after a language change.
     */
    public void buildMenus() {
        // Every menu is reset and cleared before items are added again, so calling buildMenus
        // again after a language change does not duplicate entries. commandAction matches
        // main-menu and pause-menu items by comparing their text with getString of the same keys,
        // so these labels must be added from those exact keys.
        this.mainMenu.reset();
        this.settingsMenu.reset();
        this.languageMenu.reset();
        this.pauseMenu.reset();
        this.highScoresMenu.reset();
        this.helpMenu.reset();
        this.modeMenu.reset();
        this.mainMenu.clearItems();
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_NEWGAME_TXT"), null);
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_RESUME_TXT"), null);
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_HOWTOPLAY_TXT"), null);
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_SETTINGS_TXT"), null);
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_HIGHSCORES_TXT"), null);
        this.mainMenu.addItemWithImage(Game.languageLoader.getString("ALIENSCUM06"), null);
        this.modeMenu.title = Game.languageLoader.getString("MENU_GAMES_SELECTMODE_TXT");
        this.settingsMenu.title = Game.languageLoader.getString("MENU_GAMES_SETTINGS_TXT");
        this.languageMenu.title = Game.languageLoader.getString("GAMES_CHOOSELANGUAGE_TXT");
        this.helpMenu.title = Game.languageLoader.getString("MENU_GAMES_HOWTOPLAY_TXT");
        this.highScoresMenu.title = Game.languageLoader.getString("MENU_GAMES_HIGHSCORES_TXT");
        this.nameEntry.title = Game.languageLoader.getString("GAMES_ENTERNAME_TXT");
        this.pauseMenu.title = Game.languageLoader.getString("MENU_GAMES_PAUSE_SK");
        this.modeMenu.clearItems();
        this.helpMenu.clearItems();
        this.pauseMenu.clearItems();
        this.modeMenu.addText(Game.languageLoader.getString("MENU_GAMES_MODESTORY_TXT"));
        this.modeMenu.addText(Game.languageLoader.getString("MENU_GAMES_MODETIME_TXT"));
        this.modeMenu.addText(Game.languageLoader.getString("MENU_GAMES_MODESURVIVAL_TXT"));
        this.helpMenu.addText(Game.languageLoader.getString("GAMES_FIGHTING_HLP"));
        this.pauseMenu.addItemWithImage(Game.languageLoader.getString("MENU_GAMES_RESUME_SK"), null);
        this.pauseMenu.addItemWithImage(Game.languageLoader.getString("JAMDAT_BOWLING_020"), null);
        this.nameBox.setTitle(Game.languageLoader.getString("GAMES_ENTERNAME_TXT"));
        // okCommand is non-null only after an earlier buildMenus call. In that case the
        // old-language commands are detached from every screen before the static fields are
        // overwritten; otherwise they would stay attached and no longer match any field.
        if (MenuController.okCommand != null) {
            this.modeMenu.removeCommand(MenuController.exitCommand);
            this.modeMenu.removeCommand(MenuController.okCommand);
            this.mainMenu.removeCommand(MenuController.exitCommand);
            this.mainMenu.removeCommand(MenuController.okCommand);
            this.nameEntry.removeCommand(MenuController.okCommand);
            this.nameEntry.removeCommand(MenuController.clearCommand);
            this.settingsMenu.removeCommand(MenuController.backCommand);
            this.settingsMenu.removeCommand(MenuController.okCommand);
            this.languageMenu.removeCommand(MenuController.backCommand);
            this.languageMenu.removeCommand(MenuController.okCommand);
            this.helpMenu.removeCommand(MenuController.confirmCommand);
            this.helpMenu.setCommandListener(this);
            this.highScoresMenu.removeCommand(MenuController.confirmCommand);
            this.highScoresMenu.removeCommand(MenuController.sendCommand);
            this.highScoresMenu.removeCommand(MenuController.clearCommand);
            this.nameBox.removeCommand(MenuController.okCommand);
            this.pauseMenu.removeCommand(MenuController.okCommand);
            Game.fightMenu.removeCommand(MenuController.backCommand);
            Game.fightMenu.removeCommand(MenuController.okCommand);
            Game.display2.removeCommand(MenuController.pauseCommand);
        }
        // okCommand and confirmCommand share a label but differ in type.
        MenuController.pauseCommand = new Command(Game.languageLoader.getString("MENU_GAMES_PAUSE_SK"), Command.BACK, 1);
        MenuController.backCommand = new Command(Game.languageLoader.getString("MENU_GAMES_BACK_SK"), Command.BACK, 1);
        MenuController.exitCommand = new Command(Game.languageLoader.getString("JAMDAT_BOWLING_020"), Command.BACK, 1);
        MenuController.okCommand = new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.ITEM, 1);
        MenuController.confirmCommand = new Command(Game.languageLoader.getString("MENU_GAMES_OK_SK"), Command.BACK, 1);
        MenuController.sendCommand = new Command(Game.languageLoader.getString("MENU_GAMES_SEND_TXT"), Command.ITEM, 1);
        MenuController.clearCommand = new Command(Game.languageLoader.getString("ALIENSCUM08"), Command.ITEM, 1);
        MenuController.yesCommand = new Command(Game.languageLoader.getString("PUZZLESLIDER20"), Command.ITEM, 1);
        MenuController.noCommand = new Command(Game.languageLoader.getString("PUZZLESLIDER21"), Command.ITEM, 1);
        this.modeMenu.addCommand(MenuController.okCommand);
        this.modeMenu.addCommand(MenuController.exitCommand);
        this.mainMenu.addCommand(MenuController.okCommand);
        this.mainMenu.addCommand(MenuController.exitCommand);
        this.nameEntry.addCommand(MenuController.okCommand);
        this.nameEntry.addCommand(MenuController.clearCommand);
        this.settingsMenu.addCommand(MenuController.okCommand);
        this.settingsMenu.addCommand(MenuController.backCommand);
        this.languageMenu.addCommand(MenuController.okCommand);
        this.languageMenu.addCommand(MenuController.backCommand);
        this.helpMenu.addCommand(MenuController.confirmCommand);
        this.highScoresMenu.addCommand(MenuController.confirmCommand);
        // Send is offered only while the store reports sendEnabled, and clear only while it
        // reports hasScores. showHighScores and the yes and no branches apply the same rule again.
        if (Game.scoreStore.sendEnabled) {
            this.highScoresMenu.addCommand(MenuController.sendCommand);
        }
        if (Game.scoreStore.hasScores) {
            this.highScoresMenu.addCommand(MenuController.clearCommand);
        }
        this.nameBox.addCommand(MenuController.okCommand);
        this.pauseMenu.addCommand(MenuController.okCommand);
        Game.fightMenu.addCommand(MenuController.okCommand);
        Game.fightMenu.addCommand(MenuController.backCommand);
        Game.display2.addCommand(MenuController.pauseCommand);
    }

    /**
     * Delegates to the main menu, which builds its animation sprite.
     */
    public void refreshMainMenu() {
        this.mainMenu.createAnimSprite();
    }

    @Override
    public void commandAction(final Command c, final Displayable displayable) {
        // The displayable argument is not used. The branch is chosen by testing isShown on each
        // screen in this fixed order, and only the first shown screen handles the command.
        if (this.mainMenu.isShown()) {
            // Any command on the main menu first stops and closes the current MIDI player and
            // clears Game.currentMidi.
            if (Game.currentMidi != null) {
                MidiPlayer.stop(Game.currentMidi);
                Game.currentMidi.close();
                Game.currentMidi = null;
            }
            if (c == MenuController.okCommand) {
                // The selected item is compared by its localized text, not by its index, so each
                // label must be unique. For example, choosing Resume activates the fight menu,
                // calls initSlots and startNewGame, restores the saved session with
                // loadSession(true), and shows the fight menu.
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_NEWGAME_TXT"))) {
                    this.modeMenu.resetScroll();
                    this.showCanvas(this.modeMenu);
                }
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_RESUME_TXT"))) {
                    Game.fightMenu.setActive(true);
                    Game.fightMenu.initSlots();
                    Game.fightMenu.startNewGame();
                    Game.fightMenu.loadSession(true);
                    showCanvas(Game.fightMenu);
                }
                // Show help item
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_HOWTOPLAY_TXT"))) {
                    this.helpMenu.resetScroll();
                    this.showCanvas(this.helpMenu);
                }
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_HIGHSCORES_TXT"))) {
                    this.showHighScores(0);
                }
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_SETTINGS_TXT"))) {
                    this.refreshSettings();
                    this.showCanvas(this.settingsMenu);
                }
                // This item, and the exit command below, only set Game.exitRequested. BsEntry's
                // loop then ends and calls destroyApp.
                if (this.mainMenu.getItem(this.mainMenu.getSelectedIndex()).equals(Game.languageLoader.getString("ALIENSCUM06"))) {
                    Game.exitRequested = true;
                }
            } else if (c == MenuController.exitCommand) {
                Game.exitRequested = true;
            }
        }
        else if (this.modeMenu.isShown()) {
            // Story maps to mode 0, time to 1 and survival to 2. If no label matches, Game.mode
            // keeps its previous value.
            if (c == MenuController.okCommand) {
                if (this.modeMenu.getItem(this.modeMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_MODESTORY_TXT"))) {
                    Game.mode = 0;
                }
                else if (this.modeMenu.getItem(this.modeMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_MODETIME_TXT"))) {
                    Game.mode = 1;
                }
                else if (this.modeMenu.getItem(this.modeMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_MODESURVIVAL_TXT"))) {
                    Game.mode = 2;
                }
                // Game setup runs on the worker thread. This thread sleeps in 200 ms steps and
                // repaints the mode menu so the loading popup stays drawn until busy clears.
                // Unlike Resume, it calls loadSession(false) and then resetSession.
                MenuCanvas.setPopupVisible(true);
                final Task t = new Task(){
                    public void execute(final Object[] array) {
                    	Game.fightMenu.setActive(true);
                    	Game.fightMenu.initSlots();
                    	Game.fightMenu.startNewGame();
                    	Game.fightMenu.loadSession(false);
                    	Game.fightMenu.resetSession();
                    }
                };
                Game.taskQueue.enqueue(t, null);
                while (Game.taskQueue.busy) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ex6) {}
                    this.modeMenu.repaint();
                    this.modeMenu.serviceRepaints();
                }
                MenuCanvas.setPopupVisible(false);
                showCanvas(Game.fightMenu);
            }
            else if (c == MenuController.exitCommand) {
                this.showMainMenu();
            }
        }
        else if (this.nameEntry.isShown()) {
            if (c == MenuController.okCommand) {
                // The score is saved and shown only when advance() returns true. The store
                // receives the entered text together with Game.mode, and showHighScores receives
                // Game.mode as its sorting index.
                if (this.nameEntry.advance()) {
                    Game.scoreStore.saveScore(this.nameEntry.getText(), Game.mode);
                    this.showHighScores(Game.mode);
                }
            }
            else if (c == MenuController.clearCommand) {
                // The clear command removes one character.
                this.nameEntry.backspace();
            }
        }
        else if (Game.fightMenu.isShown()) {
            // Back saves the session unless the level is complete, deactivates the fight menu, and
            // returns to the main menu.
            if (c == MenuController.okCommand) {
                Game.fightMenu.advance();
            } else if (c == MenuController.backCommand) {
                // Save session before going back to the main menu
                // but not if the game has ended (level complete)
                if (!((GameScreen) Game.currentScreen).isLevelComplete()) {
                    Game.fightMenu.saveExitSession();
                }
                Game.fightMenu.setActive(false);
                this.showMainMenu();
            }
        }
        else if (this.highScoresMenu.isShown()) {
            if (c == MenuController.okCommand || c ==  MenuController.confirmCommand) {
                this.showMainMenu();
            }
            else if (c == MenuController.clearCommand) {
                this.highScoresMenu.removeCommand(MenuController.confirmCommand);
                this.highScoresMenu.removeCommand(MenuController.sendCommand);
                this.highScoresMenu.removeCommand(MenuController.clearCommand);
                this.highScoresMenu.addCommand(MenuController.yesCommand);
                this.highScoresMenu.addCommand(MenuController.noCommand);
                this.highScoresMenu.showPopup(Game.languageLoader.getString("MENU_GAMES_CLEAR_ALL_HIGHSCORESQ_TXT"));
            }
            else if (c == MenuController.yesCommand) {
                // Yes restores the normal commands, hides the popup, clears the scores and turns
                // sending off. It then redraws with sorting index -1, and showHighScores rebuilds
                // the command set from the store's updated flags.
                this.highScoresMenu.removeCommand(MenuController.yesCommand);
                this.highScoresMenu.removeCommand(MenuController.noCommand);
                this.highScoresMenu.addCommand(MenuController.confirmCommand);
                if (Game.scoreStore.sendEnabled) {
                    this.highScoresMenu.addCommand(MenuController.sendCommand);
                }
                if (Game.scoreStore.hasScores) {
                    this.highScoresMenu.addCommand(MenuController.clearCommand);
                }
                this.highScoresMenu.clearPopup();
                Game.scoreStore.clearScores();
                Game.scoreStore.setSendEnabled(false);
                this.showHighScores(-1);
            }
            else if (c == MenuController.noCommand) {
                // No restores the normal command set and hides the popup. Stored scores are left
                // unchanged.
                this.highScoresMenu.removeCommand(MenuController.yesCommand);
                this.highScoresMenu.removeCommand(MenuController.noCommand);
                this.highScoresMenu.addCommand(MenuController.confirmCommand);
                if (Game.scoreStore.sendEnabled) {
                    this.highScoresMenu.addCommand(MenuController.sendCommand);
                }
                if (Game.scoreStore.hasScores) {
                    this.highScoresMenu.addCommand(MenuController.clearCommand);
                }
                this.highScoresMenu.clearPopup();
            }
            else if (c == MenuController.sendCommand) {
                // The current score is passed to the login screen of HighscoreSender.
                HighscoreSender.showLogin(Game.scoreStore.score);
            }
        }
        else if (this.helpMenu.isShown()) {
            // Any command on the help screen returns to the main menu.
            this.showMainMenu();
        }
        else if (this.settingsMenu.isShown()) {
            if (c == MenuController.okCommand) {
                // Index 0 is always the sound item, because refreshSettings adds it first. The id
                // of the first enumerated record in the "audio" store is read. Its first byte is
                // flipped between 0 and 1, mirrored into Game.soundOn, and written back as a
                // single byte. Any store error is ignored, and refreshSettings re-reads the record
                // so the label matches what is stored.
                if (this.settingsMenu.getSelectedIndex() == 0) {
                    try {
                        final RecordStore recordStore = RecordStore.openRecordStore("audio", true);
                        final int cap = recordStore.enumerateRecords(null, null, true).nextRecordId();
                        final byte[] record = recordStore.getRecord(cap);
                        if (record[0] == 0) {
                            record[0] = 1;
                            Game.soundOn = true;
                        }
                        else {
                            record[0] = 0;
                            Game.soundOn = false;
                        }
                        recordStore.setRecord(cap, record, 0, 1);
                        recordStore.closeRecordStore();
                    }
                    catch (Exception ex) {}
                    this.refreshSettings();
                }
                else if (this.settingsMenu.getItem(this.settingsMenu.getSelectedIndex()).equals(Game.languageLoader.getString("GAMES_CHOOSELANGUAGE_TXT"))) {
                    // The language index is loaded on the worker only the first time. Back is
                    // removed during the wait so the user cannot leave while the load runs.
                    if (Game.languageLoader.languageNames == null) {
                        this.settingsMenu.removeCommand(MenuController.backCommand);
                        MenuCanvas.setPopupVisible(true);
                        final Task t = new Task(){
                            public void execute(final Object[] array) {
                                Game.languageLoader.loadLanguageIndex();
                            }
                        };
                        Game.taskQueue.enqueue(t, null);
                        while (Game.taskQueue.busy) {
                            try {
                                Thread.sleep(200L);
                            }
                            catch (Exception ex2) {}
                            this.settingsMenu.repaint();
                            this.settingsMenu.serviceRepaints();
                        }
                        MenuCanvas.setPopupVisible(false);
                        this.settingsMenu.addCommand(MenuController.backCommand);
                    }
                    // The language menu is filled only once, while it is still empty, and the
                    // current language is then preselected.
                    if (this.languageMenu.items.size() == 0) {
                        final String[] languageNames = Game.languageLoader.languageNames;
                        for (int n = 0; n < languageNames.length; ++n) {
                            this.languageMenu.addText(languageNames[n]);
                        }
                    }
                    this.languageMenu.selectItem(Game.languageLoader.languageName);
                    this.showCanvas(this.languageMenu);
                }
            }
            else {
                this.showMainMenu();
            }
        }
        else if (this.languageMenu.isShown()) {
            // Back is withheld while the worker deletes the "logintexts" store and switches to the
            // selected language. The delete error is ignored, for example when that store does not
            // exist.
            if (c == MenuController.okCommand) {
                this.languageMenu.removeCommand(MenuController.backCommand);
                MenuCanvas.setPopupVisible(true);
                final Task t = new Task(){
                    public void execute(final Object[] array) {
                        try {
                            RecordStore.deleteRecordStore("logintexts");
                        }
                        catch (Exception ex) {}
                        Game.languageLoader.setLanguage(MenuController.this.languageMenu.getItem(MenuController.this.languageMenu.getSelectedIndex()));
                    }
                };
                Game.taskQueue.enqueue(t, null);
                while (Game.taskQueue.busy) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ex3) {}
                    this.languageMenu.repaint();
                    this.languageMenu.serviceRepaints();
                }
                MenuCanvas.setPopupVisible(false);
                this.languageMenu.addCommand(MenuController.backCommand);
            }

            // This check runs for every command on the language menu, including back. After the
            // startup language prompt, which is flagged by usingFallbackLanguage, the flag is
            // cleared and the main menu opens. Otherwise control returns to a freshly labelled
            // settings menu.
            if (Game.languageLoader.usingFallbackLanguage) {
                Game.languageLoader.usingFallbackLanguage = false;
                this.showMainMenu();
            }
            else {
                this.refreshSettings();
                this.showCanvas(this.settingsMenu);
            }
        }
        else if (this.pauseMenu.isShown()) {
            // Pause-menu items are matched by label. Resume calls Game.resumeGame and shows the
            // game canvas full screen.
            if (this.pauseMenu.getItem(this.pauseMenu.getSelectedIndex()).equals(Game.languageLoader.getString("MENU_GAMES_RESUME_SK"))) {
                Game.resumeGame();
                this.showCanvas(Game.display2);
            }
            // Exit saves the session unless the level is complete, stops the game screen, and
            // returns to the main menu.
            if (this.pauseMenu.getItem(this.pauseMenu.getSelectedIndex()).equals(Game.languageLoader.getString("JAMDAT_BOWLING_020"))) {
                // Save session before exiting
                // but not if the game has ended (level complete)
                if (!((GameScreen) Game.currentScreen).isLevelComplete()) {
                    Game.fightMenu.saveExitSession();
                }
                ((GameScreen) Game.currentScreen).stop();
                this.showMainMenu();
            }
        }
        else if (Game.display2.isShown()) {
            // Any command on the game canvas, where the pause command is attached, switches to the
            // menu page and opens the pause menu.
            Game.showMenuPage();
            this.showCanvas(this.pauseMenu);
        }
    }

    /**
     * Shows the main menu in normal mode, not full screen, and makes it the current screen with no
     * previous screen.
     */
    public void showMainMenu() {
        this.mainMenu.setFullScreenMode(false);
        this.current = this.mainMenu;
        this.currentDisplayable = this.mainMenu;
        this.previousDisplayable = null;
        Game.display.setCurrent(this.mainMenu);
        // Mark 'RESUME' in the main menu when there is no session to resume
        if (!Game.fightMenu.hasSession()) {
            this.mainMenu.setMarkedIndex(1);
            // When Resume becomes marked while it is selected, the selection moves to the next
            // item.
            if (this.mainMenu.selectedIndex == 1) {
                this.mainMenu.selectNext();
            }
        }
        else {
            this.mainMenu.setMarkedIndex(-1);
        }
    }

    /**
     * Only Game.display2 is shown in full-screen mode. Any Canvas that is not a MenuCanvas raises
     * ClassCastException, which sets current to null. The old current screen becomes the previous
     * one before the new one is shown.
     */
    public void showCanvas(final Canvas currentDisplayable) {
        currentDisplayable.setFullScreenMode(currentDisplayable == Game.display2);
        try {
            this.current = (MenuCanvas)currentDisplayable;
        }
        catch (ClassCastException ex) {
            this.current = null;
        }
        this.previousDisplayable = this.currentDisplayable;
        this.currentDisplayable = currentDisplayable;
        Game.display.setCurrent(this.currentDisplayable);
    }

    /**
     * The settings items are rebuilt from the "audio" store. An empty store first gets a record
     * holding 1, meaning sound on. The label names the action to take, so a stored 0 shows "turn
     * sound on". If any store call fails, the menu is left cleared.
     */
    public void refreshSettings() {
        this.settingsMenu.clearItems();
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("audio", true);
            byte[] array;
            if (recordStore.getNumRecords() == 0) {
                array = new byte[] { 1 };
                recordStore.addRecord(array, 0, 1);
            }
            else {
                array = recordStore.enumerateRecords(null, null, true).nextRecord();
            }
            if (array[0] == 0) {
                this.settingsMenu.addItemWithImage(Game.languageLoader.getString("GAMES_TURNSOUNDON_TXT"), null);
            }
            else {
                this.settingsMenu.addItemWithImage(Game.languageLoader.getString("GAMES_TURNSOUNDOFF_TXT"), null);
            }
            this.settingsMenu.addText(Game.languageLoader.getString("GAMES_CHOOSELANGUAGE_TXT"));
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * sortingIndex is passed unchanged to getHighScores. Column widths are computed from the
     * header labels before the rows are loaded.
     */
    public void showHighScores(final int sortingIndex) {
        String[] titleItems = {
            "#",
            Game.languageLoader.getString("ACEOFSPADES14"),
            Game.languageLoader.getString("MENU_GAMES_SCORE_TXT"),
            Game.languageLoader.getString("MENU_GAMES_LEVEL_NUMBER_TXT")
        };
        // Each column starts at its header width plus 3. Any space left over is split evenly among
        // columns 1 to 3 whose width does not exceed the average, and column 0 is never widened.
        // Example: a width of 176 gives minWidth 173 and an average of 43. Widths 8, 40, 35 and 50
        // sum to 133, leaving 40 extra. Two columns qualify and each gains 20, giving 8, 60, 55
        // and 50.
        int minWidth = Display2.screenWidth - 3;
        int sum = 0;
        int[] columnWidths = new int[titleItems.length];
        int averageWidth = minWidth / titleItems.length;
        for (int i = 0; i < titleItems.length; i++) {
            columnWidths[i] = Game.smallFont.stringWidth(titleItems[i]) + 3;
            sum += columnWidths[i];
        }
        int extra = minWidth - sum;
        int n = 0;
        if (extra > 0) {
            for (int i = 1; i < titleItems.length; ++i) {
                if (averageWidth - columnWidths[i] >= 0) {
                    ++n;
                }
            }
            for (int i = 1; i < titleItems.length; ++i) {
                if (averageWidth - columnWidths[i] >= 0) {
                    // Integer division drops the remainder of extra / n, so the total can fall
                    // short of minWidth by up to n - 1 pixels.
                    columnWidths[i] += extra / n;
                }
            }
        }
        this.highScoresMenu.setColumnWidths(columnWidths);
        String[][] highScores = Game.scoreStore.getHighScores(sortingIndex);
        this.highScoresMenu.clearItems();
        // The header row is always the first row, followed by the rows in the order returned by
        // the store.
        this.highScoresMenu.addRow(titleItems);
        for (int i = 0; i < highScores.length; i++) {
            this.highScoresMenu.addRow(highScores[i]);
        }
        // All three commands are removed before being added again, so each appears only once and
        // in the same order. Confirm is always present, while send and clear depend on the store's
        // flags.
        this.highScoresMenu.removeCommand(MenuController.sendCommand);
        this.highScoresMenu.removeCommand(MenuController.clearCommand);
        this.highScoresMenu.removeCommand(MenuController.confirmCommand);
        this.highScoresMenu.addCommand(MenuController.confirmCommand);
        if (Game.scoreStore.sendEnabled) {
            this.highScoresMenu.addCommand(MenuController.sendCommand);
        }
        if (Game.scoreStore.hasScores) {
            this.highScoresMenu.addCommand(MenuController.clearCommand);
        }
        this.showCanvas(this.highScoresMenu);
    }

    /**
     * Used at startup when the fallback language is active. It loads the language index the same
     * way the settings branch does, repainting the settings menu during the wait, but it does not
     * preselect the current language.
     */
    public void showLanguageMenu() {
        if (Game.languageLoader.languageNames == null) {
            this.settingsMenu.removeCommand(MenuController.backCommand);
            MenuCanvas.setPopupVisible(true);
            final Task t = new Task(){
                public void execute(final Object[] array) {
                    Game.languageLoader.loadLanguageIndex();
                }
            };
            Game.taskQueue.enqueue(t, null);
            while (Game.taskQueue.busy) {
                try {
                    Thread.sleep(200L);
                }
                catch (Exception ex) {}
                this.settingsMenu.repaint();
                this.settingsMenu.serviceRepaints();
            }
            MenuCanvas.setPopupVisible(false);
            this.settingsMenu.addCommand(MenuController.backCommand);
        }
        if (this.languageMenu.items.size() == 0) {
            final String[] languageNames = Game.languageLoader.languageNames;
            for (int i = 0; i < languageNames.length; ++i) {
                this.languageMenu.addText(languageNames[i]);
            }
        }
        this.showCanvas(this.languageMenu);
    }

}
