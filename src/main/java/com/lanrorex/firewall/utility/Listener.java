package com.lanrorex.firewall.utility;

import org.json.JSONObject;

/**
 * Callbacks shared by the cloud requests and the screens.
 */
public class Listener {

    /**
     * Result of a whois lookup: the reply (or a local answer) and whether one was received.
     */
    public interface WhoIsListener {
        void onFinished(JSONObject jsonObject, boolean whoisReceived);
    }

    /**
     * Result of a filter-list sync: whether it succeeded and whether anything changed.
     */
    public interface CloudProgressListener {
        void onFinished(boolean success, boolean changes);
    }

    /**
     * Lets the servers adapter ask its screen to refresh the speed-test button or reload the list.
     */
    public interface ServersAdapterListener {
        void updateButton();

        void reload();
    }
}
