/*
 * Checks each player action on the first stage through the MIDlet booted once in the headless
 * phone, which all tests share. Before each test, Phone's setUp starts a new game with the loop
 * thread paused and the monsters standing still, so a test moves the game only by calling tick
 * itself or through press, which ticks until the player stands. Keys go straight to
 * GameCanvas.keyPressed, and results are read from the game's fields.
 */
package ixralor;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing a player does, on the first stage, through the game as GameMIDlet joins
 * it.
 */
public class PlayTest extends Phone
{
  @Test
  public void startShowsLogoThenFirstStageWithPlayerOnCentreTile()
    {
      assertTrue( firstScreen instanceof logo );
      // boot times from the emulator's start until the game's canvas is current, so this measures
      // how long the logo stayed.
      assertTrue( logoMillis >= 3900 );
      assertEquals( 0, loop.m_nStage );
      // loadStage stands the player on tile width/2, height/2; the first stage is 21 tiles wide,
      // so x is 21 / 2 = 10.
      assertEquals( 10, player.m_nMapX );
      assertEquals( 7, player.m_nMapY );
    }

  @Test
  public void walkMovesOneTileWithFramesScrollsAndStopsAtWallsAndEdge() throws Exception
    {
      canvas.keyPressed( keyOf( LEFT ) );
      boolean stepped = false;
      // The short sleeps let the frame timer, which counts milliseconds, step the walking frame at
      // least once during the step.
      while ( player.m_nDoing == 1 ) {
        Thread.sleep( 25 );
        loop.tick();
        stepped |= player.m_nFrm != 0;
      }
      assertTrue( stepped );
      assertEquals( 9, player.m_nMapX );
      assertEquals( 64, loop.m_Scene.m_nMpsX );

      // KEY_NUM6 moves the player right even on phones that give it no game action.
      press( Canvas.KEY_NUM6 );
      assertEquals( 10, player.m_nMapX );

      // a magic box with a wall behind it does not move, nor does the player
      standAt( player, 5, 9 );
      press( keyOf( DOWN ) );
      assertEquals( 9, player.m_nMapY );
      assertTrue( loop.m_Scene.isBarriarMap( 5, 10 ) );

      // the border wall breaks against the edge; the edge itself stops the player
      standAt( player, 10, 1 );
      press( keyOf( UP ) );
      assertEquals( 1, player.m_nMapY );
      press( keyOf( UP ) );
      assertEquals( 0, player.m_nMapY );
      press( keyOf( UP ) );
      assertEquals( 0, player.m_nMapY );
    }

  @Test
  public void pushSlidesWallUntilWallWhileInputAndMonstersWait() throws Exception
    {
      // Four steps left from tile 10 bring the player to tile 6, beside the wall it pushes next.
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( LEFT ) );
      loop.resumeNpc();
      canvas.keyPressed( keyOf( LEFT ) );
      tick( 2 );
      int[] before = npcPlaces();
      // Right is ignored because PushBox cleared m_bCanInput, so the player stays on tile 6 and
      // the monsters stand still while the wall slides.
      canvas.keyPressed( keyOf( RIGHT ) );
      tick( 6 );
      assertFalse( loop.m_bCanInput );
      assertEquals( 6, player.m_nMapX );
      assertArrayEquals( before, npcPlaces() );

      // Key 0 matches no direction; press only ticks until the slide has ended.
      press( 0 );
      loop.pauseNpc();
      assertTrue( loop.m_bCanInput );
      assertTrue( loop.m_Scene.isBarriarMap( 1, 7 ) );
      for ( int x = 2 ; x <= 5 ; x ++ ) assertFalse( loop.m_Scene.isBarriarMap( x, 7 ) );

      // the plain wall now has the border behind it: pushed again, it is destroyed
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( LEFT ) );
      // The fifth push meets the wall at x 1 with the border behind it, so the player stays on
      // tile 2.
      press( keyOf( LEFT ) );
      assertEquals( 2, player.m_nMapX );
      assertFalse( loop.m_Scene.isBarriarMap( 1, 7 ) );
    }

  @Test
  public void magicBoxesMergeIntoItemThatGivesScoreAndGodMode() throws Exception
    {
      standAt( player, 1, 3 );
      press( keyOf( RIGHT ) );
      assertEquals( Scene.OBJ01, loop.m_Scene.GetMapGoods( 5, 3 ) );
      assertFalse( loop.m_Scene.isBarriarMap( 5, 3 ) );

      // Walking right onto the item on 5,3 picks it up for 100 points.
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( RIGHT ) );
      assertEquals( 100, loop.m_nScore );
      assertEquals( 0, loop.m_Scene.GetMapGoods( 5, 3 ) );
      // A monster on the player's tile costs no life while god mode lasts.
      standAt( loop.m_Npc[0], 5, 3 );
      tick( 1 );
      assertEquals( 3, player.m_nLife );

      // pushed against one right behind it
      standAt( player, 14, 3 );
      press( keyOf( RIGHT ) );
      assertEquals( Scene.OBJ02, loop.m_Scene.GetMapGoods( 16, 3 ) );
      assertFalse( loop.m_Scene.isBarriarMap( 15, 3 ) );
    }

  @Test
  public void monstersWanderOffWallsAndACrushedOneComesBack() throws Exception
    {
      // The first stage's spawn cells, in the order SetNpcPos gave them.
      int[][] spawns = { { 1, 1 }, { 17, 1 }, { 9, 12 }, { 1, 13 }, { 19, 13 } };
      int[] start = npcPlaces();
      for ( int i = 0 ; i < spawns.length ; i ++ ) {
        assertEquals( spawns[i][0], loop.m_Npc[i].m_nMapX );
        assertEquals( spawns[i][1], loop.m_Npc[i].m_nMapY );
      }

      standAt( player, 10, 5 );
      loop.resumeNpc();
      for ( int t = 0 ; t < 300 ; t ++ ) {
        loop.tick();
        for ( int i = 0 ; i < loop.m_Npc.length ; i ++ )
          assertFalse( loop.m_Scene.isBarriarMap( loop.m_Npc[i].m_nMapX, loop.m_Npc[i].m_nMapY ) );
      }
      assertFalse( Arrays.equals( start, npcPlaces() ) );

      loop.pauseNpc();
      standAt( loop.m_Npc[0], 3, 7 );
      standAt( player, 6, 7 );
      // The wall slides onto the monster on 3,7; it dies, and since fewer are alive than remain,
      // tick restarts it on its spawn cell 1,1.
      press( keyOf( LEFT ) );
      assertEquals( 7, loop.m_nNpcTotal );
      assertTrue( loop.m_Npc[0].m_bAlive );
      assertEquals( 1, loop.m_Npc[0].m_nMapX );
      assertEquals( 1, loop.m_Npc[0].m_nMapY );
    }

  @Test
  public void hitCostsLifeOnceInGraceAndLastLifeStartsNewGame() throws Exception
    {
      loop.m_nScore = 300;
      standAt( loop.m_Npc[0], 10, 7 );
      // The first hit costs a life; the next tick on the same tile costs none while the grace time
      // lasts.
      tick( 1 );
      assertEquals( 2, player.m_nLife );
      tick( 1 );
      assertEquals( 2, player.m_nLife );

      // Moving the grace start back 5001 ms ends the grace time, so the next hit counts.
      player.m_lAliveBegin -= 5001;
      tick( 1 );
      assertEquals( 1, player.m_nLife );
      player.m_lAliveBegin -= 5001;
      tick( 1 );
      assertEquals( 0, player.m_nLife );
      assertEquals( "Game Over", ( (Alert)shown( Alert.class ) ).getString() );
      // While the alert covers the canvas, tick returns early and keeps the old player.
      tick( 1 );
      assertSame( player, loop.m_Player );

      canvas.m_Display.setCurrent( canvas );
      shown( GameCanvas.class );
      // With the canvas shown again, this tick runs newGame: a new player, three lives and no
      // score.
      tick( 1 );
      assertNotSame( player, loop.m_Player );
      assertEquals( 3, loop.m_Player.m_nLife );
      assertEquals( 0, loop.m_nScore );
    }

  @Test
  public void lastMonsterKilledLoadsNextStageThenFirstAgainKeepingLivesAndScore()
    {
      loop.m_nScore = 500;
      player.m_nLife = 2;
      loop.m_nNpcTotal = 1;
      // Monster 0 stands on its spawn cell 1,1, so it dies and the count reaches 0; the next tick
      // loads stage 1.
      loop.CheckPushNpcDie( 1, 1 );
      tick( 1 );
      assertEquals( 1, loop.m_nStage );
      assertEquals( 17, loop.m_Scene.m_nWidth );
      // Stage 1 is 17 tiles wide, so the centre tile is 17 / 2 = 8.
      assertEquals( 8, player.m_nMapX );
      assertEquals( 9, player.m_nMapY );
      assertEquals( 9, loop.m_nNpcTotal );
      // loadStage keeps the same Player, so lives and score carry over.
      assertEquals( 2, loop.getPlayerLife() );
      assertEquals( 500, loop.m_nScore );

      loop.m_nNpcTotal = 1;
      loop.CheckPushNpcDie( 1, 1 );
      // No file exists for stage 2, so loadStage falls back to stage 0.
      tick( 1 );
      assertEquals( 0, loop.m_nStage );
      assertEquals( 21, loop.m_Scene.m_nWidth );
    }

  @Test
  public void statusBarFollowsMonstersLivesAndScore() throws Exception
    {
      // The first tick after setUp draws a full frame, which gives the bar a baseline.
      tick( 1 );
      int[] bar = statusBar();
      loop.CheckPushNpcDie( 1, 1 );
      tick( 1 );
      assertFalse( Arrays.equals( bar, bar = statusBar() ) );

      standAt( loop.m_Npc[1], 10, 7 );
      tick( 1 );
      assertFalse( Arrays.equals( bar, bar = statusBar() ) );

      standAt( player, 1, 3 );
      press( keyOf( RIGHT ) );
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( RIGHT ) );
      assertFalse( Arrays.equals( bar, statusBar() ) );
    }

  @Test
  public void helpPausesScrollsWithTwoAndEightAndReturnResumes() throws Exception
    {
      choose( canvas, "Help" );
      Help help = (Help)shown( Help.class );
      assertTrue( loop.m_bPause );
      help.paint( javax.microedition.lcdui.Image.createImage( 176, 176 ).getGraphics() );

      // Key 8 moves the text by 10 and key 2 moves it back.
      help.keyPressed( Canvas.KEY_NUM8 );
      assertEquals( -10, field( help, "m_nPos" ) );
      help.keyPressed( Canvas.KEY_NUM2 );
      assertEquals( 0, field( help, "m_nPos" ) );

      choose( help, "Return" );
      assertSame( canvas, shown( GameCanvas.class ) );
      assertFalse( loop.m_bPause );

      // shown again, the phone's paint draws the text once more
      Thread.sleep( 200 );
      // The game's screen has none of this colour; once help is shown again, the phone's own paint
      // puts pixels of it on the display.
      assertEquals( 0, onPhone( 0x0f8e00 ) );
      help.start();
      shown( Help.class );
      Thread.sleep( 200 );
      assertTrue( onPhone( 0x0f8e00 ) > 0 );
      choose( help, "Return" );
    }

  @Test
  public void creditsPauseScrollUpAndReturnResumes() throws Exception
    {
      choose( canvas, "About" );
      Producer producer = (Producer)shown( Producer.class );
      assertTrue( loop.m_bPause );
      // the first paint spreads the lines out, then they only climb
      for ( int i = 0 ; i < 100 && (Integer)field( producer, "m_nLineHeight" ) == -1 ; i ++ ) Thread.sleep( 10 );
      int[] y = ( (int[])field( producer, "m_nY" ) ).clone();
      Thread.sleep( 300 );
      int[] later = (int[])field( producer, "m_nY" );
      for ( int i = 0 ; i < y.length ; i ++ ) assertTrue( later[i] < y[i] );

      choose( producer, "Return" );
      assertSame( canvas, shown( GameCanvas.class ) );
      assertFalse( loop.m_bPause );

      // started again, the lines are spread out once more
      producer.start();
      new Thread( producer ).start();
      for ( int i = 0 ; i < 100 && (Integer)field( producer, "m_nLineHeight" ) == -1 ; i ++ ) Thread.sleep( 10 );
      y = (int[])field( producer, "m_nY" );
      // After a restart, the first line is laid out above the second again.
      assertTrue( y[0] < y[1] );
      choose( producer, "Return" );
    }

  @Test
  public void pausedMIDletStopsTheGameAndStartedAgainGoesOn() throws Exception
    {
      loop.resumeNpc();
      canvas.resume();
      // pauseApp sets m_bPause, so run stops calling tick and the monsters stop moving.
      MIDletBridge.getMIDletAccess( midlet ).pauseApp();
      Thread.sleep( 100 );
      int[] still = npcPlaces();
      Thread.sleep( 300 );
      assertArrayEquals( still, npcPlaces() );

      // With the canvas already made, startApp only calls resume, and the monsters move again.
      MIDletBridge.getMIDletAccess( midlet ).startApp();
      Thread.sleep( 300 );
      assertFalse( Arrays.equals( still, npcPlaces() ) );
    }
}
