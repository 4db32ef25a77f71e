/*
 * Stateless helpers grouped by topic: view sizes and animations, permissions and device state,
 * address checks, dates, cache removal, package queries and one shared toast. The nested classes
 * only group static methods. ToastUtility alone holds state, the last toast it made, so each new
 * message cancels the previous one. Several helpers that ask the system catch its exceptions and
 * fall back to false, zero or a given default.
 */
package com.lanrorex.firewall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers shared by the screens, the database and the service.
 */
public class Utility {

    public static int dpToInt(Context context, int dp) {
        // Rounds to the nearest pixel: at a density of 2.75, 10 dp gives 27.5, rounded to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the margins of a view whose layout parameters support them; others are left alone.
     */
    public static void setMargin(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Setting the params back requests a new layout, so the new margins take effect.
            view.setLayoutParams(params);
        }
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty())
            return text;
        // Only the first character is uppercased, using the device locale; e.g. "firewall" gives
        // "Firewall" and the rest stays as it was.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Splits a set into sets of at most size elements.
     */
    public static <T> List<Set<T>> chunkArray(Set<T> set, int size) {
        List<Set<T>> chunks = new ArrayList<>();
        Set<T> chunk = new HashSet<>();
        // A chunk is closed as soon as it reaches size, and the remainder becomes a last, smaller
        // chunk; e.g. 7 items with size 3 give chunks of 3, 3 and 1. Which items land together
        // follows the set's iteration order.
        for (T item : set) {
            chunk.add(item);
            if (chunk.size() == size) {
                chunks.add(chunk);
                chunk = new HashSet<>();
            }
        }
        if (!chunk.isEmpty())
            chunks.add(chunk);
        return chunks;
    }

    public static void colorNavigationBar(Activity activity, int colorRes) {
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when a VPN interface (tun / ppp / ipsec) is up on the device.
     */
    public static boolean isAVpnActive() {
        try {
            // Names are matched by prefix, so tun0 counts and wlan0 does not; the interface must
            // also be up. Any failure while listing interfaces ends in false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp") || name.startsWith("ipsec")))
                    return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Before Android 6 there are no battery optimizations to be exempt from, so the app counts
        // as ignoring them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, so the other mode bits don't matter.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True for loopback, link-local, site-local (10/8, 172.16/12, 192.168/16), unique-local IPv6
     * and the unspecified address. Only address literals are looked at; a host name is not
     * resolved and is not private.
     */
    public static boolean isPrivateIPAddress(String address) {
        if (address == null || address.isEmpty() || !address.matches("[0-9a-fA-F:.]+") || !(address.contains(":") || address.matches("\\d{1,3}(\\.\\d{1,3}){3}")))
            return false;
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            byte[] bytes = inetAddress.getAddress();
            return inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()
                    || inetAddress.isLinkLocalAddress() || inetAddress.isSiteLocalAddress()
                    || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Recreates the activity without an animation, so a new language or theme applies.
     */
    public static void restartActivity(Activity activity) {
        // The intent is read before finish so that the same screen starts again with its extras;
        // the two overridePendingTransition calls suppress the closing and opening animations.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static class AnimUtility {

        public static void show(View view, int duration) {
            // A cancelled animation does not run its end action, so a hide still in progress can't
            // set the view invisible after this show.
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);
            // Starting from fully transparent makes the fade run its whole range, even when the
            // view was already visible.
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(duration).start();
        }

        /**
         * Fades the view out; gone leaves it GONE instead of INVISIBLE at the end.
         */
        public static void hide(final View view, int duration, final boolean gone) {
            view.animate().cancel();
            view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Runs only when the fade completes; a later show or hide cancels the
                    // animation first, so this end action is skipped.
                    view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                }
            }).start();
        }

        /**
         * Cross-fades from the image's current drawable to the new one.
         */
        public static void transitionImageDrawable(ImageView imageView, Drawable drawable) {
            Drawable current = imageView.getDrawable();
            if (current == null) {
                imageView.setImageDrawable(drawable);
                return;
            }
            // When a cross-fade is still showing, its target layer becomes the new start, so
            // transitions don't nest inside one another.
            if (current instanceof TransitionDrawable)
                current = ((TransitionDrawable) current).getDrawable(1);
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, drawable});
            // With cross-fade the first layer fades out as the second fades in, so transparent
            // areas don't show both images at once.
            transition.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transition);
            transition.startTransition(300);
        }
    }

    public static class DateUtility {

        /**
         * The start (00:00:00.000) of the day that holds the given time.
         */
        public static Date startOfDay(long time) {
            // Uses the device's default time zone, so the same instant can fall on different days
            // on different devices.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        public static long addToDate(long time, int days) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // Calendar.DATE moves by calendar days, so across a daylight-saving change the result
            // can differ from adding 24 hours per day.
            calendar.add(Calendar.DATE, days);
            return calendar.getTimeInMillis();
        }

        /**
         * Now, moved back by the given number of days.
         */
        public static Date dateFromToday(int days) {
            // Keeps the current time of day; e.g. dateFromToday(7) gives this moment seven days
            // ago, not the start of that day.
            return new Date(addToDate(System.currentTimeMillis(), -days));
        }

        public static long installDate(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // 0 stands for the epoch when the package can't be found.
                return 0L;
            }
        }
    }

    public static class FileUtils {

        public static void deleteCache(Context context) {
            try {
                deleteDir(context.getCacheDir());
            } catch (Exception ignored) {
            }
        }

        private static boolean deleteDir(File dir) {
            // Depth-first: children are removed before their directory, since only an empty
            // directory can be deleted. The first failure stops the walk and returns false,
            // leaving the remaining entries in place.
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null)
                    for (String child : children)
                        if (!deleteDir(new File(dir, child)))
                            return false;
                return dir.delete();
            }
            // A plain file is deleted directly; null or a path that doesn't exist gives false.
            return dir != null && dir.isFile() && dir.delete();
        }
    }

    public static class IpUtils {

        /**
         * The dotted IPv4 address as a big-endian int.
         */
        public static int ipv4ToInt(String address) {
            String[] parts = address.split("\\.");
            int ip = 0;
            for (String part : parts)
                ip = (ip << 8) | (Integer.parseInt(part) & 0xff);
            return ip;
        }
    }

    public static class PackageUtils {

        private static final String[] PATCHER_PACKAGES = {
                "com.chelpus.lackypatch",
                "com.dimonvideo.luckypatcher",
                "com.forpda.lp",
                "com.android.vending.billing.InAppBillingService.LUCK"
        };

        @SuppressWarnings("deprecation")
        public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
            return context.getPackageManager().getInstalledApplications(flags);
        }

        public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo applicationInfo) {
            // FLAG_UPDATED_SYSTEM_APP covers preinstalled apps the user has updated; either flag
            // marks the app as system.
            return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        }

        /**
         * True when an in-app purchase patcher is installed.
         */
        public static boolean hasLuckyPatcher(Context context) {
            PackageManager packageManager = context.getPackageManager();
            // Returns at the first package found; NameNotFoundException means that package is
            // absent, and the loop moves on to the next.
            for (String packageName : PATCHER_PACKAGES) {
                try {
                    packageManager.getApplicationInfo(packageName, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        public static boolean isGoogleInstaller(Context context) {
            try {
                // Compares the installer with the Play Store package; an unknown installer (null)
                // gives false.
                return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            } catch (Throwable e) {
                return false;
            }
        }

        /**
         * The label of the first package that runs under the uid, else the fallback.
         */
        public static String getApplicationName(Context context, int uid, String fallback) {
            PackageManager packageManager = context.getPackageManager();
            // Several packages can share one uid, and only the first one's label is used.
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                try {
                    return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packages[0], 0)).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return fallback;
        }
    }

    public static class ToastUtility {

        /**
         * The last toast made, kept so that the next one can cancel it.
         */
        private static Toast toast;

        public static Toast create(Context context, String text) {
            clear();
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            return toast;
        }

        public static void show(Context context, String text) {
            show(context, text, true);
        }

        /**
         * A short toast, or a long one when shortDuration is false. It replaces the one shown
         * before.
         */
        public static void show(Context context, String text, boolean shortDuration) {
            Toast t = create(context, text);
            // Set after create because create always asks makeText for a short toast.
            t.setDuration(shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            t.show();
        }

        public static void clear() {
            // Cancels any toast still showing and drops the reference; when none was made, there
            // is nothing to cancel.
            if (toast != null)
                toast.cancel();
            toast = null;
        }
    }
}
