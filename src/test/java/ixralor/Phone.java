package ixralor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the suite's MIDlet once in MicroEmulator's headless phone, as a player starts it, and
 * drives the game tick by tick with the loop thread paused; each test begins a new game.
 */
public abstract class Phone
{
  Player player;

  @Before
  public void setUp() throws Exception
    {
      fresh();
      player = loop.m_Player;
    }

  static GameMIDlet midlet;
  static GameCanvas canvas;
  static CMainLoop loop;
  /** The screen shown first, and how long until the game's canvas followed it. */
  static Displayable firstScreen;
  static long logoMillis;

  static synchronized void boot() throws Exception
    {
      if ( midlet != null ) return;
      long start = System.currentTimeMillis();
      Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "ixralor.GameMIDlet" } );
      while ( midlet == null || midlet.m_Canvas == null ) {
        midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
        Thread.sleep( 10 );
      }
      canvas = midlet.m_Canvas;
      loop = canvas.m_MainLoop;
      while ( ( firstScreen = canvas.m_Display.getCurrent() ) == null ) Thread.sleep( 10 );
      while ( canvas.m_Display.getCurrent() != canvas || loop.m_Player == null ) Thread.sleep( 10 );
      logoMillis = System.currentTimeMillis() - start;
    }

  /**
   * A new game on the first stage, the loop thread paused and the monsters standing still.
   */
  static void fresh() throws Exception
    {
      boot();
      canvas.pause();
      Thread.sleep( 60 );
      synchronized ( loop ) {
        canvas.m_Display.setCurrent( canvas );
        loop.newGame();
        loop.pauseNpc();
      }
    }

  static void tick( int n )
    {
      for ( int i = 0 ; i < n ; i ++ ) loop.tick();
    }

  /** Presses a key and ticks until the player stands again. */
  static void press( int key )
    {
      canvas.keyPressed( key );
      for ( int i = 0 ; i < 500 && loop.m_Player.m_nDoing != 0 ; i ++ ) loop.tick();
    }

  static int keyOf( int gameAction )
    {
      return canvas.getKeyCode( gameAction );
    }

  static void standAt( CSprite s, int x, int y )
    {
      s.SetMapPos( x, y );
      loop.m_Scene.ScrollScene( s.m_nX, s.m_nY );
    }

  static byte cell( int x, int y ) throws Exception
    {
      Field f = Scene.class.getDeclaredField( "m_SceneData" );
      f.setAccessible( true );
      return ( (byte[])f.get( loop.m_Scene ) )[x + y * loop.m_Scene.m_nWidth];
    }

  /** Chooses the command with this label on the screen, as the phone's menu does. */
  static void choose( Displayable d, String label ) throws Exception
    {
      Method m = Displayable.class.getDeclaredMethod( "getCommands" );
      m.setAccessible( true );
      Vector v = (Vector)m.invoke( d );
      for ( int i = 0 ; i < v.size() ; i ++ ) {
        Command c = (Command)v.elementAt( i );
        if ( c.getLabel().equals( label ) ) {
          ( (CommandListener)d ).commandAction( c, d );
          return;
        }
      }
      throw new AssertionError( "no command " + label );
    }

  /** Waits up to a second for the display to show a screen of this class, and returns it. */
  static Displayable shown( Class c ) throws Exception
    {
      for ( int i = 0 ; i < 100 && !c.isInstance( canvas.m_Display.getCurrent() ) ; i ++ ) Thread.sleep( 10 );
      return canvas.m_Display.getCurrent();
    }

  static Object field( Object o, String name ) throws Exception
    {
      Field f = o.getClass().getDeclaredField( name );
      f.setAccessible( true );
      return f.get( o );
    }

  /** Every monster's centre, x and y in turn. */
  static int[] npcPlaces()
    {
      int[] p = new int[loop.m_Npc.length * 2];
      for ( int i = 0 ; i < loop.m_Npc.length ; i ++ ) {
        p[2 * i] = loop.m_Npc[i].m_nX;
        p[2 * i + 1] = loop.m_Npc[i].m_nY;
      }
      return p;
    }

  /** The pixels of the frame on screen, from row y down. */
  static int[] screen( int y )
    {
      Image img = Image.createImage( loop.m_nScrWidth, loop.m_nScrHeight );
      loop.paint( img.getGraphics() );
      int[] rgb = new int[loop.m_nScrWidth * ( loop.m_nScrHeight - y )];
      img.getRGB( rgb, 0, loop.m_nScrWidth, 0, y, loop.m_nScrWidth, loop.m_nScrHeight - y );
      return rgb;
    }

  /** How many pixels of this colour the phone's display shows. */
  static int onPhone( int rgb )
    {
      Image img = (Image)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      int[] px = new int[img.getWidth() * img.getHeight()];
      img.getRGB( px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
      int n = 0;
      for ( int i = 0 ; i < px.length ; i ++ ) if ( ( px[i] & 0xffffff ) == rgb ) n ++;
      return n;
    }

  static int[] statusBar()
    {
      return screen( loop.m_nScrHeight - loop.m_nBarHeight );
    }

  static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
