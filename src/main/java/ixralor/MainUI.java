/*
 * Draws the in-game status bar at a given position as three icon-and-text pairs: life count
 * prefixed with "x", score, and the NPC total from CMainLoop. loadImage must run first to fill the
 * three image handles "ui0" to "ui2". Drawing happens only when the caller forces it or m_bRepaint
 * is set. Other code, such as Player on a hit, sets the flag, and paint clears it.
 */
package ixralor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MainUI
{
  private int[] m_Image = null;
  private CMainLoop m_MainLoop = null;

  public  boolean m_bRepaint = true;

  public  MainUI( CMainLoop ml )
    {
        m_Image = new int[3];
        m_MainLoop = ml;
    }

  void loadImage()
  {
   for( int i = 0 ; i < 3 ; i ++ )
     {
       m_Image[i] = m_MainLoop.m_ImgLib.load( "ui" + i, 1, 1 );
     }
  }

  void paint( Graphics g, int x, int y, boolean bForce )
  {
      if ( bForce || m_bRepaint )
      {

      int nleftx = x;

      Font ft = g.getFont();
      int th = ft.getHeight();
      String s;

      if ( m_Image == null ) return ;

      // Centres the icon on the text line using half the icon's width as its offset from the
      // text's middle.
      int ny = y + th / 2 - m_MainLoop.m_ImgLib.getWidth(m_Image[0])/2;
      if ( m_MainLoop.m_Canvas.m_bColor ) g.setColor( 0xffffff );
      else g.setColor( 0 );

      m_MainLoop.m_ImgLib.paint( g, m_Image[0], nleftx, ny, 0, 0 );
      // Moves past the icon plus a 2-pixel gap. After each text the cursor moves 3 pixels further.
      nleftx += m_MainLoop.m_ImgLib.getWidth( m_Image[0] ) + 2;


      s = "x" + m_MainLoop.getPlayerLife();
      g.drawString( s, nleftx, y, Graphics.TOP | Graphics.LEFT );

      nleftx += ft.stringWidth( s ) + 3;
      ny = y + th / 2 - m_MainLoop.m_ImgLib.getWidth(m_Image[1])/2;
      m_MainLoop.m_ImgLib.paint( g, m_Image[1], nleftx, ny, 0, 0 );
      nleftx += m_MainLoop.m_ImgLib.getWidth( m_Image[1] ) + 2;

      s = "" + m_MainLoop.m_nScore ;
      g.drawString( s, nleftx, y, Graphics.TOP | Graphics.LEFT );

      nleftx += ft.stringWidth( s ) + 3;
      ny = y + th / 2 - m_MainLoop.m_ImgLib.getWidth(m_Image[2])/2;
      m_MainLoop.m_ImgLib.paint( g, m_Image[2], nleftx, ny, 0, 0 );
      nleftx += m_MainLoop.m_ImgLib.getWidth( m_Image[2] ) + 2;

      s = "" + m_MainLoop.m_nNpcTotal;
      g.drawString( s, nleftx, y, Graphics.TOP | Graphics.LEFT );

      m_bRepaint = false;
      }
  }

}
