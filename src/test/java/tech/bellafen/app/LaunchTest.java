/*
 * Checks that a plain launch with no intent loads the start page into the bridge WebView, installs
 * ShellClient as its client, and resolves the update_title string.
 */
package tech.bellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchLoadsStartPageThroughBridge() {
    MainActivity activity = Host.start(null).get();

    assertEquals("https://prep-site.example/", Host.loaded(activity));
    assertTrue(Host.web(activity).getWebViewClient() instanceof ShellClient);
    assertEquals("Update available", activity.getString(R.string.update_title));
  }
}
