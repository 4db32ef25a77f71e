/*
 * Holds per-app network settings keyed by uid (wifi, mobile, roaming, notify, whitelist, logging)
 * and resolves the uid to package names through PackageManager. Uids 0, 1021 and 1051 have no real
 * packages, so they get fixed pseudo package names and their own factory methods. hasInternet
 * caches its answer until reset is called, and equality and hash use uid alone.
 */
package com.lanrorex.firewall.database.apprule;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanrorex.firewall.R;

import java.util.Arrays;
import java.util.Objects;

@SuppressWarnings("unused")
public class AppRule {
    public boolean expanded = false;

    public int uid;
    public String appName;
    public boolean system;
    public boolean log;

    public boolean wifi;
    public boolean mobile;
    public boolean roaming;
    public boolean notify;

    public boolean whitelist;

    /**
     * Defaults allow wifi and mobile but not roaming, and the name is the uid as text until a
     * caller replaces it.
     */
    public AppRule(int uid) {
        this.uid = uid;
        this.appName = String.valueOf(uid);
        this.system = false;
        this.log = true;

        this.wifi = true;
        this.mobile = true;
        this.roaming = false;
        this.notify = false;
        this.whitelist = false;
    }

    /**
     * The uid here must match the case in getPackages and the early return in hasInternet. Each
     * factory marks the rule as system and gives it a localized name.
     */
    public static AppRule GPSDaemon(Context context) {
        AppRule rule = new AppRule(1021);
        rule.appName = context.getString(R.string.title_gpsdaemon);
        rule.system = true;
        return rule;
    }
    public static AppRule Root(Context context) {
        AppRule rule = new AppRule(0);
        rule.appName = context.getString(R.string.title_root);
        rule.system = true;
        return rule;
    }
    public static AppRule PrivateDNS(Context context) {
        AppRule rule = new AppRule(1051);
        rule.appName = context.getString(R.string.title_private_dns);
        rule.system = true;
        return rule;
    }

    /**
     * -1 means not yet checked, 0 means no internet and 1 means internet.
     */
    private int cache_internet = -1;

    /**
     * The three pseudo uids always count as having internet. For other uids, each package sharing
     * the uid is checked, and the first whose INTERNET request has the GRANTED bit set returns
     * true. The index found in requestedPermissions is used in requestedPermissionsFlags because
     * the two arrays run in parallel. A lookup exception skips that package, and if none qualifies
     * the cache is set to 0.
     */
    public boolean hasInternet(Context context) {
        if (cache_internet == -1) {
            if (uid == 0 || uid == 1021 || uid == 1051) {
                cache_internet = 1;
                return true;
            }
            String[] packages = getPackages(context);
            if (packages.length > 0) {
                PackageManager pm = context.getPackageManager();
                for (String app : packages) {
                    try {
                        PackageInfo info = pm.getPackageInfo(app, PackageManager.GET_PERMISSIONS);
                        String[] perms = info.requestedPermissions;
                        if (perms != null && Arrays.asList(perms).contains(Manifest.permission.INTERNET)) {
                            int index = Arrays.asList(perms).indexOf(Manifest.permission.INTERNET);
                            if ((info.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                                cache_internet = 1;
                                return true;
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
            cache_internet = 0;
        }
        return cache_internet == 1;
    }

    /**
     * Forcing cache_internet back to -1 makes the next hasInternet call query PackageManager
     * again.
     */
    public void reset() {
        this.expanded = false;
        this.cache_internet = -1;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when getPackages returns an empty array.
     */
    public String getPackage(Context context) {
        return getPackages(context)[0];
    }

    /**
     * Returns an empty array, never null, when PackageManager knows no package for the uid.
     */
    public String[] getPackages(Context context) {
        switch (uid) {
            case 0:
                return new String[] {"android.root"};
            case 1021:
                return new String[] {"android.gps"};
            case 1051:
                return new String[] {"android.dns.private"};
            default:
                String[] packages = context.getPackageManager().getPackagesForUid(uid);
                if (packages != null)
                    return packages;
                break;
        }
        return new String[0];
    }

    /**
     * Only the first package is checked, and any failure, including an empty package array, gives
     * 0.
     */
    public long getLastUpdate(Context context) {
        try {
            String[] packages = getPackages(context);
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(packages[0], 0);
            return packageInfo.lastUpdateTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getName() {
        return appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppRule appRule = (AppRule) o;
        return uid == appRule.uid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }
}
