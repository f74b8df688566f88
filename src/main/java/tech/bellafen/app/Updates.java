/*
 * Decides on each resume whether to prompt for an update, using a JSON document fetched over HTTP
 * and cached in private shared preferences. onResume first acts on the cached minimum, then
 * refetches on a worker thread once the last successful fetch is a day old. It stores the fields
 * and posts back to the main thread to pick the required or optional prompt. The prompts, the
 * block check and the version label all read the cache.
 */
package tech.bellafen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Remote app updates. Fetches download/version.json at most about once a day
 * on resume, caches the response, and:
 * - installed version below minVersionCode: shows a non-cancelable prompt;
 * - installed version below versionCode: shows a dismissible prompt;
 * - otherwise: does nothing.
 */
final class Updates {

    private static final String PREFS = "updates";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Last dialog built by either prompt; checked so a second prompt is not stacked on a visible
     * one.
     */
    private AlertDialog shown;

    Updates(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    void onResume() {
        // Runs before the freshness check, so a cached minimum still blocks within the day or
        // offline.
        if (blocked()) {
            showRequired();
        }
        long lastCheck = prefs.getLong("checkedAt", 0);
        // checkedAt is written only after a successful fetch, so a failed attempt retries on the
        // next resume; with no stored value (0) the check always runs.
        if (System.currentTimeMillis() - lastCheck < DAY_MS) {
            return;
        }
        // The network call must stay off the main thread. Each check gets its own single-thread
        // executor, shut down once its one task is queued so that its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            JSONObject json = fetch();
            if (json == null) {
                return;
            }
            // Missing fields fall back to 0, and a 0 minimum or latest never exceeds a positive
            // installed version code.
            prefs.edit()
                    .putLong("checkedAt", System.currentTimeMillis())
                    .putInt("latest", json.optInt("versionCode", 0))
                    .putInt("min", json.optInt("minVersionCode", 0))
                    .putString("name", json.optString("versionName", ""))
                    .putString("url", json.optString("url", ""))
                    .apply();
            new Handler(Looper.getMainLooper()).post(() -> {
                // Skips the dialog when the activity finished while the request ran.
                if (activity.isFinishing()) {
                    return;
                }
                if (blocked()) {
                    showRequired();
                } else if (prefs.getInt("latest", 0) > BuildConfig.VERSION_CODE) {
                    showOptional();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * A usable link is also required, so a high minimum with a url Shell.isSite refuses never
     * yields an inescapable prompt; e.g. min 12, installed 10, accepted url gives true.
     */
    private boolean blocked() {
        return prefs.getInt("min", 0) > BuildConfig.VERSION_CODE
                && downloadUrl() != null;
    }

    private Uri downloadUrl() {
        Uri uri = Uri.parse(prefs.getString("url", ""));
        // Null means Shell.isSite refused the parsed stored url.
        return Shell.isSite(uri) ? uri : null;
    }

    private void showOptional() {
        if (shown != null && shown.isShowing()) {
            return;
        }
        shown = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_body, versionName()))
                .setPositiveButton(R.string.update_now, (d, w) -> Browser.open(activity, downloadUrl()))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private void showRequired() {
        if (shown != null && shown.isShowing()) {
            return;
        }
        // Not cancelable, so back presses and outside touches leave it open.
        shown = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_required_body, versionName()))
                .setPositiveButton(R.string.update_now, null)
                .setCancelable(false)
                .create();
        shown.show();
        // Replacing the button's click listener after show() keeps the dialog open
        shown.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> Browser.open(activity, downloadUrl()));
    }

    private String versionName() {
        String name = prefs.getString("name", "");
        // Only the primary locale's language is compared; for any language but "en", ASCII digits
        // are mapped, so "2.10" becomes "২.১০".
        if (!"en".equals(activity.getResources().getConfiguration().getLocales().get(0).getLanguage())) {
            StringBuilder out = new StringBuilder();
            for (char c : name.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    c = (char) (c - '0' + 0x09E6); // Bengali digit
                }
                out.append(c);
            }
            return out.toString();
        }
        return name;
    }

    static final String VERSION_URL = "https://updates.example/download/version.json";

    private static JSONObject fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Any status but 200 yields null, leaving the cache untouched.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // The size check runs after each write, so the body can pass 64,000 bytes by up to
                // one 4096-byte read before stopping; a cut-off document fails to parse and
                // returns null.
                while ((n = in.read(buf)) > 0 && out.size() < 64_000) {
                    out.write(buf, 0, n);
                }
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            // Network, I/O and parse errors all become null.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
