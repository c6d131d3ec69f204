/*
 * Stand-in for the phone operator's SMS billing gateway, which is not rebuilt here.
 * MicroEmulator's Connector opens every "sms://" address through this class. A send
 * answers unpaid (it fails with an IOException) unless a test has called setPaid(true).
 * This class comes before the no-op one of the same name in microemu-jsr-120 on the class path.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
   private static boolean paid;
   private String address;

   /** For tests only: makes the gateway accept (true) or refuse (false) every later send. */
   public static void setPaid(boolean value) {
      paid = value;
   }

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      this.address = name;
      return this;
   }

   public Message newMessage(String type) {
      return this.newMessage(type, this.address);
   }

   public Message newMessage(String type, String address) {
      Text message = new Text();
      message.setAddress(address);
      return message;
   }

   public void send(Message message) throws IOException {
      if(!paid) {
         throw new IOException("unpaid: " + message.getAddress());
      }
   }

   public int numberOfSegments(Message message) {
      return 1;
   }

   public Message receive() throws IOException {
      throw new IOException("the billing gateway sends no messages");
   }

   public void setMessageListener(MessageListener listener) {
   }

   public void close() {
   }

   static final class Text implements TextMessage {
      private String address;
      private String text;

      public String getAddress() {
         return this.address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Date getTimestamp() {
         return null;
      }

      public String getPayloadText() {
         return this.text;
      }

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
