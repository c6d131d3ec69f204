/*
 * Covers the shooting core on stage 1X1 and on boards built by hand. The board helper writes the
 * grid, the shot type, the aim, the descent timer and the score straight into the running game.
 * The shoot helper fires and waits for the flight flag to clear, and the balls helper counts the
 * occupied cells. These helpers are shared with BonusTest, and every test here enters play first
 * through Phone.play.
 */
package jalnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
   @Before
   public void inPlay() throws Exception {
      Phone.play();
   }

   /** Puts a board in place, with the shot of the given type aimed at aimIndex and a score of 0. */
   static void board(byte[][] grid, int shot, int aim) {
      Object game = Phone.game();
      Phone.set(game, "grid", grid);
      Phone.set(game, "currentBall", shot);
      Phone.set(game, "aimIndex", aim);
      // A zero timer restarts the count toward a ceiling drop, so no row comes down during a test
      // shot.
      Phone.set(game, "descentTimer", 0);
      Phone.set(Phone.canvasClass, "score", 0);
      // This short pause lets the game loop see the new fields before the next key press.
      Phone.sleep(100);
   }

   static int balls() {
      int count = 0;
      for(byte[] column : Phone.grid()) {
         for(byte cell : column) {
            // Any positive cell counts as a ball, and 0 marks an empty cell.
            count += cell > 0 ? 1 : 0;
         }
      }
      return count;
   }

   static void shoot() {
      Phone.key(Phone.FIRE);
      // The helper waits on the flight flag rather than the ball count, so it still returns when a
      // shot pops balls and the count goes back to a value it had before.
      Phone.waitFor("the ball to stick", () -> !Boolean.TRUE.equals(Phone.get(Phone.game(), "ballInFlight")));
      Phone.sleep(100);
   }

   @Test
   public void stageOneLoadsAimsAndShootsABallThatSticks() throws Exception {
      assertEquals(0, Phone.gameInt("stageIndex"));
      assertArrayEquals(Phone.level(1, 0), Phone.grid());
      int before = balls();
      // Holding LEFT for a second drives the aim to its lower limit of 0, and holding RIGHT below
      // drives it to the upper limit of 26.
      Phone.call(Phone.game(), "keyPressed", Phone.LEFT);
      Phone.sleep(1000);
      Phone.call(Phone.game(), "keyReleased", Phone.LEFT);
      assertEquals(0, Phone.gameInt("aimIndex"));
      Phone.touch(200, 100);
      assertTrue(Phone.gameInt("aimIndex") > 0);
      Phone.call(Phone.game(), "keyPressed", Phone.RIGHT);
      Phone.sleep(1000);
      Phone.call(Phone.game(), "keyReleased", Phone.RIGHT);
      assertEquals(26, Phone.gameInt("aimIndex"));
      Phone.set(Phone.game(), "currentBall", 0); // a plain ball: a random spark may pop nothing
      Phone.touch(120, 240);
      Phone.waitFor("the ball to stick", () -> balls() != before);
   }

   @Test
   public void ballBouncesOffTheWallAndSticksToTheTop() {
      byte[][] grid = new byte[9][13];
      grid[8][0] = 2;
      board(grid, 0, 0);
      Phone.key(Phone.FIRE);
      // Aim 0 is the limit reached by holding LEFT, and a positive horizontal speed afterwards
      // marks the bounce.
      Phone.waitFor("the bounce", () -> Phone.gameInt("ballVelX") > 0);
      Phone.waitFor("the ball to stick", () -> balls() == 2);
      // The landed shot shows as cell value 1, the only value 1 on this board, so exactly one such
      // cell must be in row 0.
      int top = 0;
      for(int column = 0; column < 9; ++column) {
         top += Phone.grid()[column][0] == 1 ? 1 : 0;
      }
      assertEquals(1, top);
   }

   @Test
   public void threeJoinedPopAndWhatNoLongerHangsDropsWithTheFiveBallBonus() {
      byte[][] grid = new byte[9][13];
      grid[4][0] = 2;
      grid[3][1] = 1;
      grid[4][1] = 1;
      grid[3][2] = 3;
      grid[5][2] = 3;
      board(grid, 0, 13);
      shoot();
      // Of the six balls, the shot and the two type 1 balls pop. The two type 3 balls then fall
      // because they no longer hang, which leaves only the type 2 anchor.
      assertEquals(1, balls());
      assertEquals(2, Phone.grid()[4][0]);
      // five removed in one tick: 5 x 5, and the same again as the bonus
      assertEquals(50, ((Integer)Phone.get(Phone.canvasClass, "score")).intValue());
   }

   @Test
   public void twoJoinedStay() {
      byte[][] grid = new byte[9][13];
      grid[4][0] = 2;
      grid[3][1] = 1;
      grid[5][2] = 3;
      board(grid, 0, 13);
      shoot();
      // The shot joins only one ball of its kind, fewer than the three needed, so all four balls
      // stay.
      assertEquals(4, balls());
      assertEquals(1, Phone.grid()[4][2]);
      assertEquals(0, ((Integer)Phone.get(Phone.canvasClass, "score")).intValue());
   }

   @Test
   public void ceilingDropsARowWhenTheDescentTimerRunsOut() {
      int rows = Phone.gameInt("ceilingRows");
      // The test takes 800 - 8 × stageIndex as the drop threshold. At stage 0 the timer starts at
      // 780, 20 short of the threshold, so the drop comes well inside the wait.
      Phone.set(Phone.game(), "descentTimer", 800 - 8 * Phone.gameInt("stageIndex") - 20);
      Phone.waitFor("the ceiling", () -> Phone.gameInt("ceilingRows") == rows + 1);
   }
}
