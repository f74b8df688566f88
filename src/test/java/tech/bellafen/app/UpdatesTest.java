package tech.bellafen.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellafen.app.Shell.ORIGIN;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: MainActivity.onResume asks the update server, which a server on this machine stands in for. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

  static {
    // https://updates.example is answered from this machine; no other https host is reached.
    try {
      // The factory can be set only once per JVM, hence the catch below; returning null for other
      // protocols keeps their default handlers.
      URL.setURLStreamHandlerFactory(
          protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
              if (!"updates.example".equals(url.getHost())) {
                throw new IOException("not reachable from the tests: " + url);
              }
              // The port is read from the system property at each connection, and getFile keeps
              // the path and query, so each test's fresh server port is picked up.
              return new URL("http", "127.0.0.1", Integer.getInteger("updates.port"), url.getFile())
                  .openConnection();
            }
          });
    } catch (Error alreadySetByAnotherSandbox) {
      // The factory reads the port at each connection, so the first one serves every test.
    }
  }

  /**
   * Counts the requests the server answers, so a test can show that resuming does not fetch again.
   */
  private final AtomicInteger fetches = new AtomicInteger();
  private HttpServer server;
  /**
   * Written by the test thread and read on the server's handler thread.
   */
  private volatile String versionJson;

  @Before
  public void serveVersionJson() throws IOException {
    // Port 0 takes any free port, which is published to the handler factory below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(
        "/download/version.json",
        exchange -> {
          fetches.incrementAndGet();
          byte[] body = versionJson.getBytes(UTF_8);
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
    server.start();
    System.setProperty("updates.port", String.valueOf(server.getAddress().getPort()));
    // A device's clock reads a real date; Robolectric's starts near zero.
    SystemClock.setCurrentTimeMillis(1_796_000_000_000L);
  }

  @After
  public void stopServer() {
    // Stops at once, so the next test's server can start.
    server.stop(0);
  }

  @Test
  public void newerVersionOffersDismissibleUpdate() throws Exception {
    // With no minVersionCode, the update is optional and the dialog can be dismissed.
    versionJson = "{\"versionCode\":7,\"versionName\":\"1.2.0\",\"url\":\"" + ORIGIN + "/download/app.apk\"}";
    MainActivity activity = Host.start(null).get();

    AlertDialog prompt = prompt();
    assertTrue(shadowOf(prompt).isCancelable());
    assertEquals("Version 1.2.0 is available.", shadowOf(prompt).getMessage().toString());

    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted to the main looper before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(ORIGIN + "/download/app.apk", view.getDataString());
  }

  @Test
  public void requiredUpdateCannotBeDismissedAndComesBackOffline() throws Exception {
    // With minVersionCode set, the update is required: the dialog cannot be cancelled and stays
    // showing after its button opens the URL.
    versionJson = "{\"versionCode\":9,\"minVersionCode\":7,\"versionName\":\"2.0\",\"url\":\"" + ORIGIN + "/app\"}";
    ActivityController<MainActivity> app = Host.start(null);

    AlertDialog prompt = prompt();
    assertFalse(shadowOf(prompt).isCancelable());
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(ORIGIN + "/app", shadowOf(app.get()).getNextStartedActivity().getDataString());
    assertTrue(prompt.isShowing());

    // Checked within the day: resuming does not fetch again.
    app.pause().resume();
    // Gives any background fetch time to reach the server before the count is read.
    Thread.sleep(300);
    assertEquals(1, fetches.get());

    // With the server gone, a fresh launch still raises a new, non-cancelable prompt, so the
    // required state does not depend on this fetch.
    server.stop(0);
    Host.start(null);
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(prompt, again);
    assertTrue(again.isShowing());
    assertFalse(shadowOf(again).isCancelable());
  }

  @Test
  public void offSiteUrlNeverBlocks() throws Exception {
    // An update URL off ORIGIN is never required: the dialog stays cancelable despite
    // minVersionCode, and its button opens nothing.
    versionJson = "{\"versionCode\":8,\"minVersionCode\":8,\"url\":\"https://evil.example/app.apk\"}";
    MainActivity activity = Host.start(null).get();

    AlertDialog prompt = prompt();
    assertTrue(shadowOf(prompt).isCancelable());
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /**
   * The "bn" qualifier switches the locale, and the digits of "1.2.0" are rendered in Bengali.
   */
  @Test
  @Config(qualifiers = "bn")
  public void versionDigitsAreBengaliOutsideEnglish() throws Exception {
    versionJson = "{\"versionCode\":7,\"versionName\":\"1.2.0\",\"url\":\"" + ORIGIN + "/app\"}";
    Host.start(null);

    assertEquals("Version ১.২.০ is available.", shadowOf(prompt()).getMessage().toString());
  }

  /** Waits for the background check to post its prompt to the main thread. */
  private static AlertDialog prompt() throws InterruptedException {
    // Tries up to 500 times, 10 ms apart, running posted main-thread work each time; it returns
    // null if no dialog appeared by then.
    for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
