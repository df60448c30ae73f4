package ixralor;

/**
 * Base of the sprites that walk the map's 16-pixel tiles: position, direction, walking frames and
 * pushing boxes.
 */
public class CSprite
{
  CMainLoop m_MainLoop = null;
  Scene m_Scene = null;

  /** Centre in map pixels, and the tile holding it. */
  int m_nX = 0;
  int m_nY = 0;
  int m_nMapX = 0;
  int m_nMapY = 0;
  /** Centre where the sprite was last drawn. */
  int m_nOX = 0;
  int m_nOY = 0;
  /** Centre walked to. */
  int m_nDesX = 0;
  int m_nDesY = 0;

  int m_nDir = 2;   // 0 up, 1 left, 2 down, 3 right
  int m_nDoing = 0; // 0 stand, 1 walk, 2 push

  int m_nFrm = 0;
  int m_nDelay = 100; // least ms between two frames
  long m_lFrmTime = 0;

  int m_nWalkSpeed = 2; // pixels per tick

  boolean m_bAlive = false;
  boolean m_bBePush = false; // carried by a sliding box
  boolean m_bRepaint = true;

  int m_Image = -1;
  int m_nImgWidth = 0;
  int m_nImgHeight = 0;
  int m_nWidth = 0;
  int m_nHeight = 0;

  /**
   * Stands the sprite on the centre of tile mapx, mapy.
   */
  void SetMapPos( int mapx, int mapy )
    {
      m_nMapX = mapx;
      m_nMapY = mapy;
      m_nX = m_nDesX = mapx * m_Scene.m_nTileWidth + m_Scene.m_nTileWidth / 2;
      m_nY = m_nDesY = mapy * m_Scene.m_nTileHeight + m_Scene.m_nTileHeight / 2;
    }

  /**
   * Steps to the next frame of the image's row, at most once every m_nDelay ms.
   */
  void NextFrame()
    {
      long lTime = System.currentTimeMillis();
      if ( lTime - m_lFrmTime < m_nDelay ) return;
      m_lFrmTime = lTime;
      m_nFrm = ( m_nFrm + 1 ) % m_MainLoop.m_ImgLib.getCols( m_Image );
    }

  /**
   * Pushes the box or wall ahead; while it slides, input waits and the monsters stand still.
   */
  void PushBox()
    {
      if ( m_Scene.pushBox( m_nX, m_nY, m_nDir ) )
        {
          m_nDoing = 2; // push
          m_MainLoop.m_bCanInput = false;
          m_MainLoop.pauseNpc();
        }
    }
}
