/*
 * A splash screen that shows the "logo" image centred. start loads the image and records the
 * display time. run loops until more than 4000 ms have passed, then frees the image, starts the
 * game once and leaves the loop.
 */
package ixralor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class logo extends Canvas  implements Runnable {

  GameCanvas m_Canvas;
  Display    m_Display;
  long  m_lDisplayTime = 0L;
  int   m_nImage = -1;

  boolean m_bQuit = false;


  public logo( Display d, GameCanvas canvas )
     {
         m_Display = d;
         m_Canvas = canvas;
     }

  public void run()
    {

       // The loop checks the clock continuously without sleeping.
       while( !m_bQuit )
         {

           if ( System.currentTimeMillis() - m_lDisplayTime > 4000 )
              {
                 // The logo image handle is released before the game starts.
                 m_Canvas.m_MainLoop.m_ImgLib.removeAt( m_nImage );
                 m_Canvas.startGame( );

                 m_bQuit = true;
              }

         }

    }


   void start()
     {
       m_nImage = m_Canvas.m_MainLoop.m_ImgLib.load( "logo", 1, 1 );
       m_lDisplayTime = System.currentTimeMillis();
     }




     protected void paint( Graphics g )
      {
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();

          // erase current drawing
          g.setColor( 0x00ffffff );
          g.fillRect( clipX, clipY, clipWidth, clipHeight );

          // Centres the image on the canvas using its size from the image library.
          int x = getWidth()/2 - m_Canvas.m_MainLoop.m_ImgLib.getWidth( m_nImage )/2;
          int y = getHeight()/2 - m_Canvas.m_MainLoop.m_ImgLib.getHeight( m_nImage )/2;
          m_Canvas.m_MainLoop.m_ImgLib.paint( g, m_nImage, x, y,  0, 0 );
      }



}
