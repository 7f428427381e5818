/*
 * Hosts the game on a Nokia full-screen canvas. It forwards paint, visibility and key events to
 * the engine, and vibration and lights go through the Nokia device control API. Commands are not
 * shown on the canvas. Instead they are kept in a priority-ordered list, and a soft key opens them
 * as an implicit List screen. While that screen is up the game is paused. Any choice resumes the
 * game and restores the previous screen, and only a select or OK choice is passed on to the
 * registered listener.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// -------------------------------------------------------------
//
// Platform specific methods for accessing images, vibra,
// display, etc.

public class OptionsScreen extends FullCanvas implements GameHost, CommandListener 
{
    private GameEngine gengine;
    /**
     * Kept in ascending priority order by addCommand. The options list is built in this order, so
     * a list index is also an index here.
     */
    private Vector commands = new Vector();
    
    private CommandListener userListener;
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
    
    private Displayable previousScreen;
    
    private List optionsList;

    public void vibrate(int intensity, long duration)
    {
        if( GameEngine.vibrationEnabled ) {
            try {
                // Any failure to vibrate is ignored.
                DeviceControl.startVibra(intensity, duration);
            }
            catch( Exception ex) {
            }
        }
    }

    public Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public void setEngine(GameEngine e)
    {
        gengine = e;
    }
    
    public void paint(Graphics g)
    {
        this.gengine.paintFrame(g);
    }

    protected void showNotify()
    {
        this.gengine.resumeGame();
    }

    protected void hideNotify()
    {
        this.gengine.pauseGame();
    }

    public void keyPressed(int i)
    {
        // The current screen is read first, so a soft key pressed while the options list is
        // showing does not reopen it.
        Displayable current = Display.getDisplay(this.gengine).getCurrent();
        // The soft keys (-6, -7) open the options list, built here by hand
        if( (i == -6 || i == -7) && 
                current != this.optionsList ) {
            this.optionsList = new List("Options", List.IMPLICIT);
            for( int j =0; j < this.commands.size(); ++j ) {
                Command c = (Command)commands.elementAt(j);
                this.optionsList.append(c.getLabel(), null);
            }
            this.optionsList.addCommand(this.gengine.okCommand);
            this.optionsList.addCommand(cancelCommand);
            this.optionsList.setCommandListener(this);

            // Saved so that commandAction can return to this screen after any choice.
            this.previousScreen = current;
            Display.getDisplay(this.gengine).setCurrent(this.optionsList);
            
            this.gengine.pauseGame();
        } else if( i == -5 && current != this.optionsList ) {
            // The select key (-5) acts as fire
            this.gengine.handleKeyPress(this.gengine.gameCanvas.getKeyCode(FIRE));
        } else {
            // All other keys are passed through unchanged, including the soft keys and select
            // while the options list is showing.
            this.gengine.handleKeyPress(i);
        }
    }

    public void keyReleased(int i)
    {
        this.gengine.handleKeyRelease(i);
    }

    public void addCommand(Command c)
    {
        for( int i = 0; i < commands.size(); ++i ) {
            // The new command goes before the first one with equal or higher priority. Adding a 5
            // to priorities 1 and 5 gives 1, the new 5, then the old 5.
            if( ((Command)commands.elementAt(i)).getPriority() >= c.getPriority() ) {
                commands.insertElementAt(c, i);
                return;
            }
        }
        commands.addElement(c);
    }

    public void removeCommand(Command c)
    {
        commands.removeElement(c);
    }

    public void setLights(int light, int level)
    {
        DeviceControl.setLights(light, level);
    }

    public void setCommandListener(CommandListener l)
    {
        this.userListener = l;
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        // The game resumes and the previous screen returns for every command, Cancel included.
        this.gengine.resumeGame();
        Display.getDisplay(this.gengine).setCurrent(this.previousScreen);
       
        // The chosen entry is mapped back to its Command by the list's selected index. The command
        // is given to the user listener along with the options list as the displayable.
        if( cmd == List.SELECT_COMMAND || cmd == this.gengine.okCommand ) {
            if( this.userListener != null ) {
                this.userListener.commandAction((Command)this.commands.elementAt(this.optionsList.getSelectedIndex()), disp);
            }
        }
    }
}
