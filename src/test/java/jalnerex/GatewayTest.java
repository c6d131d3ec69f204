/*
 * Checks the order of SMS attempts that an unpaid buy makes, by reading what the MIDlet printed
 * during two buys in a row.
 */
package jalnerex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GatewayTest {
   static String sends() throws Exception {
      String sends = "";
      // Keeps only the address lines and the error lines, each trimmed and followed by one space,
      // so an assert can compare the exact order of attempts.
      for(String line : Phone.printed().split("\n")) {
         if(line.startsWith("sms://") || line.startsWith("Send SMS error!")) {
            sends += line.trim() + " ";
         }
      }
      return sends;
   }

   @Test
   public void unpaidSendTriesBothGatewaysUnderTheReplacementNumberThreeRetriesInAll() throws Exception {
      Phone.start();
      Phone.startGame();
      ShopTest.openForm(Phone.RIGHT_SOFT);
      Phone.command("buyCommand");
      assertEquals("sms://1060000000:16000 sms://1060000000 sms://1060000000:16000 Send SMS error! ", sends());
      ShopTest.openForm(Phone.RIGHT_SOFT);
      Phone.command("buyCommand");
      // Printed output accumulates across buys, so this assert repeats the first sequence and adds
      // the single attempt and error of the second buy.
      assertEquals("sms://1060000000:16000 sms://1060000000 sms://1060000000:16000 Send SMS error! "
            + "sms://1060000000 Send SMS error! ", sends());
   }
}
