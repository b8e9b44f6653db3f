/*
 * Checks toolkit behaviour the app relies on: the main screen and its menu after start-up, modal
 * dialogs answered by key presses from a UI-thread task or from another thread, the index
 * listeners of ListBox and TabbedPanel, and the end value of a fling animation.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolkitTest {
  @BeforeAll
  static void boot() throws Exception {
    Emu.midlet();
  }

  @Test
  void startShowsTheThemedMainScreenWithItsMenu() throws Exception {
    Screen main = AppConfig.getInstance().getMainScreen();
    assertTrue(main instanceof PropertyStore);
    // Start-up may show a dialog first; the main screen must be current once none is.
    Emu.waitFor(() -> !(Emu.current() instanceof Dialog), "no dialog");
    assertSame(main, Emu.current());
    Vector labels = new Vector();
    for (int i = 0; i < main.getCommandCount(); i++) {
      labels.addElement(main.getCommand(i).getLabel());
    }
    for (String l : new String[] {"My Music", "Settings", "Sync", "Exit", "Open Ad", "Browse Ads...", "Register"}) {
      assertTrue(labels.contains(l), l);
    }
    // Wood's Title background, since Wood is the default theme.
    assertEquals(0x5c3a1a, StyleManager.getInstance().getStyle("Title").getBgColor());
  }

  @Test
  void modalDialogReturnsTheChosenCommandOnAndOffTheUiThread() throws Exception {
    AtomicReference<Object> result = new AtomicReference<>();
    // Called off the UI thread through Emu.async; SOFT_RIGHT picks Cancel, which confirm returns
    // as FALSE.
    Emu.async(() -> result.set(Dialog.confirm("Q", "Sure?", "Retry", "Cancel")));
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "dialog");
    Emu.key(AppConfig.SOFT_RIGHT);
    Emu.waitFor(() -> result.get() != null, "result");
    assertEquals(Boolean.FALSE, result.get());

    Command a = new Command("A");
    Command b = new Command("B");
    Command c = new Command("C");
    result.set(null);
    // Posted so that choose runs on the UI thread; SOFT_LEFT opens the command menu, then one DOWN
    // and FIRE pick B.
    AppConfig.getInstance().post(() -> result.set(Dialog.choose("Pick", new BorderPanel(), new Command[] {a, b, c})));
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "dialog on the UI thread");
    Emu.key(AppConfig.SOFT_LEFT, -2, -5);
    Emu.waitFor(() -> result.get() != null, "choice");
    assertSame(b, result.get());
    assertFalse(Emu.current() instanceof Dialog);
  }

  @Test
  void listSelectionWrapsOnlyWhenAllowedAndTellsPreviousIndexFirst() {
    ListBox list = new ListBox(new String[] {"a", "b", "c"});
    Vector calls = new Vector();
    list.addIndexListener((previous, next) -> calls.addElement(previous + ">" + next));
    // Wrapping is on by default: UP from 0 goes to 2 and DOWN from 2 back to 0, and each move
    // reaches the listener as previous>next.
    assertTrue(list.keyPressed(Canvas.UP));
    assertEquals(2, list.getSelectedIndex());
    assertTrue(list.keyPressed(Canvas.DOWN));
    assertEquals(0, list.getSelectedIndex());
    list.setWrap(false);
    // With wrapping off, UP at 0 is not consumed and the listener is not called, so exactly two
    // calls are recorded.
    assertFalse(list.keyPressed(Canvas.UP));
    assertEquals(0, list.getSelectedIndex());
    assertEquals("0>2", calls.elementAt(0));
    assertEquals("2>0", calls.elementAt(1));
    assertEquals(2, calls.size());
    // An empty ListBox has no selected item.
    assertNull(new ListBox().getSelectedItem());
  }

  @Test
  void tabbedPanelTellsPreviousIndexFirst() {
    TabbedPanel tabs = new TabbedPanel();
    tabs.addTab("One", new Label("1"));
    tabs.addTab("Two", new Label("2"));
    int[] seen = new int[2];
    tabs.setIndexListener((previous, next) -> {
      seen[0] = previous;
      seen[1] = next;
    });
    assertTrue(tabs.keyPressed(Canvas.RIGHT));
    assertArrayEquals(new int[] {0, 1}, seen);
    // RIGHT on the last tab wraps to the first.
    assertTrue(tabs.keyPressed(Canvas.RIGHT));
    assertArrayEquals(new int[] {1, 0}, seen);
    assertEquals(0, tabs.getCurrentIndex());
  }

  @Test
  void flingStaysAtItsStopPointAfterItsDuration() throws Exception {
    Tweener fling = Tweener.fling(10, 10f, 0.5f); // stops after 20 ms, 100 further on
    fling.start();
    Thread.sleep(100);
    assertTrue(fling.isFinished());
    // Once its duration has passed, the value stays at the stop point, 10 + 100.
    assertEquals(110, fling.getValue());
  }
}
