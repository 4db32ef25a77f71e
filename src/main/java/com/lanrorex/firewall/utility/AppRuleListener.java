package com.lanrorex.firewall.utility;

/**
 * Callbacks from the Apps screen's adapter to the screen (ActivityApps implements it).
 */
public interface AppRuleListener {
    /**
     * The shown list changed (a filter was published or a rule was toggled).
     */
    void onListChanged();

    /**
     * Opens the Logs screen for one uid.
     */
    void openLogs(String uid);

    /**
     * A rule changed, so the service has to be reloaded when the screen is left.
     */
    void updateVPNService();
}
