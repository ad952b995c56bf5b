/*
 * Shows a splash screen with title music, then switches to a blue framed screen with a progress
 * bar once the user presses a key or issues a command. run, meant for its own thread, reads the
 * stored sound setting and starts the music. It then loops while running is true, hiding the intro
 * after three seconds and repainting every 100 ms only once menuActive is set. keyPressed and
 * commandAction set menuActive and activate the progress bar, and paint picks between the two
 * screens from that flag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable, CommandListener
{

    // <editor-fold defaultstate="collapsed" desc="My Variables">
    public boolean introVisible = true;
    public boolean started = false;
    public boolean menuActive = false;
    public boolean running = true;
    public int counter = 0;
    public int tick = 0;

    public ImageSprite splash;
    public static final Command langCommand = new Command("LangList", Command.OK, 1);
    public boolean langRequested = false;
    private ProgressBar progressBar;

    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Main Control">
    public MainCanvas()
    {
        langRequested = false;
        if (Game.langEnabled)
        {
            this.addCommand(langCommand);
        }
        progressBar = new ProgressBar(this.getWidth(), this.getHeight());
        // Places the bar at a quarter of the width and half the height, e.g. (60, 160) on a
        // 240x320 canvas.
        progressBar.setPosition(this.getWidth() >> 2, this.getHeight() >> 1);
        setCommandListener(this);
    }

    public void run()
    {
        setFullScreenMode(true);
        try
        {
            splash = new ImageSprite(Image.createImage("/intro/splash.png"), 0, 0);
            // Centres the splash: a 200-pixel image on a 240-pixel canvas starts at x 20.
            splash.setX((this.getWidth() >> 1) - (splash.getWidth() >> 1));
            splash.setY((this.getHeight() >> 1) - (splash.getHeight() >> 1));

            // the first record of the "audio" store holds the sound setting, created as "on" when missing
            RecordStore audioPref = RecordStore.openRecordStore("audio", true);
            byte soundOnb[];
            if (audioPref.getNumRecords() == 0)
            {
                soundOnb = new byte[1];
                soundOnb[0] = 1;
                audioPref.addRecord(soundOnb, 0, 1);
            }
            else
            {
                soundOnb = audioPref.enumerateRecords(null, null, true).nextRecord();
            }
            audioPref.closeRecordStore();
            // Any stored byte other than 1 turns sound off.
            if (soundOnb[0] == 1)
            {
                Game.soundOn = true;
            }
            else
            {
                Game.soundOn = false;
            }
            if (Game.soundOn)
            {
                Game.currentMidi = MidiPlayer.create("/intro/title.mid", "audio/midi");
                MidiPlayer.play(Game.currentMidi, 30);
            }
        }
        catch (Exception e)
        {
            // If the image or store read fails, splash stays null, which paint skips, and the loop
            // still starts.
            e.printStackTrace();
        }

        repaint();
        // serviceRepaints waits for the splash to be painted before the three-second timer starts.
        serviceRepaints();
        long waitTill = System.currentTimeMillis() + 3000;
        started = true;
        while (running)
        {
            try
            {
                if (waitTill < System.currentTimeMillis())
                {
                    introVisible = false;
                }
                // Before the menu screen, nothing is repainted here, so the splash stays as first
                // drawn.
                if (menuActive)
                {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(100);
                }
                else
                {
                    Thread.sleep(200);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    // </editor-fold>

    public void keyPressed(int keyCode)
    {
        // Only the first press switches screens; later presses do nothing here.
        if (!menuActive)
        {
            menuActive = true;
            introVisible = false;
            progressBar.setActive(true);
        }
    }

// <editor-fold defaultstate="collapsed" desc="Event Handling">
    public void commandAction(Command c, Displayable d)
    {
        // The language command only records the request and hides the intro, without starting the
        // menu screen.
        if (c == MainCanvas.langCommand)
        {
            langRequested = true;
            introVisible = false;
            return;
        }
        if (!menuActive)
        {
            menuActive = true;
            introVisible = false;
            progressBar.setActive(true);
        }
    }

    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Paint">
    public void paint(Graphics g)
    {
        if (!menuActive)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (splash != null)
            {
                splash.draw(g);
            }
        }
        else
        {
            // Height of the dark bands at the top and bottom, each edged by a navy line.
            int dist = 16;
            g.setColor(Game.colorBlue);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Game.colorDarkBlue);
            g.fillRect(0, 0, getWidth(), dist);
            g.fillRect(0, getHeight() - dist, getWidth(), dist);
            g.setColor(Game.colorNavy);
            g.drawLine(0, dist, getWidth(), dist);
            g.drawLine(0, getHeight() - dist, getWidth(), getHeight() - dist);
            progressBar.paint(g);
        }
    }
    // </editor-fold>
}
