/*
 * Moves the menu cursor down twice and confirms, then waits for the emulator to drop the MIDlet
 * and checks that the game object recorded an exit request.
 */
package jalnerex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEntryEndsTheMidlet() throws Exception {
      Phone.start();
      Object game = Phone.game();
      Phone.key(Phone.DOWN);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
      assertTrue(Boolean.TRUE.equals(Phone.get(game, "exitRequested")));
   }
}
