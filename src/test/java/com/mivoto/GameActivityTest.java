/*
 * Robolectric tests for GameActivity, driven the way Unity and the WebView would drive it. launch
 * starts the activity through the manifest's launcher intent, then IDFA and Update are called on
 * it, and message reads the replies back from the Unity stub's log. webView digs the page view out
 * of the latest dialog. Its shadow's clients are invoked by hand for page finish, file chooser and
 * permission requests, since nothing loads or asks for real. ShadowLog is cleared wherever an
 * earlier reply would otherwise satisfy message.
 */
package com.mivoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Starts the package's launcher activity from its launch intent, as Android does. */
    static GameActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails unless the manifest's launcher class is an Activity, and the cast below
        // further requires it to be GameActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the activity is fully
        // started before any call reaches it.
        return (GameActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The WebView of the dialog that Update opened last. */
    static WebView webView() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Relies on the tree Update builds: the content frame's first child is a container whose
        // first child is the WebView; a changed layout breaks the cast.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits, bounded, for a message to the game object whose text starts with prefix, and gives the rest. */
    static String message(String object, String prefix) throws InterruptedException {
        // Matches the stub's log form "object.method: message", with method onUserData, so the
        // prefix (user_ or cook_) follows the object name.
        String head = object + ".onUserData: " + prefix;
        // At most 100 rounds with a 50 ms sleep after each, about five seconds, since the reply
        // need not be logged by the time the call returns.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                // The log keeps every earlier line, so the oldest match wins; callers clear
                // ShadowLog to wait for a newer reply.
                if (item.msg.startsWith(head)) return item.msg.substring(head.length());
            }
        }
        throw new AssertionError("no " + head);
    }

    @Test
    public void startsUnderTheManifestWithAHardwareAcceleratedWindow() throws Exception {
        GameActivity activity = launch();
        assertEquals("com.samplemaker.casino777play", activity.getPackageName());
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Test
    public void idfaSendsTheInstallsAdvertisingIdOrElseAFreshUuid() throws Exception {
        GameActivity activity = launch();
        activity.IDFA("SomeObject");
        String id = message("SomeObject", "user_");
        // Cleared so the wait below sees only the second call's reply.
        ShadowLog.clear();
        activity.IDFA("SomeObject");
        // Equal because the advertising id stub keeps one id per install.
        assertEquals(id, message("SomeObject", "user_"));

        ShadowLog.clear();
        // With no current activity, IDFA is expected to send a value other than the stored id.
        UnityPlayer.currentActivity = null;
        activity.IDFA("SomeObject");
        String fallback = message("SomeObject", "user_");
        assertNotEquals(id, fallback);
        // Throws IllegalArgumentException, failing the test, if the fallback is not in UUID form.
        UUID.fromString(fallback);
    }

    @Test
    public void updateShowsTheUrlAndReportsCookiesWhenThePageFinishes() throws Exception {
        GameActivity activity = launch();
        activity.IDFA("Game");
        String url = "https://game.test/lobby";
        activity.Update(url);
        WebView view = webView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith("WebView, ver=1.6.0"));

        // The cookie string comes back unchanged after the cook_ prefix.
        CookieManager.getInstance().setCookie(url, "session=42");
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("session=42", message("Game", "cook_"));

        // Regaining window focus on the dialog is expected to hand orientation back to the user's
        // setting.
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void backKeyGoesBackInTheWebViewAndIsAlwaysTaken() throws Exception {
        launch().Update("https://game.test/lobby");
        shadowOf(Looper.getMainLooper()).idle(); // attaches the dialog's window, which tracks the key
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView view = webView();
        // With history lobby then table, the first press goes back to lobby; the second finds no
        // earlier entry, so goBack is not called, yet the press is still consumed and the dialog
        // stays open.
        shadowOf(view).pushEntryToHistory("https://game.test/lobby");
        shadowOf(view).pushEntryToHistory("https://game.test/table");

        for (int i = 0; i < 2; i++) {
            assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("https://game.test/lobby", view.getUrl());
        }
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void fileChooserHandsThePickedImageOrNullToThePage() throws Exception {
        GameActivity activity = launch();
        activity.Update("https://game.test/profile");
        WebView view = webView();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();

        // first::add stands in for the page's ValueCallback, so each delivery is appended, null
        // included.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, first::add, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(102, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, second::add, null);
        Uri picked = Uri.parse("content://media/images/7");
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, second.get(0));

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, first::add, null);
        activity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        // Trace: opening the second chooser while the first was pending answered first with null;
        // the OK result went to second; the reopened first chooser was then cancelled, adding the
        // second null.
        assertArrayEquals(new Uri[][] { null, null }, first.toArray());

        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(picked)); // none pending
        launch().onActivityResult(102, Activity.RESULT_CANCELED, null); // recreated, no dialog yet
        // Neither late result reached second, which had already taken its one answer.
        assertEquals(1, second.size());
    }

    /**
     * Minimal PermissionRequest that records what the client grants or denies, for the tests to
     * read.
     */
    static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://game.test"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    static Request ask(String... resources) {
        Request request = new Request(resources);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(request);
        // Runs whatever the client posted to the main looper before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void cameraRequestsAreGrantedVideoOnlyOnceCameraIsHeld() throws Exception {
        GameActivity activity = launch();
        activity.Update("https://game.test/kyc");
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // Without the camera permission, a request with no video resource is denied outright.
        assertTrue(ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only the video resource is granted, even though audio was asked for too.
        assertArrayEquals(new String[] { video }, ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, video).granted);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Request pending = ask(video);
        // With the permission denied, the request is held unanswered while the runtime permission
        // is asked for.
        assertNull(pending.granted);
        assertEquals(1000122241, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering with the same request code lets the held request be granted video once the
        // looper runs.
        activity.onRequestPermissionsResult(1000122241, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] { video }, pending.granted);
    }
}
