/*
 * Covers the two shop forms. The bomb form is opened by RIGHT_SOFT in play, and the revive form by
 * a touch or by LEFT_SOFT on the score screen. Commands are chosen through Phone.command, and
 * payment is switched through the SMS Connection flag. An unpaid buy or revive returns to the same
 * state, while a paid one clears the stage or restores the lives. The helpers wait for the form to
 * appear and for the game canvas to come back in the expected state.
 */
package jalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class ShopTest {
   @Before
   public void atMenu() throws Exception {
      Phone.start();
      // The paid flag is static and outlives earlier tests, so each test begins unpaid.
      Connection.setPaid(false);
   }

   static void openForm(int key) {
      Phone.key(key);
      Phone.waitFor("the shop form", () -> Phone.current() instanceof Form);
   }

   static void backToGame(int state) {
      Phone.waitFor("the game", () -> Phone.current() == Phone.game() && Phone.state() == state);
   }

   @Test
   public void bombFormGoesBackAndAPaidBuyClearsTheStage() {
      Phone.startGame();
      openForm(Phone.RIGHT_SOFT);
      // Opening the form freezes the game timer, and going back must release it.
      assertTrue(Boolean.TRUE.equals(Phone.get(Phone.canvasClass, "timerFrozen")));
      Phone.command("backCommand");
      backToGame(Phone.PLAYING);
      assertTrue(Boolean.FALSE.equals(Phone.get(Phone.canvasClass, "timerFrozen")));
      openForm(Phone.RIGHT_SOFT);
      Phone.command("buyCommand");
      backToGame(Phone.PLAYING);
      // The pause gives any stage change time to show, and an unpaid buy must leave the index at
      // 0.
      Phone.sleep(500);
      assertEquals(0, Phone.gameInt("stageIndex"));
      Connection.setPaid(true);
      openForm(Phone.RIGHT_SOFT);
      Phone.command("buyCommand");
      Phone.waitFor("stage 1X2", () -> Phone.state() == Phone.PLAYING && Phone.gameInt("stageIndex") == 1);
   }

   @Test
   public void reviveFormGivesFourLivesWhenPaidAndCancelResets() throws Exception {
      Phone.startGame();
      Phone.set(Phone.game(), "livesLeft", 1);
      LosingTest.loseGame();
      // A touch at the lower left of the score screen opens the revive form.
      Phone.touch(30, 230);
      Phone.waitFor("the revive form", () -> Phone.current() instanceof Form);
      Phone.command("reviveCommand");
      // An unpaid revive returns to the score screen rather than to play.
      backToGame(Phone.CONTINUE);
      openForm(Phone.LEFT_SOFT);
      Phone.command("cancelCommand");
      Phone.waitFor("the intro", () -> Phone.state() == Phone.INTRO);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);

      Phone.startGame();
      Phone.set(Phone.game(), "livesLeft", 1);
      LosingTest.loseGame();
      openForm(Phone.LEFT_SOFT);
      Connection.setPaid(true);
      Phone.command("reviveCommand");
      backToGame(Phone.PLAYING);
      // A paid revive gives four lives and reloads stage 1X1.
      assertEquals(4, Phone.gameInt("livesLeft"));
      assertArrayEquals(Phone.level(1, 0), Phone.grid());
   }
}
