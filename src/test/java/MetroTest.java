/*
 * Exercises the metro scheme and the metro menu: moving along a line and across lines at a
 * transfer, jumping from a station with an entrance to the map, finding stations by typed letters,
 * and picking a station from the lists of lines and of all stations.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9 metro scheme, J10 metro menu. */
public class MetroTest extends MidletCase {

  @Test
  public void schemeMovesAlongAndAcrossLines() throws Exception {
    start();
    // The second main menu item opens the scheme, screen 6, titled with the station under the
    // cursor.
    press(BACK, DOWN, FIRE);
    assertEquals(6, game.screenState);
    assertEquals("Северная", game.title);
    press(UP);
    assertEquals(0, map.selectedStation);
    press(DOWN, DOWN);
    assertEquals("Центр", game.title);
    press(SELECT);
    assertEquals(5, map.selectedStation);
    assertEquals(1, map.selectedLine);
    assertTrue(game.blinkActive);
    press(LEFT);
    assertEquals("Северная", game.title);
    press(RIGHT);
    assertEquals("Западная", game.title);
    // Западная has no entrance: fire stays on the scheme
    press(FIRE);
    assertEquals(6, game.screenState);
    // The next station has an entrance: FIRE leaves for the map, with the entrance first in the
    // list and centred in the view.
    press(DOWN, FIRE);
    assertEquals(0, game.screenState);
    assertEquals(4, map.listKinds[0]);
    assertEquals(1464, map.viewX + map.viewW / 2);
    assertEquals(1696, map.viewY + map.viewH / 2);
  }

  @Test
  public void metroMenuFindsAndListsStations() throws Exception {
    start();
    // BACK from the scheme returns to the main menu, with the metro menu (index 1) current.
    press(BACK, DOWN, FIRE, BACK);
    assertEquals(1, game.screenState);
    assertEquals(1, game.menuIndex);
    press(UP, FIRE);
    type("666");
    assertEquals("Театральная", game.inputResult);
    // A second word replaces the first result: 555 gives Торговая, station 5.
    type("555");
    assertEquals("Торговая", game.inputResult);
    press(FIRE, FIRE);
    assertEquals(6, game.screenState);
    assertEquals(5, map.selectedStation);
    press(BACK, DOWN, DOWN, FIRE);
    assertEquals("Линии", game.title);
    assertEquals(3, map.listSize);
    press(FIRE);
    assertEquals("Красная", game.title);
    assertEquals(4, map.listSize);
    press(DOWN, DOWN, FIRE);
    assertEquals(6, game.screenState);
    assertEquals(2, map.selectedStation);
    // The last entry of the metro menu lists all eight stations.
    press(BACK, FIRE, DOWN, DOWN, FIRE);
    assertEquals(8, map.listSize);
    press(FIRE);
    assertEquals("Восточная", map.stationName(map.selectedStation));
    // UP then FIRE leaves the metro menu for the map and restores menu 0.
    press(BACK, UP, FIRE);
    assertEquals(0, game.screenState);
    assertEquals(0, game.menuIndex);
  }
}
