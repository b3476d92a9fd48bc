/*
 * Checks map navigation through key taps alone: scrolling clamped to the map's edges, zoom levels
 * clamped between 0 and 4 about a fixed centre, the '7' and '9' toggles, and the select mode that
 * lists what lies under the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2 scroll, J3 zoom, J4 scale bar and mini map, J5 pick on the map. */
public class MapTest extends MidletCase {

  @Test
  public void arrowsScrollInsideTheMap() throws Exception {
    start();
    press(DOWN);
    // One step is 32 screen pixels, shifted left by the zoom level: at zoom 4 that is 32 << 4 =
    // 512 map units.
    assertEquals(32 << 4, map.viewY);
    press(RIGHT);
    // one step would pass the map's right edge, so the view stops at it
    assertEquals(map.mapW - map.viewW, map.viewX);
    press(UP, UP, LEFT);
    assertEquals(0, map.viewY);
    assertEquals(0, map.viewX);
    press('1', '1');
    press(LEFT);
    // At zoom 2 a step is 32 << 2 = 128 units, so one LEFT moves the view origin from 1056 to 928.
    assertEquals(1056 - (32 << 2), map.viewX);
  }

  @Test
  public void digitsZoomAboutTheCentre() throws Exception {
    start();
    assertEquals(4, map.zoomLevel);
    press('1');
    assertEquals(3, map.zoomLevel);
    assertEquals(1408, map.viewX + map.viewW / 2);
    assertEquals(1632, map.viewY + map.viewH / 2);
    // Four taps from level 3 still end at 0, so zooming in stops at its lowest level.
    press('1', '1', '1', '1');
    assertEquals(0, map.zoomLevel);
    press('3');
    assertEquals(1, map.zoomLevel);
    assertEquals(1408, map.viewX + map.viewW / 2);
    // Likewise four taps from level 1 stop at level 4, the highest.
    press('3', '3', '3', '3');
    assertEquals(4, map.zoomLevel);
  }

  @Test
  public void sevenAndNineToggleScaleBarAndMiniMap() throws Exception {
    start();
    press('7');
    assertFalse(map.showScaleBar);
    assertTrue(map.showMiniMap);
    press('9');
    assertFalse(map.showMiniMap);
    press('7', '9');
    assertTrue(map.showScaleBar);
    assertTrue(map.showMiniMap);
  }

  @Test
  public void cursorListsWhatLiesUnderIt() throws Exception {
    start();
    // the layer Театры on, from the menu Объекты
    press(BACK, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, BACK);
    // Two '1' taps zoom in before SELECT, so the cursor falls on the crossing of the two streets
    // listed.
    press('1', '1', SELECT);
    assertEquals(1, map.selectMode);
    assertEquals(2, map.listSize);
    assertEquals("Вокзальное шоссе", game.title);
    // prepareLabel fills labelText for a given list entry, here the second one.
    map.prepareLabel(1);
    assertEquals("Центральный пр-т", map.labelText);
    press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
    assertEquals(3, map.listSize);
    assertEquals("м. Торговая", game.title);
    // Each FIRE shows the next item under the cursor; after the third it wraps to the first.
    press(FIRE);
    assertEquals("Драмтеатр", game.title);
    press(FIRE);
    assertEquals("Торговая площадь", game.title);
    press(FIRE);
    assertEquals("м. Торговая", game.title);
    press(SELECT);
    assertEquals(0, map.selectMode);
    assertFalse(game.titleScrolling);
  }
}
