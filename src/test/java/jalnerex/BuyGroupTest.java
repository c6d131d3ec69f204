/*
 * Covers the buy form that follows stage 1X5. The test clears that stage twice. The first time it
 * returns home, and the second time it makes an unpaid send and then a paid one. The paid send
 * must store a 1 in the canvas save array and in the record store, and it must load stage 2X1.
 * Finally the test zeroes the in-memory array and goes home, to check that the count is restored
 * for the new game canvas.
 */
package jalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class BuyGroupTest {
   static byte bought() {
      // This is the first byte of the canvas's static save array, which the test reads as the
      // bought count.
      return ((byte[])Phone.get(Phone.canvasClass, "saveData"))[0];
   }

   /** Plays to stage 1X5 and clears it, which shows the buy form. */
   static void clearFifthStage() {
      Phone.startGame();
      // Index 4 is the fifth stage, and clearing it with an empty grid brings up the buy form.
      Phone.set(Phone.game(), "stageIndex", 4);
      StageTest.clearStage();
      Phone.waitFor("the buy form", () -> Phone.current() instanceof Form);
      Phone.sleep(1000); // as a player reads it
   }

   @Test
   public void groupTwoNeedsAPaidSendWhichIsSavedAndLeadsTo2X1() throws Exception {
      Phone.start();
      clearFifthStage();
      Phone.command("returnCommand");
      Phone.waitFor("the intro", () -> Phone.state() == Phone.INTRO);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);

      clearFifthStage();
      Displayable form = Phone.current();
      Phone.command("sendCommand");
      // An unpaid send keeps the saved byte at 0 and shows a new form instance, which is why the
      // wait below compares identity.
      assertEquals(0, bought());
      Phone.waitFor("the buy form again", () -> Phone.current() instanceof Form && Phone.current() != form);
      Phone.sleep(1000);
      Connection.setPaid(true);
      Phone.command("sendCommand");
      assertEquals(1, bought());
      Phone.waitFor("play", () -> Phone.current() == Phone.game() && Phone.state() == Phone.PLAYING);
      Phone.waitFor("the next stage", () -> Phone.gameInt("stageIndex") >= 5);
      assertEquals("2X1", 5, Phone.gameInt("stageIndex"));
      assertArrayEquals(Phone.level(2, 0), Phone.grid());
      RecordStore store = RecordStore.openRecordStore("BubbleSoccer", false);
      assertEquals(1, store.getRecord(1)[0]);
      store.closeRecordStore();

      // return home: the new game canvas reads the count back
      Object game = Phone.game();
      // The array is swapped for zeros so that the final 1 cannot come from the array the send
      // wrote.
      Phone.set(Phone.canvasClass, "saveData", new byte[2]);
      Phone.key(Phone.LEFT_SOFT);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      assertNotSame(game, Phone.game());
      assertEquals(1, bought());
   }
}
