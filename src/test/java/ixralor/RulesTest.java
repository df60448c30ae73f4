/*
 * Exercises the game's rules end to end by placing the player and monsters with standAt, sending
 * key events through the canvas, advancing time with tick, and then asserting on the fields of the
 * game loop, its scene, the player and the image library. The fixtures player, loop and canvas are
 * inherited from Phone.
 */
package ixralor;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the game rests on: the sliding box and the monsters, the items, painting the sliding
 * box and the fifth item, and the image library's missing image.
 */
public class RulesTest extends Phone
{
  @Test
  public void boxCarriesCaughtMonsterAndKillsItWithTheOneWhereItStops()
    {
      standAt( player, 4, 7 );
      standAt( loop.m_Npc[0], 9, 7 );
      standAt( loop.m_Npc[1], 14, 7 );
      canvas.keyPressed( keyOf( RIGHT ) );
      tick( 36 );
      assertTrue( loop.m_Npc[0].m_bBePush );
      // The caught monster's x follows the sliding box's pixel position, offset by 8.
      assertEquals( loop.m_Scene.m_nPushMpsX + 8, loop.m_Npc[0].m_nX );

      press( 0 );
      // The cell (14,7), where monster 1 stood, is now a barrier, and monster 0 has returned to
      // spawn column 1.
      assertTrue( loop.m_Scene.isBarriarMap( 14, 7 ) );
      assertEquals( 6, loop.m_nNpcTotal );
      assertEquals( 1, loop.m_Npc[0].m_nSpawnX );
      assertTrue( loop.m_Npc[2].m_bAlive );
    }

  @Test
  public void killedMonsterStaysDeadOnceNoMoreRemainThanAreAlive()
    {
      // The total is forced to 5 before the kill, so after one tick it falls to 4 and monster 0 is
      // not revived.
      loop.m_nNpcTotal = 5;
      loop.CheckPushNpcDie( 1, 1 );
      tick( 1 );
      assertEquals( 4, loop.m_nNpcTotal );
      assertFalse( loop.m_Npc[0].m_bAlive );
    }

  @Test
  public void freezeOutlastsAPushSpeedItemQuickensSlideAndKillAllCountsEveryMonster()
    {
      standAt( player, 14, 3 );
      press( keyOf( RIGHT ) );
      press( keyOf( RIGHT ) );
      press( keyOf( RIGHT ) );
      assertTrue( player.m_lNpcPause > 0 );
      standAt( player, 6, 7 );
      press( keyOf( LEFT ) );
      int[] frozen = npcPlaces();
      tick( 20 );
      assertArrayEquals( frozen, npcPlaces() );
      // Taking 20001 off the pause counter ends the freeze, so the next 20 ticks must move the
      // monsters.
      player.m_lNpcPause -= 20001;
      tick( 20 );
      assertFalse( Arrays.equals( frozen, npcPlaces() ) );

      loop.pauseNpc();
      standAt( player, 1, 6 );
      press( keyOf( RIGHT ) );
      for ( int i = 0 ; i < 5 ; i ++ ) press( keyOf( RIGHT ) );
      assertEquals( 4, loop.GetWalkSpeed() );
      standAt( player, 3, 9 );
      canvas.keyPressed( keyOf( UP ) );
      int y = loop.m_Scene.m_nPushMpsY;
      tick( 1 );
      // The box moves 4 pixels per tick, which matches the walk speed of 4 asserted above.
      assertEquals( y - 4, loop.m_Scene.m_nPushMpsY );
      press( 0 );

      int total = loop.m_nNpcTotal;
      standAt( player, 14, 6 );
      press( keyOf( RIGHT ) );
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( RIGHT ) );
      // The last item removes 5 from the monster total in one step.
      assertEquals( total - 5, loop.m_nNpcTotal );
    }

  @Test
  public void fiveBoxesMergeIntoItemThatGivesOneMoreLife()
    {
      standAt( player, 1, 10 );
      press( keyOf( RIGHT ) );
      assertEquals( Scene.OBJ05, loop.m_Scene.GetMapGoods( 5, 10 ) );
      screen( 0 );
      for ( int i = 0 ; i < 4 ; i ++ ) press( keyOf( RIGHT ) );
      assertEquals( 4, player.m_nLife );
    }

  @Test
  public void fullRepaintDrawsSlidingBoxOnlyWherePushLoopMovedIt()
    {
      standAt( player, 6, 7 );
      canvas.keyPressed( keyOf( LEFT ) );
      tick( 1 );
      Scene s = loop.m_Scene;
      int cellX = s.m_nPushBox % s.m_nWidth * 16 - s.m_nMpsX;
      int boxX = s.m_nPushMpsX - s.m_nMpsX;
      assertTrue( cellX < boxX );
      int[] frame = screen( 0 );
      // This is the screen row at y = 7*16+8, inside grid row 7. The box's home cell should show
      // the floor colour, and only the pushed x should show the box colour.
      int row = ( 7 * 16 + 8 - s.m_nMpsY ) * loop.m_nScrWidth;
      assertEquals( 0x305030, frame[row + cellX] & 0xffffff );
      assertEquals( 0x808080, frame[row + boxX] & 0xffffff );
    }

  @Test
  public void imageLibraryAnswersMissingImageWithMinusOneAndFreesOneHandleOnly()
    {
      CImgLib lib = loop.m_ImgLib;
      // A missing image answers -1 and not a handle.
      assertEquals( -1, lib.load( "nosuch", 1, 1 ) );
      int player = lib.load( "player", 4, 2 );
      int wall = lib.load( "box0", 1, 1 );
      // The "player" image was loaded as 4 by 2 frames, so each frame measures 16 by 16.
      assertEquals( 16, lib.getWidth( player ) );
      assertEquals( 16, lib.getHeight( player ) );
      lib.removeAt( player );
      // After removeAt the freed handle reports width 0, while the wall handle keeps its width.
      assertEquals( 0, lib.getWidth( player ) );
      assertEquals( 16, lib.getWidth( wall ) );
    }
}
