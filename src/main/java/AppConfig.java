/*
 * Owns the single canvas, a UI thread that takes posted Runnables one at a time from a queue, and
 * a ticker thread that every 80 ms posts at most one repaint check. Key presses become posted
 * tasks handed to the current screen, so screen code runs on the UI thread in the order it was
 * posted. Screens and dialogs form a chain through Dialog.previous: show replaces the chain, push
 * puts a dialog on top, pop takes one out, and paint draws the chain bottom first. execute and
 * waitWhileShown keep draining the queue while they block on the UI thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the toolkit draws on, its UI thread and the current screen. Keys and posted tasks
 * run one after another on the UI thread; modal dialogs and execute keep that thread's events
 * going while they wait.
 */
public final class AppConfig extends Canvas implements Runnable {
  /**
   * getAction maps these soft key codes to 0, so they are never read as game actions.
   */
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  private static AppConfig instance;
  private final Vector queue = new Vector();
  private final Thread ui;
  private final Platform platform = new Platform();
  private Screen current;
  private Screen mainScreen;
  /**
   * Ticks keep repainting until this time in milliseconds, even when the screen reports no change.
   */
  private long animateUntil;
  private boolean tickPending;
  /**
   * An element drawn leaving through its transition over the screen; paint clears it once the
   * transition has stopped.
   */
  private Displayable leaving;
  boolean painting;

  /**
   * Both threads start in the constructor, so the first getInstance call sets the whole loop
   * running.
   */
  private AppConfig() {
    setFullScreenMode(true);
    ui = new Thread(this);
    ui.start();
    new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(80);
          } catch (InterruptedException e) {
          }
          // The ticker only wakes the loop; whether to repaint is decided on the UI thread inside
          // tick's posted task.
          tick();
        }
      }
    }).start();
  }

  public static synchronized AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
    }
    return instance;
  }

  public final void run() {
    while (true) {
      runNext(1000);
    }
  }

  /**
   * Waits up to wait ms only when the queue is empty, then takes the oldest task. The task runs
   * outside the lock, so it may post more tasks. A task that throws is printed and dropped, and
   * the loop goes on.
   */
  private void runNext(long wait) {
    Runnable r = null;
    synchronized (queue) {
      if (queue.size() == 0) {
        try {
          queue.wait(wait);
        } catch (InterruptedException e) {
        }
      }
      if (queue.size() > 0) {
        r = (Runnable) queue.elementAt(0);
        queue.removeElementAt(0);
      }
    }
    if (r != null) {
      try {
        r.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  private void tick() {
    // tickPending keeps at most one tick task queued, so a busy UI thread does not collect a
    // backlog of repaint checks.
    if (current == null || tickPending) {
      return;
    }
    tickPending = true;
    post(new Runnable() {
      public void run() {
        tickPending = false;
        Screen s = current;
        // Repaints while the screen reports progress, while an animateFor window is open, or while
        // a leaving element is still set.
        if ((s != null && s.advance()) || System.currentTimeMillis() < animateUntil || leaving != null) {
          repaint();
        }
      }
    });
  }

  /** Runs the task later on the UI thread. */
  public final void post(Runnable r) {
    synchronized (queue) {
      queue.addElement(r);
      queue.notifyAll();
    }
  }

  /** True on the UI thread. */
  public final boolean isUiThread() {
    return Thread.currentThread() == ui;
  }

  /** Runs the task off the UI thread and returns when it ends; the UI goes on meanwhile. */
  public final void execute(Runnable task) {
    // Off the UI thread there are no events to keep going, so the task simply runs in place.
    if (!isUiThread()) {
      task.run();
      return;
    }
    Thread t = new Thread(task);
    t.start();
    // While the worker is alive, the UI thread goes on running posted tasks, waiting at most 20 ms
    // each time. Keys and repaints are still handled, and a task run here may itself call execute
    // again.
    while (t.isAlive()) {
      runNext(20);
    }
  }

  public final void postDownload(Runnable task) {
    execute(task);
  }

  final void waitWhileShown(Dialog d) {
    // On the UI thread the queue keeps draining, so key presses can close the dialog. Any other
    // thread waits on the dialog's monitor in 100 ms steps and wakes early if the dialog is
    // notified.
    while (d.isShowing()) {
      if (isUiThread()) {
        runNext(50);
      } else {
        synchronized (d) {
          try {
            d.wait(100);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  protected final void keyPressed(final int keyCode) {
    // The key is queued to run in order with other UI tasks. The current screen is read when the
    // task runs, not when the key arrived.
    post(new Runnable() {
      public void run() {
        if (current != null) {
          current.handleKey(keyCode);
        }
      }
    });
  }

  protected final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  public final Screen getCurrentScreen() {
    return current;
  }

  public final Screen getMainScreen() {
    return mainScreen;
  }

  final void setMainScreen(Screen s) {
    mainScreen = s;
  }

  /** Makes the screen the one shown, in place of the screen and dialogs shown before. */
  final void show(Screen s) {
    Screen old = current;
    // Hides every element of the old chain except s: the top screen and, through previous, each
    // screen beneath a dialog. onShow only runs when s was not already current.
    for (Screen o = old; o != null; o = o instanceof Dialog ? ((Dialog) o).previous : null) {
      if (o != s) {
        o.onHide();
      }
    }
    current = s;
    if (old != s) {
      s.onShow();
    }
    s.focusFirst();
    s.restoreFocus();
    repaint();
  }

  final void push(Dialog d) {
    // The dialog remembers what was current; pop restores it and paintChain draws it underneath.
    d.previous = current;
    current = d;
    d.onShow();
    d.focusFirst();
    repaint();
  }

  final void pop(Dialog d) {
    if (current == d) {
      current = d.previous;
      // Only a plain screen left on top after the pop gets its focus restored.
      if (current != null && !(current instanceof Dialog)) {
        current.restoreFocus();
      }
    } else {
      // When d is not on top, it is unlinked from the middle of the chain by pointing the dialog
      // above it at d's previous. Example: with chain A, D1, D2 and D2 current, pop(D1) sets
      // D2.previous to A.
      for (Screen s = current; s instanceof Dialog; s = ((Dialog) s).previous) {
        if (((Dialog) s).previous == d) {
          ((Dialog) s).previous = d.previous;
        }
      }
    }
    d.onHide();
    repaint();
  }

  /** Draws d leaving through the effect over the screen. */
  final void leave(Displayable d, TransitionEffect effect) {
    leaving = d;
    effect.start(d);
  }

  final void animateFor(int ms) {
    // Only ever extends the repaint window. Asking for now+300 while now+500 is already set keeps
    // now+500.
    animateUntil = Math.max(animateUntil, System.currentTimeMillis() + ms);
    repaint();
  }

  /** Shows a device screen, such as a text editor, or the canvas again for null. */
  final void showNative(javax.microedition.lcdui.Displayable d) {
    Display.getDisplay(MajiPlayerMidlet.getInstance()).setCurrent(d == null ? this : d);
  }

  protected final void paint(Graphics g) {
    painting = true;
    Font f = new Font(g);
    try {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (current != null) {
        paintChain(f, current);
      }
      Displayable l = leaving;
      // When the leaving element's transition is no longer running, it is dropped so ticks stop
      // repainting for it.
      if (l != null && l.transition != null && l.transition.isRunning()) {
        l.transition.paint(f, l);
      } else {
        leaving = null;
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      painting = false;
    }
  }

  private void paintChain(Font f, Screen s) {
    // The recursion draws the bottom of the chain first and the top dialog last, so dialogs appear
    // over the screens beneath them.
    if (s instanceof Dialog && ((Dialog) s).previous != null) {
      paintChain(f, ((Dialog) s).previous);
    }
    s.paintScreen(f);
  }

  public final int getScreenWidth() {
    return getWidth();
  }

  public final int getScreenHeight() {
    return getHeight();
  }

  public final int getAction(int keyCode) {
    try {
      // The two soft keys map to 0, and so does any key for which getGameAction throws.
      return keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT ? 0 : getGameAction(keyCode);
    } catch (Throwable t) {
      return 0;
    }
  }

  public final boolean isTouchDevice() {
    return hasPointerEvents();
  }

  public final Platform getPlatform() {
    return platform;
  }
}
