import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; holds the display, the single game canvas and the shared image tables as
 * statics so other classes reach them without a reference.
 */
public final class GMIDlet extends MIDlet {
   public static final byte[] keyCodes = new byte[15];

   public static GMIDlet midlet;
   public static Graphics graphics;
   public static Display display;

   private static GameView canvas;

   public static Image[] images;
   public static byte[] imageStates;
   public static Image[] secondaryImages;
   public static byte[] secondaryImageStates;
   protected static byte[] states = {0, 0, 0, 0, 0, 1, 0};

   /**
    * The display null check keeps a second start from building another canvas; a second start
    * tells the canvas it is shown again, as pauseApp tells it that it is hidden.
    */
   protected final void VSERV_BCI_orgApp_Start_001() {
      midlet = this;
      if (display == null) {
         display = Display.getDisplay(this);
         canvas = new LevelSelectScreen();
         canvas.setFullScreenMode(true);
         // The frame loop makes the canvas current as its first step. A second setCurrent of the
         // same canvas here would reach the canvas as a late hideNotify on hosts that deliver
         // display changes asynchronously, and the loop would then wait for a showNotify forever.
         canvas.start();
      } else {
         canvas.showNotify();
      }
   }

   protected final void pauseApp() {
      if (canvas != null) {
         canvas.hideNotify();
      }
   }

   protected final void destroyApp(boolean unconditional) {
      GameView.requestExit();
   }

   /**
    * The numFiles argument is not used; the tables always hold 18 entries and imageStates stays
    * the same length as images.
    */
   public static void initImages(int numFiles) {
      images = new Image[18];
      imageStates = new byte[images.length];
   }


   // data format:
   //  byte flags                   // bit 2: animated, bit 4: sets the 0x80 state bit
   //  short imageSize
   //  byte[] imageData
   //  if animated:
   //   short frameCount
   //   for each additional frame: patch count (unsigned byte, or short if 0), then (short offset, byte value) pairs
   public static void readImageSet(DataInputStream stream, Image[] imageTable, byte[] stateTable, int index, int staticCount) {
      // On return stateTable[index] holds the frame count in the low bits, one bit per frame from bit 8
      // up in the short mask (the byte cast keeps only bits 0-7), and 0x80 when flag bit 4 is set.
      try {
         int singleImage;
         short mask = 0;

         byte flags = stream.readByte();
         short imageSize = stream.readShort();

         // A non-animated set forces staticCount to 0, so it always takes the single-image branch
         // below.
         if ((flags & 2) == 0) {
            singleImage = 1;
            staticCount = 0;
         } else {
            singleImage = 0;
         }
         // An empty image leaves imageTable and stateTable untouched and reads nothing further.
         if (imageSize == 0) {
            return;
         }
         byte[] imageData = new byte[imageSize];
         stream.readFully(imageData);

         short frameCount = 1;
         if (singleImage == 0) {
            frameCount = stream.readShort();
         }
         // Only a negative staticCount decodes frames into consecutive slots starting at index;
         // each frame restarts from the base image bytes.
         if (staticCount < 0) {
            // each further frame is the base image with some bytes patched
            int slot = index;   // slot of frame j
            byte[] frameData = new byte[imageSize];
            for (int j = 0; j < frameCount; j++) {
               mask |= 1 << j + 8;
               System.arraycopy(imageData, 0, frameData, 0, imageData.length);
               if (j > 0) {
                  int len;
                  // A patch count byte of 0 means the real count follows as a short, so counts
                  // above 255 fit.
                  if ((len = stream.readUnsignedByte()) == 0) {
                     len = stream.readShort();
                  }
                  for (int k = 0; k < len; k++) {
                     int offset = stream.readShort();
                     frameData[offset] = stream.readByte();
                  }
               }
               // Slots already filled are kept, but their patch bytes were still read, so the
               // stream stays aligned.
               if (imageTable[slot] == null) {
                  imageTable[slot] = Image.createImage(frameData, 0, frameData.length);
                  try {
                     // A short pause after each image decode; interruption is ignored.
                     Thread.sleep(50L);
                  } catch (InterruptedException e) {
                  }
               }
               ++slot;
            }
         } else {
            mask = 256;
            if (imageTable[index] == null) {
               Image image;
               image = Image.createImage(imageData, 0, imageData.length);
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
               }
               imageTable[index] = image;
            }
         }
         stateTable[index] = (byte) frameCount;
         stateTable[index] |= mask;
         if ((flags & 4) != 0) {
            stateTable[index] = (byte) (stateTable[index] | 0x80);
         }
      } catch (Throwable t) {
         // Checked IO errors leave as unchecked throwables, so callers need no throws clause.
         throw rethrow(t);
      }
   }

   //
   //  byte (ignored)
   //  short imageSize
   //  byte[] imageData
   public static Image readImage(DataInputStream stream, int flags) {
      try {
         Image image = null;
         stream.readByte();
         int size;
         if ((size = stream.readShort()) > 0) {
            byte[] buf = new byte[size];
            stream.readFully(buf, 0, size);
            image = Image.createImage(buf, 0, size);
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         }
         return image;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * State 1 is the volume (0 stops sound); state 2 only affects playback while volume is above 0,
    * and sound 0 starts only when no scene is active.
    */
   public static void setState(int id, int value) {
      byte oldValue = states[id];
      states[id] = (byte) value;
      if (id == 1) {
         if (value == 0) {
            SoundPlayer.stopAndWait();
         } else {
            SoundPlayer.setVolume(value);
            if (GameView.scene == null) {
               if (oldValue == 0) {
                  SoundPlayer.playSound(0);
               }
            }
         }
      }
      if (id == 2 &&
            states[1] > 0) {
         if (oldValue == 1 &&
               (value == 0 || value == 2) && GameView.scene == null) {
            SoundPlayer.playSound(0);
         }
         if (value == 1 && (oldValue == 0 || oldValue == 2)) {
            SoundPlayer.stopAndWait();
         }
      }
   }

   public static final byte getState(int id) {
      return states[id];
   }

   public static void playBeep() {
      try {
         // Tone 69 is A4 (440 Hz) in MIDI numbering, played for 500 ms at volume 100; any failure
         // is ignored.
         Manager.playTone(69, 500, 100);
      } catch (Exception e) {
      }
   }

   public void VSERV_BCI_orgApp_Start_000() {
   }

   protected void startApp() {
      new VSERV_BCI_CLASS_000(this).showAtStart();
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
