// Stand-in for androidx.webkit (not served by any registry here): only what Capacitor calls.
// WebViewFeature reports these features unsupported, and, as the library does then, they throw.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {

  public interface WebMessageListener {
    void onPostMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  private WebViewCompat() {}

  public static void addWebMessageListener(
      WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
    // Always throws; the library throws only where unsupported.
    throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER is not supported");
  }

  public static void addDocumentStartJavaScript(
      WebView webView, String script, Set<String> allowedOriginRules) {
    throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported");
  }
}
