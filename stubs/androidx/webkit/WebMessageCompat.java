// Stand-in for androidx.webkit (not served by any registry here): the message that
// WebViewCompat.WebMessageListener receives, with the one member Capacitor reads.
package androidx.webkit;

public abstract class WebMessageCompat {

  public abstract String getData();
}
