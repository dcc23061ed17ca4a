/*
 * Bridges Unity script calls to Android: IDFA stores the receiving object name and reports an
 * advertising identifier, and Update opens a full-screen web dialog for a URL. The two result
 * callbacks finish the camera-permission and file-picker requests that the dialog started. IDFA
 * should run before Update, because Update passes the stored object name to the dialog for its
 * later messages. Only the latest dialog is tracked, so results meant for an older one are
 * dropped.
 */
package com.mivoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class GameActivity extends UnityPlayerActivity {

    /**
     * Most recent dialog; the result callbacks read and clear its pending request fields, and do
     * nothing while it is null.
     */
    private UDialog dialog;
    private String _objectName;

    @Override
    protected void onCreate(Bundle persistent) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(persistent);
    }

    public void Update(String url) {
        dialog = UDialog.Create(url, _objectName);
    }

    /**
     * The lookup runs on a background thread because the advertising-ID call blocks. On any
     * exception a random UUID is sent instead, so the object always gets exactly one onUserData
     * message prefixed user_.
     */
    public void IDFA(final String objectName) {

        _objectName = objectName;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String identifier = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId();
                    UnityPlayer.UnitySendMessage(objectName, "onUserData", "user_" + identifier);
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage(objectName, "onUserData", "user_" + UUID.randomUUID().toString());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // This code must equal the one UDialog.permissionRequest passes to requestPermissions; any
        // other code goes to the Unity base class.
        if(requestCode != 1000122241) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, as when the system dialog is interrupted, counts as a
        // denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if(dialog != null && dialog.cameraRequest != null) {
                // The request is copied and the field cleared before posting, so a repeated result
                // cannot grant the same request twice.
                final PermissionRequest request = dialog.cameraRequest;
                dialog.cameraRequest = null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        request.grant(cameraResources(request));
                    }
                });
            }
        } else if(dialog != null && dialog.cameraRequest != null) {
            dialog.cameraRequest.deny();
            dialog.cameraRequest = null;
        }
    }

    /**
     * Only video capture is granted; audio or other resources in the same request are left out,
     * and an empty array comes back when none match.
     */
    private static String[] cameraResources(PermissionRequest request) {
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                return new String[] { resource };
            }
        }
        return new String[0];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Code 102 matches the chooser launched by UDialog.openFileChooserImplForAndroid5. The
        // results stay null on cancel or missing data, and the callback is still called with null
        // so the page can open the chooser again.
        switch (requestCode) {
            case  102: {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && (intent != null) && (intent.getDataString() != null)) {
                    results = new Uri[]{Uri.parse(intent.getDataString())};
                }
                if (dialog != null && dialog.mFilePathCallback != null) {
                    dialog.mFilePathCallback.onReceiveValue(results);
                    dialog.mFilePathCallback = null;
                }
                return;
            }
        }
    }
}
