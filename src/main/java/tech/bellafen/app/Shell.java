package tech.bellafen.app;

import android.net.Uri;
import android.webkit.CookieManager;

/**
 * The site as the shell sees it: the origin, the paths that are launch plumbing
 * rather than content, and the rules for which links come in and which go back out.
 */
final class Shell {

  static final String HOST = "prep-site.example";
  static final String ORIGIN = "https://" + HOST;

  /** The custom scheme that brings the Google sign-in result back into the app. */
  static final String AUTH_SCHEME = "tech.bellafen.app";

  private Shell() {}

  /**
   * Which page the app opens on: /learn when a Supabase auth cookie is present,
   * the site root otherwise.
   */
  static String startUrl() {
    String cookies = CookieManager.getInstance().getCookie(ORIGIN);

    // Matches Supabase cookies such as sb-abc123-auth-token, or its first chunk
    // sb-abc123-auth-token.0; (?s) lets the match span the whole cookie string.
    boolean signedIn = cookies != null && cookies.matches("(?s).*\\bsb-[a-z0-9]+-auth-token(\\.0)?=.*");

    return ORIGIN + (signedIn ? "/learn" : "/");
  }

  static boolean isSite(Uri uri) {
    return uri != null
        && "https".equals(uri.getScheme())
        && HOST.equalsIgnoreCase(uri.getHost());
  }

  /** Whether this is one of the home pages; anything off the site counts as one. */
  static boolean isHome(Uri uri) {
    if (!isSite(uri)) {
      return true;
    }

    // Trailing slashes are stripped, so "/learn/" equals "/learn" and "/" becomes empty.
    String path = uri.getPath() == null ? "/" : uri.getPath().replaceAll("/+$", "");

    return path.isEmpty() || path.equals("/en") || path.equals("/learn") || path.equals("/en/learn");
  }

  /**
   * Whether this page only forwards somewhere else (start, auth and API routes,
   * with or without the /en prefix); anything off the site counts as one.
   */
  static boolean isTransit(Uri uri) {
    if (!isSite(uri)) {
      return true;
    }

    // The /en prefix is removed only as a whole segment, so "/english" keeps its path.
    String path = uri.getPath() == null ? "/" : uri.getPath().replaceFirst("^/en(?=/|$)", "");

    return path.startsWith("/start") || path.startsWith("/auth") || path.startsWith("/api/");
  }

  /**
   * Where to send the user after sign-in: a relative path on this site with a
   * single leading slash and no backslash, or /learn otherwise.
   */
  static String safeNext(String next) {
    // "//host" and "/\host" are refused because a browser can read them as another host; the
    // isSite check confirms the joined URL still lands on HOST.
    if (next != null
        && next.startsWith("/")
        && !next.startsWith("//")
        && !next.startsWith("/\\")
        && isSite(Uri.parse(ORIGIN + next))) {
      return next;
    }
    return "/learn";
  }

  /** The WebView destination for inbound deep links: the scheme we claim, and our own https. */
  static String urlFor(Uri uri) {
    if (uri == null) {
      return null;
    }

    if (isSite(uri)) {
      return uri.toString();
    }

    // Only the auth host of our scheme is accepted; other hosts on it return null.
    if (AUTH_SCHEME.equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
      String code = uri.getQueryParameter("code");
      String next = safeNext(uri.getQueryParameter("next"));

      // A missing code means the sign-in did not complete; the site's sign-in page shows the
      // error.
      if (code == null || code.isEmpty()) {
        return ORIGIN + "/auth/sign-in?error=1";
      }

      // Into the site's own callback, which exchanges the code in the WebView.
      return ORIGIN
          + "/api/auth/callback?code="
          + Uri.encode(code)
          + "&next="
          + Uri.encode(next);
    }

    // Anything else is not the shell's to navigate to.
    return null;
  }

  /**
   * The Google sign-in, handed off to the browser.
   *
   * <p>A navigation to a {@code *.supabase.co} authorize URL whose redirect_to
   * points at the site's {@code /api/auth/callback} is rewritten so that
   * redirect_to comes back to this app's own scheme instead, keeping the
   * sanitised next= destination. All other query parameters are kept as they are.
   * Returns null for any other URL.
   */
  static Uri googleHandOff(Uri uri) {
    if (uri == null
        || !"https".equals(uri.getScheme())
        || uri.getHost() == null
        || !uri.getHost().endsWith(".supabase.co")
        || !"/auth/v1/authorize".equals(uri.getPath())) {
      return null;
    }

    String redirectTo = uri.getQueryParameter("redirect_to");
    if (redirectTo == null) {
      return null;
    }

    Uri inner = Uri.parse(redirectTo);
    if (!isSite(inner) || !"/api/auth/callback".equals(inner.getPath())) {
      return null;
    }

    Uri back =
        new Uri.Builder().scheme(AUTH_SCHEME).authority("auth").path("/callback")
            .appendQueryParameter("next", safeNext(inner.getQueryParameter("next")))
            .build();

    // Parameters are re-added in their original order; with a repeated name, getQueryParameter
    // gives each copy the first value.
    Uri.Builder rebuilt = uri.buildUpon().clearQuery();

    for (String name : uri.getQueryParameterNames()) {
      rebuilt.appendQueryParameter(
          name, name.equals("redirect_to") ? back.toString() : uri.getQueryParameter(name));
    }

    return rebuilt.build();
  }
}
