/*
 * Holds static hooks for passing FCM and purchase tokens on. onNewToken calls sendFCMToken, and
 * every body here is empty.
 */
package com.lanrorex.firewall.utility.fcm;

import android.content.Context;

public class BaseFirebaseUtility {

    public static void sendFCMToken(Context context) {
    }

    public static void sendFCMToken(Context context, String fcm_token) {
    }

    public static void sendPurchaseToken(Context context, String token, String package_name, String sku) {
    }
}
