package tech.bellafen.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Opens a URL in the user's browser rather than the in-app WebView.
 *
 * The launch is pinned to the default browser, skipping the system resolver and
 * this app, so the link is not handed straight back to the WebView it came from.
 * If that browser cannot be started, the system chooser is offered instead.
 */
final class Browser {

  private Browser() {}

  static void open(Context context, Uri uri) {
    if (uri == null) {
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    String browser = defaultBrowser(context);
    if (browser != null) {
      intent.setPackage(browser);
    }

    try {
      context.startActivity(intent);
      return;
    } catch (ActivityNotFoundException ignored) {
      // No pinned browser answered. Let the system choose.
    }

    // Clear the pin so the chooser lists every handler, not just the failed one.
    intent.setPackage(null);
    try {
      context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException ignored) {
      // There is no browser at all. The tap does nothing, which beats a crash.
    }
  }

  /**
   * The user's chosen browser, excluding the system resolver and ourselves.
   * Null means no such browser was found.
   */
  private static String defaultBrowser(Context context) {
    // The probe URL only asks which app handles https links; it is never opened.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
    ResolveInfo resolved =
        context.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);

    if (resolved == null || resolved.activityInfo == null) {
      return null;
    }

    String resolvedPackage = resolved.activityInfo.packageName;
    // "android" is the system resolver, meaning no default is set; pinning to it would show the
    // picker anyway.
    if ("android".equals(resolvedPackage)) {
      return null;
    }
    if (context.getPackageName().equals(resolvedPackage)) {
      return null;
    }

    return resolvedPackage;
  }
}
