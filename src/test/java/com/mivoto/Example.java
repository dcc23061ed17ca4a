/*
 * Runs GameActivity once from the command line, reading url, object and cookie from system
 * properties and reusing GameActivityTest's launch, message and webView helpers. Robolectric loads
 * no page, so the cookie is stored and onPageFinished is called by hand before the Unity-tagged
 * lines for the object are printed.
 */
package com.mivoto;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part once: starts GameActivity, calls IDFA(object) and Update(url) as the game's scripts do,
 * stands for the page's load, then prints what reached the game object and the address the WebView holds.
 * Out of the plain test run; started by the README's example command with -Durl= -Dobject= -Dcookie=.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        String object = System.getProperty("object");

        GameActivity activity = GameActivityTest.launch();
        activity.IDFA(object);
        // Blocks for up to about five seconds for the user_ reply, so IDFA has answered before
        // Update runs.
        GameActivityTest.message(object, "user_");
        activity.Update(url);
        WebView view = GameActivityTest.webView();
        // Stored before the page-finish call, so the cook_ report sent then can carry it.
        CookieManager.getInstance().setCookie(url, System.getProperty("cookie"));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(object + ".")) System.out.println(item.msg);
        }
        System.out.println("WebView: " + shadowOf(view).getLastLoadedUrl());
    }
}
