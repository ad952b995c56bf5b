package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Loads the language index and the string table of one language from the text resources under
 * /language. The chosen language is kept as a single "label,file" record in the record store.
 */
public class LanguageLoader {
    public String recordStoreName = "fightersLanguage";

    public boolean usingFallbackLanguage = false;
    public boolean loaded = false;

    // Storage for the entries
    public String languageNames[] = null;
    public String localeCodes[] = null;
    public String languageFiles[] = null;
    public Hashtable strings = new Hashtable();

    /* Tags for language entries and language files */
    public String languageOpenTag = "<language>";
    public String languageCloseTag = "</language>";
    public String fileOpenTag = "< file>";
    public String fileCloseTag = "< /file>";
    public String languageCode;
    public String languageName;
    public Vector entryNames;
    public Vector entryLocales;
    public Vector entryFiles;

    public LanguageLoader() {
        // Registered before any language is applied, because applying one rebuilds the menus and
        // screens that Game holds.
        Game.languageLoader = this;

        byte[] buffer = new byte[64];
        String record;
        int index;

        entryNames = new Vector();
        entryLocales = new Vector();
        entryFiles = new Vector();

        try {
            // Open up the record store
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration rse = rs.enumerateRecords(null, null, false);
            boolean languageLoaded = false;

            // Read the stored record, if any
            if (rse.hasNextElement()) {
                // Retrieve and decode the string
                rs.getRecord(rse.nextRecordId(), buffer, 0);
                rs.closeRecordStore();
                // A stored record must fit in the 64-byte buffer. The text before the first comma
                // is the language label and the rest is the file name.
                record = new String(buffer, "UTF-8");

                // split the string into the two peices
                index = record.indexOf(",");
                if (index >= 0) {

                    languageLoaded = applyLanguage(record.substring(0, index), record.substring(index + 1, record.indexOf(0)));
                } else {
                    // A record with no comma ends construction here, and loaded stays false.
                    return;
                }
            } else {
                rs.closeRecordStore();
            }
            // If no stored language was applied, search the locales for one that matches the
            // System locale

            if (!languageLoaded) {

                // The index is built only on this path. setLanguage reads languageNames and needs
                // it built first.
                loadLanguageIndex();

                // Query for the microdition.locale system properties
                String locale = System.getProperty("microedition.locale");
                // Check each locale for a match
                for (index = 0; index < localeCodes.length; index++) {
                    if (localeCodes[index].equals(locale)) {
                        break;
                    }
                }
                // Apply the language based on what was found.

                // If no language was found for the system locale, then 
                // apply the first language in the list.
                if (index == localeCodes.length) {
                    // With no locale match the loop leaves index equal to the array length, so the
                    // first listed language is used. An empty index makes languageNames[0] throw;
                    // the catch below absorbs that and loaded is still set.
                    applyLanguage(languageNames[0], languageFiles[0]);
                    usingFallbackLanguage = true;
                } // Else apply the found language
                else {
                    applyLanguage(languageNames[index], languageFiles[index]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loaded = true;

    }

    /**
     * Builds the index-aligned arrays languageNames, localeCodes and languageFiles from
     * language.txt and the files it lists. It runs once: later calls find languageNames set, and
     * the entry vectors are null afterwards.
     */
    public void loadLanguageIndex() {
        String file;
        String entries;

        // Read the indexed file (ie language.txt)
        if (languageNames == null) {
            entries = DataLoader.readTextResource("/language/language.txt");

            // while there are more
            while (entries.length() > 0) {
                // get the entry name
                file = extractBlock(entries, fileOpenTag);

                // load the local and default names for it.
                parseEntries(DataLoader.readTextResource("/language/" + file, "UTF-8"), file);

                // move the remaining string past that entry
                entries = skipPastBlock(entries, fileOpenTag);
            }

            // Create the arrays to hold the information
            // based on the length of the entry vectors
            languageNames = new String[entryNames.size()];
            localeCodes = new String[languageNames.length];
            languageFiles = new String[languageNames.length];

            // Copy the arrays
            for (int i = 0; i < languageNames.length; i++) {
                languageNames[i] = (String) entryNames.elementAt(i);
                localeCodes[i] = (String) entryLocales.elementAt(i);
                languageFiles[i] = (String) entryFiles.elementAt(i);
            }

            // Remove all elements from the entry vectors & dispose of them
            entryNames.removeAllElements();
            entryNames = null;
            entryLocales.removeAllElements();
            entryLocales = null;
            entryFiles.removeAllElements();
            entryFiles = null;
        }
    }

    /**
     * Each <language> block adds one element to each of the three vectors, which keeps them the
     * same length. Every language in one file shares that file name.
     */
    public void parseEntries(String raw, String file) {
        while (raw.length() > 0) {
            // Add the default name to the list
            entryNames.addElement(getEntryLabel(extractBlock(raw, languageOpenTag)));

            // Add the locale code to the list
            entryLocales.addElement(getEntryName(extractBlock(raw, languageOpenTag)));

            // Add the file name to the list
            entryFiles.addElement(file);

            raw = skipPastBlock(raw, languageOpenTag);
        }
    }

    /**
     * Accepts a string representing the language name, to reference it
     * to the original text resource.
     *
     * @param language <code>java.lang.String</code>
     *                 the string representing the language name.
     */
    public boolean setLanguage(String language) {
        int index;
        // This is a reference comparison, so only the string object last applied returns early. An
        // equal but distinct string goes through the full reload.
        if (language == languageName) {
            return true;
        }
        for (index = 0; index < languageNames.length; index++) {
            if (languageNames[index].equals(language)) {
                break;
            }
        }

        // An unknown label is rejected and the current strings stay as they are.
        if (index == languageNames.length) {
            return false;
        } else {
            return applyLanguage(language, languageFiles[index]);
        }
    }

    /**
     * Loads the strings of a language from its file and stores the choice
     *
     * @param language <code>java.lang.String</code>
     *                 the language as labeled on the language.txt
     * @param fileName <code>java.lang.String</code>
     *                 the file to open
     */
    public boolean applyLanguage(String language, String fileName) {
        int index;
        String raw = DataLoader.readTextResource("/language/" + fileName, "UTF-8");

        String languageEntry = extractBlock(raw, languageOpenTag);

        // Search for the language
        while (!getEntryLabel(languageEntry).equals(language)) {
            // If no language found, bail
            if (raw == "") {
                return false;
            } else {
                raw = skipPastBlock(raw, languageOpenTag);
                languageEntry = extractBlock(raw, languageOpenTag);
            }
        }
        // An empty label matches the empty block extracted from "" and would leave the loop with
        // nothing to apply.
        if (raw == "") {
            return false;
        }

        // Store the language name & code
        languageCode = languageEntry.trim().substring(0, 5);
        languageName = getEntryLabel(languageEntry);

        // check the size flag to choose the fonts
        index = parseSizeFlag(raw);
        if (index != -1) {
            Game.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Game.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            Game.mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            Game.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Game.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            Game.mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        // Clear all language entries
        strings.clear();

        // The header text before the first '<' is skipped. Each pass stores one <key>value</key>
        // pair, and a repeated key keeps its last value.
        while (languageEntry.indexOf("<") != -1) {
            index = parseEntry(languageEntry);
            languageEntry = languageEntry.substring(index);
        }
        // recalc any dependant things:
        Game.menuController.buildMenus();
        Game.fightMenu.loadTitles();
        Game.currentScreen.start();
        // Now, store the changes
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration rse = rs.enumerateRecords(null, null, false);

            // Erase the old entry
            while (rse.hasNextElement()) {
                rs.deleteRecord(rse.nextRecordId());
            }

            // Create the string
            String record = language + "," + fileName;

            // Store the string
            rs.addRecord(record.getBytes("UTF-8"), 0, record.getBytes("UTF-8").length);

            // Close the record store
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Returns the text between the given opening tag and its closing tag
    private String extractBlock(String block, String tag) {
        int start = block.indexOf(tag);
        // The closing tag is made by inserting '/' and dropping the last character: "<language>"
        // gives "</language" and "< file>" gives "</ file".
        int end = block.indexOf(tag.substring(0, 1) + "/" + tag.substring(1, tag.length() - 1));

        if (start < 0 || end < 0) {
            return "";
        } else {
            return block.substring(start + tag.length(), end);
        }
    }

    // Stores the first tagged entry of the block and returns the index just past it
    private int parseEntry(String block) {
        int start = block.indexOf("<");
        int end = block.indexOf(">");
        String tag = block.substring(start + 1, end);
        // The value runs to the first "</", so a value cannot contain "</" or a nested tag.
        String data = block.substring(end + 1, block.indexOf("</"));
        strings.put(tag, data);
        // "</" is 2 characters, plus the tag, plus '>'. For "<a>hi</a>rest", indexOf("</") is 5,
        // so 5 + 1 + 3 = 9 and "rest" remains.
        return block.indexOf("</") + tag.length() + 3;
    }

    public String getString(String key) {
        String result = (String) strings.get(key);
        // A missing key yields "missing" instead of null, so callers always get text to draw.
        if (result == null) {
            System.out.println("Fatal Error!: " + key + " missing!");
            result = "missing";
        }
        return result.replace('\r', ' ');
    }

    // Strips away the first block, returning the text from the next opening tag on
    private String skipPastBlock(String block, String tag) {

        // Looks for the next opening tag only after the first closing tag, so the first block is
        // dropped whole.
        int start = block.indexOf(tag, block.indexOf(tag.substring(0, 1) + "/" + tag.substring(1, tag.length() - 1)) + (tag.substring(0, 1) + "/" + tag.substring(1, tag.length() - 1)).length());
        if (start == -1) {
            return "";
        } else {
            return block.substring(start, block.length());
        }
    }

    public String getEntryName(String label) {
        return label.substring(0, label.indexOf(",")).trim();
    }

    /**
     * "en-US, English, 1<..." and "en-US, English<..." both give "English".
     */
    public String getEntryLabel(String label) {
        int end = label.indexOf("<");
        int comma = label.indexOf(",", label.indexOf(",") + 1);

        // The label ends at the first tag or the second comma, whichever exists and comes first
        if (end < 0 && comma < 0) {
            return "";
        } else if (end < 0 || (comma >= 0 && comma < end)) {
            end = comma;
        }
        return label.substring(label.indexOf(",") + 1, end).trim();
    }

    public int parseSizeFlag(String block) {
        // Starts at index 1 so a leading '<' of the block itself is skipped.
        int start = block.indexOf("<", 1);
        int comma = block.indexOf(",", block.indexOf(",") + 1);
        if (comma >= 0 && comma < start) {
            return Integer.parseInt(block.substring(comma + 1, start).trim());
        } else {
            return -1;
        }
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
