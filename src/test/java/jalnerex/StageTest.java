package jalnerex;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StageTest {
   static void clearStage() {
      Phone.set(Phone.game(), "grid", new byte[9][13]);
      Phone.waitFor("stage clear", () -> Phone.state() == Phone.LEVEL_CLEAR);
   }

   @Test
   public void emptyBoardShowsStageClearThenLoadsTheNextStage() throws Exception {
      Phone.start();
      Phone.startGame();
      clearStage();
      Phone.waitFor("stage 1X2", () -> Phone.state() == Phone.PLAYING && Phone.gameInt("stageIndex") == 1);
      assertArrayEquals(Phone.level(1, 1), Phone.grid());
      // the 45th stage is the fifth level of the ninth file, which ends at the end of the file
      ((byte[])Phone.get(Phone.canvasClass, "saveData"))[0] = 8;
      Phone.set(Phone.game(), "stageIndex", 43);
      clearStage();
      Phone.waitFor("stage 9X5", () -> Phone.state() == Phone.PLAYING && Phone.gameInt("stageIndex") == 44);
      assertArrayEquals(Phone.level(9, 4), Phone.grid());
   }
}
