package tech.bellafen.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Sends the Google sign-in out to a Custom Tab and remembers which main-frame
 * load failed, so the offline page can retry it.
 */
class ShellClient extends BridgeWebViewClient {

  static final String OFFLINE_URL = "https://prep-site.example/offline.html";

  private final Bridge bridge;

  /**
   * Read and written on the UI thread, from WebView callbacks and the retry post.
   */
  private String failedUrl;

  ShellClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  /** Where the main frame most recently failed to load, for the overlay to retry. */
  String takeFailedUrl() {
    String url = failedUrl;
    failedUrl = null;
    return url;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Subframe navigations are never intercepted.
    if (!request.isForMainFrame()) {
      return false;
    }

    Uri oauth = Shell.googleHandOff(request.getUrl());
    if (oauth != null) {
      openCustomTab(oauth);
      return true;
    }

    return super.shouldOverrideUrlLoading(view, request);
  }

  /** Opens the URL in a Custom Tab with the page colour and a visible title. */
  private void openCustomTab(Uri uri) {
    int toolbar = ContextCompat.getColor(bridge.getContext(), R.color.page);

    CustomTabsIntent tab =
        new CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder().setToolbarColor(toolbar).build())
            .setShowTitle(true)
            .build();

    try {
      tab.launchUrl(bridge.getActivity(), uri);
    } catch (ActivityNotFoundException e) {
      // No Custom Tabs provider; fall back to a plain view intent.
      bridge.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Remember the failed page so it can be retried from the offline page.
    if (request.isForMainFrame() && !OFFLINE_URL.equals(request.getUrl().toString())) {
      failedUrl = request.getUrl().toString();
    }
    super.onReceivedError(view, request, error);
  }

  /**
   * Left empty deliberately: unlike network errors, HTTP errors do not record a failed URL or
   * trigger the offline page.
   */
  @Override
  public void onReceivedHttpError(
      WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    // HTTP error responses are left to show as the server sent them.
  }
}
