package ixralor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: hands the direction keys to the player, shows what CMainLoop draws and offers
 * the Help, About and Exit commands.
 */
public class GameCanvas extends Canvas implements CommandListener
{
  CMainLoop  m_MainLoop = null;
  Display    m_Display = null;
  boolean    m_bColor = true;

  private GameMIDlet m_MIDlet = null;
  private Command    m_cmdHelp = new Command( "Help", Command.SCREEN, 1 );
  private Command    m_cmdAbout = new Command( "About", Command.SCREEN, 2 );
  private Command    m_cmdExit = new Command( "Exit", Command.EXIT, 0 );

  public GameCanvas( GameMIDlet midlet, Display d )
    {
      m_MIDlet = midlet;
      m_Display = d;
      m_bColor = d.isColor();
      m_MainLoop = new CMainLoop( this );

      addCommand( m_cmdHelp );
      addCommand( m_cmdAbout );
      addCommand( m_cmdExit );
      setCommandListener( this );
    }

  /**
   * Called by the logo once it has been shown: shows this canvas and starts the game.
   */
  void startGame()
    {
      m_Display.setCurrent( this );
      m_MainLoop.start();
    }

  void pause()
    {
      m_MainLoop.m_bPause = true;
    }

  void resume()
    {
      m_MainLoop.SetFullRepaint();
      m_MainLoop.m_bPause = false;
    }

  protected void keyPressed( int key )
    {
      synchronized ( m_MainLoop )
        {
          Player p = m_MainLoop.m_Player;
          // Input waits while a box slides and until the player stands still.
          if ( p == null || !m_MainLoop.m_bCanInput || p.m_nDoing != 0 ) return;

          // Phones that give the digit keys no game action still walk with 2, 4, 6 and 8.
          int action = getGameAction( key );
          if ( action == UP || key == KEY_NUM2 ) p.Up();
          else if ( action == DOWN || key == KEY_NUM8 ) p.Down();
          else if ( action == LEFT || key == KEY_NUM4 ) p.Left();
          else if ( action == RIGHT || key == KEY_NUM6 ) p.Right();
        }
    }

  protected void keyRepeated( int key )
    {
      keyPressed( key );
    }

  protected void paint( Graphics g )
    {
      m_MainLoop.paint( g );
    }

  public void commandAction( Command c, Displayable d )
    {
      if ( c == m_cmdHelp )
        {
          Help help = new Help( this, m_Display );
          help.SetScreenSize( getWidth(), getHeight() );
          help.start();
        }
      else if ( c == m_cmdAbout )
        {
          Producer producer = new Producer( this, m_Display );
          producer.SetScreenHeight( getHeight() );
          producer.start();
          new Thread( producer ).start();
        }
      else if ( c == m_cmdExit )
        {
          m_MIDlet.destroyApp( true );
          m_MIDlet.notifyDestroyed();
        }
    }
}
