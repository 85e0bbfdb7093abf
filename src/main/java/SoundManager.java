/*
 * Plays tunes from the bundled sound.dat through the Nokia sound API, tracking one current tune,
 * and keeps the sound and lights switches in the GameEffect record store. All state is static; the
 * constructor sizes the cache, loads settings and becomes the listener for each sound loaded
 * later. playSound loads lazily and stops the current tune first, stopSound drops looping tunes
 * from the cache, and soundStateChanged restarts a looping tune on event 1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager implements SoundListener {
   private static boolean soundEnabled;
   private static boolean lightsEnabled;
   private static Sound[] sounds;
   private static int playingId;
   private static SoundManager instance;
   private static boolean looping;
   static {
      soundEnabled = true;
      lightsEnabled = false;
      playingId = -1;
   }

   protected SoundManager(short numberOfSounds) {
      sounds = new Sound[numberOfSounds];
      loadSettings();
      instance = this;
   }

   /**
    * sound.dat holds a count n, then n + 1 offsets, then data; the bytes from offsets[index] to
    * offsets[index + 1] after the table are one tune. On any error the entry stays null, so the
    * play call in playSound throws and is swallowed there.
    */
   private static synchronized void loadSound(int index) {
      DataInputStream dis = null;
      try {
         dis = Storage.openResourceStream("/sound.dat");
         int[] offsets = new int[dis.readInt() + 1];

         int i;
         for(i = 0; i < offsets.length; ++i) {
            offsets[i] = dis.readInt();
         }

         byte[] soundData = new byte[offsets[index + 1] - offsets[index]];
         dis.readFully(new byte[offsets[index]]);    // skips the tunes before it
         dis.readFully(soundData);
         sounds[index] = new Sound(soundData, 1);
         sounds[index].init(soundData, 1);
         sounds[index].setGain(200);
         sounds[index].setSoundListener(instance);
      } catch (Exception e) {
      } finally {
         try { dis.close(); } catch (Exception e) { }
      }

   }

   public static final synchronized void playSound(int soundId, boolean loop) {
      if (soundEnabled) {
         try {
            // When soundId is already the current tune, a looping request does nothing, so it is
            // not restarted; otherwise the current tune is stopped first.
            if (!(playingId == soundId && loop)) {
               if (playingId != -1) {
                  stopSound(playingId);
               }

               if (sounds[soundId] == null) {
                  loadSound(soundId);
               }

               looping = loop;
               if (loop) {
                  sounds[soundId].play(0);
               } else {
                  sounds[soundId].play(1);
               }

               playingId = soundId;
            }
         } catch (Exception ignored) {
         }
      }

   }

   public static final synchronized void stopSound(int soundId) {
      if (soundId != -1 && playingId == soundId && sounds[soundId] != null) {
         // looping is cleared before stop so that a stop event reaching soundStateChanged does not
         // restart the tune; a looping tune is then dropped and reloaded on its next play.
         boolean wasLooping = looping;
         looping = false;
         sounds[soundId].stop();
         if (wasLooping) {
            sounds[soundId] = null;
         }

         playingId = -1;
      }

   }

   /**
    * Only the current tune actually stops, since stopSound ignores any other id.
    */
   public static final synchronized void stopAllSounds() {
      for(int i = 0; i < sounds.length; ++i) {
         stopSound(i);
      }

   }

   /**
    * Stops the tune if it is current and drops it, so the next play reloads it.
    */
   public static final synchronized void releaseSound(int soundId) {
      stopSound(soundId);
      sounds[soundId] = null;
   }

   public static final synchronized void releaseAllSounds() {
      for(int i = 0; i < sounds.length; ++i) {
         releaseSound(i);
      }

   }

   public static final void pulseLights() {
      if (lightsEnabled) {
         DeviceControl.setLights(0, 100);
      }

   }

   private static void loadSettings() {
      // Record 1 holds the sound switch and record 2 the lights switch; a missing store is created
      // with sound on and lights off, matching the static defaults.
      if (Storage.storeExists("GameEffect")) {
         byte[] b1 = Storage.readRecord("GameEffect", 1);
         byte[] b2 = Storage.readRecord("GameEffect", 2);
         setSoundEnabled(b1[0] != 0);
         setLightsEnabled(b2[0] != 0);
      } else {

         Storage.ensureStore("GameEffect");
         Storage.appendRecord("GameEffect", new byte[]{1});
         Storage.appendRecord("GameEffect", new byte[1]);
      }

   }

   public static final boolean isSoundEnabled() {
      return soundEnabled;
   }

   public static final void setSoundEnabled(boolean soundOn) {
      // Stores the switch before applying it; turning sound off stops the current tune.
      Storage.writeRecord("GameEffect", 1, new byte[]{(byte) (soundOn ? 1 : 0)});
      soundEnabled = soundOn;
      if (!soundOn) {
         stopSound(playingId);
      }

   }

   public static final void setLightsEnabled(boolean lightsOn) {

      Storage.writeRecord("GameEffect", 2, new byte[]{(byte) (lightsOn ? 1 : 0)});
      lightsEnabled = lightsOn;
   }

   public final synchronized void soundStateChanged(Sound sound, int event) {
      // Restarts only the current looping tune and ignores events from any other Sound object.
      if (looping && event == 1 && playingId != -1 && sounds[playingId] != null && sound != null && sound.equals(sounds[playingId])) {
         sound.play(0);
      }

   }
}
