package ixralor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A monster: wanders the maze from tile centre to tile centre and hurts the player on its tile.
 */
public class Npc extends CSprite
{
  static Random random = new Random();

  // one tile's step for each direction: 0 up, 1 left, 2 down, 3 right
  static final int[] DX = { 0, -1, 0, 1 };
  static final int[] DY = { -1, 0, 1, 0 };

  /** The '%' cell it starts and comes back on. */
  int m_nSpawnX = 0;
  int m_nSpawnY = 0;

  Npc( CMainLoop ml, Scene scene )
    {
      m_MainLoop = ml;
      m_Scene = scene;

      m_nDelay = 150;
    }

  public void start()
    {
      m_nWalkSpeed = 1;
      SetMapPos( m_nSpawnX, m_nSpawnY );
      m_bAlive = true;
      m_bBePush = false;
      m_bRepaint = true;
      m_nDoing = 0; // stop

      m_Image = m_MainLoop.m_nNpcImage;
      m_nImgWidth = m_MainLoop.m_ImgLib.getWidth( m_Image );
      m_nImgHeight = m_MainLoop.m_ImgLib.getHeight( m_Image );
    }

  boolean isBlocked( int dir )
    {
      return m_Scene.isBarriarMap( m_nMapX + DX[dir], m_nMapY + DY[dir] );
    }

  /**
   * Counts one off the stage's monsters; the body is erased at the next paint.
   */
  void toBeDie()
    {
      m_bAlive = false;
      m_bBePush = false;
      m_bRepaint = true;
      m_MainLoop.m_nNpcTotal --;
      m_MainLoop.m_UI.m_bRepaint = true;
    }

  public void ProcAction()
    {
      // Paused monsters, frozen ones and those a sliding box carries stand still.
      if ( !m_bAlive || m_bBePush || m_MainLoop.m_bNpcPause || m_MainLoop.m_Player.m_lNpcPause > 0 ) return;

      if ( m_nX == m_nDesX && m_nY == m_nDesY )
        {
          // On a tile centre: goes on ahead, or where a wall blocks the way, turns to a free side
          // picked at random.
          int nDir = m_nDir;
          if ( isBlocked( nDir ) ) nDir = random.nextInt( 4 );
          for ( int i = 0 ; i < 4 && isBlocked( nDir ) ; i ++ ) nDir = ( nDir + 1 ) % 4;
          if ( isBlocked( nDir ) )
            {
              m_nDoing = 0;
              return;
            }

          m_nDir = nDir;
          m_nDesX = ( m_nMapX + DX[nDir] ) * m_Scene.m_nTileWidth + m_Scene.m_nTileWidth / 2;
          m_nDesY = ( m_nMapY + DY[nDir] ) * m_Scene.m_nTileHeight + m_Scene.m_nTileHeight / 2;
          m_nDoing = 1; // walk
        }

      m_nX += DX[m_nDir] * m_nWalkSpeed;
      m_nY += DY[m_nDir] * m_nWalkSpeed;
      // As for the player, the tile changes at the pixel edge.
      m_nMapX = m_nX / m_Scene.m_nTileWidth;
      m_nMapY = m_nY / m_Scene.m_nTileHeight;
      NextFrame();
      m_bRepaint = true;
    }

  public void paint( Graphics g, boolean bForce )
    {
      if ( !bForce && !m_bRepaint ) return;

      int nHalfW = m_nImgWidth / 2;
      int nHalfH = m_nImgHeight / 2;

      // Repaints the ground under the last drawn position to erase the old sprite.
      if ( m_bRepaint && m_Scene.isVisible( m_nOX - nHalfW, m_nOY - nHalfH, m_nImgWidth, m_nImgHeight ) )
        m_Scene.paintMap( g, m_nOX - nHalfW, m_nOY - nHalfH );
      m_bRepaint = false;

      if ( !m_bAlive || m_Image == -1 || !m_Scene.isVisible( m_nX - nHalfW, m_nY - nHalfH, m_nImgWidth, m_nImgHeight ) )
        return;

      m_MainLoop.m_ImgLib.paint( g, m_Image, m_nX - nHalfW - m_Scene.m_nMpsX, m_nY - nHalfH - m_Scene.m_nMpsY,
                                 m_nDir, m_nDoing == 1 ? m_nFrm : 0 );
      m_nOX = m_nX;
      m_nOY = m_nY;
    }
}
