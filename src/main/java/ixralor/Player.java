/*
 * The player sprite. Each direction method sets a walk target at the centre of the next tile or,
 * when that tile is a barrier, calls PushBox. ProcAction runs once per tick: it moves the sprite
 * by m_nWalkSpeed pixels, picks up goods whenever the tile changes, scrolls the scene and runs out
 * the timers. Those timers are NPC pause (20 s), god mode (30 s) and post-hit invulnerability (5
 * s), with a 200 ms blink. paint erases the previous position with the map before drawing the
 * current frame.
 */
package ixralor;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

public class Player extends CSprite
{
  int m_nLife = 3;
  /**
   * Time of the last hit. While it is nonzero, further hits are ignored and the sprite blinks.
   */
  long m_lAliveBegin = 0;
  long m_lWarnTime = 0;
  /**
   * Pickup times for the NPC pause and god mode. Zero means the effect is off, and ProcAction
   * clears each one when it expires.
   */
  long m_lNpcPause = 0;
  long m_lGodTime = 0;
  /**
   * Blink phase; the sprite is drawn only while this is true during invulnerability or god mode.
   */
  boolean m_bShowWarning = true;

  Player( CMainLoop ml, Scene scene )
    {
       m_MainLoop = ml;
       m_Scene = scene;

       m_nDelay = 20;
    }


  /**
   * Resets per-level state. The walk speed goes back to 2, which also cancels a speed-up pickup.
   */
  public void start( int w, int h )
  {
    m_nWalkSpeed = 2;

     m_lWarnTime = 0;
    m_nWidth = w;
    m_nHeight = h;
    m_bAlive = true;
    m_bBePush = false;
    m_nDoing = 0; // stop

    m_Image = m_MainLoop.m_ImgLib.load( "player", 4, 2 );
    m_nImgWidth = m_MainLoop.m_ImgLib.getWidth( m_Image );
    m_nImgHeight = m_MainLoop.m_ImgLib.getHeight( m_Image );
  }


  public void Left()
  {
    int desx = m_nMapX - 1;
    int desy = m_nMapY;
    // Direction codes 0 up, 1 left, 2 down and 3 right are also passed to the image library as the
    // row to draw.
    m_nDir = 1; // left
    if ( false == m_Scene.isBarriarMap( desx, desy ) )
      {
        // The target is the pixel centre of the destination tile. With 16-pixel tiles and map x 3,
        // moving left targets 2*16+8 = 40.
        desx = desx * m_Scene.m_nTileWidth + m_Scene.m_nTileWidth / 2;
        m_nDesX = desx;
        m_nDesY = m_nY;
        m_nDoing = 1; // walk
      }
    else
      {
       PushBox();
      }
  }

  public void Right()
  {
    int desx = m_nMapX + 1;
    int desy = m_nMapY;
    m_nDir = 3; // right
    if ( false == m_Scene.isBarriarMap( desx, desy ) )
      {
        desx = desx * m_Scene.m_nTileWidth + m_Scene.m_nTileWidth / 2;
        m_nDesX = desx;
        m_nDesY = m_nY;
        m_nDoing = 1; // walk
      }
    else
      {
       PushBox();
      }
  }

  public void Up()
  {
    int desx = m_nMapX;
    int desy = m_nMapY - 1;
    m_nDir = 0; // up
    if ( false == m_Scene.isBarriarMap( desx, desy ) )
      {
        desy = desy * m_Scene.m_nTileHeight + m_Scene.m_nTileHeight / 2;
        m_nDesY = desy;
        m_nDesX = m_nX;
        m_nDoing = 1; // walk
      }
    else
      {
       PushBox();
      }
  }

  public void Down()
  {
    int desx = m_nMapX;
    int desy = m_nMapY + 1;
    m_nDir = 2; // down
    if ( false == m_Scene.isBarriarMap( desx, desy ) )
      {
        desy = desy * m_Scene.m_nTileHeight + m_Scene.m_nTileHeight / 2;
        m_nDesY = desy;
        m_nDesX = m_nX;
        m_nDoing = 1; // walk
      }
    else
      {
        PushBox();
      }
  }

  /**
   * Compares tile coordinates, not pixels. It returns true on a match even when toBeDie ignores
   * the hit.
   */
  boolean CheckDie( int x, int y )
    {
      if ( m_nMapX == x && m_nMapY == y )
        {
          toBeDie();
          return true;
        }
      return false;
    }


  public void toBeDie()
    {

      // A hit counts only outside the invulnerable window and god mode. m_lWarnTime is set to the
      // same moment so the blink timing starts from the hit.
      if ( m_lAliveBegin <= 0 && m_lGodTime <= 0 )
        {
          m_lAliveBegin = System.currentTimeMillis();
          m_lWarnTime = m_lAliveBegin;

          if ( m_nLife > 0 ) m_nLife --;
          // Losing the last life ends the game through Fail. The alert and repaint below still
          // run.
          if ( m_nLife == 0 )
            {
              m_bAlive = false;
              m_MainLoop.Fail( "Game Over" );
           }
          m_MainLoop.ShowAlert( AlertType.ERROR );

          m_bRepaint = true;
          m_MainLoop.m_UI.m_bRepaint = true;
        }
    }

  void traceGoods()
     {
        // Each pickup removes the item from the tile, adds 100 to the score and requests a full
        // repaint. The timed effects record the current time so ProcAction can end them.
        int nGoods = m_Scene.GetMapGoods( m_nMapX, m_nMapY );
        switch( nGoods )
           {
             case Scene.OBJ03: // speed up
                    m_nWalkSpeed = 4;
                    m_Scene.DestoryGoods( m_nMapX, m_nMapY );
                     m_MainLoop.m_nScore += 100;
                     m_bRepaint = true;
                    m_MainLoop.SetFullRepaint();
                break;

             case Scene.OBJ04: // kill all monsters
                       m_MainLoop.AllDie();
                       m_Scene.DestoryGoods( m_nMapX, m_nMapY );
                       m_MainLoop.m_nScore += 100;
                       m_bRepaint = true;
                       m_MainLoop.SetFullRepaint();
                break;

             case Scene.OBJ05: // extra life
                       m_nLife ++;
                       m_Scene.DestoryGoods( m_nMapX, m_nMapY );
                       m_MainLoop.m_nScore += 100;
                      m_bRepaint = true;
                       m_MainLoop.SetFullRepaint();
                break;

             case Scene.OBJ01: // god mode
                        m_lGodTime = System.currentTimeMillis();
                        m_Scene.DestoryGoods( m_nMapX, m_nMapY );
                        m_MainLoop.m_nScore += 100;
                        m_bRepaint = true;
                        m_MainLoop.SetFullRepaint();

                break;

             case Scene.OBJ02: // pause monsters
                       m_lNpcPause = System.currentTimeMillis();
                       m_Scene.DestoryGoods( m_nMapX, m_nMapY );
                       m_MainLoop.pauseNpc();
                       m_MainLoop.m_nScore += 100;
                      m_bRepaint = true;
                       m_MainLoop.SetFullRepaint();
                break;
           }
     }

  public void ProcAction()
  {
      long lTime = System.currentTimeMillis();

      // NPCs stay paused for 20000 ms after the pause pickup, then resume and the timer clears.
      if ( m_lNpcPause > 0 && lTime - m_lNpcPause > 20000 )
        {
           m_MainLoop.resumeNpc();
           m_lNpcPause = 0;
        }


      if ( m_lGodTime > 0 && lTime - m_lGodTime > 30000 ) m_lGodTime = 0;

      if ( m_lGodTime > 0 )
        {
            // God mode and invulnerability both toggle the blink every 200 ms through the shared
            // m_lWarnTime.
            if ( lTime - m_lWarnTime > 200 )
              {
                m_bShowWarning = !m_bShowWarning;
                m_lWarnTime = lTime;
              }
            m_bRepaint = true;
        }

      if ( m_lAliveBegin > 0 )
        {
            if ( lTime - m_lWarnTime > 200 )
              {
                m_bShowWarning = !m_bShowWarning;
                m_lWarnTime = lTime;
              }

            // The post-hit invulnerability ends 5000 ms after the hit.
            if ( lTime - m_lAliveBegin > 5000 )
                m_lAliveBegin = 0;
           m_bRepaint = true;
        }

       switch( m_nDoing )
         {
           case 1: // walking
              {
                m_bRepaint = true;
                // Horizontal moves are handled first. A move sets only one axis apart from the
                // current position, so only one branch does work.
                if ( m_nDesX != m_nX )
                  {
                     if ( m_nDir == 3 )
                       {
                           m_nX = m_nX + m_nWalkSpeed;
                           // Once the sprite reaches or passes the target, it snaps to it and
                           // stops. With x 38, speed 4 and target 40, x becomes 42, which lies
                           // between 40 and 40 plus a tile width, so x is set to 40.
                           if ( m_nX >= m_nDesX )
                             {
                                if ( m_nX <= m_nDesX + m_Scene.m_nTileWidth )
                                  {
                                    m_nX = m_nDesX;
                                    m_nDoing = 0;
                                  }
                             }
                       }
                      else if ( m_nDir == 1 )
                        {
                          m_nX = m_nX - m_nWalkSpeed;
                          if ( m_nX >= m_nDesX - m_Scene.m_nTileWidth )
                            {
                              if ( m_nX <= m_nDesX )
                                {
                                  m_nX = m_nDesX;
                                  m_nDoing = 0;
                                }
                            }
                        }

                        // The tile index comes from the pixel position, so it changes when the
                        // sprite crosses a tile edge, before it reaches the centre. Moving right
                        // from 40 with 16-pixel tiles, x 48 enters tile 3 and triggers traceGoods.
                        int mapx = m_nX / m_Scene.m_nTileWidth;
                        if ( mapx != m_nMapX )
                          {
                              m_nMapX = mapx;
                              traceGoods();
                         }
                      m_Scene.ScrollScene( m_nX, m_nY );
                  }
                 else if ( m_nDesY != m_nY )
                  {
                     if ( m_nDir == 2 )
                       {
                           m_nY = m_nY + m_nWalkSpeed;
                           if ( m_nY >= m_nDesY )
                             {
                                if ( m_nY <= m_nDesY + m_Scene.m_nTileHeight )
                                  {
                                    m_nY = m_nDesY;
                                    m_nDoing = 0;
                                  }
                             }
                       }
                      else if ( m_nDir == 0 )
                        {
                          m_nY = m_nY - m_nWalkSpeed;
                          if ( m_nY >= m_nDesY - m_Scene.m_nTileHeight )
                            {
                              if ( m_nY <= m_nDesY )
                                {
                                  m_nY = m_nDesY;
                                  m_nDoing = 0;
                                }
                            }
                        }

                        int mapy = m_nY / m_Scene.m_nTileHeight;

                        if ( mapy != m_nMapY )
                          {
                              m_nMapY = mapy;
                              traceGoods();
                           }
                       m_Scene.ScrollScene( m_nX, m_nY );
                  }
                else
                  {
                     // The target equals the current position, so nothing moves and the walk ends.
                     m_nDoing = 0;
                   }

                  // The animation frame advances only while the walk continues.
                  if ( m_nDoing == 1 ) NextFrame();
               }
              break;

            case 2: // pushing a box
              {
                 // Each tick advances the scene's push. When pushLoop returns false the push is
                 // over: the sprite stops, NPCs resume and input is accepted again.
                 if ( false == m_Scene.pushLoop() )
                   {
                       m_nDoing = 0;
                      m_Scene.ScrollScene( m_nX, m_nY );
                      m_MainLoop.resumeNpc();
                      m_MainLoop.m_bCanInput = true;

                      m_MainLoop.SetFullRepaint();
                      m_bRepaint = true;
                   }

              }
              break;
        }
    }


  public void paint( Graphics g, boolean bForce )
    {
      // The sprite's stored position is its centre; the drawing origin is the top-left corner.
      int nDrawX = m_nX - m_nImgWidth / 2;
      int nDrawY = m_nY - m_nImgHeight / 2;

    if ( !bForce && !m_bRepaint ) return ;

        int nOX = m_nOX - m_nImgWidth / 2;
        int nOY = m_nOY - m_nImgHeight / 2;

        // Repaints the map over the last drawn position to erase the old frame.
        if( m_Scene.isVisible( nOX, nOY, m_nImgWidth, m_nImgHeight ) )//redraw the ground
          {
            m_Scene.paintMap( g, nOX, nOY );
          }


        // During invulnerability or god mode, drawing is skipped on blink phases where
        // m_bShowWarning is false. The early return leaves m_bRepaint set.
        if (  !( ( m_lAliveBegin <= 0 && m_lGodTime <= 0 ) || m_bShowWarning )  ) return ;

        if ( m_Image != -1 && m_Scene.isVisible( nDrawX, nDrawY, m_nImgWidth, m_nImgHeight ) )
          {

             // Converts the position in map pixels to the screen by subtracting the scroll offset.
             nDrawX -= m_Scene.m_nMpsX;
             nDrawY -= m_Scene.m_nMpsY;

              if ( m_nDoing == 1 )
                  m_MainLoop.m_ImgLib.paint( g, m_Image, nDrawX, nDrawY, m_nDir, m_nFrm );
               else
                  m_MainLoop.m_ImgLib.paint( g, m_Image, nDrawX, nDrawY, m_nDir, 0 );

            // The erase position is updated only when the sprite was actually drawn.
            m_nOX = m_nX;
            m_nOY = m_nY;
          }

         m_bRepaint = false;
    }

}
