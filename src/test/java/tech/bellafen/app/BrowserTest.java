/*
 * Tests for Browser.open, run against a Robolectric activity whose package manager is stubbed so
 * that a generic https view intent resolves to a chosen package. Each test picks that package with
 * defaultBrowser and calls opened, which runs Browser.open and captures the intent it started. The
 * tests then check whether the view intent is pinned to that package, left unpinned, or wrapped in
 * a chooser.
 */
package tech.bellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: links leave the app for the user's browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

  private static final Uri LINK = Uri.parse("https://prep-site.example/download/app.apk");

  /**
   * The default browser is registered against this generic https view intent, not against LINK.
   */
  private static final Intent PROBE = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));

  private final Activity activity = Robolectric.setupActivity(Activity.class);

  private void defaultBrowser(String packageName) {
    // Drops any entry for the system resolver package before adding the new one;
    // neverPinsToResolverOrThisApp calls this twice, and the second call removes the "android"
    // entry left by the first.
    shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(PROBE, "android");
    resolves(PROBE, packageName);
  }

  private void resolves(Intent intent, String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  private Intent opened(Uri uri) {
    Browser.open(activity, uri);
    // getNextStartedActivity takes the oldest recorded start off Robolectric's queue, so each call
    // returns the intent started by this open.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void opensPinnedToDefaultBrowser() {
    defaultBrowser("com.android.chrome");

    Intent view = opened(LINK);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(LINK, view.getData());
    assertEquals("com.android.chrome", view.getPackage());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void neverPinsToResolverOrThisApp() {
    defaultBrowser("android");
    assertNull(opened(LINK).getPackage());

    defaultBrowser(RuntimeEnvironment.getApplication().getPackageName());
    assertNull(opened(LINK).getPackage());
  }

  @Test
  public void offersChooserWhenPinnedBrowserFails() {
    defaultBrowser("com.example.gone");
    // With checkActivities on, starting an intent that nothing resolves throws, so the view pinned
    // to the missing package fails while the chooser, resolved below, succeeds.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    resolves(new Intent(Intent.ACTION_CHOOSER), "android");

    Intent shown = opened(LINK);
    assertEquals(Intent.ACTION_CHOOSER, shown.getAction());
    Intent view = shown.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(LINK, view.getData());
    assertNull(view.getPackage());
  }
}
