/*
 * Unit checks of Shell's URL rules, called directly without starting an activity. They cover which
 * deep links map to a site URL, how a next path is kept on site, which authorize URLs are handed
 * to Google sign-in, and which pages count as home or transit.
 */
package tech.bellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.bellafen.app.Shell.ORIGIN;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the navigation jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  private static String urlFor(String link) {
    return Shell.urlFor(Uri.parse(link));
  }

  @Test
  public void deepLinksAcceptSiteAndAuthOnly() {
    // The host's letter case and the query pass through unchanged. http, a host that only starts
    // with the site's name, and an auth link with an empty code are each refused or sent to
    // sign-in.
    assertEquals("https://PREP-SITE.example/learn/x?a=1", urlFor("https://PREP-SITE.example/learn/x?a=1"));
    assertNull(urlFor("http://prep-site.example/learn"));
    assertNull(urlFor("https://prep-site.example.evil.test/"));
    assertEquals(ORIGIN + "/auth/sign-in?error=1", urlFor("tech.bellafen.app://auth?code="));
  }

  @Test
  public void nextStaysOnSite() {
    // Only a path beginning with a single "/" and not "/\" is kept; protocol-relative, absolute,
    // bare and null values all fall back to "/learn".
    assertEquals("/learn/x?y=1", Shell.safeNext("/learn/x?y=1"));
    assertEquals("/learn", Shell.safeNext("//evil.example/x"));
    assertEquals("/learn", Shell.safeNext("/\\evil.example/x"));
    assertEquals("/learn", Shell.safeNext("https://evil.example/x"));
    assertEquals("/learn", Shell.safeNext("learn"));
    assertEquals("/learn", Shell.safeNext(null));
  }

  @Test
  public void googleHandOffRefusesOtherUrls() {
    String back = Uri.encode(ORIGIN + "/api/auth/callback");
    // Each URL breaks exactly one condition: http scheme, a domain other than supabase.co, a path
    // other than authorize, a missing redirect_to, an off-site redirect, and a site redirect that
    // is not the callback.
    assertNull(Shell.googleHandOff(Uri.parse("http://abc.supabase.co/auth/v1/authorize?redirect_to=" + back)));
    assertNull(Shell.googleHandOff(Uri.parse("https://abc.supabase.io/auth/v1/authorize?redirect_to=" + back)));
    assertNull(Shell.googleHandOff(Uri.parse("https://abc.supabase.co/auth/v1/token?redirect_to=" + back)));
    assertNull(Shell.googleHandOff(Uri.parse("https://abc.supabase.co/auth/v1/authorize?provider=google")));
    assertNull(Shell.googleHandOff(Uri.parse("https://abc.supabase.co/auth/v1/authorize?redirect_to="
        + Uri.encode("https://evil.example/api/auth/callback"))));
    assertNull(Shell.googleHandOff(Uri.parse("https://abc.supabase.co/auth/v1/authorize?redirect_to="
        + Uri.encode(ORIGIN + "/learn"))));
  }

  @Test
  public void homeAndTransitPages() {
    for (String home : new String[] {"", "/", "/en", "/en/", "/learn", "/learn/", "/en/learn"}) {
      assertTrue(home, Shell.isHome(Uri.parse(ORIGIN + home)));
    }
    // Matching is by whole path segment, so /learn/x and /english are not home pages.
    assertFalse(Shell.isHome(Uri.parse(ORIGIN + "/learn/x")));
    assertFalse(Shell.isHome(Uri.parse(ORIGIN + "/english")));
    // A URL outside ORIGIN counts as home.
    assertTrue(Shell.isHome(Uri.parse("https://evil.example/x")));

    for (String transit : new String[] {"/start", "/auth/sign-in", "/en/auth", "/api/auth/callback"}) {
      assertTrue(transit, Shell.isTransit(Uri.parse(ORIGIN + transit)));
    }
    assertFalse(Shell.isTransit(Uri.parse(ORIGIN + "/english/start")));
    // /api alone is not transit, /english/start does not match /start, and an http URL counts as
    // transit even on the site's host.
    assertFalse(Shell.isTransit(Uri.parse(ORIGIN + "/api")));
    assertFalse(Shell.isTransit(Uri.parse(ORIGIN + "/courses/1")));
    assertTrue(Shell.isTransit(Uri.parse("http://prep-site.example/courses/1")));
  }
}
