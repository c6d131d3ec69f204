/*
 * Loads a MIDI resource into a realized Player and starts and stops it. Every media error is
 * swallowed: if creation fails, player stays null and play() and stop() do nothing. The first
 * play(true) sets the loop count before starting. stop() acts only on a started player, and it
 * both stops it and releases its resources.
 */
package jalnerex;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
   public Player player;
   public boolean firstPlay = true;

   public MidiPlayer(String path, String name) {
      try {
         this.player = this.createPlayer(path);
      } catch (Exception e) {
         ;
      }
   }

   private Player createPlayer(String path) {
      Player result = null;

      try {
         result = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         result.realize();
      } catch (MediaException e) {
         ;
      } catch (IOException e) {
         ;
      }

      return result;
   }

   public final void play(boolean loop) {
      if(this.player != null) {
         try {
            if(loop && this.firstPlay) {
               // A loop count of -1 repeats playback indefinitely. firstPlay makes sure this is
               // set only once per object.
               this.player.setLoopCount(-1);
               this.firstPlay = false;
            }

            this.player.start();
         } catch (MediaException e) {
            ;
         }

      }
   }

   public final void stop() {
      // Checking for STARTED avoids calling stop() and deallocate() on a player that is not
      // running.
      if(this.player != null && this.player.getState() == Player.STARTED) {
         try {
            this.player.stop();
            this.player.deallocate();
         } catch (MediaException e) {
            ;
         }

      }
   }
}
