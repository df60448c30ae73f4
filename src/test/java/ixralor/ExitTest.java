package ixralor;

import static ixralor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs on a phone of its own.
 */
public class ExitTest
{
  @Test
  public void exitEndsTheMIDletAndTheGameLoop() throws Exception
    {
      boot();
      choose( canvas, "Exit" );
      Thread.sleep( 200 );
      assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
      int[] still = npcPlaces();
      Thread.sleep( 300 );
      assertArrayEquals( still, npcPlaces() );
    }
}
