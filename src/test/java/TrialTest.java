import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** J14 settings kept. */
public class TrialTest extends MidletCase {

  /** Starts the MIDlet again on the same phone: the record stores of the last start stay. */
  final void restart() throws Exception {
    final RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
    start(stores);
  }

  /** Выход, then Да, from a fresh main menu cursor. */
  final void exitWithYes() throws Exception {
    press(BACK, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE);
    assertFalse(game.running);
  }

  @Test
  public void switchesAndTrialCounterAreReadBack() throws Exception {
    start();
    assertEquals(3, game.pendingTicks);
    press(BACK, FIRE, UP, FIRE, UP, FIRE, BACK);
    press(BACK, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, BACK);
    assertEquals(1, map.layerEnabled[7]);
    press(BACK, UP, UP, BACK);
    exitWithYes();
    restart();
    assertFalse(game.optionOne);
    assertTrue(game.optionTwo);
    assertTrue(game.optionThree);
    assertEquals(1, map.layerEnabled[7]);
    assertEquals(2, game.pendingTicks);
    press(BACK, FIRE);
    assertFalse(game.searchOne);
    assertTrue(game.searchTwo);
  }
}
