/*
 * Checks the two bonus balls by laying out a board through PlayTest.board, firing once through
 * PlayTest.shoot, and then waiting until the ball count settles. Each test enters play through
 * Phone.play, which keeps a stage that is already running in the shared MIDlet.
 */
package jalnerex;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class BonusTest {
   @Before
   public void inPlay() throws Exception {
      Phone.play();
   }

   /** A board with the bonus cell at (5, 2), hanging from (5, 1) and (5, 0); the shot lands at (4, 2). */
   static byte[][] bonusBoard(int bonus) {
      byte[][] grid = new byte[9][13];
      grid[5][0] = 2;
      grid[5][1] = 2;
      grid[5][2] = (byte)bonus;
      return grid;
   }

   @Test
   public void colourBombClearsEveryBallOfTheColourItMeets() {
      // Value 8 sits at the bonus cell. The wait expects three balls to remain, and the asserts
      // show these are the type 3 ball and the type 2 hangers, so both type 1 balls leave along
      // with the bomb.
      byte[][] grid = bonusBoard(8);
      grid[0][0] = 1;
      grid[2][0] = 1;
      grid[8][0] = 3;
      PlayTest.board(grid, 0, 13);
      PlayTest.shoot();
      Phone.waitFor("the bomb", () -> PlayTest.balls() == 3);
      assertEquals(3, Phone.grid()[8][0]);
      assertEquals(2, Phone.grid()[5][1]);
   }

   @Test
   public void sparkPopsTheBallsOfItsRowBothWays() {
      byte[][] grid = bonusBoard(9);
      grid[0][0] = 4;
      grid[0][1] = 4;
      grid[0][2] = 3;
      grid[8][0] = 4;
      grid[7][1] = 4;
      grid[8][2] = 3;
      PlayTest.board(grid, 0, 13);
      PlayTest.shoot();
      Phone.waitFor("the sparks", () -> PlayTest.balls() == 6);
      // Row 2 held type 3 balls at both edges, the spark and the landed shot, so every cell of it
      // must now be 0.
      for(int column = 0; column < 9; ++column) {
         assertEquals(0, Phone.grid()[column][2]);
      }
   }
}
