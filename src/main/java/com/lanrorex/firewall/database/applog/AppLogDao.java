/*
 * Declares the queries over app logs and their connections: counting and paging AppConnection
 * results, looking up and listing AppLog rows, inserting logs and connections, and pruning by
 * time, uid or id. Every count and getAppConnections overload takes networkTypes and a time to
 * timeTo window. They differ only in which of uid, destination and enabled they also filter on.
 */
package com.lanrorex.firewall.database.applog;

import java.util.List;
import java.util.Set;

public interface AppLogDao {
    void clean(long time);

    void cleanConnections();

    int cleanLogs(Set<Integer> uids);

    /**
     * The eight count overloads cover every combination of including or omitting uid, destination
     * and enabled, from all three down to none.
     */
    int count(int uid, String destination, boolean enabled, Integer[] networkTypes, long time, long timeTo);

    int count(int uid, String destination, Integer[] networkTypes, long time, long timeTo);

    int count(int uid, boolean enabled, Integer[] networkTypes, long time, long timeTo);

    int count(int uid, Integer[] networkTypes, long time, long timeTo);

    int count(String destination, boolean enabled, Integer[] networkTypes, long time, long timeTo);

    int count(String destination, Integer[] networkTypes, long time, long timeTo);

    int count(boolean enabled, Integer[] networkTypes, long time, long timeTo);

    int count(Integer[] networkTypes, long time, long timeTo);

    void deleteAllConnections();

    int deleteAllLogs();

    int deleteAllLogs(int uid);

    int deleteConnection(int uid);

    void deleteConnection(Long... ids);

    void deleteConnections(long time);

    int deleteLog(int uid);

    int deleteLog(Integer... uids);

    int deleteLog(Long... logsIds);

    int deleteLogs(int uid, long time);

    int deleteLogs(long time);

    /**
     * offset and limit page the result. Each overload takes the same filters as the count overload
     * with matching parameters, so that count can size the paging.
     */
    List<AppConnection> getAppConnections(int uid, String destination, boolean enabled, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int uid, String destination, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int uid, boolean enabled, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int uid, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(String destination, boolean enabled, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(String destination, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(boolean enabled, Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(Integer[] networkTypes, int offset, long time, long timeTo, int limit);

    AppLog getAppLog(String destination);

    AppLog getAppLog(String destination, int uid);

    AppLog getAppLog(String destination, int uid, int networkType, boolean enabled);

    List<AppLog> getAppLogs(int uid, long time, int limit);

    List<Integer> getApps(String destination);

    int getConnectionCount(String destination, long time, boolean enabled);

    List<AppConnection> getNewConnection(long time);

    /**
     * The returned id is what AppLogConnection.appLogId refers to, so a log must be inserted
     * before the connections built for it.
     */
    Long insert(AppLog appLog);

    void insert(AppLogConnection... appLogConnection);
}
