/*
 * A credits screen whose lines drift upward and wrap back to the bottom. start pauses the game
 * canvas, shows this screen and resets the positions, and run moves every line up 1 pixel each 80
 * ms until m_bQuit is set. The first paint learns the font height and spaces the lines from the
 * bottom. Return restores the game, resumes it and sets m_bQuit, which run reads on its own
 * thread, hence volatile.
 */
package ixralor;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Producer extends Canvas implements CommandListener, Runnable {
  static Random random = new Random();

  private volatile boolean m_bQuit = false;
  private GameCanvas m_Canvas = null;
  private Display    m_Display = null;
  private Command    m_cmdExit = new Command( "Return",Command.EXIT, 0 );
  private String[] m_String = new String[4];
  private int[] m_nY;
  /**
   * Bottom starting row for the lines; SetScreenHeight replaces the default of 96.
   */
  private int m_nHeight =96;
  private int m_nLineHeight;

  public Producer( GameCanvas g, Display d )
    {
      m_Canvas = g;
      m_Display = d;
      addCommand( m_cmdExit );

      m_String[0] = "Programer:kestrel";
      m_String[1] = "Art:marlow";
      m_String[2] = "Design:kestrel,marlow";
      m_String[3] = "";

      m_nY = new int[ 4 ];

      m_nLineHeight = -1;
    }

  void start()
    {
      m_Canvas.pause();

      setCommandListener( this );
      m_Display.setCurrent( this );

      m_bQuit = false;

      // All lines start at the bottom; the next paint spreads them out once the font height is
      // known.
      for ( int i = 0 ; i < m_nY.length ; i ++ )
        m_nY[i] = m_nHeight;
      m_nLineHeight = -1;
    }

  public void run()
    {
      while ( !m_bQuit )
        {
          for ( int i = 0 ; i < m_nY.length ; i ++ )
            {
              m_nY[i] --;
              // A line wraps to the bottom once it is more than the four lines' total height above
              // the top. With a line height of 12, that happens below -48.
              if ( m_nY[i] < -( m_nLineHeight * m_nY.length ) )
                m_nY[i] = m_nHeight;
            }

          try{


          Thread.sleep( 80 );
          }catch( InterruptedException e ) {}

          repaint();
        }
    }

  public void commandAction (Command c, Displayable d)
    {
      if ( c == m_cmdExit )
        {
          m_Display.setCurrent( m_Canvas );
          m_Canvas.resume();
          m_bQuit = true;
        }
    }

  void SetScreenHeight( int h ) 
    {
      m_nHeight = h;
    }

  public void paint( Graphics g )
    {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      g.setColor( 0x00ffffff );
      g.fillRect( clipX, clipY, clipWidth, clipHeight );

      Font fText = g.getFont();

      if ( m_nLineHeight == -1 )
        {
          m_nLineHeight = fText.getHeight();
          for ( int i = 0 ; i < m_nY.length ; i ++ )
            m_nY[i] = m_nHeight + i * ( m_nLineHeight + 5 );
        }

      g.setFont( fText );

      for ( int i = 0 ; i < m_String.length ; i ++ )
        {
        int fwidth = fText.stringWidth( m_String[i] );

        // The shift makes the random value non-negative, and the modulo adds 0 to 110 to the low
        // colour byte, so the text colour flickers each repaint.
        g.setColor( 0x000f8e00 + ( random.nextInt() >>> 3 ) % 111 );

        g.drawString( m_String[i], ( clipWidth - fwidth ) / 2, m_nY[i],
        Graphics.TOP | Graphics.LEFT );
        }
    }

}
