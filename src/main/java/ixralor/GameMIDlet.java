package ixralor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: shows the logo, then the game. Pausing the MIDlet pauses the game, and
 * starting it again resumes it.
 */
public class GameMIDlet extends MIDlet
{
  GameCanvas m_Canvas = null;

  protected void startApp()
    {
      if ( m_Canvas != null )
        {
          m_Canvas.resume();
          return;
        }

      Display d = Display.getDisplay( this );
      m_Canvas = new GameCanvas( this, d );

      logo lg = new logo( d, m_Canvas );
      lg.start();
      d.setCurrent( lg );
      new Thread( lg ).start();
    }

  protected void pauseApp()
    {
      m_Canvas.pause();
    }

  protected void destroyApp( boolean unconditional )
    {
      if ( m_Canvas != null ) m_Canvas.m_MainLoop.m_bQuit = true;
    }
}
