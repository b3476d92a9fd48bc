/*
 * Checks the start and end of the MIDlet's life: the map canvas with its loaded tables, the sample
 * town and the first drawn frame, a single game despite extra repaints of the last splash frame,
 * the licence check under the emulator, and the game loop stopping on destroy but not on pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J1 start, J16 licence check, J17 pause and destroy. */
public class StartTest extends MidletCase {

  @Test
  public void startShowsTheCityMap() throws Exception {
    start();
    // After start the game canvas, not the splash, is the current displayable.
    assertSame(game, Display.getDisplay(midlet).getCurrent());
    assertEquals(0, game.screenState);
    // ScreenDataLoader's tables, under the names that SubwayCanvas draws with
    assertEquals("Поиск", game.labels[0]);
    assertEquals(7, game.glyphHeight);
    assertEquals(7, game.lineHeight);
    assertEquals(30, game.panelH[3]);
    assertEquals('л', game.alphabets[4][3]);
    for (int i = 0; i < 6; i++) {
      assertNotNull("image slot " + i, game.images[i]);
    }
    // the sample town
    assertEquals(23, map.nodeCount);
    assertEquals(21, map.segmentCount);
    assertEquals(6, map.streetCount);
    assertEquals(6, map.polygonCount);
    assertEquals(7, map.objectCount);
    assertEquals(2, map.lineCount);
    assertEquals(8, map.stationCount);
    assertEquals(8, map.poiCount);
    assertEquals("Центральный пр-т", map.streetName(5));
    // A fresh phone starts with three trial starts left; each later start takes one.
    assertEquals(3, game.pendingTicks);
    // The first start writes the jmap0 store.
    assertTrue(RecordStore.openRecordStore("jmap0", false).getNumRecords() > 0);
    // the map is drawn: the top left of the map area has the map's background colour
    final int[] pixel = new int[1];
    map.mapImage.getRGB(pixel, 0, 1, 40, 60, 1, 1);
    assertEquals(map.palette[0], pixel[0] & 0xFFFFFF);
  }

  @Test
  public void repaintsOfTheLastSplashFrameStartOneGame() throws Exception {
    // launch alone, without awaitGame, so the splash can be reached before the game takes over.
    launch();
    for (int i = 0; i < 100 && midlet.splash != null; i++) {
      Thread.sleep(50);
    }
    // the third frame is up: the splash is hidden and shown again, and painted each time
    final Canvas splash = (Canvas) Display.getDisplay(midlet).getCurrent();
    // Each repaint makes the last splash frame paint again, which would start a second game if
    // painting created one.
    for (int i = 0; i < 3; i++) {
      splash.repaint();
      splash.serviceRepaints();
      Thread.sleep(100);
    }
    for (int i = 0; i < 1000 && midlet.game == null; i++) {
      Thread.sleep(10);
    }
    final SubwayCanvas first = midlet.game;
    awaitGame();
    Thread.sleep(500);
    // The game seen first is still the one in use, so the extra paints made no other instance.
    assertSame(first, midlet.game);
  }

  @Test
  public void sourceWithoutJarUriIsNotTrusted() throws Exception {
    start();
    // The emulator gives the MIDlet no jar URI, so its source counts as not trusted.
    assertFalse(new LicenseChecker(midlet).isTrustedSource());
  }

  @Test
  public void destroyEndsTheGameLoop() throws Exception {
    start();
    // Pause leaves the loop running; only destroy clears running.
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    assertTrue(game.running);
    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    assertFalse(game.running);
    Thread.sleep(300);
    // The frame counter stays frozen across 300 ms, so the loop has stopped advancing frames.
    final int frames = game.frameCounter;
    Thread.sleep(300);
    assertEquals(frames, game.frameCounter);
  }
}
