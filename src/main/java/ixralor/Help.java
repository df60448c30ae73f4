/*
 * A scrollable help screen for the game. start pauses the game canvas and shows this screen, and
 * Return puts the game back and resumes it. On the first paint the help text is cut into lines of
 * a fixed number of characters. Up and down keys then shift every line together by 10 pixels
 * through m_nPos, and m_bPaint stops redraws when nothing has moved. SetScreenSize must run before
 * the first paint, because the split uses the stored width and pressDown uses the stored height.
 */
package ixralor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Help extends Canvas implements CommandListener {

  private GameCanvas m_Canvas = null;
  private Display    m_Display = null;
  private Command    m_cmdExit = new Command( "Return",Command.EXIT, 0 );

  private  String m_HelpString = "Use directional keys to move and push desired boxes. the box that has been pushed can kill all monsters its path. when the special magic boxes come together, a magic item will appear. this very from pause time, increase life, kill all monsters and god mode. the level can only be completed when all monsters are killed.";

  /**
   * Lines of the help text and their y offsets from the top. Both are null until the first paint
   * splits the text, so pressUp and pressDown must not run before then.
   */
  private  String[] m_String = null;
  private  int m_nPos = 0;
  private  int m_nLineHeight;
  private  int[] m_nY;
  private  int m_nWidth;
  private  int m_nHeight;


  public boolean m_bPaint = true;

 
  public Help( GameCanvas g, Display d )
    {
      m_Canvas = g;
      m_Display = d;
      addCommand( m_cmdExit );

      // -1 marks the text as not yet split; paint calls TranslateString when it sees this value.
      m_nLineHeight = -1;
    }


  void start()
    {
      m_Canvas.pause();

      setCommandListener( this );
      m_Display.setCurrent( this );
    }


  /**
   * Each time the screen is shown the system paints it whole, so the next paint must draw.
   */
  protected void showNotify()
    {
      m_bPaint = true;
    }



 /**
  * Splits the text into lines of (w - 4) / charwidth characters. For example, w 128 and charwidth 6
  * give 20 characters per line. The last line takes the remainder, which is empty when the length
  * divides evenly.
  */
 protected void TranslateString( int w, int charwidth, int lineheight )
    {
      // Needs w - 4 >= charwidth; otherwise nMaxCount is zero and the next division throws
      // ArithmeticException.
      int nMaxCount = ( w - 4 ) / charwidth;
      int nPos = 0;

       // One slot more than the number of full lines. For example, 300 characters at 20 per line
       // give 16 slots, and the last one is empty.
       m_String = new String[ m_HelpString.length() / nMaxCount + 1 ];
       for( int i = 0 ; i < m_String.length - 1 ; i ++ )
         {
            m_String[i] = m_HelpString.substring( nPos, nPos + nMaxCount );
            nPos += nMaxCount;
         }
       m_String[m_String.length - 1] = m_HelpString.substring( nPos, m_HelpString.length() );

       m_nY = new int[ m_String.length ];
       m_nLineHeight = lineheight;
       // Each line sits one line height below the previous one. A line height of 12 gives 0, 12,
       // 24 and so on, with m_nPos added at draw time.
       for( int j = 0 ; j < m_nY.length ; j ++ )
          m_nY[j] = j * m_nLineHeight;

    }


  public void keyPressed( int key )
    {
      int dirKey = getGameAction( key );

      // A key with no game action mapped to it still scrolls when it is the number key 2 or 8.
      if ( dirKey == 0 )
        {
           switch( key )
             {
                  case KEY_NUM2:
                    this.pressUp();
                    return ;

                  case KEY_NUM8:
                    this.pressDown();
                    return ;
                  default:
                    return ;
              }
        }

        switch( dirKey )
          {

            case Canvas.UP:
            case Canvas.KEY_NUM2:
              this.pressUp();
              break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
              this.pressDown();
              break;

            default:
              break;
          }
    }


  /**
   * Only repeats that map to up or down are passed on, so holding either key keeps scrolling.
   */
  protected void keyRepeated( int key )
       {
           int dir = getGameAction( key );

           switch (dir)
             {

               case Canvas.DOWN:
               case Canvas.UP:
                 keyPressed( key );
                 break;


               default:
                 break;
             }
       }


 void pressDown()
    {
       // Scrolls only while the last line still starts at or below the screen height. With height
       // 100, last offset 120 and m_nPos 0, 120 >= 100 holds, so m_nPos becomes -10.
       if ( m_nY[m_String.length - 1] + m_nPos >= m_nHeight )
        {
           m_nPos -= 10;
           m_bPaint = true;
           repaint();
        }

    }

 void pressUp()
    {
       // Scrolls back only while the first line is more than 5 pixels above the top. Steps are 10
       // pixels from 0, so m_nPos stops at 0: from -10 it moves to 0, and then 0 < -5 is false.
       if ( m_nY[0] + m_nPos < -5 )
        {
           m_nPos += 10;
           m_bPaint = true;
          repaint();
        }
    }


  public void commandAction (Command c, Displayable d)
    {
        if ( c == m_cmdExit )
          {
            m_Display.setCurrent( m_Canvas );
            m_Canvas.resume();
          }
    }


 /**
  * Supplies the width used to split the text and the height that limits scrolling down.
  */
 void SetScreenSize( int w, int h )
    {
      m_nWidth = w;
      m_nHeight = h;
    }


  public void paint( Graphics g )
    {
      // Redraws only when shown or after pressUp or pressDown set m_bPaint.
      if ( !m_bPaint ) return ;

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      g.setColor( 0x00ffffff );
      g.fillRect( clipX, clipY, clipWidth, clipHeight );

      Font fText = g.getFont();

      if ( m_nLineHeight == -1 )
        {
          // The character width is half the combined width of "i" and "W", plus 1. Lines are cut
          // by character count, not by measuring each line.
          int nCharWidth = fText.stringWidth( "iW" ) / 2 + 1;
          TranslateString( m_nWidth, nCharWidth, fText.getHeight() );
        }

      g.setFont( fText );

      for ( int i = 0 ; i < m_String.length ; i ++ )
        {
          int fwidth = fText.stringWidth( m_String[i] );

          if ( false == m_Canvas.m_bColor ) g.setColor( 0 );
          else g.setColor( 0x000f8e00 );

          // Each line is centred across the clip width, and m_nPos shifts all lines vertically.
          g.drawString( m_String[i], ( clipWidth - fwidth ) / 2, m_nPos + m_nY[i], Graphics.TOP | Graphics.LEFT );
        }

        m_bPaint = false;
    }
}
