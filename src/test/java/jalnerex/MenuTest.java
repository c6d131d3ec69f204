/*
 * Exercises the main menu. The cursor wraps over four entries, and help is reached by key or touch
 * and left again by FIRE, LEFT_SOFT or a touch. The purchase entry reports an address through
 * MicroEmulator's message listeners while the game canvas stays shown. Each test starts at the
 * menu with the cursor reset.
 */
package jalnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
   @Before
   public void atMenu() throws Exception {
      Phone.start();
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      // Tests in this class share one MIDlet, so the cursor is reset to keep each test from
      // depending on where an earlier one left it.
      Phone.set(Phone.game(), "menuCursor", 0);
   }

   @Test
   public void cursorWrapsOverFourEntriesAndConfirmOpensTheEntry() {
      // Four DOWN presses from 0 end back at 0, which shows the wrap.
      int[] expected = {1, 2, 3, 0};
      for(int i = 0; i < 4; ++i) {
         Phone.key(Phone.DOWN);
         assertEquals(expected[i], Phone.gameInt("menuCursor"));
      }
      Phone.key(Phone.UP);
      assertEquals(3, Phone.gameInt("menuCursor"));
      // Going up twice from 3 gives entry 1, which LEFT_SOFT opens as help.
      Phone.key(Phone.UP);
      Phone.key(Phone.UP);
      Phone.key(Phone.LEFT_SOFT);
      Phone.waitFor("help", () -> Phone.state() == Phone.HELP);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      Phone.touch(100, 80);
      Phone.waitFor("play", () -> Phone.state() == Phone.PLAYING);
   }

   @Test
   public void helpGoesBackOnFireSoftKeyOrTouch() {
      int[] back = {Phone.FIRE, Phone.LEFT_SOFT, 0};
      for(int i = 0; i < back.length; ++i) {
         Phone.touch(100, 114);
         Phone.waitFor("help", () -> Phone.state() == Phone.HELP);
         // A value of 0 marks the touch case, where a tap at the lower left goes back instead of a
         // key press.
         if(back[i] == 0) {
            Phone.touch(30, 300);
         } else {
            Phone.key(back[i]);
         }
         Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      }
   }

   @Test
   public void purchaseLinkHandsTheAddressToThePhoneAndTheGameStaysShown() {
      final StringBuffer shown = new StringBuffer();
      Message.addListener((level, title, text, error) -> shown.append(text));
      Phone.touch(100, 178);
      Phone.waitFor("the address", () -> shown.indexOf("http://www.publisher.example/go.asp?g=741") >= 0);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      // UP from cursor 0 wraps to the last entry, the same link, now opened with FIRE, so a second
      // address must follow the first.
      Phone.waitFor("the address again", () -> shown.lastIndexOf("http") > shown.indexOf("http"));
      assertEquals(Phone.MENU, Phone.state());
      assertTrue(Phone.current() == Phone.game());
   }
}
