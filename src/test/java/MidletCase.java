import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts jmap in MicroEmulator without a window, as the README does, and drives it with its keys. */
public abstract class MidletCase {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7, CLEAR = -8;

  jmap midlet;
  SubwayCanvas game;
  MapView map;
  Thread loop;

  /** Starts the MIDlet; with a record store manager, the phone keeps the stores of the last start. */
  final void start(final RecordStoreManager stores) throws Exception {
    launch();
    if (stores != null) {
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
    }
    awaitGame();
  }

  /** The host calls startApp; the splash runs on. */
  final void launch() throws Exception {
    Headless.main(new String[] {"--propertiesjad", "jmap.jad", "--appclassloader", "system", "--rms", "memory", "jmap"});
    midlet = (jmap) MIDletBridge.getCurrentMIDlet();
  }

  /** Waits until the game loop runs. */
  final void awaitGame() throws Exception {
    for (int i = 0; i < 200 && (midlet.game == null || !midlet.game.running); i++) {
      Thread.sleep(100);
    }
    game = midlet.game;
    map = game.map;
    for (final Thread t : Thread.getAllStackTraces().keySet()) {
      for (final StackTraceElement e : t.getStackTrace()) {
        if (e.getClassName().equals("SubwayCanvas") && e.getMethodName().equals("run")) {
          loop = t;
        }
      }
    }
    Thread.sleep(300);
  }

  final void start() throws Exception {
    start(null);
  }

  /**
   * Taps each key: pressed and released within one frame, then waits three frames of the game loop.
   * The tap comes while the loop sleeps between frames: a tap that lands after the input handler
   * of a frame and before the key flags are cleared is dropped, as on a phone.
   */
  final void press(final int... keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      final long end = System.currentTimeMillis() + 200;
      while (loop.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
        Thread.yield();
      }
      final int frame = game.frameCounter;
      game.keyPressed(keys[i]);
      game.keyReleased(keys[i]);
      waitFor(frame + 3);
    }
  }

  /** Types digit keys, as multi-tap does, and waits until each letter is committed. */
  final void type(final String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++) {
      press(digits.charAt(i));
      if (i + 1 == digits.length() || digits.charAt(i + 1) != digits.charAt(i)) {
        waitFor(game.frameCounter + 9);
      }
    }
  }

  final void waitFor(final int frame) throws InterruptedException {
    for (int i = 0; i < 250 && game.running && game.frameCounter < frame; i++) {
      Thread.sleep(20);
    }
  }

  @After
  public void stop() {
    if (game != null && game.running) {
      game.exitGame(false);
    }
  }
}
