/*
 * Drives the layer menu with key taps and checks three effects of a layer's switch: the flag in
 * memory, its byte in the saved settings record, and the icon pixels drawn on the map. Then it
 * opens the layer's own list and picks an object to centre the map on it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J8 layers and categories. */
public class LayersTest extends MidletCase {

  /**
   * Maps a map coordinate to a pixel of the map image: subtraction binds tighter than the shift,
   * so (x - viewX) is scaled down by zoomLevel; at zoom 1, a point 32 units right of viewX is
   * pixel 16. The alpha byte is masked off so colours compare as plain RGB.
   */
  final int pixelAt(final int x, final int y) {
    final int[] pixel = new int[1];
    map.mapImage.getRGB(pixel, 0, 1, x - map.viewX >> map.zoomLevel, y - map.viewY >> map.zoomLevel, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  final void toCafes() throws Exception {
    // Nine taps move the layer list's cursor from its top to the cafe entry.
    press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
  }

  @Test
  public void aLayerIsSwitchedKeptAndListed() throws Exception {
    start();
    press(BACK, DOWN, DOWN, FIRE);
    assertEquals(5, game.screenState);
    assertEquals(11, map.listSize);
    toCafes();
    map.prepareLabel(game.cursorItem + game.topItem);
    assertEquals("Кафе и рестораны", map.labelText);
    press(SELECT);
    assertEquals(1, map.layerEnabled[12]);
    press(BACK);
    // Layer flags start at byte 7 of the first record of jmap1, so layer 12 is byte 19.
    assertEquals(1, RecordStore.openRecordStore("jmap1", false).getRecord(1)[7 + 12]);
    // the map draws the cafe Кафе Лето at (1296, 1664) with its icon from signs.png
    press('1', '1', '1');
    assertEquals(0x00C000, pixelAt(1296, 1664));
    // an object of kind 19 is drawn there with the last icon kind, a dot from subway.png
    map.drawIcon(map.mapGraphics, 19, 1296, 1600, true, true, false);
    assertEquals(0xFF00FF, pixelAt(1296, 1600));
    press(BACK, FIRE);
    toCafes();
    press(SELECT, BACK);
    assertEquals(0, map.layerEnabled[12]);
    // With the layer off, the icon's spot shows the map's background colour again.
    assertEquals(map.palette[0], pixelAt(1296, 1664));
    press(BACK, FIRE);
    toCafes();
    // FIRE on a layer entry opens its object list instead of switching it.
    press(FIRE);
    assertEquals(4, game.screenState);
    assertEquals("Кафе и рестораны", game.title);
    assertEquals(2, map.listSize);
    press(DOWN, FIRE);
    assertEquals(0, game.screenState);
    assertEquals(1728, map.viewX + map.viewW / 2);
    assertEquals(1680, map.viewY + map.viewH / 2);
  }
}
