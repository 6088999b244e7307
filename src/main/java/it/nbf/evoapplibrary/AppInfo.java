package it.nbf.evoapplibrary;

import android.app.Activity;

/**
 * Stand-in for the push-service registration: this build has no push service, so it only keeps
 * the values it is given.
 */
public class AppInfo {

    private Activity activity;
    private String deviceId;
    private String appKey;
    private String version;
    private String senderId;

    public AppInfo(Activity activity, String deviceId, String appKey, String version, String senderId) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.appKey = appKey;
        this.version = version;
        this.senderId = senderId;
    }
}
