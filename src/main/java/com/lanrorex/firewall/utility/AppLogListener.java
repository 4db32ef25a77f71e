package com.lanrorex.firewall.utility;

import com.lanrorex.firewall.database.applog.AppConnection;
import com.lanrorex.firewall.database.apprule.AppRule;

/**
 * Callbacks from the Logs screen's adapters to the screen (ActivityLogs implements it).
 */
public interface AppLogListener {
    /**
     * An app filter was chosen inside the screen, so Back removes that filter instead of leaving
     * the screen (even when the screen was opened for one uid).
     */
    void allowBackPress();

    /**
     * Opens the details panel of one connection; appName is the row's shown app name.
     */
    void openInfo(AppRule appRule, AppConnection appConnection, String appName);

    /**
     * A premium feature was tapped without a subscription.
     */
    void openPremium();

    /**
     * Shows or hides the pull-to-refresh spinner while a page of logs loads.
     */
    void setRefreshing(boolean refresh);

    /**
     * Starts the selection (delete) action mode.
     */
    void startActionMode();

    /**
     * A load finished: the filter chips and the empty view follow the new list.
     */
    void updateFilterItems();
}
