/*
 * Shows a full-screen dialog hosting a WebView, which Unity opens through GameActivity.Update.
 * Create builds the view, loads the URL and shows the dialog at once. After each page load, the
 * cookies for that URL are sent to the Unity object as an onUserData message prefixed cook_.
 * Camera requests from the page are granted directly when the app holds CAMERA; otherwise they are
 * parked in cameraRequest for GameActivity to finish. File-chooser requests are parked in
 * mFilePathCallback and answered by GameActivity.onActivityResult, and each field holds at most
 * one pending request.
 */
package com.mivoto;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class UDialog extends Dialog {

    private String _objectName;
    private WebView _webView;
    /**
     * Pending file-chooser callback, set by openFileChooserImplForAndroid5 and cleared by
     * GameActivity once it delivers the picked file or null.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera request waiting on the runtime CAMERA dialog; GameActivity grants or denies it and
     * then sets this field to null.
     */
    public PermissionRequest cameraRequest;

    private UDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    /**
     * UnityPlayer.currentActivity is used as the owner, so this must be called while the Unity
     * activity is current; the returned dialog is already showing.
     */
    public static UDialog Create(String url, String objectName) {

        UDialog dialog = new UDialog(UnityPlayer.currentActivity, android.R.style.Theme_Holo_NoActionBar);
        dialog._objectName = objectName;
        dialog.update(url);
        return  dialog;
    }

    private void update(String url) {

        FrameLayout frame = new FrameLayout(UnityPlayer.currentActivity);
        frame.setVisibility(View.VISIBLE);

        _webView = new WebView(UnityPlayer.currentActivity);
        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        _webView.loadUrl(url);
        _webView.setWebViewClient(webViewClient());
        _webView.setWebChromeClient(webChromeClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setAllowContentAccess(true);
        _webView.getSettings().setBlockNetworkImage(false);
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.61 Mobile Safari/537.36 WebView, ver=1.6.0");

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(_webView, true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _webView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The frame goes into the dialog window and the WebView into the frame, both matching the
        // parent, so the page fills the whole window.
        getWindow().addContentView(frame, dialogParams);
        frame.addView(_webView);

        UnityPlayer.currentActivity.registerForContextMenu(_webView);

        show();
    }

    private WebViewClient webViewClient() {
        return new WebViewClient() {

            // Returning false keeps every navigation, link taps included, inside this WebView
            // instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When no cookies exist for the URL, getCookie gives null, and string
                // concatenation then makes the message cook_null.
                String cookies = CookieManager.getInstance().getCookie(url);
                UnityPlayer.UnitySendMessage(_objectName, "onUserData", "cook_" + cookies);
                super.onPageFinished(view, url);
            }
        };
    }

    private WebChromeClient webChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The work is posted to the main thread. A request without video capture is denied
                // at once, and when permissionRequest returns false the request stays open until
                // GameActivity answers it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        String[] resources = cameraResources(request);
                        if(resources.length == 0) {
                            request.deny();
                            return;
                        }
                        if(permissionRequest(request)) request.grant(resources);
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the callback will be invoked later, which
                // GameActivity does when the picker returns.
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change resets the Unity activity to the user-chosen orientation, so the
        // screen rotates with the device while the dialog is up.
        UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                // Back steps through the WebView history and is always consumed, so on the first
                // page it does nothing and never dismisses the dialog.
                if(_webView.canGoBack()) {
                    _webView.goBack();
                }
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * This is the same filter as GameActivity.cameraResources: only the video-capture resource is
     * kept.
     */
    private static String[] cameraResources(PermissionRequest request) {
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                return new String[] { resource };
            }
        }
        return new String[0];
    }

    private boolean permissionRequest(PermissionRequest request) {

        // Below Android M, permissions are granted at install, so true is returned without asking.
        // Otherwise the request is stored and the system dialog is shown under the code that
        // GameActivity checks.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        cameraRequest = request;
        UnityPlayer.currentActivity.requestPermissions(new String[] {  Manifest.permission.CAMERA }, 1000122241);
        return false;
    }

    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> filePathCallback) {
        // Any earlier unanswered callback gets null first, since the WebView expects each callback
        // to be called once before it starts another chooser.
        if(mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only images are offered, and the chooser result comes back to
        // GameActivity.onActivityResult under code 102.
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        UnityPlayer.currentActivity.startActivityForResult(chooserIntent, 102);
    }
}
