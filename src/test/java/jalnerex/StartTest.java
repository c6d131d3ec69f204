/*
 * Starts the MIDlet and checks the settings it prints, the initial save record, the order of
 * screens seen during startup, and that the game canvas ends up shown.
 */
package jalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
   @Test
   public void startReadsSettingsAndSaveThenShowsSplashIntroAndMenu() throws Exception {
      Phone.start();
      String printed = Phone.printed();
      assertTrue(printed, printed.contains("gatewayID[0] = 10665000"));
      assertTrue(printed, printed.contains("port[1] = :16000"));
      assertTrue(printed, printed.contains("price = 2"));
      assertTrue(printed, printed.contains("netID = 1"));
      RecordStore store = RecordStore.openRecordStore("BubbleSoccer", false);
      assertEquals(1, store.getNumRecords());
      // A fresh in-memory store must hold one record of two zero bytes.
      assertArrayEquals(new byte[2], store.getRecord(1));
      store.closeRecordStore();
      // Phone.start adds each screen only when it changes, so this string gives the exact order of
      // the startup screens.
      assertEquals("splashtrue intro0 menu6", Phone.screens);
      assertEquals(Phone.game(), Phone.current());
   }
}
