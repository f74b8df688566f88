// Stand-in for androidx.webkit (not served by any registry here): the reply channel that
// WebViewCompat.WebMessageListener receives, with the one member Capacitor calls.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {

  public abstract void postMessage(String message);
}
