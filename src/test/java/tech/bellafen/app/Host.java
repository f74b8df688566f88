/*
 * Shared helpers for the app's Robolectric tests. start sets the device WebView package and then
 * takes MainActivity through create, start and resume. view builds deep-link intents, web and
 * loaded read the shadow of the bridge's WebView, and request builds a fixed WebResourceRequest
 * for WebViewClient callbacks. The Loads shadow only takes effect in tests that name it in
 * @Config, and its URL list is static, so each such test clears it first.
 */
package tech.bellafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its host does here: Robolectric creating MainActivity on a device WebView. */
final class Host {

  private Host() {}

  static ActivityController<MainActivity> start(Intent intent) {
    // The WebView package is the device's; Capacitor checks its version before loading.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    // This must come before setup(), because onCreate builds the WebView and reads this package.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  static ShadowWebView web(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView());
  }

  static String loaded(MainActivity activity) {
    return web(activity).getLastLoadedUrl();
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; every request is a GET with a user gesture, no
    // redirect and an empty header map.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  /** Records every URL the WebView is asked to load; Robolectric's WebView keeps only the last. */
  @Implements(WebView.class)
  public static class Loads extends ShadowWebView {
    /**
     * Static, so it outlives each shadow instance and the test can read it. Nothing here clears
     * it, so tests clear it before recording.
     */
    static final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      urls.add(url);
      // Calling super keeps getLastLoadedUrl working alongside the recorded list.
      super.loadUrl(url);
    }
  }
}
