package com.lanrorex.firewall.database.applog;

import java.util.List;
import java.util.Set;

/**
 * Each overload of count and getAppConnections takes only the filters named in its parameters,
 * with time and timeTo bounding the period.
 */
public interface AppLogDao {
    void clean(long time);

    void cleanConnections();

    int cleanLogs(Set<Integer> uids);

    int count(int protocol, String destination, boolean enabled, Integer[] uids, long time, long timeTo);

    int count(int protocol, String destination, Integer[] uids, long time, long timeTo);

    int count(int protocol, boolean enabled, Integer[] uids, long time, long timeTo);

    int count(int protocol, Integer[] uids, long time, long timeTo);

    int count(String destination, boolean enabled, Integer[] uids, long time, long timeTo);

    int count(String destination, Integer[] uids, long time, long timeTo);

    int count(boolean enabled, Integer[] uids, long time, long timeTo);

    int count(Integer[] uids, long time, long timeTo);

    void deleteAllConnections();

    int deleteAllLogs();

    int deleteAllLogs(int uid);

    int deleteConnection(int id);

    /**
     * A plain int argument selects deleteConnection(int), not this one; pass Long values to use
     * the varargs form.
     */
    void deleteConnection(Long... ids);

    void deleteConnections(long appLogId);

    int deleteLog(int uid);

    /**
     * Which deleteLog overload runs depends on the argument type: an int goes to the uid version,
     * Integer values to the uid list, and only Long values reach the log id version.
     */
    int deleteLog(Integer... uids);

    int deleteLog(Long... logsIds);

    int deleteLogs(int uid, long time);

    int deleteLogs(long time);

    List<AppConnection> getAppConnections(int protocol, String destination, boolean enabled, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int protocol, String destination, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int protocol, boolean enabled, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(int protocol, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(String destination, boolean enabled, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(String destination, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(boolean enabled, Integer[] uids, int netType, long time, long timeTo, int limit);

    List<AppConnection> getAppConnections(Integer[] uids, int netType, long time, long timeTo, int limit);

    AppLog getAppLog(String destination);

    AppLog getAppLog(String destination, int uid);

    AppLog getAppLog(String destination, int uid, int type, boolean isDomain);

    List<AppLog> getAppLogs(int uid, long time, int limit);

    List<Integer> getApps(String destination);

    int getConnectionCount(String destination, long time, boolean enabled);

    List<AppConnection> getNewConnection(long time);

    Long insert(AppLog appLog);

    /**
     * Connections refer to their log through appLogId, so the log row must exist to supply that
     * id.
     */
    void insert(AppLogConnection... appLogConnection);
}
