// Stand-in for androidx.webkit (not served by any registry here): only what Capacitor calls.
// It answers as a WebView without androidx.webkit's provider features: nothing is supported, so
// Capacitor uses its JavascriptInterface bridge.
package androidx.webkit;

public final class WebViewFeature {

  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

  private WebViewFeature() {}

  public static boolean isFeatureSupported(String feature) {
    // Fixed; the library queries WebView.
    return false;
  }
}
