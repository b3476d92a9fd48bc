/*
 * Walks the main menu and the screens it opens: the item order with its ends, the scrollable help
 * text against the shorter about text, the site link handed to the host, and the exit dialog that
 * stops the game loop and writes the settings store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J6 main menu, J11 help and about, J12 more games, J13 exit. */
public class MenuTest extends MidletCase {

  final String item() {
    // menuItemIndex maps a menu and a position (page offset plus cursor in page) to an index into
    // labels, giving the text of the item under the cursor.
    return game.labels[game.menuItemIndex[game.menuIndex][game.cursorInPage + game.pageOffset]];
  }

  @Test
  public void backOpensTheMainMenu() throws Exception {
    start();
    press(BACK);
    assertEquals(1, game.screenState);
    assertEquals("Поиск", item());
    press(DOWN);
    assertEquals("Метро", item());
    press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals("О программе", item());
    press(DOWN);
    // DOWN on the last item leaves the cursor there: the menu doesn't wrap.
    assertEquals("О программе", item());
    press(UP);
    assertEquals("Выход", item());
    press(BACK);
    assertEquals(0, game.screenState);
  }

  @Test
  public void helpAndAboutShowTheirTexts() throws Exception {
    start();
    press(BACK, DOWN, DOWN, DOWN, FIRE);
    assertEquals(9, game.screenState);
    assertEquals("Помощь", game.title);
    // wrapped to the screen and longer than it
    assertTrue(game.lineCount - 1 > game.linesPerPage);
    assertTrue(game.canScrollDown);
    // Each DOWN scrolls the help text by one line.
    press(DOWN, DOWN);
    assertEquals(2, game.listScroll);
    assertTrue(game.canScrollUp);
    press(UP);
    assertEquals(1, game.listScroll);
    press(BACK);
    assertEquals(0, game.screenState);
    press(BACK, DOWN, DOWN, DOWN, FIRE);
    assertEquals("О программе", game.title);
    assertEquals(1, game.selectedItem);
    assertTrue(game.lineCount > 2);
    // The about text fits the screen, so DOWN leaves listScroll at 0.
    assertFalse(game.canScrollDown);
    press(DOWN);
    assertEquals(0, game.listScroll);
  }

  @Test
  public void moreGamesOpensTheSiteUrl() throws Exception {
    start();
    final PrintStream out = System.out;
    final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    // The emulator reports the platform request on standard output, so it is captured into a
    // buffer.
    System.setOut(new PrintStream(seen, true));
    try {
      press(BACK, DOWN, DOWN, DOWN, DOWN, FIRE);
      // the host answers the request on a thread of its own
      for (int i = 0; i < 100 && !seen.toString().contains("URL"); i++) {
        Thread.sleep(20);
      }
    } finally {
      // Restored in finally, so a failing tap doesn't leave later tests writing into the buffer.
      System.setOut(out);
    }
    assertEquals("http://site.example", game.siteUrl);
    assertTrue(seen.toString(), seen.toString().contains("following URL: http://site.example"));
  }

  @Test
  public void exitAsksAndSavesTheSettings() throws Exception {
    start();
    press(BACK, UP, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(8, game.screenState);
    assertEquals("Выход", game.title);
    // Нет is the right button, where the cursor starts
    press(FIRE);
    assertEquals(0, game.screenState);
    assertTrue(game.running);
    // RIGHT moves the cursor off Нет, so FIRE answers Да and the loop stops.
    press(BACK, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE);
    assertFalse(game.running);
    final RecordStore settings = RecordStore.openRecordStore("jmap1", false);
    // Leaving through the dialog writes the first record of jmap1; its byte 3 reads 3 here.
    assertEquals(3, settings.getRecord(1)[3]);
  }
}
