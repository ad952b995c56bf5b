/*
 * Canvas for picking a three-character name from a 9-column grid of letters and digits. layout
 * must run before the first paint, since it sets the cursor, grid size and box geometry that paint
 * and the move methods read. Keys move the cursor with wrapping or send fire to
 * Game.menuController; advance and backspace step the slot index between 0 and 2, and getText
 * returns all three characters, blanks included.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class NameEntryForm extends Canvas{

    // Name entry screen UI state.
    public String[] chars;
    public StringBuffer text;
    public String title = null;

    public int rows, cols, cursorCol, cursorRow, originX, originY;
    public int charWidth, rowHeight, charCount, centerX, boxY, boxWidth, boxHeight, boxX;
    public int prevCol = 0, prevRow = 0; // Used to erase the old cursor.
    public boolean needsRedraw; // Whether a key was pushed this frame.

    public int textPos = 0;

    public NameEntryForm(){
        chars = new String[]{ "A" , "B" , "C" , "D" , "E" , "F" , "G" , "H" , "I" , "J" , "K" , "L" , "M" , "N" , "O" , "P" , "Q" , "R" , "S" , "T" , "U" , "V" , "W" , "X" , "Y" , "Z" , "0" , "1" , "2" , "3" , "4" , "5" , "6" , "7" , "8" , "9"};
        text = ( new StringBuffer( 3 ) ).append( ' ' ).append( ' ' ).append( ' ' );

        charCount = chars.length;
        this.setFullScreenMode( false );
    }

    // build the character grid and center it on screen
    public void layout(){
        cursorCol = 0;
        cursorRow = 0;

        cols = 9;
        // Ceiling division: 36 characters over 9 columns give 4 full rows.
        rows = ( charCount/cols );
        if( charCount % cols != 0 ) rows++;

        text.setCharAt( 0 , ' ' );
        text.setCharAt( 1 , ' ' );
        text.setCharAt( 2 , ' ' );

        // The extra 3 pixels are a gap that paint subtracts again when centering each glyph.
        charWidth = Game.smallFont.stringWidth( "W" ) + 3;
        rowHeight = Game.smallFont.getHeight() + 1;

        // Centers the grid, e.g. a 176-pixel screen with 10-pixel cells gives (176 - 90) >> 1 =
        // 43.
        originX = ( Display2.screenWidth - charWidth*cols )>>1;
        // Two extra rows are reserved for the gap and the name box under the grid.
        originY = ( Display2.screenHeight - rowHeight*( 2+rows ) )>>1;

        textPos = 0;
        centerX = ( charWidth * cols )>>1;
        // Box coordinates are relative to the grid origin because paint draws the box after
        // translating there.
        boxY = rowHeight + rowHeight * rows;

        boxWidth = charWidth * 3 - 3;
        boxHeight = Game.smallFont.getHeight();

        // With 10-pixel cells: centerX 45, boxWidth 27, boxX = 45 - (37 >> 1) = 27.
        boxX = centerX - ( ( boxWidth + charWidth )>>1 );

        needsRedraw = true;
    }

    // move the cursor with either arrow keys or numpad directions and confirm with fire
    public void keyPressed( int keyCode ){
        // Each negative code shares a branch with a numpad key, so either set moves the cursor the
        // same way.
        switch( keyCode ){
            case -3:
            case Canvas.KEY_NUM4:
                moveLeft();
                break;
            case -1:
            case Canvas.KEY_NUM2:
                moveUp();
                break;
            case -4:
            case Canvas.KEY_NUM6:
                moveRight();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                moveDown();
                break;
            case -5:
            case Canvas.KEY_NUM5:
                Game.menuController.commandAction( MenuController.okCommand, this );
                break;
        }

        needsRedraw = true;
    }

    // Advance to the next character slot after a selection.
    // Returns true if the name is complete.
    public boolean advance(){
        // With 36 characters that cell is "9"; after stepping back, the next paint writes the
        // hovered character into the earlier slot.
        if( cursorCol + cursorRow * cols== charCount-1 ){ // last cell acts as delete
            if( textPos != 0 ){
                text.setCharAt( textPos , ' ' );
                textPos--;
            }
        }
        else{
            // Confirming the third slot returns true and leaves textPos at 2.
            if( textPos == 2 ) return true;
            textPos++;
        }

        return false;
    }

    public String getText(){ return text.toString(); }

    public void backspace(){
        if( textPos != 0 ){
            text.setCharAt( textPos , ' ' );
            textPos--;
        }
    }

    public void paint( Graphics g ){

        int y = 16;

        g.setColor( Game.colorBlue );
        g.fillRect( 0 , 0 , Display2.screenWidth , Display2.screenHeight );

        g.setColor( Game.colorDarkBlue );
        g.fillRect( 0 , 0 , Display2.screenWidth , y );
        g.fillRect( 0 , Display2.screenHeight - y , Display2.screenWidth , y );

        g.setColor( Game.colorNavy );
        g.drawLine( 0 , y , Display2.screenWidth , y );
        g.drawLine( 0 , Display2.screenHeight - y , Display2.screenWidth , Display2.screenHeight - y );

        g.setColor( Game.colorBlack );
        g.setFont( Game.mediumFont );
        g.drawString( title , 2 , y , Graphics.BOTTOM | Graphics.LEFT );

        g.translate( originX , originY );
        g.translate( 0 , 3 );

        int c = 0;

        g.setColor( Game.colorWhite );
        g.setFont( Game.smallFont );

        for( int i2 = 0; i2 < rows; i2++ ){
            for( int n2 = 0; n2 < cols; n2++ ){

                // (charWidth - 3 - width) >> 1 centers the glyph in the cell without its gap, as
                // subtraction binds tighter than the shift.
                g.drawString( chars[ c ] , n2 * charWidth + ( charWidth - 3 - Game.smallFont.stringWidth( chars[ c ] ) >> 1 ) + 1 , i2 * rowHeight , Graphics.TOP | Graphics.LEFT );

                c++;
                if( c > charCount - 1 )
                    break;
            }
        }

        needsRedraw=false;

        g.setColor( Game.colorBlue );
        // Redrawing the previous box in the background blue erases it before the red one marks the
        // new cell.
        g.drawRoundRect( prevCol * charWidth - 1 , prevRow * rowHeight - 1 , charWidth , rowHeight , 3 , 3 );
        g.setColor( Game.colorRed );
        g.drawRoundRect( cursorCol * charWidth - 1 , cursorRow * rowHeight - 1 , charWidth , rowHeight , 3 , 3 );

        g.translate( 0 , -3 );

        g.setColor( 0xffffff );
        g.fillRect( boxX , boxY - 1 , boxWidth , boxHeight );
        g.setColor( Game.colorGray );
        g.drawRect( boxX+1 , boxY , boxWidth , boxHeight );
        g.setColor( 0 );
        g.drawRect( boxX , boxY - 1 , boxWidth , boxHeight );

        // Done before the text is drawn so the current slot shows the character under the cursor.
        text.setCharAt( textPos , chars[ cursorCol + cursorRow * cols ].charAt( 0 ) );

        g.setColor( Game.colorBlack );

        int i3 = 0;
        while( i3 < 3 ){
            g.drawString( text.toString().substring( i3 , i3 + 1 ) , boxX + 4 + i3 * ( charWidth - 3 ) + ( charWidth - 3 - Game.smallFont.stringWidth( text.toString().substring( i3 , i3 + 1 ) ) >> 1 ) , boxY , Graphics.TOP | Graphics.LEFT );
            i3++;
        }

        g.translate( -originX , -originY );

        prevCol = cursorCol;
        prevRow = cursorRow;
    }

    // Cursor movement wraps across the compact grid.
    private void moveRight(){
        cursorCol++;
        if( cursorCol > cols - 1 ){
            cursorCol = 0;
            cursorRow++;
            if( cursorRow > rows - 1 )
                cursorRow = 0;
        }

        // Only catches empty cells of a partial last row; with the full 4-by-9 grid, wrapping from
        // "9" at (8,3) already reaches "A" at (0,0).
        if( cursorCol + 1 + ( cursorRow * cols ) > charCount ){
            cursorCol = 0;
            cursorRow = 0;
        }
    }

    private void moveLeft(){
        cursorCol--;
        if( cursorCol < 0 ){
            cursorCol = cols - 1;
            cursorRow--;
            if( cursorRow < 0 )
                cursorRow = rows - 1;
        }

        if( cursorCol + 1 + ( cursorRow * cols )  > charCount ){
            // Lands on the last filled cell of a partial bottom row.
            cursorCol = ( charCount % cols ) - 1; 
            cursorRow = rows - 1;
        }
    }

    private void moveUp(){
        cursorRow--; // move up a row
        if( cursorRow < 0 )
            cursorRow = rows - 1;

        // Steps up once more past an empty cell of a partial bottom row.
        if( cursorCol + 1 + ( cursorRow * cols ) > charCount )
            cursorRow--;
    }

    private void moveDown(){
        cursorRow++; // Move down a row.
        if( cursorRow > rows - 1 )
            cursorRow = 0;

        // An empty cell below wraps to the top row.
        if( cursorCol + 1 + ( cursorRow * cols ) > charCount )
            cursorRow = 0;
    }

}
