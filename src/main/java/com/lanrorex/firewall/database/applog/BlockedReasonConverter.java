package com.lanrorex.firewall.database.applog;

import android.text.TextUtils;

public class BlockedReasonConverter {
    /**
     * Stores the constant name. A filter-list block adds its list id after the separator that
     * toBlockedReason reads.
     */
    public static String toString(AppLog.BlockedReason blockedReason) {
        if (blockedReason == AppLog.BlockedReason.onFilterList)
            return blockedReason + "\u201a\u2017\u201a" + blockedReason.getFilterListId();
        return blockedReason.toString();
    }

    /**
     * Any value that fails to parse, including null, becomes None. A separator followed by other
     * than exactly one id falls through to valueOf.
     */
    public static AppLog.BlockedReason toBlockedReason(String reason) {
        try {
            // a stored value of the form "<name>\u201a\u2017\u201a<id>" carries a filter list id
            if (reason.contains("\u201a\u2017\u201a")) {
                String[] splits = TextUtils.split(reason, "\u201a\u2017\u201a");
                if (splits.length == 2) {
                    return AppLog.BlockedReason.onFilterList.setFilterListId(splits[1]);
                }
            }
            return AppLog.BlockedReason.valueOf(reason);
        } catch (Exception e) {
            return AppLog.BlockedReason.None;
        }
    }
}
