/*
 * MIDlet that runs a launch-based trial check on its first start in each class load, then hands
 * control to the game canvas event loop.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class wiz3d extends MIDlet
{
  /**
   * Static, so resuming after pauseApp skips the check once it has passed.
   */
  private static boolean isMasTrialStarted = false;

  protected void startApp()
    throws MIDletStateChangeException
  {
    if (!isMasTrialStarted)
    {
      if (TrialOnLaunches.expirationOnLaunches(this))
      {
        // When the check returns true, the loop never starts and the flag stays false.
        return;
      }
      isMasTrialStarted = true;
      TrialOnLaunches.setIsCheckedExpiration();
    }
    mas_startAppienwpkdoz();
  }

  private GameCanvas gameCanvas;
  protected void mas_startAppienwpkdoz() throws MIDletStateChangeException{
    gameCanvas.runEventLoop();
  }

  protected void destroyApp(boolean unconditional)
    throws MIDletStateChangeException{
    notifyDestroyed();
  }

  protected void pauseApp()
  {
    gameCanvas.repaint();
  }
  static wiz3d instance;
  static Display display;
  
  public wiz3d(){
    display = Display.getDisplay(this);
    
    // Created in the constructor so startApp and pauseApp always find it set.
    gameCanvas = new GameCanvas(display, this);
    
  }
}
