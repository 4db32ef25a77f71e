/*
 * Groups one AppLog with its per-connection records and derives summary values from them. When the
 * connection list is missing, each getter falls back to 0, an empty string or the log's stored
 * counter.
 */
package com.lanrorex.firewall.database.applog;

import java.util.List;

@SuppressWarnings("unused")
public class AppConnection {
    public List<AppLogConnection> appLogConnections;
    public AppLog appLog;
    public boolean connectedShown = false;

    /**
     * Reads list position 0 and, in getLastTime, the last position, so these are the earliest and
     * latest times only if the list arrives ordered by time.
     */
    public long getFirstTime() {
        if(appLogConnections != null && !appLogConnections.isEmpty()) {
            return appLogConnections.get(0).time;
        }
        return 0;
    }
    public long getLastTime() {
        if(appLogConnections != null && !appLogConnections.isEmpty()) {
            return appLogConnections.get(appLogConnections.size()-1).time;
        }
        return 0;
    }


    /**
     * A non-null but empty list gives 0 rather than appLog.connectedCount. A null list with a null
     * appLog throws NullPointerException.
     */
    public int getConnectedCount() {
        if(appLogConnections != null) {
            return appLogConnections.size();
        }
        return appLog.connectedCount;
    }
    public String getIP() {
        if(appLogConnections != null && !appLogConnections.isEmpty()) {
            return appLogConnections.get(0).ip;
        }
        return "";
    }
}
