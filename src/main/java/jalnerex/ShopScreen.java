/*
 * Runs the paid features. loadConfig() decodes the billing settings from a bundled resource into
 * static fields, and it must run before sendSms(), which indexes gatewayIds and ports with netId.
 * Each show method puts up a Form with a confirm and a back command. commandAction() sends an SMS
 * through sendSms() and applies the purchase only when sending reports success. Every command
 * branch then unfreezes the game timer and shows the game canvas again.
 */
package jalnerex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ShopScreen implements CommandListener {
   public Form form;
   Command sendCommand = new Command("发送", Command.OK, 1);
   Command reviveCommand = new Command("复活", Command.OK, 1);
   Command returnCommand = new Command("返回", Command.BACK, 1);
   Command buyCommand = new Command("购买", Command.OK, 1);
   Command backCommand = new Command("返回", Command.BACK, 1);
   Command cancelCommand = new Command("取消", Command.BACK, 1);
   private static String[] gatewayIds = new String[2];
   private static String[] ports = new String[2];
   public static String price;
   private static String prefix;
   private static String proId;
   private static String[] postfixes;
   private static int netId;
   private static int retryCount;

   /**
    * Fields 0 to 3 are two gateway/port pairs, 4 to 6 are price, prefix and proId, and any further
    * fields become postfixes. Fewer than seven fields make the indexing throw.
    */
   public static void loadConfig() {
      String config = readCompressedResource("/logo_128_2.png");
      String[] values = parseConfig(config);
      gatewayIds[0] = values[0];
      ports[0] = values[1];
      gatewayIds[1] = values[2];
      ports[1] = values[3];
      price = values[4];
      prefix = values[5];
      proId = values[6];
      postfixes = new String[values.length - 7];

      for(int i = 0; i < postfixes.length; ++i) {
         postfixes[i] = values[7 + i];
      }

      System.out.println("gatewayID[0] = " + gatewayIds[0]);
      System.out.println("port[0] = " + ports[0]);
      System.out.println("gatewayID[1] = " + gatewayIds[1]);
      System.out.println("port[1] = " + ports[1]);
      System.out.println("price = " + price);
      System.out.println("prefix = " + prefix);
      System.out.println("proID = " + proId);

      for(int i = 0; i < postfixes.length; ++i) {
         System.out.println("postfix[" + i + "] = " + postfixes[i]);
      }

      // The second gateway is used whenever it is configured.
      netId = 0;
      if(gatewayIds[1].length() > 0) {
         netId = 1;
      }

      System.out.println("netID = " + netId);
   }

   // Reads the whole resource, skips its 4-byte header, decompresses the rest
   // and returns the UTF string stored in it, or null on any failure.
   private static String readCompressedResource(String path) {
      String result = null;

      try {
         int size = 0;
         // The first pass only counts bytes so that data can be sized exactly before the second
         // read.
         InputStream input = "".getClass().getResourceAsStream(path);

         while(input.read() != -1) {
            ++size;
         }

         input.close();
         byte[] data = new byte[size];
         input = "".getClass().getResourceAsStream(path);
         input.read(data);
         input.close();
         ByteArrayInputStream compressed = new ByteArrayInputStream(data);
         ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
         byte[] header = new byte[4];
         compressed.read(header, 0, header.length);
         decompress(compressed, decompressed, 0);
         byte[] plain = decompressed.toByteArray();
         compressed.close();
         decompressed.close();
         ByteArrayInputStream plainInput = new ByteArrayInputStream(plain);
         DataInputStream dataInput = new DataInputStream(plainInput);
         // The decoded bytes must begin with the two-byte length written by writeUTF. Otherwise
         // readUTF throws and the result stays null.
         result = dataInput.readUTF();
         dataInput.close();
         plainInput.close();
         System.out.println("str = " + result);
      } catch (Exception e) {
      }

      return result;
   }

   // Decodes an LZSS stream with a 4096-byte ring buffer into out;
   // returns the number of bytes written, or -1 if none were.
   private static int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int reserved) {
      int mode = 0;
      int copyIndex = 0;
      int copyLength = 0;
      int copyOffset = 0;
      byte[] window = new byte[4113];
      int written = 0;
      // Writing starts at 4096 - 18, the usual LZSS start. Masking positions and sources with 4095
      // keeps all use inside the first 4096 slots.
      int position = 4078;
      int flags = 0;

      while(true) {
         // copy one byte of a back-reference per pass
         if(mode == 2 && copyIndex <= copyLength) {
            byte value = window[copyOffset + copyIndex & 4095];
            window[position++] = value;
            out.write(value);
            position &= 4095;
            ++copyIndex;
            ++written;
            continue;
         }

         // The low 8 bits hold a control byte, with 0xff00 above it. Bit 8 clears only after eight
         // shifts, and then the next byte is loaded. For example, 0x05 gives 0xff05, whose bit 0
         // marks a literal; one shift later, 0x7f82 marks a reference.
         if(((flags >>>= 1) & 256) == 0) {
            int read;
            if((read = in.read()) == -1) {
               break;
            }

            flags = read | '\uff00';
         }

         if((flags & 1) == 1) {
            int read;
            if((read = in.read()) != -1) {
               window[position++] = (byte)read;
               position &= 4095;
               out.write((byte)read);
               ++written;
               mode = 1;
               continue;
            }
         } else {
            int low;
            int high;
            if((low = in.read()) != -1 && (high = in.read()) != -1) {
               // A 12-bit offset and a length nibble. For example, low 0x10 and high 0x23 give
               // offset 528 and copyLength 5. copyIndex runs from 0 to copyLength inclusive, so 6
               // bytes are copied and lengths range from 3 to 18.
               copyOffset = low | (high & 240) << 4;
               copyLength = (high & 15) + 2;
               copyIndex = 0;
               mode = 2;
               continue;
            }
         }

         // Reached when input ends inside a literal or reference; that partial item is dropped.
         break;
      }

      if(written == 0) {
         return -1;
      } else {
         return written;
      }
   }

   // Format: "<count>#" followed by count fields, each ending in a backslash and 'n'.
   private static String[] parseConfig(String config) {
      // For the text 2#ab\ncd\n, where \n is a literal backslash followed by n, separator starts
      // at 1. Field 0 spans from 2 to the backslash at 4, giving "ab". Field 1 starts at 6, giving
      // "cd".
      int separator = config.indexOf(35);
      String countText = config.substring(0, separator);
      int count = Integer.parseInt(countText);
      String[] fields = new String[count];

      for(int i = 0; i < count; ++i) {
         int start;
         if(i == 0) {
            start = 0 + (separator + 1);
         } else {
            // Skips the backslash and the n that ended the previous field.
            start = 0 + (separator + 1 + 1);
         }

         separator = config.indexOf(92, start);
         char next = config.charAt(separator + 1);
         // If the backslash is not followed by n, that field stays null.
         if(next == 110) {
            String field = config.substring(start, separator);
            fields[i] = field;
         }
      }

      return fields;
   }

   /**
    * Returns true only if the message was sent and the connection then closed without error. On an
    * IOException it switches netId to the other gateway, 1 back to 0 or 0 to 1 when a second one
    * exists, and calls itself again.
    */
   private static boolean sendSms(String text) {
      boolean retry = false;
      boolean success = true;
      MessageConnection connection = null;

      try {
         Calendar calendar = Calendar.getInstance();
         // Field 1 is YEAR and field 2 is the zero-based MONTH, hence the +1.
         int year = calendar.get(1);
         int month = calendar.get(2) + 1;
         // from November 2007 on, the current gateway number is replaced
         if(year > 2007 || year == 2007 && month >= 11) {
            gatewayIds[netId] = "1060000000";
         }

         String address = "sms://" + gatewayIds[netId] + ports[netId];
         System.out.println(address);
         connection = (MessageConnection)Connector.open(address);
         TextMessage message;
         (message = (TextMessage)connection.newMessage("text")).setAddress(address);
         message.setPayloadText(text);
         connection.send(message);
      } catch (IOException e) {
         success = false;
         retry = false;
         if(netId == 1) {
            netId = 0;
            retry = true;
         } else if(gatewayIds[1].length() > 0) {
            netId = 1;
            retry = true;
         }

         if(retry == true) {
            // retryCount is static and nothing here resets it, so a session gets at most two
            // retries. The third failure that would retry returns false.
            ++retryCount;
            if(retryCount > 2) {
               System.out.println("Send SMS error!");
               return false;
            }

            return sendSms(text);
         }
      } catch (SecurityException e) {
         // A permission refusal is not retried, but an opened connection is still closed below.
         success = false;
      }

      if(connection != null) {
         try {
            connection.close();
            return success;
         } catch (Exception e) {
            System.out.println("smsconn.close() error!!!");
            return false;
         }
      }

      // connection is still null when Connector.open() failed, so the send counts as failed.
      return false;
   }

   /**
    * The revive and bomb screens freeze the game timer while their form is up. Setting this object
    * as listener routes the choice to commandAction().
    */
   public final void showReviveScreen(String title) {
      GameCanvas.timerFrozen = true;
      this.form = new Form(title);
      this.form.append("点击复活可以获得4条生命并从当前关卡继续游戏，资费2元。");
      this.form.addCommand(this.reviveCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      jalnerex_2.display.setCurrent(this.form);
   }

   public final void showBuyScreen(String title) {
      this.form = new Form(title);
      this.form.append("购买下一大关，每大关只需购买一次，即可永久游戏，资费2元。");
      this.form.addCommand(this.sendCommand);
      this.form.addCommand(this.returnCommand);
      this.form.setCommandListener(this);
      jalnerex_2.display.setCurrent(this.form);
   }

   public final void showBombScreen(String title) {
      GameCanvas.timerFrozen = true;
      this.form = new Form(title);
      this.form.append("购买炸弹，可炸掉所有球，顺利过关，资费2元。");
      this.form.addCommand(this.buyCommand);
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
      jalnerex_2.display.setCurrent(this.form);
   }

   /**
    * Commands are matched by identity, so returnCommand and backCommand stay distinct even though
    * their labels are equal.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.sendCommand) {
         this.form.setTitle("发送短信中...");
         if(sendSms("购买大关成功！")) {
            // The whole saveData array is written over record 1, and the store is created if
            // missing. A storage failure is ignored, and the stage change still happens.
            ++GameCanvas.saveData[0];

            try {
               RecordStore store = RecordStore.openRecordStore("BubbleSoccer", true);
               store.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }

            jalnerex_2.game.stageIndex -= 1;
            jalnerex_2.game.nextStage();
         }

         // This runs whether or not sending succeeded, so a failed purchase simply returns to the
         // game.
         GameCanvas.timerFrozen = false;
         jalnerex_2.display.setCurrent(jalnerex_2.game);
      } else {
         if(command == this.returnCommand) {
            jalnerex_2.game.resetGame();
            GameCanvas.timerFrozen = false;
            jalnerex_2.display.setCurrent(jalnerex_2.game);
            return;
         }

         if(command == this.buyCommand) {
            this.form.setTitle("发送短信中...");
            if(sendSms("购买炸弹成功！")) {
               // A paid bomb ends the level at once and restarts screenTimer from 0.
               GameCanvas.state = GameCanvas.STATE_LEVEL_CLEAR;
               jalnerex_2.game.screenTimer = 0;
            }

            GameCanvas.timerFrozen = false;
            jalnerex_2.display.setCurrent(jalnerex_2.game);
            return;
         }

         if(command == this.backCommand) {
            GameCanvas.timerFrozen = false;
            jalnerex_2.display.setCurrent(jalnerex_2.game);
            return;
         }

         if(command == this.reviveCommand) {
            this.form.setTitle("发送短信中...");
            if(sendSms("复活成功！")) {
               // A paid revive restores four lives, reloads the images and resumes play.
               jalnerex_2.game.livesLeft = 4;
               jalnerex_2.game.loadImages();
               GameCanvas.state = GameCanvas.STATE_PLAYING;
            }

            GameCanvas.timerFrozen = false;
            jalnerex_2.display.setCurrent(jalnerex_2.game);
            return;
         }

         if(command == this.cancelCommand) {
            jalnerex_2.game.resetGame();
            GameCanvas.timerFrozen = false;
            jalnerex_2.display.setCurrent(jalnerex_2.game);
            return;
         }
      }

   }
}
