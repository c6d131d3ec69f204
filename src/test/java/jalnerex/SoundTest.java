/*
 * Drives the pause menu. Its sound entry and key 42 each toggle the MIDI player, which the test
 * reads through the canvas's sound holder. Its continue entry resumes play, and its home entry
 * builds a new game canvas at the menu.
 */
package jalnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
   static Player player() {
      return (Player)Phone.get(Phone.get(Phone.canvasClass, "soundPlayer"), "player");
   }

   @Test
   public void pauseMenuSwitchesTheTuneContinuesAndReturnsHome() throws Exception {
      Phone.start();
      Phone.startGame();
      Phone.key(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.state() == Phone.PAUSE);
      assertNotNull("a MIDI player for /0.mid", player());
      // This touch starts the tune and the next one stops it. Key 42 then repeats the same toggle.
      Phone.touch(100, 200);
      assertEquals(Player.STARTED, player().getState());
      Phone.touch(100, 200);
      assertTrue(player().getState() != Player.STARTED);
      Phone.key(42);
      assertEquals(Player.STARTED, player().getState());
      Phone.key(42);
      assertTrue(player().getState() != Player.STARTED);
      Phone.touch(100, 100);
      Phone.waitFor("play", () -> Phone.state() == Phone.PLAYING);
      // A touch at the lower left during play reopens the pause menu, and the touch at (100, 150)
      // below returns home with a new game canvas.
      Phone.touch(20, 270);
      Phone.waitFor("the pause menu", () -> Phone.state() == Phone.PAUSE);
      Object game = Phone.game();
      Phone.touch(100, 150);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      assertNotSame(game, Phone.game());
      assertTrue(Phone.current() == Phone.game());
   }
}
