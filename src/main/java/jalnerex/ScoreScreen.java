/*
 * Draws the game-over score screen and maps the two soft keys to its choices. draw() loads its
 * images on first use, paints the background and then writes the score and option text.
 * pickOption() returns 1 for left and 2 for right, but only while state still equals initialState,
 * and returns 0 otherwise.
 */
package jalnerex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreScreen {
   Image menuBackground = null;
   Image highscoreImage1 = null;
   Image highscoreImage2 = null;
   TextRenderer textRenderer = null;
   int width;
   int height;
   public String text = "";
   int state;
   private static int initialState = 4;

   public ScoreScreen(int x, int y, int width, int height) {
      this.width = width;
      this.height = height;
      this.textRenderer = new TextRenderer();
      this.state = initialState;
   }

   /**
    * Left wins when both keys are reported pressed in the same call.
    */
   public final int pickOption(boolean leftPressed, boolean rightPressed) {
      if(leftPressed && this.state == initialState) {
         return 1;
      } else if(rightPressed && this.state == initialState) {
         return 2;
      } else {
         return 0;
      }
   }

   private void drawScore(Graphics g) {
      int value = GameCanvas.score;
      // Digits are built by hand from the lowest upward, each prepended to the string. For
      // example, 307 gives "7", then "07", then "307". A score of 0 still yields "0".
      String digits = "" + (char)(value % 10 + '0');

      for(value /= 10; value > 0; value /= 10) {
         char digit = (char)(value % 10 + '0');
         digits = "" + digit + digits;
      }

      TextRenderer.drawText(g, 20, 50, "您的得分：" + digits);
      TextRenderer.drawText(g, 20, 90, "左软键复活");
      TextRenderer.drawText(g, 20, 130, "右软键取消");
   }

   public final void draw(Graphics g) {
      // A failed load leaves the field null, so the load is tried again on the next draw.
      if(this.menuBackground == null) {
         this.menuBackground = loadImage("/gfx/menuscreen_bg.png");
      }

      if(this.highscoreImage1 == null) {
         this.highscoreImage1 = loadImage("/gfx/highscore_01.png");
      }

      if(this.highscoreImage2 == null) {
         this.highscoreImage2 = loadImage("/gfx/highscore_02.png");
      }

      // The clip is reset to twice the stored size both before and after drawing, so an earlier
      // clip cannot cut this screen off.
      g.setClip(0, 0, this.width * 2, this.height * 2);
      g.drawImage(this.menuBackground, 0, 0, 0);
      this.drawScore(g);
      g.setClip(0, 0, this.width * 2, this.height * 2);
   }

   private static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
         return image;
      } catch (Exception e) {
         return null;
      }
   }
}
