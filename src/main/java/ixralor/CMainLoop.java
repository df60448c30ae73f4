package ixralor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: owns the stage, the player and the monsters, ticks them on its own thread about every
 * 50 ms and draws each frame into an off-screen buffer that GameCanvas shows.
 */
public class CMainLoop implements Runnable
{
  CImgLib    m_ImgLib = new CImgLib();
  GameCanvas m_Canvas = null;
  MainUI     m_UI = null;
  Scene      m_Scene = null;
  Player     m_Player = null;
  Npc[]      m_Npc = new Npc[0];

  int m_nScore = 0;
  /** Monsters still to kill on this stage. */
  int m_nNpcTotal = 0;
  /** The canvas in pixels. */
  int m_nScrWidth = 0;
  int m_nScrHeight = 0;
  int m_nStage = 0;
  int m_nNpcImage = -1;
  /** The status bar's strip along the bottom. */
  int m_nBarHeight = 0;

  boolean m_bCanInput = true;
  boolean m_bNpcPause = false;
  volatile boolean m_bPause = false;
  volatile boolean m_bQuit = false;

  private boolean m_bFullRepaint = true;
  private boolean m_bNewGame = false;
  private Image   m_Buffer = null;

  CMainLoop( GameCanvas canvas )
    {
      m_Canvas = canvas;
      m_UI = new MainUI( this );
      m_Scene = new Scene( this );
    }

  /**
   * Loads the images and the first stage, then starts ticking on a thread of its own.
   */
  void start()
    {
      m_nScrWidth = m_Canvas.getWidth();
      m_nScrHeight = m_Canvas.getHeight();
      m_Buffer = Image.createImage( m_nScrWidth, m_nScrHeight );
      m_nBarHeight = Font.getDefaultFont().getHeight() + 2;

      m_Scene.start();
      m_UI.loadImage();
      m_nNpcImage = m_ImgLib.load( "npc", 4, 2 );
      newGame();

      new Thread( this ).start();
    }

  void newGame()
    {
      m_Player = new Player( this, m_Scene );
      m_nScore = 0;
      loadStage( 0 );
    }

  /**
   * Reads "/stage" + n + ".dat", or the first stage when there is no such file, and stands the
   * player on the map's centre tile.
   */
  void loadStage( int n )
    {
      InputStream is = getClass().getResourceAsStream( "/stage" + n + ".dat" );
      if ( is == null )
        {
          n = 0;
          is = getClass().getResourceAsStream( "/stage0.dat" );
        }
      m_nStage = n;
      m_Scene.readData( is );
      try
        {
          is.close();
        }
      catch ( IOException e ) {}

      m_ImgLib.removeAt( m_Player.m_Image );
      m_Player.start( m_Scene.m_nTileWidth, m_Scene.m_nTileHeight );
      m_Player.SetMapPos( m_Scene.m_nWidth / 2, m_Scene.m_nHeight / 2 );

      m_Scene.SetMapRect( m_nScrHeight, m_nScrWidth );
      m_Scene.ScrollScene( m_Player.m_nX, m_Player.m_nY );
      m_bCanInput = true;
      m_bNpcPause = false;
      SetFullRepaint();
    }

  public void run()
    {
      while ( !m_bQuit )
        {
          long lTime = System.currentTimeMillis();
          if ( !m_bPause )
            {
              tick();
              m_Canvas.repaint();
            }

          long lWait = 50 - ( System.currentTimeMillis() - lTime );
          try
            {
              Thread.sleep( lWait > 0 ? lWait : 1 );
            }
          catch ( InterruptedException e ) {}
        }
    }

  /**
   * One step of the game: the player, the monsters, then the frame.
   */
  synchronized void tick()
    {
      if ( m_bNewGame )
        {
          // The new game begins once "Game Over" has been read and the canvas is back.
          if ( !m_Canvas.isShown() ) return;
          m_bNewGame = false;
          newGame();
        }
      else if ( m_nNpcTotal <= 0 )
        {
          loadStage( m_nStage + 1 );
        }

      m_Player.ProcAction();

      int nAlive = 0;
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        {
          m_Npc[i].ProcAction();
          if ( m_Npc[i].m_bAlive )
            {
              nAlive ++;
              m_Player.CheckDie( m_Npc[i].m_nMapX, m_Npc[i].m_nMapY );
            }
        }

      // A killed monster comes back on its spawn cell while more remain than are alive.
      for ( int i = 0 ; i < m_Npc.length && nAlive < m_nNpcTotal ; i ++ )
        {
          if ( !m_Npc[i].m_bAlive )
            {
              m_Npc[i].start();
              nAlive ++;
            }
        }

      // A sliding box is drawn on fresh ground each frame, so it leaves no trail.
      if ( m_Player.m_nDoing == 2 ) SetFullRepaint();

      draw( m_Buffer.getGraphics() );
    }

  /**
   * A full repaint fills the stage's colour and draws the whole view; other frames draw only what
   * moved. The status bar takes a strip along the bottom that the map never draws over.
   */
  void draw( Graphics g )
    {
      boolean bForce = m_bFullRepaint;
      m_bFullRepaint = false;
      int nBarY = m_nScrHeight - m_nBarHeight;

      g.setClip( 0, 0, m_nScrWidth, nBarY );
      if ( bForce )
        {
          g.setColor( m_Scene.m_nBkColor );
          g.fillRect( 0, 0, m_nScrWidth, nBarY );
          m_Scene.paint( g );
        }
      m_Scene.paintPushBox( g );
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        m_Npc[i].paint( g, bForce );
      m_Player.paint( g, bForce );

      g.setClip( 0, 0, m_nScrWidth, m_nScrHeight );
      if ( bForce || m_UI.m_bRepaint )
        {
          // MainUI writes white on a colour screen, black on another.
          g.setColor( m_Canvas.m_bColor ? 0x202020 : 0xffffff );
          g.fillRect( 0, nBarY, m_nScrWidth, m_nBarHeight );
        }
      m_UI.paint( g, 2, nBarY + 1, bForce );
    }

  void paint( Graphics g )
    {
      if ( m_Buffer != null ) g.drawImage( m_Buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

  void SetFullRepaint()
    {
      m_bFullRepaint = true;
    }

  /**
   * The speed of a sliding box: the player's.
   */
  int GetWalkSpeed()
    {
      return m_Player.m_nWalkSpeed;
    }

  int getPlayerLife()
    {
      return m_Player.m_nLife;
    }

  void ShowAlert( AlertType type )
    {
      type.playSound( m_Canvas.m_Display );
    }

  /**
   * Shows the text, then a new game begins at the first stage.
   */
  void Fail( String text )
    {
      m_Canvas.m_Display.setCurrent( new Alert( null, text, null, null ), m_Canvas );
      m_bNewGame = true;
    }

  void SetNpcCount( int n )
    {
      m_Npc = new Npc[n];
      for ( int i = 0 ; i < n ; i ++ )
        m_Npc[i] = new Npc( this, m_Scene );
    }

  /**
   * Tile x, y is the spawn cell of monster i, which starts there.
   */
  void SetNpcPos( int i, int x, int y )
    {
      m_Npc[i].m_nSpawnX = x;
      m_Npc[i].m_nSpawnY = y;
      m_Npc[i].start();
    }

  void pauseNpc()
    {
      m_bNpcPause = true;
    }

  void resumeNpc()
    {
      m_bNpcPause = false;
    }

  void AllDie()
    {
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        if ( m_Npc[i].m_bAlive ) m_Npc[i].toBeDie();
    }

  /**
   * The sliding box has entered tile x, y: the living monsters there are caught by it.
   */
  void PushNpc( int x, int y, int dir )
    {
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        if ( m_Npc[i].m_bAlive && m_Npc[i].m_nMapX == x && m_Npc[i].m_nMapY == y )
          m_Npc[i].m_bBePush = true;
    }

  /**
   * The caught monsters move along with the box.
   */
  void PushNpcLoop()
    {
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        if ( m_Npc[i].m_bBePush )
          {
            m_Npc[i].m_nX = m_Scene.m_nPushMpsX + m_Scene.m_nTileWidth / 2;
            m_Npc[i].m_nY = m_Scene.m_nPushMpsY + m_Scene.m_nTileHeight / 2;
            m_Npc[i].m_bRepaint = true;
          }
    }

  /**
   * The box has stopped on tile x, y: the caught monsters and those on that tile die.
   */
  void CheckPushNpcDie( int x, int y )
    {
      for ( int i = 0 ; i < m_Npc.length ; i ++ )
        if ( m_Npc[i].m_bAlive && ( m_Npc[i].m_bBePush || ( m_Npc[i].m_nMapX == x && m_Npc[i].m_nMapY == y ) ) )
          m_Npc[i].toBeDie();
    }
}
