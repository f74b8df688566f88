/*
 * Drives MainActivity's navigation through its real entry points: launch and new intents carrying
 * deep links, ShellClient callbacks fed with Host.request, the BellaFenShell retry call, the back
 * dispatcher, and a pause that flushes cookies. Loads records every URL the WebView is asked to
 * load, and Flushes counts cookie flushes. Loads keeps a static list, and Flushes keeps a static
 * store and count, so state carries across tests; each test clears the list or compares the count
 * against its starting value.
 */
package tech.bellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellafen.app.Shell.ORIGIN;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Jobs 1-6 and 10: each from MainActivity as Robolectric creates it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  @Test
  @Config(shadows = Host.Loads.class)
  public void deepLinkAtLaunchOpensItsTargetOnce() {
    // The list is static and shared by every test that uses Loads.
    Host.Loads.urls.clear();
    // The code and next are moved onto the site's callback URL, with next encoded there:
    // "/learn/x" becomes "%2Flearn%2Fx".
    Host.start(Host.view("tech.bellafen.app://auth?code=c0de&next=/learn/x"));

    // BridgeActivity hands the launch intent to onNewIntent as well; it is not loaded again.
    assertEquals(List.of(ORIGIN + "/api/auth/callback?code=c0de&next=%2Flearn%2Fx"), Host.Loads.urls);
  }

  @Test
  public void rejectedLinkAtLaunchStartsOnStartPage() {
    // A link to another host is refused, and the app starts on ORIGIN + "/".
    assertEquals(ORIGIN + "/", Host.loaded(Host.start(Host.view("https://evil.example/learn")).get()));
  }

  @Test
  @Config(shadows = Host.Loads.class)
  public void deepLinkWhileRunningLoadsInSameWebView() {
    ActivityController<MainActivity> app = Host.start(null);
    Host.Loads.urls.clear();

    // An app-scheme link whose host is not auth loads nothing.
    app.newIntent(Host.view("tech.bellafen.app://other?code=c0de"));
    assertEquals(List.of(), Host.Loads.urls);

    // An auth link with no code sends the user to the sign-in page with error=1.
    app.newIntent(Host.view("tech.bellafen.app://auth?next=/learn"));
    assertEquals(List.of(ORIGIN + "/auth/sign-in?error=1"), Host.Loads.urls);
  }

  @Test
  public void googleSignInOpensCustomTabWithRedirectBackToApp() {
    MainActivity activity = Host.start(null).get();
    WebView view = activity.getBridge().getWebView();
    ShellClient client = (ShellClient) Host.web(activity).getWebViewClient();
    String authorize =
        "https://abc123.supabase.co/auth/v1/authorize?provider=google&redirect_to="
            + Uri.encode(ORIGIN + "/api/auth/callback?next=/learn/x")
            + "&scopes=email&flow_type=pkce";

    // A sub-frame authorize request and a main-frame site page are both left to the WebView, and
    // nothing is started.
    assertFalse(client.shouldOverrideUrlLoading(view, Host.request(authorize, false)));
    assertFalse(client.shouldOverrideUrlLoading(view, Host.request(ORIGIN + "/learn", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Only a main-frame authorize request is taken from the WebView: true means the WebView does
    // not load it, and a custom tab opens it instead.
    assertTrue(client.shouldOverrideUrlLoading(view, Host.request(authorize, true)));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertEquals(0xFFFFFFFF, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    Uri opened = tab.getData();
    assertEquals("abc123.supabase.co", opened.getHost());
    // The query keeps its order and values except redirect_to, which moves from the site callback
    // to the app's scheme with next kept (encoded).
    assertEquals(
        List.of("provider", "redirect_to", "scopes", "flow_type"),
        new ArrayList<>(opened.getQueryParameterNames()));
    assertEquals("pkce", opened.getQueryParameter("flow_type"));
    assertEquals(
        "tech.bellafen.app://auth/callback?next=%2Flearn%2Fx", opened.getQueryParameter("redirect_to"));
  }

  @Test
  public void failedLoadShowsOfflinePageAndRetryReloadsOnce() throws Exception {
    MainActivity activity = Host.start(null).get();
    WebView view = activity.getBridge().getWebView();
    ShellClient client = (ShellClient) Host.web(activity).getWebViewClient();
    WebResourceError offline =
        new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
          @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

    // A 404 on a main-frame page makes the app load ORIGIN + "/" instead.
    client.onReceivedHttpError(
        view,
        Host.request(ORIGIN + "/missing", true),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
    assertEquals(ORIGIN + "/", Host.loaded(activity));

    // A network error loads the offline page, and a second error on that page itself still leaves
    // /learn/3 as the page to retry.
    client.onReceivedError(view, Host.request(ORIGIN + "/learn/3", true), offline);
    assertEquals(ShellClient.OFFLINE_URL, Host.loaded(activity));
    client.onReceivedError(view, Host.request(ShellClient.OFFLINE_URL, true), offline);

    // Capacitor serves the offline page from the app's assets.
    WebResourceResponse page =
        activity.getBridge().getLocalServer().shouldInterceptRequest(Host.request(ShellClient.OFFLINE_URL, true));
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("BellaFenShell.retry()"));

    Object shell = Host.web(activity).getJavascriptInterface("BellaFenShell");
    // Looked up by reflection because the test only holds the object, and setAccessible lets the
    // call go through even if its class is not public.
    Method retry = shell.getClass().getMethod("retry");
    retry.setAccessible(true);
    // The first retry reloads the failed page; the second finds nothing remembered and loads
    // ORIGIN + "/", so the failed URL is retried only once.
    retry.invoke(shell);
    assertEquals(ORIGIN + "/learn/3", Host.loaded(activity));
    retry.invoke(shell);
    assertEquals(ORIGIN + "/", Host.loaded(activity));
  }

  @Test
  public void backButtonFollowsSiteHistory() {
    // Back returns to the previous site page, even from /learn/. It leaves the app when the
    // previous entry is a transit page, when going from "/" back to "/en", or from the offline
    // page. With only a non-home page in history, it loads ORIGIN + "/" instead of leaving.
    assertEquals(ORIGIN + "/courses/1", back(ORIGIN + "/courses/1", ORIGIN + "/courses/2").getUrl());
    assertEquals(ORIGIN + "/courses/1", back(ORIGIN + "/courses/1", ORIGIN + "/learn/").getUrl());
    assertNull(back(ORIGIN + "/api/auth/callback?code=1", ORIGIN + "/en/learn"));
    assertNull(back(ORIGIN + "/en", ORIGIN + "/"));
    assertNull(back(ORIGIN + "/courses/1", ShellClient.OFFLINE_URL));

    assertEquals(ORIGIN + "/", shadowOf(back(ORIGIN + "/courses/1")).getLastLoadedUrl());
  }

  /** Presses back after the given visits; the WebView, or null when the app was left. */
  private static WebView back(String... visited) {
    MainActivity activity = Host.start(null).get();
    for (String url : visited) {
      // Each pushed entry becomes the current page, so the last argument is where back is pressed.
      Host.web(activity).pushEntryToHistory(url);
    }
    activity.getOnBackPressedDispatcher().onBackPressed();
    // A finishing activity means back left the app rather than being handled in the WebView.
    return activity.isFinishing() ? null : activity.getBridge().getWebView();
  }

  @Test
  @Config(shadows = Flushes.class)
  public void signInCookieIsFlushedOnPauseAndKeptForNextLaunch() {
    ActivityController<MainActivity> first = Host.start(null);
    // Persistent, as Supabase sets it: Capacitor drops session cookies when the activity ends.
    CookieManager.getInstance()
        .setCookie(ORIGIN, "sb-abc123-auth-token.0=part; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
    int before = Flushes.count;

    // Pausing writes the cookie store to disk exactly once.
    first.pause();
    assertEquals(before + 1, Flushes.count);
    first.stop().destroy();

    // The static store still holds the cookie, so a fresh launch starts on /learn instead of
    // ORIGIN + "/".
    assertEquals(ORIGIN + "/learn", Host.loaded(Host.start(null).get()));
  }

  /** Robolectric's cookie store, counting what is written to disk. */
  @Implements(CookieManager.class)
  public static class Flushes {
    static int count;
    /**
     * One store shared by every activity in the sandbox; each flush only bumps count, which is
     * never reset, so tests compare against the value they read first.
     */
    private static final CookieManager cookies =
        new RoboCookieManager() {
          @Override
          public void flush() {
            count++;
          }
        };

    @Implementation
    protected static CookieManager getInstance() {
      return cookies;
    }
  }
}
