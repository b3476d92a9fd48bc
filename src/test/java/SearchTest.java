/*
 * Checks the search screen: multi-tap letters narrowing the best match, deleting letters, the list
 * of matches and the map centred on the chosen one, and the street, area and object switches that
 * decide what the search covers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7 search. */
public class SearchTest extends MidletCase {

  @Test
  public void lettersNarrowTheMatchAndTheChoiceIsShown() throws Exception {
    start();
    press(BACK, FIRE);
    assertEquals(2, game.screenState);
    assertTrue(game.searchStreets);
    assertFalse(game.searchPolygons);
    // Four taps of key 4 cycle through its letters to alphabets[4][3], which is 'л'.
    type("4444");
    assertEquals("л", game.inputText);
    assertEquals("Лесная ул.", game.inputResult);
    type("3366555");
    assertEquals("Лесопарковая ул.", game.inputResult);
    // CLEAR removes the last letter, and the match widens back to Лесная ул.
    press(CLEAR);
    assertEquals("лес", game.inputText);
    assertEquals("Лесная ул.", game.inputResult);
    // LEFT also removes one letter.
    press(LEFT);
    assertEquals("ле", game.inputText);
    press(FIRE);
    assertEquals(4, game.screenState);
    assertEquals(2, map.listSize);
    press(DOWN, FIRE);
    assertEquals(0, game.screenState);
    assertEquals("Лесопарковая ул.", game.title);
    assertEquals(0, map.listKinds[map.listCursor]);
    assertEquals(2, map.listIds[map.listCursor]);
    // centred on the street from (704, 1088) to (960, 1088)
    assertEquals(832, map.viewX + map.viewW / 2);
    assertEquals(1088, map.viewY + map.viewH / 2);
  }

  @Test
  public void areasAndObjectsAreFoundWithTheirSwitch() throws Exception {
    start();
    press(BACK, FIRE);
    type("2222");
    assertEquals("", game.inputResult);
    // With no match the left soft key is hidden (-1).
    assertEquals(-1, game.leftSoftKeyIndex);
    // no match: fire lists nothing
    press(FIRE);
    assertEquals(2, game.screenState);
    // The taps switch streets off and areas and objects on; with no letters typed the first area
    // is already offered.
    press(UP, FIRE, UP, FIRE, DOWN, DOWN);
    assertFalse(game.searchStreets);
    assertTrue(game.searchPolygons);
    assertTrue(game.searchObjects);
    assertEquals("Городской парк", game.inputResult);
    type("55566");
    assertEquals("Гостиница Заря", game.inputResult);
    // The first FIRE lists the matches, the second picks one; its title carries the phone number.
    press(FIRE, FIRE);
    assertEquals("Гостиница Заря - тел. 22-33-44  ", game.title);
    assertEquals(1664, map.viewX + map.viewW / 2);
    assertEquals(1600, map.viewY + map.viewH / 2);
  }
}
