import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

/** Boots MicroEmulator headless once, with a JSR-75 root, the stubs/ server and the proxy set. */
final class Emu {
  private static File root;
  private static MajiPlayerMidlet midlet;

  static synchronized void start() throws Exception {
    // A set root marks a finished start, so the emulator and server come up once.
    if (root != null) {
      return;
    }
    org.microemu.app.Headless.main(new String[0]);
    root = Files.createTempDirectory("fsroot").toFile();
    new File(root, "c").mkdirs();
    new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.toString()));
    // Port 0 takes any free port; HTTP is proxied through it so every request reaches the
    // stubs/data server.
    int port = StubServer.start(0, new File("stubs/data")).getAddress().getPort();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
  }

  static File root() {
    return root;
  }

  static synchronized MajiPlayerMidlet midlet() throws Exception {
    start();
    if (midlet == null) {
      midlet = new MajiPlayerMidlet();
      midlet.startApp();
      // startApp returns before the UI is up, so wait for the main screen.
      waitFor(() -> AppConfig.getInstance().getMainScreen() != null && current() != null, "main screen");
    }
    return midlet;
  }

  static Screen current() {
    return AppConfig.getInstance().getCurrentScreen();
  }

  /** Presses the keys like the device does and waits until the UI thread has taken them. */
  static void key(int... codes) throws Exception {
    for (int code : codes) {
      AppConfig.getInstance().keyPressed(code);
      // The empty task runs after the key's own work, so the key is handled on return.
      onEdt(() -> {});
    }
  }

  /** Runs the action on the UI thread and waits until it is done. */
  static void onEdt(Runnable r) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    AppConfig.getInstance().post(() -> {
      try {
        r.run();
      } finally {
        done.countDown();
      }
    });
    // Fails after five seconds instead of hanging the run.
    if (!done.await(5, TimeUnit.SECONDS)) {
      throw new AssertionError("UI thread busy");
    }
  }

  /**
   * Chooses the command (by id, or by label when id is -1) on the UI thread and waits until it is
   * done, or waiting in a dialog it opened.
   */
  static void select(Screen s, int id, String label) throws Exception {
    for (int i = 0; i < s.getCommandCount(); i++) {
      Command c = s.getCommand(i);
      if (id >= 0 ? c.getId() == id : c.getLabel().equals(label)) {
        AppConfig.getInstance().post(() -> s.select(c));
        // The empty task queued after select marks it done.
        onEdt(() -> {});
        return;
      }
    }
    throw new AssertionError("no command " + id + " " + label);
  }

  static void drop(String... stores) {
    for (String store : stores) {
      try {
        RecordStore.deleteRecordStore(store);
      } catch (Exception e) {
        // not there
      }
    }
  }

  static void waitFor(BooleanSupplier condition, String what) throws Exception {
    // 250 polls 20 ms apart: about five seconds.
    for (int i = 0; i < 250; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  static Thread async(Runnable action) {
    Thread t = new Thread(action);
    // Daemon, so a thread left waiting in a dialog does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return t;
  }
}
