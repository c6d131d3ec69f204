package jalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LosingTest {
   /** Puts a ball in the danger row and waits for the retry screen to reload the stage. */
   static void loseLife() throws Exception {
      Phone.grid()[0][10 - Phone.gameInt("ceilingRows")] = 1;
      Phone.waitFor("the lost life", () -> Phone.state() != Phone.PLAYING);
   }

   /** Loses every life left, each but the last followed by a retry of the stage, up to the score screen. */
   static void loseGame() throws Exception {
      for(int lives = Phone.gameInt("livesLeft") - 1; lives > 0; --lives) {
         loseLife();
         Phone.waitFor("the retry screen", () -> Phone.state() == Phone.RETRY);
         Phone.waitFor("the stage again", () -> Phone.state() == Phone.PLAYING);
         assertEquals(lives, Phone.gameInt("livesLeft"));
         assertArrayEquals(Phone.level(1, 0), Phone.grid());
      }
      loseLife();
      Phone.waitFor("game over", () -> Phone.state() == Phone.GAME_OVER);
      Phone.waitFor("the score screen", () -> Phone.state() == Phone.CONTINUE);
   }

   @Test
   public void fourthLostLifeShowsGameOverThenTheScoreScreenWhoseCancelGoesToTheMenu() throws Exception {
      Phone.start();
      Phone.startGame();
      Phone.set(Phone.canvasClass, "score", 35);
      loseGame();
      assertEquals(35, ((Integer)Phone.get(Phone.canvasClass, "score")).intValue());
      Phone.touch(200, 230);
      Phone.waitFor("the intro", () -> Phone.state() == Phone.INTRO);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
      Phone.startGame();
      Phone.set(Phone.game(), "livesLeft", 1);
      loseGame();
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitFor("the menu", () -> Phone.state() == Phone.MENU);
   }
}
