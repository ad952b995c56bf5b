/*
 * Draws a horizontal bar, optionally led by a heart icon, whose filled length and colour show
 * value against maxValue. The constructor fixes a 40x3 frame at y 5 with the value full. execute
 * must run before paint so that the icon and the x position exist, and setValue clamps input to
 * 0..maxValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gauge
        implements Actor, Task
{

    public int x, y;
    public int width, height, iconOffset;
    public int value, maxValue;
    public int barWidth, barHeight;
    public int mode;
    public int pending;
    public boolean visible;
    public boolean showIcon;
    public Image heartImage;

    public Gauge(int max, int mode, boolean showIcon)
    {
        this.y = 5;
        this.width = 40;
        this.height = 3;
        iconOffset = 0;
        heartImage = null;
        //one less than the frame so the bar fits inside its border
        this.barWidth = width - 1;
        this.barHeight = height - 1;
        visible = true;

        this.mode = mode;
        this.maxValue = max;
        this.value = max;
        this.showIcon = showIcon;
    }

    public void execute(Object[] parms)
    {
        try
        {
            heartImage = Game.taskQueue.loadCachedImage("/worlds/all/heart.png", "heart.png");
        }
        catch (Exception e)
        {
            // If the icon cannot load, iconOffset and x keep their earlier values.
            return;
        }

        if (showIcon)
        {
            // Leaves two pixels between the icon and the bar.
            iconOffset = heartImage.getWidth() + 2;
        }
        else
        {
            iconOffset = 0;
        }

        //recalculate x position
        final int MODE_LEFT = 1, MODE_RIGHT = 2;
        final int offset = 2;	//distance from left/right side.
        // Any other mode leaves x unchanged.
        if (mode == MODE_LEFT)
        {
            x = offset;
        }
        else if (mode == MODE_RIGHT)
        {
            // Right-aligned example: with a screen 176 wide and an icon 8 wide, iconOffset is 10
            // and x = 176 - 2 - 40 - 10 = 124.
            x = Game.display2.screenWidth - offset - width - iconOffset;
        }
    }

    public void reset()
    {
        this.value = maxValue;
    }

    public void update()
    {
    }

    public void keyPressed(int id)
    {
        pending = 1;
    }

    public void keyReleased(int msg)
    {
    }

    public void paint(Graphics g)
    {
        // Drawing uses gauge-relative coordinates; the final translate restores the origin for
        // later painting.
        g.translate(x, y);
        if (showIcon)
        {
            g.drawImage(heartImage, 0, -2, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.fillRect(iconOffset, 0, width, height);
        g.setColor(0xffffff);
        g.drawRect(iconOffset, 0, width, height);
        //(maxValue - value)*255/max, value*255/max	COLOUR
        g.setColor((maxValue - value) * 0xff / maxValue, value * 0xff / maxValue, 0);
        // Colour and fill width scale with value. With maxValue 10 and value 5 the colour is (127,
        // 127, 0) and the fill is 5 * 39 / 10 = 19 pixels. A maxValue of 0 would divide by zero.
        g.fillRect(iconOffset + 1, 1, (value * barWidth / maxValue), barHeight);
        g.translate(-x, -y);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        if (value > maxValue)
        {
            value = maxValue;
        }
        if (value < 0)
        {
            value = 0;
        }
        this.value = value;
    }

    public boolean isActive()
    {
        return visible;
    }

    public void setActive(boolean visible)
    {
        this.visible = visible;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
