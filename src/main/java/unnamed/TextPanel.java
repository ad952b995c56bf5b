/*
 * Centered message box for the fight screens. setValue picks a mode, wraps that mode's label into
 * lines and sizes the box. setActive(true) starts three timers from Game.now. update then closes
 * the box according to the mode, and keyPressed can close it early except during the start
 * countdown. In MODE_PLAY, update also runs a 3, 2, 1 countdown before showing the fight label.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// centered text box for countdown and round messages
public class TextPanel implements Actor {

	public boolean active;
	public Fighter parent;
	public String fightLabel;
	public String caveLabel;
	public String gameOverLabel;
	public String roundLabel;
	public String roundWonLabel;
	public String roundLostLabel;
	public String resumeLabel;
	public String timeUpLabel;
	public int countdownStep;
	public int displayTime;
	public int interruptDelay;
	public int fallbackDelay;
	public long deadline;
	public long interruptDeadline;
	public long fallbackDeadline;
	public int lineHeight;
	public Vector lines;
	public int boxY;
	public int boxX;
	public int boxWidth;
	public int boxHeight;
	public int outerWidth;
	public int outerHeight;
	public int cornerRadius;
	/**
	 * stage is used only in MODE_PLAY: 3 starts the countdown, 4 counts down, and 5 shows the
	 * fight label.
	 */
	public int stage;
	public int outerX;
	public int outerY;
	public int mode;
	public int countdown;
	public int roundCount;
	
	/**
	 * setValue takes these numbers, and update and keyPressed branch on them.
	 */
	private static final int MODE_PLAY = 0;
	private static final int MODE_CAVE = 1;
	private static final int MODE_END = 2;
	private static final int MODE_ROUND = 3;
	private static final int MODE_ROUND_WON = 4;
	private static final int MODE_ROUND_LOST = 5;
	private static final int MODE_RESUME = 6;
	private static final int MODE_FAIL = 7;
	
	public TextPanel() {
		loadLabels();
		// delays in ms
		countdownStep = 1000;
		displayTime = 7000;
		interruptDelay = 1000;
		fallbackDelay = 4000;
		// init
		parent = null;
		lines = new Vector();
	}
	
	public void loadLabels() {
		fightLabel = Game.languageLoader.getString("GAMES_FIGHT_E_TXT");
		caveLabel = Game.languageLoader.getString("HONEYCAVE05");
		gameOverLabel = Game.languageLoader.getString("MENU_GAMES_GAME_OVER_TXT");
		roundLabel = Game.languageLoader.getString("MENU_GAMES_ROUND_TXT");
		roundWonLabel = Game.languageLoader.getString("MENU_GAMES_ROUNDWON_TXT");
		roundLostLabel = Game.languageLoader.getString("MENU_GAMES_ROUNDLOST_TXT");
		resumeLabel = Game.languageLoader.getString("MENU_GAMES_RESUME_TXT");
		timeUpLabel = Game.languageLoader.getString("MENU_GAMES_TIMEUP_TXT");
	}
	
	private void layoutBox() {
		lineHeight = Game.smallFont.getHeight() + 2;
		int numLines = lines.size();
		// An empty panel is still sized for one line.
		if(numLines < 1) numLines = 1;
		// Example: font height 10 and two lines give boxHeight 24 and an outer frame 4 pixels
		// larger each way, both centered on the screen.
		boxHeight = numLines * (Game.smallFont.getHeight() + 2);
		outerWidth = boxWidth + 4; 
		outerHeight = boxHeight + 4;
		cornerRadius = 4;
		boxX = (Display2.screenWidth >> 1) - (boxWidth >> 1);
		boxY = (Display2.screenHeight >> 1) - (boxHeight >> 1);
		outerX = (Display2.screenWidth >> 1) - (outerWidth >> 1);
		outerY = (Display2.screenHeight >> 1) - (outerHeight >> 1);
	}

	public void reset() {
		roundCount = 0;
		stage = 3;
		lines.removeAllElements();
	}
	
	// splits the text into lines and returns the widest line width
	private int wrapText(String text) {
		// Lines are appended, so callers clear lines first. Text wider than screenWidth - 20 is
		// cut at the last space before that limit, and the space is dropped. On a 128-wide screen
		// the limit is 108.
		int pos = 0;
		int width = 0;
		int elementPos = 0;
		int iterator = 0;
		int lineWidth = 0;
		int maxWidth = 0;
		width = Display2.screenWidth - 20;
		while(Game.smallFont.stringWidth(text) > width) {
			lineWidth = 0;
			iterator = 0;
			pos = 0;

			// Sums character widths until the limit is reached, remembering the last space seen.
			while(lineWidth < width) {
				if(text.charAt(iterator) == ' ') {
					pos = iterator;
				}
				lineWidth += Game.smallFont.charWidth(text.charAt(iterator));
				iterator++;
			}
			// Without a space the line ends before the character that reached the limit, and that
			// character starts the next line.
			if(pos == 0) {
				pos = Math.max(iterator - 1, 1);
			}
			elementPos = pos;
			String currentLine = text.substring(0, elementPos);
			text = text.substring(text.charAt(elementPos) == ' ' ? elementPos + 1 : elementPos, text.length());
			if(Game.smallFont.stringWidth(currentLine) > maxWidth) {
				maxWidth = Game.smallFont.stringWidth(currentLine);
			}
			lines.addElement(currentLine);
		}
		lines.addElement(text);
		// When no cut was made, the result is the width of the single line.
		if(maxWidth == 0)
			return Game.smallFont.stringWidth(text);
		else return maxWidth;
	}
	
	public void update() {
		switch (mode) {
		case MODE_PLAY:
			switch (stage) {
	        	case 3:
	        		countdown = 3;
	        		// Shows 3 at once; stage 4 then lowers the number every countdownStep.
	        		lines.removeAllElements();
	        		lines.addElement(countdown + ""); 
	        		stage = 4;
	        		deadline = countdownStep + Game.now;
	        		break;
	        	case 4:
	        		if(deadline < Game.now) {
	        				countdown--;
	        				lines.removeAllElements();
	            			lines.addElement(countdown + ""); 
	            			deadline = countdownStep + Game.now;
	            		}
	            	// When the count reaches 0, the digit is replaced by the fight label for one
	            	// more countdownStep, after which stage 5 closes the box.
	            	if(countdown == 0) {
	            		lines.removeAllElements();
	        			boxWidth = wrapText(fightLabel) + 4;
	        			layoutBox();
	            		stage = 5;
	            		deadline = countdownStep + Game.now;
	            	}
	        		break;
	        	case 5:
	        		if(deadline < Game.now)
	        			setActive(false);
	        		break;
			}
			break;
		case MODE_CAVE:
			// MODE_CAVE waits for deadline, which is displayTime after activation.
			if(deadline < Game.now)
				setActive(false);
			break;
		case MODE_END:
			if(deadline < Game.now) {
				setActive(false);
			}
			// falls through
		case MODE_ROUND:
		case MODE_ROUND_WON:
		case MODE_ROUND_LOST:
		case MODE_RESUME:
			// Round and resume messages close at fallbackDeadline, 4000 ms after activation with
			// the default delays. MODE_END also reaches this check, so with the default delays it
			// closes at 4000 ms rather than 7000 ms.
			if(fallbackDeadline < Game.now)
				setActive(false);
			break;
		case MODE_FAIL:
			if(fallbackDeadline < Game.now)
				setActive(false);
			break;
		}
	}

	public void keyPressed(int kc) {
		// interrupt the display after the initial delay has passed
		if(mode != MODE_PLAY) {
			// interruptDeadline stops a key press within the first interruptDelay from closing the
			// box.
			if(interruptDeadline < Game.now)
				setActive(false);
		}
	}

	public void keyReleased(int kc) {
		
	}
	
	public void paint(Graphics g) {
		// halo
		g.setColor(Game.colorGray);
		// The gray outline sits 1 pixel down and right of the background, so it shows as a halo
		// along the bottom and right edges.
		g.drawRoundRect(outerX + 1, outerY + 1, outerWidth, outerHeight, cornerRadius, cornerRadius);
		// background
		g.setColor(Game.colorNavy & 0x0FFFFFFF);
		g.fillRoundRect(outerX, outerY, outerWidth, outerHeight, cornerRadius, cornerRadius);
		// inner box
		g.setColor(Game.colorDarkBlue & 0x0FFFFFFF);
		g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, cornerRadius, cornerRadius);
	
		// contents
		g.setColor(Game.colorWhite);
		g.setFont(Game.smallFont);
		for(int i = 0; i < lines.size(); i++) {
			String str = (String) lines.elementAt(i);
			// Lines are centered on the screen and spaced by lineHeight, starting just inside the
			// inner box.
			g.drawString(str, Display2.screenWidth >> 1, boxY + 2 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public int getValue() {
		return 0;
	}
	
	public void setValue(int mode) {
		this.mode = mode;
		
		switch (this.mode) {
		case MODE_PLAY:
			stage = 3;
			lines.removeAllElements();
			// The label is wrapped only to size the box. Clearing lines again leaves them for the
			// countdown in update to fill.
			boxWidth = wrapText(fightLabel) + 4;
			lines.removeAllElements();
			layoutBox();
			break;
		case MODE_CAVE:
			lines.removeAllElements();
			boxWidth = wrapText(caveLabel) + 4;
			layoutBox();
			break;
		case MODE_END:
			lines.removeAllElements();
			boxWidth = wrapText(gameOverLabel) + 4;
			layoutBox();
			break;
		case MODE_ROUND:
			// roundCount counts up from reset, so the first round message shows 1.
			roundCount++;
			lines.removeAllElements();
			boxWidth = wrapText(roundLabel + " " + roundCount) + 4;
			layoutBox();
			break;
		case MODE_RESUME:
			lines.removeAllElements();
			boxWidth = wrapText(resumeLabel) + 4;
			layoutBox();
			break;
		case MODE_ROUND_WON:
			lines.removeAllElements();
			boxWidth = wrapText(roundWonLabel) + 4;
			layoutBox();
			break;
		case MODE_ROUND_LOST:
			lines.removeAllElements();
			boxWidth = wrapText(roundLostLabel) + 4;
			layoutBox();
			break;
		case MODE_FAIL:
			lines.removeAllElements();
			// Both labels stay in lines, with the time-up text above the game-over text, so
			// layoutBox counts the lines of both.
			int s1 = wrapText(timeUpLabel) + 4;
			int s2 = wrapText(gameOverLabel) + 4;
			// use the wider of both texts for sizing
			boxWidth = (s1 > s2) ? s1 : s2;
			layoutBox();
			break;
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean flag) {
		// start the display timers in ms
		if(flag) {
			// Example: Game.now 10000 gives deadline 17000, interruptDeadline 11000 and
			// fallbackDeadline 14000 with the constructor's delays.
			deadline = Game.now + displayTime;
			interruptDeadline = Game.now + interruptDelay;
			fallbackDeadline = Game.now + fallbackDelay;
		}
		this.active = flag;
	}

	public void setPosition(int x, int y) {
		
	}
}
