package com.lanrorex.firewall.utility;

/**
 * Names of the intent extras passed between the screens, the service and the notifications.
 * The extra's key is the constant's name (toString()).
 */
public enum Extra {
    EXTRA_UID,
    EXTRA_NOTIFICATION
}
