package jalnerex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, once per test JVM (surefire forks one a test
 * class), and reaches the running objects by reflection, as the MIDlet's own class loader holds
 * them. Key and touch presses are held long enough for the game's sampling loops.
 */
final class Phone {
   static final int INTRO = 0, GAME_OVER = 2, RETRY = 4, CONTINUE = 5, MENU = 6, HELP = 12, PAUSE = 16;
   static final int LEVEL_CLEAR = 10, PLAYING = 99;
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final ByteArrayOutputStream out = new ByteArrayOutputStream();
   static MIDlet midlet;
   static Class canvasClass;
   /** The screens seen while the MIDlet started, e.g. "splashtrue intro0 menu6". */
   static String screens = "";

   static synchronized void start() throws Exception {
      if(midlet != null) {
         return;
      }
      System.setOut(new PrintStream(out, true, "UTF-8"));
      Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "jalnerex.jalnerex_2"});
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
      midlet = MIDletBridge.getCurrentMIDlet();
      canvasClass = midlet.getClass().getClassLoader().loadClass("jalnerex.GameCanvas");
      long end = System.currentTimeMillis() + 30000;
      while(state() != MENU && System.currentTimeMillis() < end) {
         String now = Boolean.TRUE.equals(get(game(), "splashRunning")) ? "splash" + (get(game(), "splashImage") != null) : "intro" + state();
         if(!screens.endsWith(now + " ")) {
            screens += now + " ";
         }
         sleep(20);
      }
      screens += "menu" + state();
   }

   static String printed() throws Exception {
      return out.toString("UTF-8");
   }

   /** The given level of /level/levelmaxN.txt, N = file, as a grid: cells [column][row]. */
   static byte[][] level(int file, int index) throws Exception {
      java.io.InputStream in = Phone.class.getResourceAsStream("/level/levelmax" + file + ".txt");
      String[] levels = new java.util.Scanner(in, "US-ASCII").useDelimiter("\\A").next().split("X");
      String[] rows = levels[index].trim().split("\\s+");
      byte[][] grid = new byte[9][13];
      for(int row = 0; row < rows.length; ++row) {
         for(int column = 0; column < rows[row].length(); ++column) {
            grid[column][row] = (byte)(rows[row].charAt(column) - '0');
         }
      }
      return grid;
   }

   static Object game() {
      return get(midlet.getClass(), "game");
   }

   static Object shop() {
      return get(midlet.getClass(), "shopScreen");
   }

   static Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   static int state() {
      return ((Integer)get(canvasClass, "state")).intValue();
   }

   static int gameInt(String field) {
      return ((Integer)get(game(), field)).intValue();
   }

   static byte[][] grid() {
      return (byte[][])get(game(), "grid");
   }

   /** A static field when target is a Class, else a field of the object. */
   static Object get(Object target, String name) {
      try {
         return field(target, name).get(target instanceof Class ? null : target);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target, name).set(target instanceof Class ? null : target, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Object target, String name) throws Exception {
      Class type = target instanceof Class ? (Class)target : target.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static Object call(Object target, String name, Object... args) {
      for(Method method : target.getClass().getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getParameterCount() == args.length) {
            try {
               method.setAccessible(true);
               return method.invoke(target, args);
            } catch (Exception e) {
               throw new AssertionError(e);
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   static void key(int code) {
      Object game = game();
      call(game, "keyPressed", code);
      sleep(300);
      call(game, "keyReleased", code);
      sleep(50);
   }

   static void touch(int x, int y) {
      Object game = game();
      call(game, "pointerPressed", x, y);
      sleep(300);
      call(game, "pointerReleased", x, y);
      sleep(50);
   }

   /** Chooses the shop's command held in the named field on its current form, as a soft key would. */
   static void command(String field) {
      Object shop = shop();
      assertTrue("the shop form is shown", get(shop, "form") == current());
      call(shop, "commandAction", get(shop, field), current());
   }

   /** Starts stage 1X1 from the menu, going home through the pause menu first if in play. */
   static void startGame() {
      if(state() == PLAYING) {
         key(LEFT_SOFT);
         key(RIGHT_SOFT);
      }
      waitFor("the menu", () -> state() == MENU);
      touch(100, 80);
      waitFor("play", () -> state() == PLAYING);
      sleep(200);
   }

   /** Stays in play when already playing, else starts stage 1X1. */
   static void play() throws Exception {
      start();
      if(state() != PLAYING) {
         startGame();
      }
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while(!condition.getAsBoolean()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         sleep(20);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
