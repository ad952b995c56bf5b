package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Class MenuCanvas
 * Implements a customized canvas for the menu systems
 */
public class MenuCanvas extends Canvas implements Task {
    /** Title of this menu */
    public String title;
    /** Subtitle of this menu */
    public String subtitle;
    /** Image for this menu */
    public Image icon;
    /** List of items in this menu */
    public Vector items = new Vector();
    /** List of word wrapped lines in the popup */
    public Vector wrappedLines = new Vector();
    /** Image for the item selection bullet */
    public Image bulletImage;
    /** Image for the scroll down indicator */
    public Image downScrollImage;
    /** Image for scroll up indicator */
    public Image upScrollImage;

    /** True if this is a list menu, false for text menu */
    public boolean listMode;

    /** True if this menu has more items off the screen below it */
    public boolean canScrollDown;
    /** True if this menu has more items off the screen above it */
    public boolean canScrollUp;

    /** Whether the menu currently displays a popup or not */
    public static boolean popupVisible = false;

    /** Index of the selection in the list */
    public int selectedIndex = 0;
    /** Index of the item in the list to be marked */
    public int markedIndex = -1;
    /** Height of the header bar above the list */
    public int headerHeight = 17;
    /** Height of the footer bar below the list */
    public int footerHeight = 13;
    /** Y coordinate of the bullet for the selection */
    public int cursorY;
    /** X coordinate of the bullet for the selection */
    public int bulletX;
    /** X coordinate of items */
    public int textX;
    /** Y coordinate of this first item */
    public int topY;
    /** Gap between lines in pixels */
    public int lineGap;
    /** Height of one item in pixels */
    public int itemHeight;
    /** Y coordinate of the subtitle */
    public int subtitleY;
    /** X coordinate of the title */
    public int titleX;
    /** Y coordinate of the title */
    public int titleY;
    /** X coordinate of the icon */
    public int iconX;
    /** Y coordinate of the icon */
    public int iconY;
    /** How many pixels to offset the selection bullet */
    public int bulletOffsetY;
    /** X coordinate of the scroll indicators */
    public int scrollArrowX;
    /** Y coordinate of down scroll indicator */
    public int downScrollY;
    /** Y coordinate of up scroll indicator */
    public int upScrollY;

    /** Height of one line in the popup */
    public int popupLineHeight;
    /** Number of columns in a table menu */
    public int columnCount;
    /** The width of the popup text itself */
    public int popupTextWidth;
    /** The Height of the popup text itself */
    public int popupContentHeight;
    /** Width of the popup including border */
    public int popupBoxWidth;
    /** Height of the popup including border */
    public int popupBoxHeight;
    /** Radius of rounded corners of popup box */
    public int popupCornerRadius;
    /** X coordinate of popup text */
    public int popupTextX;
    /** Y coordinate of popup text */
    public int popupTextY;
    /** X coordinate of popup box */
    public int popupBoxX;
    /** Y coordinate of popup box */
    public int popupBoxY;
    /** Number of pixels to offset the menu (mainly for overlong menus) */
    public int scrollOffset;
    /** Total height of the content area */
    public int contentHeight;
    /** Lowest y coordinate the cursor may take before the menu scrolls */
    public int maxScrollOffset;

    /** Array containing widths of columns in a table menu */
    public int[] columnWidths = null;
    /** Frame sequence of the animation sprite */
    public int[] frameSequence;
    /** CommandListener for this menu */
    public CommandListener commandListener;
    /** True to use the smaller header and footer layout */
    public boolean compact = false;
    /** Whether the user is currently holding the up key down */
    public boolean repeatingScrollKey;
    /** Whether the user is currently holding the down key down */
    public boolean repeatingSelectKey;
    /** Time that the current key press occurred at */
    public long keyPressTime;
    /** Time of the next time the key press will repeat */
    public long nextRepeatTime;
    /** Time the user needs to hold a key before it repeats */
    public long repeatDelay = 700;
    /** Time in milliseconds between key repeats while a key is held */
    public long repeatInterval = 150;
    /** Time at which the animation advances to its next frame */
    public long nextFrameTime;
    /** Time in milliseconds between animation frames */
    public long frameInterval = 250;

    /** Animation sprite */
    public Sprite sprite;

    /**
     * Constructs a new MenuCanvas with the specified title, mode, and listener
     * @param title <code>String</code> The title for the menu on menu canvas
     * @param listMode <code>boolean</code> true if menu will operate in list mode, false for text mode
     * @param commandListener <code>CommandListener</code> CommandListener for this menu
     */
    public MenuCanvas(String title, boolean listMode, CommandListener commandListener) {
        // Images are not loaded here. execute must run before reset, which reads the bullet
        // and scroll image sizes.
        this.title = title;
        this.listMode = listMode;
        this.commandListener = commandListener;
        this.setFullScreenMode(false);
    }

    /** Loads the bullet and scroll indicator images */
    public void execute(Object[] args) {
        // A failed load is swallowed and leaves the image null. reset and paint then
        // dereference it.
        try {
            bulletImage = Game.taskQueue.loadCachedImage("/menu/bullet.png", "bullet.png");
            upScrollImage = Game.taskQueue.loadCachedImage("/menu/upScroll.png", "scrollUp.png");
            downScrollImage = Game.taskQueue.loadCachedImage("/menu/downScroll.png", "scrollDown.png");
        } catch (Exception e) {
        }
    }

    /** Creates the animated sprite shown in the header */
    public void createAnimSprite() {
        // Frames 0-4 form one set of five. paint shifts the whole sequence by 5 after each full
        // pass, and shifts it back by 10 once it starts at 10. The sheet therefore needs at least
        // 15 frames of 32x32.
        int[] frameSequence = {0, 1, 0, 1, 0, 1, 0, 2, 3, 2, 3, 0, 1, 2, 3, 0, 1, 0, 1, 2, 4, 2, 0, 1};
        try {
            sprite = new Sprite(Game.taskQueue.loadCachedImage("/menu/mainAnim.png", "/menu/mainAnim.png"), 32, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sprite.setPosition(Display2.screenWidth - 3, headerHeight + 6);
        // The field shares this array, so paint's in-place shifts change the sequence the sprite
        // is handed again.
        this.frameSequence = frameSequence;
        sprite.setFrameSequence(frameSequence);
        sprite.setTransform(Sprite.TRANS_MIRROR);
    }

    /**
     * Called when the user transitions to the MenuCanvas to reset the
     * key repeat variables.
     */
    public void showNotify() {

        repeatingScrollKey = false;
        repeatingSelectKey = false;
        keyPressTime = 0;
        nextRepeatTime = 0;
    }

    /**
     * Computes the area offsets for screen spacing
     */
    public void reset() {
        // Derived positions come from the current Game.smallFont and image sizes. Rerun this after
        // either changes.
        int bulletOffsetX = 5;  // the offset for the bullet in any menu for the x coordinate

        int iOffset;
        int documentOffset;

        // offset of the title and of the first item below the header bar
        iOffset = 0;
        documentOffset = 3;

        // Reduce the description and bottom bar.
        if (compact) {
            // Compact mode shrinks the bars and moves the title and first item closer to them.
            headerHeight = 15;
            footerHeight = 8;
            iOffset = 2;
            documentOffset = 1;
        }

        // Layout the title
        titleX = 2;
        // The title is drawn with a BOTTOM anchor, so this puts its bottom edge on the header
        // line.
        titleY = headerHeight + iOffset;

        // Position the subtitle
        subtitleY = Display2.screenHeight + 2;

        // Reset the icon positions
        iconX = Display2.screenWidth;
        // The icon is drawn with a RIGHT | BOTTOM anchor, so this is the lower right corner.
        iconY = Display2.screenHeight;

        // Get the height of one item text and derive other coordinates from there
        itemHeight = Game.smallFont.getHeight();
        bulletX = bulletOffsetX;
        // Centres the bullet on a line, e.g. font height 14 and bullet height 6 give 4.
        bulletOffsetY = (itemHeight - bulletImage.getHeight()) / 2;
        textX = bulletOffsetX + bulletImage.getWidth() + 2;
        topY = headerHeight + documentOffset;
        lineGap = 2;
        cursorY = topY + (itemHeight + lineGap) * selectedIndex;

        // Set the scroll offset to zero as this is a new menu
        scrollOffset = 0;

        // Initialize the height of the content area
        contentHeight = 0;

        // Calculate the Max value for the scroll & set the scroll arrows
        maxScrollOffset = Display2.screenHeight - headerHeight - itemHeight;
        scrollArrowX = Display2.screenWidth - upScrollImage.getWidth() - 2;
        upScrollY = headerHeight - upScrollImage.getHeight() - 2;
        downScrollY = Display2.screenHeight - footerHeight + 2;
    }

    /**
     * Returns the index of the currently selected item
     * @return <code>int</code> The index of the currently selected item
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the item at the given index
     * @return <code>String</code> The item at the given index
     */
    public String getItem(int index) {
        return (String) items.elementAt(index);
    }

    /**
     * Adds an item to this menu
     * @param item <code>String</code> The item to add to the menu
     */
    public void addItemWithImage(String item, Image image) {
        // The image is ignored and only the text is added.
        addText(item);
    }

    /**
     * Adds an item to this menu
     * @param item <code>String</code> The item to add to the menu
     */
    public void addText(String item) {
        int i;
        if (listMode) {
            items.addElement(item);
            contentHeight += lineGap + itemHeight;
        } else {
            // In text mode each '\n' starts a new line, and every piece is wrapped separately.
            while ((i = item.indexOf("\n")) != -1) {
                String thisItem = item.substring(0, i);
                item = item.substring(i + 1, item.length());
                wrapAndAddLine(thisItem);
            }
            wrapAndAddLine(item);
        }
        if (scrollOffset + topY + contentHeight > maxScrollOffset + itemHeight) {
            canScrollDown = true;
        }
    }

    /**
     * Breaks a line of text into word wrapped items of this menu
     * @param item <code>String</code> The text to add to the menu
     */
    private void wrapAndAddLine(String item) {
        int length;
        int count;
        int lastSpace = 0;
        // The same margin is kept on both sides: textX on the left and textX on the right.
        int maxWidth = Display2.screenWidth - textX - textX;
        while (Game.smallFont.stringWidth(item) > maxWidth) {
            length = 0;
            lastSpace = 0;
            count = 0;
            while (length < maxWidth) {
                if (item.charAt(count) == ' ') {
                    lastSpace = count;
                }
                length += Game.smallFont.charWidth(item.charAt(count++));
            }
            // A space at index 0 counts as no space. Without one the line ends before the character
            // that reached the width, and that character starts the next line.
            if (lastSpace == 0) {
                lastSpace = Math.max(count - 1, 1);
            }
            contentHeight += lineGap + itemHeight;
            items.addElement(item.substring(0, lastSpace));
            // The space the line broke at is dropped from the next line.
            item = item.substring(item.charAt(lastSpace) == ' ' ? lastSpace + 1 : lastSpace, item.length());
        }
        items.addElement(item);
        contentHeight += lineGap + itemHeight;
    }

    /**
     * Adds a row of <code>String</code> elements to this menu
     * @param row <code>String[]</code> The Objects to add to the menu
     */
    public void addRow(String[] row) {
        // Table rows must be String[] with at least columnCount cells, because paint casts and
        // indexes them that way.
        items.addElement(row);
    }

    /**
     * Sets the column widths of the cells when using table mode
     * @param widths <code>int[]</code> An array of <code>int</code>s specifying the widths of each column
     */
    public void setColumnWidths(int[] widths) {
        this.columnWidths = widths;
        this.columnCount = widths.length;

        // Tables have no bullet, so cells start near the left edge.
        this.textX = 3;
    }

    /**
     * Removes all items from this menu
     */
    public void clearItems() {
        // selectedIndex and markedIndex are kept.
        items.removeAllElements();
        contentHeight = 0;
        scrollOffset = 0;
    }

    /**
     * Marks an item at a specified index
     * @param index <code>int</code> The index of the item to marker
     */
    public void setMarkedIndex(int index) {
        markedIndex = index;
    }

    /**
     * Switches to a item already added in this menu
     * @param item <code>String</code> The item to switch to
     */
    public void selectItem(String item) {
        // With no match, selectedIndex stays unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (item.equals(items.elementAt(i))) {
                selectedIndex = i;
                break;
            }
        }
        clampScroll();
    }

    /**
     * Resets the scrolling to original position
     */
    public void resetScroll() {
        // reset the keys.
        repeatingScrollKey = false;
        repeatingSelectKey = false;
        keyPressTime = 0;
        nextRepeatTime = 0;
        scrollOffset = 0;
        // Back at the top, nothing lies above, so only the down arrow can apply.
        if (scrollOffset + topY + contentHeight > maxScrollOffset + itemHeight) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        canScrollUp = false;
    }

    /** 
     * Called when a key is pressed.
     *
     * @param keyCode <code>int</code> The code of the key pressed
     */
    public void keyPressed(int keyCode) {
        // check if it is a key that needs repeating (-2 is down, -1 is up)
        if (keyCode == Canvas.KEY_NUM8
                || keyCode == Canvas.KEY_NUM2
                || keyCode == -2
                || keyCode == -1) {
            // if so, set the time
            keyPressTime = System.currentTimeMillis();
        }

        // if menu was a listbox
        if (listMode) {
            // In list mode the down keys drive repeatingSelectKey and the up keys drive
            // repeatingScrollKey, which matches updateRepeat.
            switch (keyCode) {
                case Canvas.KEY_NUM8:
                case -2:
                    repeatingSelectKey = true;
                    selectNext();
                    break;

                case Canvas.KEY_NUM2:
                case -1:
                    repeatingScrollKey = true;
                    selectPrevious();
                    break;
            }
        } //  menu is a scrollable text.
        else {
            if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                if (canScrollDown == true) {
                    repeatingSelectKey = true;
                    // A negative scrollOffset moves the text up by one line per press.
                    scrollOffset -= itemHeight + lineGap;
                }
            }
            if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                if (canScrollUp == true) {
                    scrollOffset += itemHeight + lineGap;
                    repeatingScrollKey = true;
                }
            }
        }

        // assist the select key bindings by telling our command listener to call
        // the item selected
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            // Fire and 5 both act as the OK command, so commandListener must be set.
            commandListener.commandAction(MenuController.okCommand, this);
        }

        // update whether more content lies below or above the screen
        if (scrollOffset + topY + contentHeight > maxScrollOffset + itemHeight) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }
        // Any negative offset means lines are hidden above the header.
        if (scrollOffset < 0) {
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode <code>int</code> The code of the key released
     */
    public void keyReleased(int keyCode) {
        // set keys so they don't repeat anymore.
        repeatingSelectKey = false;
        repeatingScrollKey = false;
        // Clear the key pressed time stamp
        keyPressTime = 0;
        nextRepeatTime = 0;
    }

    /**
     * Repeats held scroll keys and repaints the menu
     */
    public void updateRepeat() {
        // if a key is being held down, and repeat delay has passed..

        if ((repeatingSelectKey || repeatingScrollKey)
                && keyPressTime != 0
                && System.currentTimeMillis() - keyPressTime > repeatDelay) {

            if (nextRepeatTime == 0) {
                // The seed makes the first repeat fire as soon as repeatDelay, 700 ms, has passed.
                nextRepeatTime = System.currentTimeMillis();
            }
            // is the time ready to use another repeat?
            if (System.currentTimeMillis() >= nextRepeatTime) {
                // Later repeats come repeatInterval, 150 ms by default, apart.
                nextRepeatTime = System.currentTimeMillis() + repeatInterval;

                if (listMode) {
                    // down key held: select the next item
                    if (repeatingSelectKey) {
                        selectNext();
                        // up key held: select the previous item
                    } else if (repeatingScrollKey) {
                        selectPrevious();
                    }
                } //  menu is a scrollable text.
                else {
                    if (repeatingSelectKey && canScrollDown == true) {
                        scrollOffset -= itemHeight + lineGap;
                    }
                    if (repeatingScrollKey && canScrollUp == true) {
                        scrollOffset += itemHeight + lineGap;
                    }
                }

                // update whether more content lies below or above the screen
                if (scrollOffset + topY + contentHeight > maxScrollOffset + itemHeight) {
                    canScrollDown = true;
                } else {
                    canScrollDown = false;
                }
                if (scrollOffset < 0) {
                    canScrollUp = true;
                } else {
                    canScrollUp = false;
                }

            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Shows the popup
     * @param text <code>String</code> The text to be shown in the popup
     */
    public void showPopup(String text) {
        // Null text leaves the popup empty, and paint skips an empty wrappedLines.
        wrappedLines.removeAllElements();

        if (text == null) {
            return;
        }

        // For example, a display width of 176 and a widest line of 100 give a text width of 112,
        // text x 88 - 56 = 32, box width 116 and box x 30.
        this.popupTextWidth = layoutPopupText(text) + 12; // add some padding

        this.popupLineHeight = Game.smallFont.getHeight() + 2;
        this.popupContentHeight = wrappedLines.size() * this.popupLineHeight;
        this.popupBoxWidth = this.popupTextWidth + 4;
        this.popupBoxHeight = this.popupContentHeight + 4;
        this.popupCornerRadius = 4;
        this.popupTextX = (Display2.screenWidth >> 1) - (this.popupTextWidth >> 1);
        // Centres the text block vertically; popupLineHeight is the font height plus 2 per line.
        this.popupTextY = (Display2.screenHeight >> 1) - (this.popupContentHeight >> 1);
        this.popupBoxX = (Display2.screenWidth >> 1) - (this.popupBoxWidth >> 1);
        this.popupBoxY = (Display2.screenHeight >> 1) - (this.popupBoxHeight >> 1);
    }

    /**
     * Clears the popup
     */
    public void clearPopup() {
        wrappedLines.removeAllElements();
    }

    /**
     * Divides the text into wrapped lines in the array wrappedlines
     * @param text <code>String</code> The text to be shown in the popup
     * @return <code>int</code> The width of the widest line
     */
    private int layoutPopupText(String text) {
        int currentWidth = 0;
        int maxWidth = 0;
        // Popup lines are at most 20 pixels narrower than the display.
        int maxSize = Display2.screenWidth - 20; //margin
        int lastSpace = 0;
        int count;

        while (Game.smallFont.stringWidth(text) > maxSize) {
            currentWidth = 0;
            lastSpace = 0;
            count = 0;
            while (currentWidth < maxSize) {
                if (text.charAt(count) == ' ') {
                    lastSpace = count;
                }
                currentWidth += Game.smallFont.charWidth(text.charAt(count++));
            }
            // Without a space the line ends before the character that reached the width, and that
            // character starts the next line.
            if (lastSpace == 0) {
                lastSpace = Math.max(count - 1, 1);
            }
            String thisLine = text.substring(0, lastSpace);
            text = text.substring(text.charAt(lastSpace) == ' ' ? lastSpace + 1 : lastSpace, text.length());
            if (Game.smallFont.stringWidth(thisLine) > maxWidth) {
                maxWidth = Game.smallFont.stringWidth(thisLine);
            }
            wrappedLines.addElement(thisLine);
        }
        wrappedLines.addElement(text);
        // maxWidth stays 0 only when no wrap happened, so the single line gives the width.
        if (maxWidth == 0) {
            maxWidth = Game.smallFont.stringWidth(text);
        }
        return maxWidth;
    }

    /**
     * Sets the visibility of the popup and of the overlay.
     */
    public static void setPopupVisible(boolean visible) {
        // popupVisible is static and so shared by every menu. The overlay is toggled together with
        // it.
        popupVisible = visible;
        Game.overlay.setActive(visible);
    }

    /**
     * Draw this canvas on the screen.
     *
     * @param g <code>Graphics</ code>
     * that provides for the drawing of this menu
     */
    public void paint(Graphics g) {
        // fill the background
        g.setColor(Game.colorBlue);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

        // draw the selection bullet
        if (listMode) {
            g.drawImage(bulletImage, bulletX, cursorY + bulletOffsetY, Graphics.LEFT | Graphics.TOP);
        }

        // draw the animation
        if (sprite != null) {
            sprite.paint(g);
            // Frames advance only when painted, at most once per frameInterval.
            if (nextFrameTime < System.currentTimeMillis()) {
                // We are past the update, stay on top of things.
                nextFrameTime = System.currentTimeMillis() + frameInterval;
                sprite.nextFrame();

                // end position
                if (sprite.getFrame() == 0) {
                    int loops = frameSequence.length;
                    int backPedal = 5;
                    if (frameSequence[0] == 10) {
                        backPedal = -10;
                    }
                    for (int i = 0; i < loops; i++) {
                        frameSequence[i] += backPedal;
                    }
                    sprite.setFrameSequence(frameSequence);
                }
            }
        }

        g.setFont(Game.smallFont);

        // loop through the items in the arraylist and display each one.
        int x;
        for (int i = 0, m = items.size(); i < m; i++) {
            g.setColor(Game.colorWhite);
            // test if it's a text menu or table menu (which would have column widths if it is)
            if (columnWidths == null) {
                // Only text menus highlight the marked item; table rows are not highlighted.
                if (i == markedIndex) {
                    g.setColor(Game.colorRed);
                }
                g.drawString((String) items.elementAt(i), textX, scrollOffset + topY + (itemHeight + lineGap) * i, Graphics.LEFT | Graphics.TOP);
            } // displaying a table
            else {
                x = textX;
                for (int j = 0; j < columnCount; j++) {
                    g.drawString(((String[]) items.elementAt(i))[j], x, scrollOffset + topY + (itemHeight + lineGap) * i, Graphics.LEFT | Graphics.TOP);
                    x += columnWidths[j];
                }
            }
        }

        // fill the header anf footer bars
        g.setColor(Game.colorDarkBlue);
        g.fillRect(0, 0, Display2.screenWidth, headerHeight);
        g.fillRect(0, Display2.screenHeight - footerHeight, Display2.screenWidth, footerHeight);

        // draw the header and footer lines
        g.setColor(Game.colorNavy);
        g.drawLine(0, headerHeight, Display2.screenWidth, headerHeight);
        g.drawLine(0, Display2.screenHeight - footerHeight, Display2.screenWidth, Display2.screenHeight - footerHeight);

        // draw the title text
        g.setColor(Game.colorBlack);
        g.setFont(Game.titleFont);
        g.drawString(title, titleX, titleY, Graphics.LEFT | Graphics.BOTTOM);

        // draw the subtitle text
        if (subtitle != null) {
            g.drawString(subtitle, titleX, subtitleY, Graphics.LEFT | Graphics.BOTTOM);
        }

        // draw the scrolling arrows
        if (canScrollDown) {
            g.drawImage(downScrollImage, scrollArrowX, downScrollY, Graphics.LEFT | Graphics.TOP);
        }
        if (canScrollUp) {
            g.drawImage(upScrollImage, scrollArrowX, upScrollY, Graphics.LEFT | Graphics.TOP);
        }

        // draw the icon
        if (icon != null) {
            g.drawImage(icon, iconX, iconY, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (popupVisible) {
            Game.overlay.paint(g);
        }
        // The popup is drawn whenever lines are present, independent of popupVisible, and drawn
        // last so it stays on top.
        if (wrappedLines.size() != 0) {
            g.setColor(Game.colorGray);
            // The shadow is drawn first, one pixel down and right, so the box covers all but its
            // lower right edge.
            g.drawRoundRect(popupBoxX + 1, popupBoxY + 1, popupBoxWidth, popupBoxHeight, popupCornerRadius, popupCornerRadius);
            g.setColor(Game.colorDarkBlue);
            g.fillRoundRect(popupBoxX, popupBoxY, popupBoxWidth, popupBoxHeight, popupCornerRadius, popupCornerRadius);
            g.setColor(Game.colorBlue);
            g.fillRoundRect(popupTextX, popupTextY, popupTextWidth, popupContentHeight, popupCornerRadius, popupCornerRadius);
            // reuse thisLine
            String thisLine;
            // draw the text
            g.setColor(Game.colorWhite);
            g.setFont(Game.smallFont);
            for (int i = 0; i < wrappedLines.size(); i++) {
                thisLine = (String) wrappedLines.elementAt(i);
                g.drawString(thisLine, Display2.screenWidth >> 1, popupTextY + 2 + i * popupLineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Selects the next item in the list
     */
    public void selectNext() {
        selectedIndex++;
        // Wraps from the last item to the first.
        if (selectedIndex > (items.size() - 1)) {
            selectedIndex = 0;
        }
        // The marked item is never selected; the search moves on past it while another item is
        // left.
        if (selectedIndex == markedIndex && items.size() > 1) {
            selectNext();
        }
        clampScroll();
    }

    /**
     * Selects the previous item in the list
     */
    private void selectPrevious() {
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = items.size() - 1;
        }
        if (selectedIndex == markedIndex && items.size() > 1) {
            selectPrevious();
        }
        clampScroll();
    }

    /**
     * Clamps the y coordinate of the cursor and modifies the scroll offset to keep the cursor on screen
     */
    private void clampScroll() {
        // Scrolls in whole line steps until the cursor lies between topY and maxScrollOffset.
        cursorY = scrollOffset + topY + (itemHeight + lineGap) * selectedIndex;
        while (cursorY > maxScrollOffset) { // scroll the page up until the cursor is above the bottom
            scrollOffset -= itemHeight + lineGap;
            cursorY = scrollOffset + topY + (itemHeight + lineGap) * selectedIndex;
        }
        while (cursorY < topY) { // scroll the page down until the cursor is below the header
            scrollOffset += itemHeight + lineGap;
            cursorY = scrollOffset + topY + (itemHeight + lineGap) * selectedIndex;
        }
    }
}
