package tech.bellafen.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Blob / data URL downloads via a JS bridge.
 *
 * The WebView cannot fetch blob: or data: URLs, so the page passes the contents
 * as text through this interface; we write them to the shared Downloads folder
 * (Android 10+) or offer them through a share sheet (Android 9-).
 */
final class Downloads {

  static final String JS_NAME = "BellaFenDownloads";

  private final Activity activity;

  Downloads(Activity activity) {
    this.activity = activity;
  }

  void attach(WebView view) {
    view.addJavascriptInterface(this, JS_NAME);

    // Ordinary downloads open in the browser; blob: and data: URLs are left to
    // the page, which hands them over through saveText().
    view.setDownloadListener(
        (url, userAgent, contentDisposition, mimeType, contentLength) -> {
          // Only blob: and data: stay in the page; every other download leaves the app.
          if (!url.startsWith("blob:") && !url.startsWith("data:")) {
            Browser.open(activity, Uri.parse(url));
          }
        });
  }

  /**
   * Called on a WebView background thread, hence every UI call is posted with runOnUiThread.
   */
  @JavascriptInterface
  public void saveText(String filename, String mimeType, String contents) {
    // Anything outside letters, digits, dot, underscore and dash becomes "_", so "../a b.pdf"
    // turns into ".._a_b.pdf" and cannot leave the target folder.
    String safeName = filename.replaceAll("[^A-Za-z0-9._-]", "_");
    String type = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;

    try {
      byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
        values.put(MediaStore.Downloads.MIME_TYPE, type);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

        // insert can return null; the open that follows then throws and the catch shows
        // save_failed.
        Uri target =
            activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
          out.write(bytes);
        }
        activity.runOnUiThread(
            () ->
                Toast.makeText(
                        activity, activity.getString(R.string.saved_to_downloads, safeName), Toast.LENGTH_LONG)
                    .show());
      } else {
        // The "shared" cache folder must match a path in the FileProvider config, or getUriForFile
        // throws.
        File file =
            new File(new File(activity.getCacheDir(), "shared"), safeName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(bytes);
        }
        Uri uri =
            FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".fileprovider", file);
        Intent share =
            new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(share, safeName)));
      }
    } catch (Exception e) {
      activity.runOnUiThread(
          () -> Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show());
    }
  }
}
