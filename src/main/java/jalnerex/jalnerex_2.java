/*
 * Acts as the MIDlet entry point. Its static display, game canvas and shop screen are shared with
 * ShopScreen, which uses them to return to the game. exitApp() runs destroyApp() before
 * notifyDestroyed().
 */
package jalnerex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class jalnerex_2 extends MIDlet {
   static Display display;
   static GameCanvas game;
   static ShopScreen shopScreen;

   public jalnerex_2() {
      game = new GameCanvas(this);
      display = Display.getDisplay(this);
      shopScreen = new ShopScreen();
   }

   public void startApp() {
      Display.getDisplay(this).setCurrent(game);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   public final void exitApp() {
      this.destroyApp(false);
      this.notifyDestroyed();
   }

   public final void openPurchaseLink() {
      try {
         this.platformRequest("http://www.publisher.example/go.asp?g=741");
      } catch (Exception e) {
         // If the platform rejects the request, the game canvas is shown again.
         Display.getDisplay(this).setCurrent(game);
      }

   }
}
