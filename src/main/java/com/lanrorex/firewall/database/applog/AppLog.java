/*
 * Records one destination that an app, identified by uid, tried to reach, built from a Packet
 * together with whether it was allowed and, if blocked, why. The nested BlockedReason enum turns a
 * reason into a localized message and lets onFilterList carry a filter-list id.
 */
package com.lanrorex.firewall.database.applog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.R;

@SuppressWarnings("unused")
public class AppLog {
    /**
     * Enum constants are single shared instances, so a filterListId set on a constant is seen by
     * every holder of that constant, and the last id set is what all of them read.
     */
    public enum BlockedReason {
        None,
        errorLoadingAppRule,
        onFilterList,
        noWifiRule,
        noMobileRule,
        noRoamingRule,
        ipv6NotAllowed,
        appInBackground,
        screenIsLocked;

        private String filterListId;
        /**
         * Lazily turns a null id into an empty string so callers never receive null.
         */
        public String getFilterListId() {
            if (filterListId == null)
                filterListId = "";
            return filterListId;
        }

        /**
         * Only errorLoadingAppRule and the three network-rule reasons substitute data into their
         * format string. None, appInBackground and screenIsLocked return the constant's name
         * unchanged, and a null reason throws in the switch.
         */
        public static String getMessage(Context context, BlockedReason reason, String data) {
            switch (reason) {
                case None:
                case appInBackground:
                case screenIsLocked:
                    return reason.toString();
                case errorLoadingAppRule:
                    return String.format(context.getString(R.string.error_loading_app_rule), data);
                case onFilterList: return context.getString(R.string.destination_on_filterlist);
                case noWifiRule: return String.format(context.getString(R.string.wifi_disabled_for_app), data);
                case noMobileRule: return String.format(context.getString(R.string.mobile_disabled_for_app), data);
                case noRoamingRule: return String.format(context.getString(R.string.roaming_disabled_for_app), data);
                case ipv6NotAllowed: return context.getString(R.string.ipv6_connections_blocked);
            }
            return reason.toString();
        }

        /**
         * Returns the same constant so the call can be chained, as when rebuilding a reason from
         * stored text.
         */
        public BlockedReason setFilterListId(String id) {
            this.filterListId = id;
            return this;
        }
    }

    public long id;
    public int uid;
    public String destination;
    public boolean isDomain;
    public boolean enabled;
    public boolean newConnection;
    public boolean newConnectionAllTime;
    public BlockedReason blockedReason;
    public int networkType;
    public long time;
    public int connectedCount;

    public AppLog() {}

    /**
     * Uses BlockedReason.None as the reason.
     */
    public AppLog(Packet pkt, String destination, int networkType) {
        this(pkt, destination, BlockedReason.None, networkType);
    }
    public AppLog(Packet pkt, String destination, BlockedReason blockedReason, int networkType) {
        this.uid = (pkt.uid);
        this.destination = destination == null ? pkt.daddr : destination;
        this.isDomain = destination != null && !destination.equals(pkt.daddr);
        this.enabled = (pkt.allowed);
        this.blockedReason = blockedReason;
        this.networkType = networkType;
        this.time = pkt.time;
        this.connectedCount = 1;
        this.newConnection = false;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    @NonNull
    public String toString() {
        return "uid=" + uid +
                ", destination=" + destination;
    }
}
