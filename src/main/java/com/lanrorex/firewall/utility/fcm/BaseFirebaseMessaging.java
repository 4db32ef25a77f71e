/*
 * Receives Firebase data messages and shows those of type "message" as local notifications through
 * BaseNotification, filtered by app version code. New registration tokens are handed to
 * BaseFirebaseUtility.sendFCMToken. The static register methods subscribe the install to topics
 * built from package name, version code and install source, which a sender can target.
 * getVersionCode is shared by the receive filter and the topic names.
 */
package com.lanrorex.firewall.utility.fcm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrorex.firewall.Utility;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BaseFirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // getData turns an absent key into "", so the equals check never sees null.
        if (data.containsKey("type") && getData(data, "type").equals("message")) {
            String version_code = getData(data, "version_code");
            // An empty or absent version_code targets every install. Otherwise it must match
            // exactly: "42" shows only on build 42.
            if (version_code.isEmpty() || version_code.equals(String.valueOf(getVersionCode(this)))) {
                BaseNotification.notify(this, getData(data, "title"), getData(data, "content"), getData(data, "intent"));
            }
        }
    }

    /**
     * Mapping a missing or null value to "" lets callers use isEmpty and equals directly.
     */
    private String getData(Map<String, String> data, String key) {
        try {
            String value = data.get(key);
            return value != null ? value : "";
        } catch (Throwable ignore) {}
        return "";
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        BaseFirebaseUtility.sendFCMToken(this, token);
    }

    /**
     * For package com.x at version 42 installed from Google, this subscribes to android_all,
     * com.x, com.x_42, com.x_GOOGLE and com.x_GOOGLE_42. A Throwable thrown partway leaves the
     * earlier subscriptions requested.
     */
    public static void register(Context context) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.subscribeToTopic("android_all");
            fm.subscribeToTopic(context.getPackageName());
            fm.subscribeToTopic(String.format("%s_%s", context.getPackageName(), getVersionCode(context)));
            boolean googleInstaller = Utility.PackageUtils.isGoogleInstaller(context);
            fm.subscribeToTopic(String.format("%s_%s", context.getPackageName(), googleInstaller ? "GOOGLE" : "NONE_GOOGLE"));
            fm.subscribeToTopic(String.format("%s_%s_%s", context.getPackageName(), googleInstaller ? "GOOGLE" : "NONE_GOOGLE", getVersionCode(context)));
        } catch (Throwable ignore) {}
    }

    /**
     * Adds or removes a single caller-named topic. Errors are swallowed, as in the other overload.
     */
    public static void register(String topic, boolean subscribe) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            if (subscribe) {
                fm.subscribeToTopic(topic);
            } else {
                fm.unsubscribeFromTopic(topic);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Returns 0 when package info is missing, so a version_code of "0" would then match.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
