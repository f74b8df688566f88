/*
 * Tests the Downloads JavaScript interface on MainActivity's WebView and the WebView's download
 * listener. Each test starts the app through Host.start, fetches the interface by
 * Downloads.JS_NAME and calls saveText as page script would. It then inspects the insert rows
 * recorded by Robolectric's content resolver, the latest toast, or the started activity. One test
 * lowers SDK_INT to Android 9 so the save takes the FileProvider share path instead of MediaStore.
 */
package tech.bellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the page hands blob: and data: contents to the BellaFenDownloads object MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

  @Test
  public void savedTextLandsInDownloadsUnderSafeName() {
    MainActivity activity = Host.start(null).get();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Robolectric numbers inserted rows from 1.
    resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);

    // The slash and the space become underscores while the dots are kept: "../my notes.txt" is
    // stored as ".._my_notes.txt", a name with no path separator.
    downloads(activity).saveText("../my notes.txt", "text/plain", "hello");

    ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals(".._my_notes.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("text/plain", row.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    assertEquals("hello", written.toString());
    assertEquals("Saved .._my_notes.txt to Downloads", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void emptyTypeIsSavedAsBytesAndFailureSaysSo() {
    MainActivity activity = Host.start(null).get();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

    // An empty MIME type is stored as application/octet-stream.
    downloads(activity).saveText("notes", "", "x");
    assertEquals(
        "application/octet-stream",
        resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));

    // Null content makes the save fail, and the failure is reported with the save_failed string
    // rather than the success toast.
    downloads(activity).saveText("notes", "text/plain", null);
    assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void beforeAndroid10TextIsSharedThroughFileProvider() throws Exception {
    MainActivity activity = Host.start(null).get();
    int sdk = Build.VERSION.SDK_INT;
    // The version check reads this static field, so overwriting it selects the older-Android path;
    // the finally block restores it for later tests in the same sandbox.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      downloads(activity).saveText("../my notes.txt", "text/plain", "hello");
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The content URI joins the provider authority, the "shared" path and the sanitized name, and
    // the file behind it lies under the cache directory.
    assertEquals(
        Uri.parse("content://tech.bellafen.app.fileprovider/shared/.._my_notes.txt"),
        share.getParcelableExtra(Intent.EXTRA_STREAM));
    File file = new File(activity.getCacheDir(), "shared/.._my_notes.txt");
    assertEquals("hello", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  @Test
  public void onlyOrdinaryDownloadsLeaveForTheBrowser() {
    MainActivity activity = Host.start(null).get();
    DownloadListener listener = Host.web(activity).getDownloadListener();

    // Neither the blob: URL nor the data: URL starts an activity; only the https download becomes
    // an ACTION_VIEW intent.
    listener.onDownloadStart("blob:https://prep-site.example/1", "ua", "", "text/plain", 5);
    listener.onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 2);
    assertNull(shadowOf(activity).getNextStartedActivity());

    listener.onDownloadStart("https://prep-site.example/a.pdf", "ua", "", "application/pdf", 9);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://prep-site.example/a.pdf", view.getDataString());
  }

  private static Downloads downloads(MainActivity activity) {
    // The object the WebView exposes to page script under Downloads.JS_NAME.
    return (Downloads) Host.web(activity).getJavascriptInterface(Downloads.JS_NAME);
  }
}
