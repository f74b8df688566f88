package tech.bellafen.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  /**
   * The longest the splash screen is ever held, whether or not the page has
   * loaded by then.
   */
  private static final long SPLASH_MAX_MS = 4000;

  /**
   * Volatile because the splash condition is polled on the UI thread while the page-loaded flag
   * may be set elsewhere.
   */
  private volatile boolean pageShown;

  private long createdAt;
  private ShellClient client;

  /**
   * The intent that launched the activity. If it is delivered again through
   * onNewIntent, its URL is not loaded a second time.
   */
  private Intent launchIntent;

  private Updates updates;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    createdAt = SystemClock.uptimeMillis();

    // Keeps the splash screen up until the WebView reports that the page is up,
    // or until SPLASH_MAX_MS has passed.
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    splash.setKeepOnScreenCondition(
        () -> !pageShown && SystemClock.uptimeMillis() - createdAt < SPLASH_MAX_MS);

    launchIntent = getIntent();

    // A launch through a deep link starts on the page that link points to.
    String invite = Shell.urlFor(launchIntent == null ? null : launchIntent.getData());

    // config must be set before super.onCreate, which builds the bridge from it.
    config = configWithStart(invite != null ? invite : Shell.startUrl());

    super.onCreate(savedInstanceState);

    if (bridge == null) {
      return;
    }

    WebView webView = bridge.getWebView();

    client = new ShellClient(bridge);
    bridge.setWebViewClient(client);

    webView.addJavascriptInterface(new ShellJs(), "BellaFenShell");

    new Downloads(this).attach(webView);

    bridge.addWebViewListener(
        new WebViewListener() {
          @Override
          public void onPageLoaded(WebView view) {
            pageShown = true;
          }
        });

    getOnBackPressedDispatcher().addCallback(this, new BackButton());

    updates = new Updates(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    // WebView keeps its cookies in memory; write them to disk so the session
    // survives the process being killed.
    CookieManager.getInstance().flush();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (updates != null) {
      updates.onResume();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Identity comparison: only the very same intent object is skipped, and only once.
    if (intent == launchIntent) {
      // The launch intent delivered again; its URL is already loaded.
      launchIntent = null;
      return;
    }

    // A link into the app while it is running opens in the existing WebView.
    String target = Shell.urlFor(intent.getData());
    // Links Shell.urlFor rejects are ignored rather than opened.
    if (target != null && bridge != null) {
      bridge.getWebView().loadUrl(target);
    }
  }

  /** Copies the bundled config and points its server block at the resolved page. */
  private CapConfig configWithStart(String startUrl) {
    try (InputStream stream = getAssets().open("capacitor.config.json")) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) > 0) {
        buffer.write(chunk, 0, read);
      }

      JSONObject config = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
      // Throws if the bundled config has no server block, which falls back to the default config.
      config.getJSONObject("server").put("url", startUrl);

      // The modified config is written to the cache and loaded from there.
      File directory = new File(getCacheDir(), "capacitor");
      directory.mkdirs();
      File file = new File(directory, "capacitor.config.json");

      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(config.toString().getBytes(StandardCharsets.UTF_8));
      }

      return CapConfig.loadFromFile(this, directory.getAbsolutePath());
    } catch (Exception e) {
      // Fall back to the bundled config with its own start URL.
      return CapConfig.loadDefault(this);
    }
  }

  /** Lets the offline page retry the navigation that failed. */
  private class ShellJs {
    @JavascriptInterface
    public void retry() {
      runOnUiThread(
          () -> {
            // The failed URL is taken once; a second retry goes to the start page.
            String failed = client.takeFailedUrl();
            bridge.getWebView().loadUrl(failed != null ? failed : Shell.startUrl());
          });
    }
  }

  private class BackButton extends OnBackPressedCallback {
    BackButton() {
      super(true);
    }

    @Override
    public void handleOnBackPressed() {
      WebView webView = bridge == null ? null : bridge.getWebView();
      String current = webView == null ? null : webView.getUrl();

      // The offline page is never a back target; back from it, or with no page, leaves the app.
      if (webView == null
          || current == null
          || current.equals(ShellClient.OFFLINE_URL)) {
        finish();
        return;
      }

      WebBackForwardList history = webView.copyBackForwardList();
      int index = history.getCurrentIndex();
      // The previous entry is only inspected here; the WebView's own history decides where goBack
      // lands.
      String previous = index > 0 ? history.getItemAtIndex(index - 1).getUrl() : null;

      Uri currentUri = Uri.parse(current);

      if (Shell.isHome(currentUri)) {
        // From a home page, go back only to a real page; transit pages and other
        // home pages are skipped by leaving the app.
        if (previous != null
            && !Shell.isHome(Uri.parse(previous))
            && !Shell.isTransit(Uri.parse(previous))) {
          webView.goBack();
          return;
        }
        finish();
        return;
      }

      // With nothing behind this page, back leads to the start page instead of
      // closing the app.
      if (previous != null) {
        webView.goBack();
        return;
      }
      webView.loadUrl(Shell.startUrl());
    }
  }
}
