/*
 * Keeps the firewall's per-app rules, filter-list domains, DNS names and connection logs, and
 * raises access notifications from logged traffic. App rules live in a TinyDB key-value store
 * keyed by uid. Filter lists are loaded once into in-memory maps that the lookup and edit methods
 * then read and change, writing edited domain sets back to TinyDB. DNS records and logs go through
 * DatabaseChooser DAOs on background executors. The constructor starts housekeeping, so the
 * in-memory maps fill in asynchronously after an instance is created.
 */
package com.lanrorex.firewall.database;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.ActivityLogs;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.cloud.Cloud;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.applog.AppLogConnection;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecord;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.Extra;
import com.lanrorex.firewall.utility.language.Language;
import com.lanrorex.firewall.utility.notification.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import needle.Needle;
import needle.UiRelatedTask;

public class Database {
    /**
     * Static map from a resource address to its DNS name, shared by every instance. getDNS also
     * stores failed lookups here as the address mapped to itself, insertDNS overwrites entries,
     * and cleanDB clears it.
     */
    private final static Map<String, String> cachedResourceRecord = Collections.synchronizedMap(new HashMap<>());
    /**
     * volatile so the double-checked locking in get never hands out a partly built instance.
     */
    private static volatile Database INSTANCE = null;
    private final TinyDB tinyDB;
    /**
     * Blocks overlapping housekeeping runs; it is cleared only in housekeeping's UI callback.
     */
    private boolean runningRequest = false;
    /**
     * Set before loading starts, so loadFilterLists does its work at most once per instance, even
     * if some lists fail to load.
     */
    private boolean domainsLoaded = false;
    /**
     * Domains exempted from their filter list; persisted under "whitelist_domains". For a listed
     * domain, the private getFilterListId returns "whitelist_id" if the domain is here.
     */
    private final HashSet<String> whiteList = new HashSet<>();
    /**
     * Insertion-ordered user list, persisted as a whole under "user_id" whenever it changes.
     */
    private final LinkedHashSet<String> userDomains = new LinkedHashSet<>();
    /**
     * Maps each listed domain to the id of the list that owns it; each domain has one owner at a
     * time.
     */
    private final Map<String, String> filterDomains = Collections.synchronizedMap(new HashMap<>());
    /**
     * List id to FilterList, including the user list, which loadFilterLists adds under "user_id".
     */
    private final HashMap<String, FilterList> filterLists = new HashMap<>();
    /**
     * Most recent filter-list hits, newest first, capped at 7; they become the inbox lines of the
     * shared filter-list notification.
     */
    private final ArrayList<DetectedFilterApp> detectedFilterApps = new ArrayList<>();
    /**
     * Stops a second cleanDB from starting before the first finishes; cleared in its UI callback.
     */
    private boolean cleaningResourceRecord = false;

    /**
     * Loading is asynchronous, so lookups made right after construction may see empty filter maps.
     */
    public Database(Context context) {
        this.tinyDB = new TinyDB(context);
        housekeeping(context);
    }

    /**
     * The app's own package is skipped. The rule is read or created off the main thread, and a
     * new-app notification is shown only when real-time protection is on and the rule grants
     * internet.
     */
    public static void addApp(final Context context, final String packageName, final int uid) {
        if (packageName.equals(context.getPackageName())) return;
        Needle.onBackgroundThread().execute(new UiRelatedTask<AppRule>() {
            @Override
            protected AppRule doWork() {
                return Database.getAppRule(context, uid);
            }

            @Override
            protected void thenDoUiRelatedWork(AppRule appRule) {
                if (Settings.isRealTimeProtection(context) && appRule.hasInternet(context))
                    BlackHoleService.showNewAppNotification(context, appRule);
            }
        });
    }

    /**
     * Double-checked lazy creation; only the context of the first call builds the instance, and
     * later context arguments are ignored.
     */
    public static Database get(Context context) {
        if (Database.INSTANCE == null) {
            synchronized (Database.class) {
                if (Database.INSTANCE == null)
                    Database.INSTANCE = new Database(context);
            }
        }

        return Database.INSTANCE;
    }

    /**
     * Returns the stored rule for the uid; any failure reading it falls through to building and
     * persisting a new one. Because the built rule is saved, its name and system flag are computed
     * once per uid, until deleteApp removes the key.
     */
    public static AppRule getAppRule(Context context, int uid) {
        final TinyDB tinyDB = new TinyDB(context);
        AppRule appRule;

        try {
            appRule = (AppRule) tinyDB.getObject(String.valueOf(uid), AppRule.class);
        } catch (Exception ignored) {
            // No stored rule yet: build one and persist it
            switch (uid) {
                // Uids 0, 1021 and 1051 get their rules from the Root, GPSDaemon and PrivateDNS
                // factories instead of from package data.
                case 0:
                    appRule = AppRule.Root(context);
                    break;
                case 1021:
                    appRule = AppRule.GPSDaemon(context);
                    break;
                case 1051:
                    appRule = AppRule.PrivateDNS(context);
                    break;
                // A rule for an ordinary uid takes its name from the labels of all packages that
                // share the uid. Labels are deduplicated and sorted, so labels "B", "A", "A" give
                // "A, B".
                default:
                    appRule = new AppRule(uid);
                    PackageManager packageManager = context.getPackageManager();
                    String[] packages = appRule.getPackages(context);
                    if (packages.length > 0) {
                        ArrayList<String> appNames = new ArrayList<>();
                        for (String packageName : packages) {
                            try {
                                String appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
                                if (!appNames.contains(appName))
                                    appNames.add(appName);
                            } catch (Exception ignored1) {
                            }
                        }
                        if (!appNames.isEmpty())
                            Collections.sort(appNames);

                        // If every label lookup fails, appName becomes an empty string; with no
                        // packages at all it keeps its default.
                        appRule.appName = TextUtils.join(", ", appNames);
                    }
                    // The rule counts as system if any one package under the uid is a system app;
                    // the loop stops at the first hit.
                    if (packages.length > 0) {
                        for (String androidPackage : packages) {
                            try {
                                if (Utility.PackageUtils.isSystemApp(packageManager, packageManager.getApplicationInfo(androidPackage, 0))) {
                                    appRule.system = true;
                                    break;
                                }
                            } catch (Exception ignored2) {
                            }
                        }
                    }
                    break;
            }

            tinyDB.putObject(String.valueOf(uid), appRule);
        }

        return appRule;
    }

    /**
     * Builds one rule per distinct uid among installed packages, plus uids 0, 1021 and 1051,
     * calling reset on each. The result comes from a HashMap, so the order of the list is
     * unspecified.
     */
    public static ArrayList<AppRule> getAppRules(Context context) {
        final HashMap<Integer, AppRule> psuedoAppRules = new HashMap<>();
        for (ApplicationInfo packageInfo : Utility.PackageUtils.getInstalledPackages(context, 0)) {
            if (!psuedoAppRules.containsKey(packageInfo.uid)) {
                AppRule appRule = getAppRule(context, packageInfo.uid);
                appRule.reset();
                psuedoAppRules.put(packageInfo.uid, appRule);
            }
        }

        for (Integer uid : new Integer[]{0, 1021, 1051})
            if (!psuedoAppRules.containsKey(uid)) {
                AppRule appRule = getAppRule(context, uid);
                appRule.reset();
                psuedoAppRules.put(uid, appRule);
            }

        return new ArrayList<>(psuedoAppRules.values());
    }

    private HashSet<String> getWhiteList() {
        return whiteList;
    }

    /**
     * A domain must be in filterDomains to match at all, so a whitelisted domain that no list
     * holds gives null, not "whitelist_id". With checkEnabled set, a domain on a disabled list
     * also gives null.
     */
    private String getFilterListId(final String daddr, final boolean checkEnabled) {
        if (daddr == null) return null;
        String filterId = getFilterDomains().get(daddr);
        if (filterId == null) return null;

        if (getWhiteList().contains(daddr)) return "whitelist_id";
        if (getFilterLists().containsKey(filterId)) {
            FilterList filterList = getFilterLists().get(filterId);
            if (filterList != null) {
                if (!checkEnabled) return filterList.id;
                if (filterList.enabled) return filterList.id;
            }
        }

        return null;
    }

    /**
     * The user list is put at index 0 so its domains are assigned first. Later lists overwrite
     * earlier owners, except list "4", which only fills domains that no other list holds. For
     * example, a domain on both the user list and a later list "2" ends up owned by "2". A list
     * that throws is skipped and the rest still load.
     */
    private void loadFilterLists(Context context) {
        if (!domainsLoaded) {
            domainsLoaded = true;
            List<FilterList> filterLists = DatabaseChooser.getDatabase(context).filterDao().getLists();
            filterLists.add(0, FilterList.getUser(context));

            for (FilterList list : filterLists)
                try {
                    HashSet<String> listHashSet = tinyDB.getHashSetString(list.id);
                    list.amount = listHashSet.size();
                    getFilterLists().put(list.id, list);
                    if (list.id.equals("user_id")) getUserDomains().addAll(listHashSet);
                    // List "4" never takes over a domain already assigned to another list
                    for (String hashDomain : listHashSet)
                        if (list.id.equals("4") && getFilterDomains().containsKey(hashDomain))
                            continue;
                        else
                            getFilterDomains().put(hashDomain, list.id);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            // The whitelist is loaded after all lists, so exemptions apply to whichever list ended
            // up owning each domain.
            getWhiteList().addAll(tinyDB.getHashSetString("whitelist_domains"));
        }
    }

    /**
     * Overwrites the stored rule for that uid synchronously on the calling thread.
     */
    public static void updateAppRule(Context context, AppRule appRule) {
        new TinyDB(context).putObject(String.valueOf(appRule.uid), appRule);
    }

    /**
     * Undoes removeFromFilterList. A domain owned by another list is taken off the whitelist. A
     * user-list domain is left unchanged. An unknown domain joins the user list.
     */
    public void addToFilterList(String daddr) {
        if (daddr != null) {
            String listId = getFilterDomains().get(daddr);
            if (listId != null) {
                if (!listId.equals("user_id"))
                    if (getWhiteList().remove(daddr))
                        tinyDB.putHashSetString("whitelist_domains", getWhiteList());
            } else {
                getFilterDomains().put(daddr, "user_id");
                if (getUserDomains().add(daddr))
                    tinyDB.putHashSetString("user_id", getUserDomains());
            }
        }
    }

    /**
     * Returns true only for a domain that no list owns and that is new to the user set. Duplicates
     * and domains already owned by another list return false and change nothing.
     */
    public boolean addUserFilterList(String domain) {
        if (!getFilterDomains().containsKey(domain)) {
            if (getUserDomains().add(domain)) {
                getFilterDomains().put(domain, "user_id");
                tinyDB.putHashSetString("user_id", getUserDomains());
                return true;
            }
        }
        return false;
    }

    public void cleanDB(Context context) {
        cleanDB(context, null);
    }

    /**
     * Runs at most once at a time. In the background it clears the DNS cache, passes the current
     * time to the resource-record clean, and cleans app logs against a cutoff 31 days back. It
     * then cleans logs by the uids of installed packages.
     */
    public void cleanDB(final Context context, final View.OnClickListener onClickListener) {
        if (!this.cleaningResourceRecord) {
            this.cleaningResourceRecord = true;
            final DatabaseChooser database = DatabaseChooser.getDatabase(context);
            database.getGeneralExecutor().execute(new UiRelatedTask<Void>() {
                @Override
                protected Void doWork() {
                    cachedResourceRecord.clear();
                    database.resourceRecordDao().clean(System.currentTimeMillis());

                    Calendar cutoffDate = Calendar.getInstance();
                    cutoffDate.setTimeInMillis(System.currentTimeMillis());
                    cutoffDate.add(Calendar.DATE, -31);
                    database.appLogDao().clean(cutoffDate.getTimeInMillis());
                    database.appLogDao().deleteLogs(cutoffDate.getTimeInMillis());

                    HashSet<Integer> uids = new HashSet<>();
                    for (ApplicationInfo packageInfo : Utility.PackageUtils.getInstalledPackages(context, 0)) {
                        uids.add(packageInfo.uid);
                    }

                    // If no installed packages are found, the uid-based cleanup is skipped
                    // entirely.
                    if (!uids.isEmpty()) {
                        int cleaned = 0;
                        // The uid set goes through Utility.chunkArray in sets of 500, so each
                        // cleanLogs query receives a bounded number of uids.
                        List<Set<Integer>> chunkedUids = Utility.chunkArray(uids, 500);
                        for (Set<Integer> chunk : chunkedUids)
                            cleaned += database.appLogDao().cleanLogs(chunk);

                        // Connection rows are cleaned only if at least one log row was removed.
                        if (cleaned > 0) database.appLogDao().cleanConnections();
                    }

                    return null;
                }

                @Override
                protected void thenDoUiRelatedWork(Void input) {
                    // Runs on the UI thread after the purge. The flag is cleared here, so a new
                    // clean can start only after this point, and the listener receives a null
                    // view.
                    Utility.FileUtils.deleteCache(context);
                    cleaningResourceRecord = false;
                    if (onClickListener != null) onClickListener.onClick(null);
                }
            });
        }
    }

    /**
     * The stored rule is removed only when no installed package remains under the uid, so a shared
     * uid keeps its rule.
     */
    public void deleteApp(final Context context, final int uid) {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                AppRule appRule = getAppRule(context, uid);
                if (appRule.getPackages(context).length == 0)
                    tinyDB.removeKey(String.valueOf(uid));
                return uid;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer uid) {
                // Cancels every notification id derived from the uid, including uid + 10000, which
                // showAccessNotification uses for warn-mode alerts.
                if (uid >= 0) {
                    try {
                        NotificationManagerCompat.from(context).cancel(uid);
                        NotificationManagerCompat.from(context).cancel(uid + 10000);
                        NotificationManagerCompat.from(context).cancel(uid + 13000);
                        NotificationManagerCompat.from(context).cancel(uid + 100000);
                    } catch (Throwable throwable) {
                    }
                }
            }
        });
    }

    public String getDNS(Context context, final String daddr) {
        // One read, as cleanDB may clear the cache between a check and a get.
        String cached = cachedResourceRecord.get(daddr);
        if (cached != null) return cached;

        try {
            String dns = DatabaseChooser.getDatabase(context).resourceRecordDao().getDNS(daddr);
            if (dns == null) throw new NullPointerException();

            cachedResourceRecord.put(daddr, dns);
            return dns;
        } catch (Throwable ignored) {
            cachedResourceRecord.put(daddr, daddr);
        }

        return daddr;
    }

    public Map<String, String> getFilterDomains() {
        return filterDomains;
    }

    /**
     * The listId argument is not used; every list gets the same name string.
     */
    public String getFilterListName(Context context, String listId) {
        return context.getString(R.string.settings_protection_list);
    }

    public HashMap<String, FilterList> getFilterLists() {
        return filterLists;
    }

    public HashSet<String> getUserDomains() {
        return userDomains;
    }

    /**
     * loadFilterLists does real work only on the first run, so later calls mostly just repeat the
     * Cloud.getFilterLists call on the UI thread.
     */
    public void housekeeping(final Context context) {
        if (this.runningRequest) return;
        this.runningRequest = true;

        DatabaseChooser.getDatabase(context).getLogExecutor().execute(new UiRelatedTask<Void>() {
            @Override
            protected Void doWork() {
                loadFilterLists(context);
                return null;
            }

            @Override
            protected void thenDoUiRelatedWork(Void input) {
                Cloud.getFilterLists(context, false, false, true, null);

                runningRequest = false;
            }
        });
    }

    /**
     * The cache is updated before the asynchronous insert, so getDNS returns the new name at once.
     */
    public void insertDNS(Context context, final ResourceRecord resourceRecord) {
        cachedResourceRecord.put(resourceRecord.getResource(), resourceRecord.getQName());

        final DatabaseChooser database = DatabaseChooser.getDatabase(context);
        database.getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                database.resourceRecordDao().insert(resourceRecord);
            }
        });
    }

    /**
     * Runs on the log executor. It finds a matching earlier log, then either inserts a new log,
     * refreshes the old one, or skips the packet, and it may notify. Every step after the lookups
     * depends on connectionLog and duration.
     */
    public void insertLog(final Context context, final Packet packet, final String domain, final AppLog.BlockedReason filteredReason, int currentNetworkType, boolean logEnabled, final boolean userWarning, final boolean filterAlarm, final String listId) {
        final DatabaseChooser databaseChooser = DatabaseChooser.getDatabase(context);
        databaseChooser.getLogExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A currentNetworkType of -1 is stored as network type 0.
                int networkType = currentNetworkType == -1 ? 0 : currentNetworkType;
                AppLog appLog = new AppLog(packet, domain, filteredReason, networkType);

                // A match needs the same destination, uid, network type and enabled state; a
                // lookup error is treated as no match.
                AppLog connectionLog = null;
                try {
                    connectionLog = databaseChooser.appLogDao().getAppLog(appLog.destination, appLog.uid, appLog.networkType, appLog.enabled);
                } catch (Throwable ignored) {
                }

                try {
                    // The connection is new only if there is no exact match and no log at all for
                    // this destination and uid. A lookup error makes it not new.
                    appLog.newConnection = !(connectionLog != null || databaseChooser.appLogDao().getAppLog(appLog.destination, appLog.uid) != null);
                } catch (Throwable ignored) {
                    appLog.newConnection = false;
                }

                // New for all time also requires that no app has logged this destination; this
                // check is made only when the connection is already new.
                appLog.newConnectionAllTime = appLog.newConnection && databaseChooser.appLogDao().getAppLog(appLog.destination) == null;

                // For example, two packets to the same domain from different IPs leave both IPs in
                // that domain's set, but only when logEnabled is set.
                if (appLog.isDomain) {
                    // The set is stored under the destination string itself, and it grows only
                    // when logEnabled is set.
                    HashSet<String> set = tinyDB.getHashSetString(appLog.destination);
                    if (logEnabled && set.add(packet.daddr))
                        tinyDB.putHashSetString(appLog.destination, set);
                }

                long duration = 0;
                if (connectionLog != null) duration = appLog.time - connectionLog.time;

                // A matching log younger than 10 minutes is reused; it is only refreshed after 7 minutes
                boolean insert = connectionLog == null || duration > TimeUnit.MINUTES.toMillis(10);
                if (insert) {
                    if (logEnabled) {
                        // The id returned by the insert links the AppLogConnection row to the new
                        // log; a full database drops only the connection row.
                        appLog.id = databaseChooser.appLogDao().insert(appLog);
                        try {
                            databaseChooser.appLogDao().insert(new AppLogConnection(appLog.id, packet));
                        } catch (SQLiteFullException ignored) {
                        }
                    }

                    // Counters rise only on the insert path, so refreshes and skipped repeats are
                    // not counted. Every blocked reason adds to the total, but only onFilterList
                    // adds to the tracker count.
                    if (filteredReason != AppLog.BlockedReason.None) {
                        int total = tinyDB.getInt("total_blocked_count", 0);
                        tinyDB.putInt("total_blocked_count", total + 1);

                        if (filteredReason == AppLog.BlockedReason.onFilterList) {
                            total = tinyDB.getInt("tracker_blocked_count", 0);
                            tinyDB.putInt("tracker_blocked_count", total + 1);
                        }
                    }

                    // Insertions report the all-time flag, so a destination this app has already
                    // used counts as not new.
                    notifyApp(appLog.newConnectionAllTime);
                } else if (duration > TimeUnit.MINUTES.toMillis(7)) {
                    if (logEnabled) {
                        connectionLog.connectedCount += 1;
                        connectionLog.time = appLog.time;
                        try {
                            databaseChooser.appLogDao().insert(connectionLog);
                            databaseChooser.appLogDao().insert(new AppLogConnection(connectionLog.id, packet));
                        } catch (SQLiteFullException ignored) {
                        }
                    }

                    // A refresh always notifies as not new, so it can only warn about blocked
                    // packets.
                    notifyApp(false);
                }
            }

            // The filter-list alert and the warn-mode alert are checked separately, so one packet
            // can raise both. Each is posted to the main looper.
            public void notifyApp(final boolean isNewConnection) {
                if (filterAlarm) {
                    // The filter-list alert needs the setting on, a blocked packet, and a known
                    // list whose notify flag is set.
                    if (Settings.isShowListNotification(context) && !packet.allowed) {
                        final FilterList filterList = getFilterLists().get(listId);
                        if (filterList != null && filterList.notify) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showAccessNotification(isNewConnection, filterList);
                                }
                            });
                        }
                    }
                }

                if (userWarning) {
                    // Warn mode alerts on blocked or new connections, but never for private IP
                    // addresses.
                    if ((!packet.allowed || isNewConnection) && !Utility.isPrivateIPAddress(packet.daddr)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showAccessNotification(isNewConnection, null);
                            }
                        });
                    }
                }
            }

            // A non-null filterList chooses the shared filter-list notification; null chooses the
            // per-app warn-mode notification.
            private void showAccessNotification(boolean isNewConnection, FilterList filterList) {
                boolean filterNotif = filterList != null;
                AppRule appRule = getAppRule(context, packet.uid);

                // Warn mode uses a channel per uid, while all filter-list alerts share a single
                // channel.
                NotificationCompat.Builder notificationBuilder = BlackHoleService.getNotification(
                        context,
                        filterNotif ? "channelId_security_list" : String.valueOf(packet.uid),
                        filterNotif ? context.getString(R.string.secure_list) : appRule.getName(),
                        filterNotif ? "security_list" : "warn_mode",
                        context.getString(filterNotif ? R.string.protection : R.string.apps),
                        NotificationHelper.Priority.DEFAULT);

                notificationBuilder
                        .setSmallIcon(R.drawable.vector_campaign)
                        .setGroup("AccessAttempt")
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET);

                // The filter-list alert uses the fixed id 4, so each new hit replaces the previous
                // one. Warn mode uses uid + 10000, which deleteApp later cancels.
                int notificationId = packet.uid + 10000;
                if (filterNotif) {
                    notificationId = 4;
                    String message = String.format(
                            context.getString(isNewConnection ? R.string.filter_list_connection_new_desc : R.string.filter_list_connection_desc),
                            domain.replace("www.", ""),
                            appRule.getName());

                    notificationBuilder.setContentTitle(context.getString(R.string.secure_list));
                    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                    // The action broadcast is limited to this app's package.
                    Intent intent = new Intent("com.lanrorex.firewall.disable_filter");
                    intent.setPackage(context.getPackageName());
                    PendingIntent btnFilter;
                    // FLAG_IMMUTABLE exists only from API 23, so older versions fall back to
                    // FLAG_UPDATE_CURRENT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        btnFilter = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
                    else
                        btnFilter = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.addAction(0, context.getString(R.string.disable_filter_list), btnFilter);
                } else {
                    String message = String.format(
                            context.getString(isNewConnection ? R.string.new_internet_access : packet.allowed ? R.string.access_connected : R.string.access_attemp),
                            domain.replace("www.", ""));

                    notificationBuilder.setContentTitle(appRule.getName());
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                    Intent intent = new Intent("com.lanrorex.firewall.disable_warn_mode");
                    intent.setPackage(context.getPackageName());
                    // The uid and notification id travel with the broadcast, so the receiver knows
                    // which app and which notification it concerns.
                    intent.putExtra(Extra.EXTRA_UID.toString(), packet.uid);
                    intent.putExtra(Extra.EXTRA_NOTIFICATION.toString(), notificationId);
                    PendingIntent btnFilter;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        btnFilter = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
                    else
                        btnFilter = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.addAction(0, context.getString(R.string.disable_filter_list), btnFilter);
                }

                // The content intent opens ActivityLogs; warn mode adds the uid as a string, while
                // filter-list alerts add no uid.
                Intent intent = new Intent(context, ActivityLogs.class);
                if (!filterNotif)
                    intent.putExtra(Extra.EXTRA_UID.toString(), Integer.toString(packet.uid));
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    resultPendingIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    resultPendingIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);

                // The inbox style wraps the builder, so building it below yields the whole
                // notification with the extra lines.
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder);
                if (filterNotif) {
                    // Equality ignores newConnection, so remove followed by add(0) moves an
                    // existing uid and destination pair to the front instead of duplicating it. An
                    // eighth distinct entry pushes out the oldest.
                    DetectedFilterApp detectedFilterApp = new DetectedFilterApp(appRule.uid, domain.replace("www.", ""), isNewConnection);

                    detectedFilterApps.remove(detectedFilterApp);
                    detectedFilterApps.add(0, detectedFilterApp);

                    if (detectedFilterApps.size() > 7)
                        detectedFilterApps.remove(detectedFilterApps.size() - 1);

                    boolean nightMode = Utility.isNightMode(context);
                    for (DetectedFilterApp filterApp : detectedFilterApps) {
                        appRule = Database.getAppRule(context, filterApp.uid);
                        String message = String.format("%s -> %s", appRule.getName(), filterApp.destination);

                        // Every filter-list line is coloured red; in night mode the blocked suffix
                        // text is also added.
                        if (nightMode)
                            message += " " + context.getString(R.string.blocked_suffix);

                        SpannableString formattedMessageString = new SpannableString(message);
                        formattedMessageString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.accentRed)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inboxStyle.addLine(formattedMessageString);
                    }
                } else {
                    // Queries getAppLogs with the packet's uid, the start of today and 7, and
                    // shows one line per returned log.
                    List<AppLog> logs = databaseChooser.appLogDao().getAppLogs(packet.uid, Utility.DateUtility.startOfDay(System.currentTimeMillis()).getTime(), 7);
                    if (logs != null && !logs.isEmpty()) {
                        // The time pattern follows the device's 24-hour setting and the app's
                        // chosen locale.
                        SimpleDateFormat dateFormat = new SimpleDateFormat((DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a"), Language.getLocale(context));

                        boolean nightMode = Utility.isNightMode(context);
                        for (AppLog log : logs) {
                            String message = String.format("%s - %s", dateFormat.format(new Date(log.time)), log.destination.replace("www.", ""));

                            // Only disabled (blocked) log entries are coloured red, with the
                            // suffix added in night mode.
                            if (!log.enabled && nightMode)
                                message += " " + context.getString(R.string.blocked_suffix);

                            SpannableString formattedMessageString = new SpannableString(message);
                            if (!log.enabled)
                                formattedMessageString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.accentRed)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            inboxStyle.addLine(formattedMessageString);
                        }
                    }
                }

                // Posting needs the POST_NOTIFICATIONS permission; if it is not granted, or
                // posting throws, nothing is shown.
                if (notificationId > 0) {
                    try {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            NotificationManagerCompat.from(context).notify(notificationId, inboxStyle.build());
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    public String getFilterListId(Context context, String daddr, String address, boolean checkEnabled) {
        if (Settings.isSecurityListEnabled(context) || !checkEnabled) {
            ArrayList<String> ips = new ArrayList<>();

            if (daddr != null && !daddr.isEmpty()) {
                ips.add(daddr);
                if (daddr.toLowerCase().startsWith("www.")) ips.add(daddr.substring(4));
                else ips.add(String.format("www.%s", daddr));
            }

            if (address != null && !address.isEmpty()) ips.add(address);

            for (String ip : ips) {
                String result = getFilterListId(ip, checkEnabled);
                if (result != null) return result;
            }
        }

        return null;
    }

    /**
     * A user-list domain is deleted outright, while a domain owned by another list is whitelisted
     * instead, leaving that list's stored set unchanged. An unlisted domain is a no-op.
     */
    public void removeFromFilterList(String daddr) {
        if (daddr != null) {
            String listId = getFilterDomains().get(daddr);
            if (listId != null) {
                if (listId.equals("user_id")) {
                    getFilterDomains().remove(daddr);
                    if (getUserDomains().remove(daddr))
                        tinyDB.putHashSetString("user_id", getUserDomains());
                } else if (getWhiteList().add(daddr))
                    tinyDB.putHashSetString("whitelist_domains", getWhiteList());
            }
        }
    }

    /**
     * The user set is saved and filterDomains trimmed only if at least one of the given domains
     * was in the user set.
     */
    public void removeUserFilterList(Context context, final List<String> removedDomains) {
        if (getUserDomains().removeAll(removedDomains)) {
            tinyDB.putHashSetString("user_id", getUserDomains());
            getFilterDomains().keySet().removeAll(removedDomains);
        }
    }

    /**
     * The in-memory map changes at once, so lookups see the update before the asynchronous DAO
     * write finishes.
     */
    public void updateFilterList(Context context, final FilterList filter) {
        getFilterLists().put(filter.id, filter);
        final DatabaseChooser databaseChooser = DatabaseChooser.getDatabase(context);
        databaseChooser.getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                databaseChooser.filterDao().insertList(filter);
            }
        });
    }

    /**
     * Equality and hash use only uid and destination, so the same app and destination count as one
     * entry whatever its connection flag.
     */
    private static class DetectedFilterApp {
        private final int uid;
        private final String destination;
        private final boolean newConnection;

        private DetectedFilterApp(int uid, String destination, boolean newConnection) {
            this.uid = uid;
            this.destination = destination;
            this.newConnection = newConnection;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DetectedFilterApp that = (DetectedFilterApp) obj;
            return uid == that.uid && Objects.equals(destination, that.destination);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uid, destination);
        }
    }
}
