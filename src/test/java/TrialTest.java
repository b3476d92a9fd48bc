import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** J14 settings kept, J15 trial and purchase. */
public class TrialTest extends MidletCase {

  /** Starts the MIDlet again on the same phone: the record stores of the last start stay. */
  final void restart() throws Exception {
    // The manager is fetched before the new launch and handed back to start, so the new run sees
    // the stores of the old one.
    final RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
    start(stores);
  }

  /** Выход, then Да, from a fresh main menu cursor. */
  final void exitWithYes() throws Exception {
    press(BACK, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE);
    assertFalse(game.running);
  }

  final boolean unpaid() throws Exception {
    // Byte 0 of the first record of jmap0 is 1 while the game is unpaid.
    return RecordStore.openRecordStore("jmap0", false).getRecord(1)[0] == 1;
  }

  @Test
  public void switchesAndTrialCounterAreReadBack() throws Exception {
    start();
    assertEquals(3, game.pendingTicks);
    // Opens the search, toggles streets off and areas on, and leaves.
    press(BACK, FIRE, UP, FIRE, UP, FIRE, BACK);
    // The same path as in the map test switches layer 7 on.
    press(BACK, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, BACK);
    assertEquals(1, map.layerEnabled[7]);
    press(BACK, UP, UP, BACK);
    exitWithYes();
    restart();
    assertFalse(game.optionStreets);
    assertTrue(game.optionPolygons);
    assertTrue(game.optionObjects);
    assertEquals(1, map.layerEnabled[7]);
    // One start used: three trial starts left became two.
    assertEquals(2, game.pendingTicks);
    press(BACK, FIRE);
    assertFalse(game.searchStreets);
    assertTrue(game.searchPolygons);
  }

  @Test
  public void purchaseOpensWhenTheTrialRunsOut() throws Exception {
    start();
    exitWithYes();
    restart();
    exitWithYes();
    restart();
    // After three starts one trial start remains and the map still opens.
    assertEquals(1, game.pendingTicks);
    assertEquals(0, game.screenState);
    exitWithYes();
    restart();
    // The fourth start opens the purchase dialog (screen 8, kind 1) instead of the map.
    assertEquals(8, game.screenState);
    assertEquals(1, game.dialogKind);
    assertEquals("Покупка игры", game.title);
    // Нет, the right button, where the cursor starts
    press(FIRE);
    assertFalse(game.running);
    restart();
    assertEquals(1, game.dialogKind);
    // Да: the emulator's sms connection sends nothing, so the MIDlet ends unpaid
    press(LEFT, FIRE);
    assertFalse(game.running);
    assertTrue(unpaid());
    restart();
    final String[] sent = new String[2];
    // One handler backs three proxies. open records the address and returns a MessageConnection
    // proxy, newMessage returns a TextMessage proxy, and setPayloadText records the text. Any
    // other call returns null.
    final InvocationHandler phone = new InvocationHandler() {
      public Object invoke(final Object proxy, final Method method, final Object[] args) {
        final String name = method.getName();
        if (name.equals("open")) {
          sent[0] = (String) args[0];
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MessageConnection.class}, this);
        } else if (name.equals("newMessage")) {
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TextMessage.class}, this);
        } else if (name.equals("setPayloadText")) {
          sent[1] = (String) args[0];
        }
        return null;
      }
    };
    final Object sms = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ConnectorDelegate.class}, phone);
    // Registered for the sms scheme only during the tap, and removed in finally so later tests get
    // the emulator's own connection.
    ImplFactory.registerGCF("sms", sms);
    try {
      press(LEFT, FIRE);
    } finally {
      ImplFactory.unregistedGCF("sms", sms);
    }
    // The MIDlet sent the payload to this address.
    assertEquals("sms://0000", sent[0]);
    assertEquals("SERVICE_CODE", sent[1]);
    // A sent purchase keeps the game running on the map and clears the unpaid byte.
    assertTrue(game.running);
    assertEquals(0, game.screenState);
    assertFalse(unpaid());
  }
}
