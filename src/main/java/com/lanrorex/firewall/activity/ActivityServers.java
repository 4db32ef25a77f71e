/*
 * Lists a fixed set of public DNS resolvers, lets the user pick one, and runs a ping-based speed
 * test across all of them. onCreate builds the DNSItem rows and hands them to ServersAdapter,
 * which sorts them by name, binds each row and drives a PingController. The adapter is the
 * controller's listener: update redraws one row, and done re-sorts rows by measured time and calls
 * back to the activity to hide its stop button. A sliding panel holds the packet-count picker and
 * the start button, and the seek bar position is an index into amountPackets. Choosing a resolver
 * stores it, sets reloadService and finishes the activity, so onPause reloads the blocking service
 * exactly once.
 */
package com.lanrorex.firewall.activity;

import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Features.AdBlocking;
import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Features.ParentalControl;
import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Features.Privacy;
import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Features.Security;
import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Features.Uncensored;
import static com.lanrorex.firewall.activity.ActivityServers.DNSItem.Service.Public;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.Listener;
import com.lanrorex.firewall.utility.ping.PingController;
import com.lanrorex.firewall.utility.view.MainButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class ActivityServers extends CheckActivity implements Listener.ServersAdapterListener {
    /**
     * Packet counts offered for a speed test; the seek bar position and the p5..p60 shortcut
     * buttons are indexes into this array, so position 3 means 35 packets.
     */
    public static final Integer[] amountPackets = new Integer[]{
            5,
            15,
            25,
            35,
            45,
            60
    };
    private ServersAdapter mAdapter;
    private MainButton mScan;
    private MainButton mScanSlider;
    private RecyclerView recyclerView;
    private TextView sliderTitle;
    private RelativeLayout sliderContent;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * Set by reload after the user picks a server; onPause consumes it so the service is reloaded
     * once, after the activity has finished.
     */
    private boolean reloadService = false;
    /**
     * Only assigned here, so every test runs with showAvg false and rows show their minimum time
     * rather than the average.
     */
    private boolean averageScan = false;

    private void initScan() {
        mScan = findViewById(R.id.mScan);
        mScan.setText(getString(R.string.stop));
        mScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only while a test is running; the button is disabled right away so repeated
                // taps cannot send a second cancel, and updateButton enables it again once the
                // adapter reports done.
                if (mScan.isEnabled() && mAdapter != null && mAdapter.isScanning()) {
                    mScan.setEnabled(false);
                    mScan.setText(String.format("%s...", getString(R.string.stopping)));
                    mAdapter.setSpeedTest(false, averageScan, "");
                }
            }
        });
        // The stop button stays hidden until a test is started from the panel.
        Utility.AnimUtility.hide(mScan, 0, false);
        mScanSlider = findViewById(R.id.mScanSlider);
        mScanSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSubscription) {
                    if (mAdapter != null) {
                        // The packet count is read through Settings at tap time, so it reflects
                        // the latest seek bar choice; the panel is collapsed and the stop button
                        // shown so the list stays visible during the test.
                        mAdapter.setSpeedTest(true, averageScan, String.valueOf(Settings.getPackets(ActivityServers.this)));
                        mScan.setText(getString(R.string.stop));
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        Utility.AnimUtility.show(mScan, 200);
                    }
                } else {
                    // Users without a subscription are sent to the purchase screen instead of
                    // starting a test.
                    startActivity(true, new Intent(ActivityServers.this, ActivityInApp.class));
                }
            }
        });
        AppCompatSeekBar seekBarAutoProtection = findViewById(R.id.seekBarAutoProtection);
        int seek_amount = Settings.getPackets(this);
        // Converts the stored count back into its array position, for example 25 becomes position
        // 2; a count missing from amountPackets has no position in the array.
        seekBarAutoProtection.setProgress(Arrays.asList(amountPackets).indexOf(seek_amount));
        mScanSlider.setText(String.format(getString(R.string.speedtest_duration), String.valueOf(seek_amount)));
        seekBarAutoProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the value, not the position: dragging to position 4 saves 45 and relabels
                // the start button with 45.
                tinyDB.putInt("dns_amount_packets", amountPackets[progress]);
                mScanSlider.setText(String.format(getString(R.string.speedtest_duration), String.valueOf(amountPackets[progress])));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.p5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each shortcut only moves the seek bar; saving the value and updating the label
                // happen in onProgressChanged.
                seekBarAutoProtection.setProgress(0);
            }
        });
        findViewById(R.id.p15).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarAutoProtection.setProgress(1);
            }
        });
        findViewById(R.id.p25).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarAutoProtection.setProgress(2);
            }
        });
        findViewById(R.id.p35).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarAutoProtection.setProgress(3);
            }
        });
        findViewById(R.id.p45).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarAutoProtection.setProgress(4);
            }
        });
        findViewById(R.id.p60).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBarAutoProtection.setProgress(5);
            }
        });
    }

    private void initSlider() {
        sliderTitle = findViewById(R.id.sliderTitle);
        sliderContent = findViewById(R.id.sliderContent);
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // On collapse every panel child is hidden, so the next expansion shows only the
                // section that the opener makes visible, such as speedArea in startSpeedTest.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    for (int i = 0; i < sliderContent.getChildCount(); i++) {
                        sliderContent.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });
        // A tap on the blank area above the panel closes it, like the back key.
        findViewById(R.id.sliderBlank).setOnClickListener(view -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
    }

    private void startSpeedTest() {
        if (hasSubscription) {
            // Opens the panel only when no test is running, since a running test is controlled
            // from the stop button instead.
            if (mAdapter != null && !mAdapter.isScanning()) {
                findViewById(R.id.speedArea).setVisibility(View.VISIBLE);
                sliderTitle.setText(R.string.speedtest);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        } else {
            startActivity(true, new Intent(this, ActivityInApp.class));
        }
    }

    public void onBackPressed() {

        // The first back press closes an open or dragged panel, and only a press while it is
        // collapsed leaves the screen.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        findViewById(R.id.mBack).setOnClickListener((v) -> finish());

        findViewById(R.id.mSpeed).setOnClickListener(view -> startSpeedTest());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        // No item animator, so the frequent notifyItemChanged calls during a test redraw rows
        // without fade animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);

        // Ids here are not contiguous; they only need to be unique, because DNSItem equality,
        // hashing and the saved-server check all compare ids.
        ArrayList<DNSItem> items = new ArrayList<>();

        // Creation order does not matter, because the adapter sorts this list by name.
        items.add(new DNSItem(0, Public, "Cloudflare", getString(R.string.cloudfare_desc), new DNSItem.Features[]{Privacy}, "1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001"));

        items.add(new DNSItem(1, Public, "Google Public DNS", getString(R.string.google_desc), new DNSItem.Features[]{}, "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844"));
        items.add(new DNSItem(2, Public, "AdGuard DNS", getString(R.string.adguard_desc), new DNSItem.Features[]{Privacy, AdBlocking}, "94.140.14.14", "94.140.15.15", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff"));
        items.add(new DNSItem(3, Public, "AdGuard DNS + Family Protection", getString(R.string.adguard_desc), new DNSItem.Features[]{Privacy, AdBlocking, ParentalControl}, "94.140.14.15", "94.140.15.16", "2a10:50c0::bad1:ff", "2a10:50c0::bad2:ff"));
        items.add(new DNSItem(4, Public, "Quad9", getString(R.string.quad9_desc), new DNSItem.Features[]{Privacy, Security}, "9.9.9.9", "149.112.112.112", "2620:fe::fe", "2620:fe::9"));

        items.add(new DNSItem(5, Public, "CleanBrowsing", getString(R.string.cleanbrowsing_desc), new DNSItem.Features[]{Security}, "185.228.168.9", "185.228.169.9", "2a0d:2a00:1::2", "2a0d:2a00:2::2"));
        items.add(new DNSItem(6, Public, "CleanBrowsing + Family Protection", getString(R.string.cleanbrowsing_desc), new DNSItem.Features[]{ParentalControl, Security}, "185.228.168.10", "185.228.169.11", "2a0d:2a00:1::1", "2a0d:2a00:2::1"));

        items.add(new DNSItem(7, Public, "OpenDNS", getString(R.string.opendns_desc), new DNSItem.Features[]{Security}, "208.67.222.222", "208.67.220.220", "2620:119:35::35", "2620:119:53::53"));

        // The two-address constructor marks a row as IPv4 only, so its IPv6 area is hidden when
        // the row is bound.
        items.add(new DNSItem(8, Public, "Yandex.DNS", getString(R.string.yandex_dns_desc), new DNSItem.Features[]{Security}, "77.88.8.88", "77.88.8.2"));
        items.add(new DNSItem(9, Public, "Yandex.DNS + Family Protection", getString(R.string.yandex_dns_desc), new DNSItem.Features[]{ParentalControl, Security}, "77.88.8.7", "77.88.8.3"));

        items.add(new DNSItem(12, Public, "UncensoredDNS", getString(R.string.uncensoreddns_desc), new DNSItem.Features[]{Privacy, Uncensored}, "91.239.100.100", "89.233.43.71", "2001:67c:28a4::", "2a01:3a0:53:53::"));

        items.add(new DNSItem(13, Public, "AlternateDNS", getString(R.string.alternate_desc), new DNSItem.Features[]{AdBlocking}, "76.76.19.19", "76.223.122.150", "2602:fcbc::ad", "2602:fcbc:2::ad"));

        // An empty description hides the row's description area in onBindViewHolder.
        items.add(new DNSItem(14, Public, "Digital Society Switzerland", "", new DNSItem.Features[]{Privacy, Uncensored}, "185.95.218.42", "185.95.218.43", "2a05:fc84::42", "2a05:fc84::43"));

        items.add(new DNSItem(15, Public, "dnsforge", getString(R.string.dnsforge_desc), new DNSItem.Features[]{Privacy, AdBlocking, Uncensored}, "176.9.93.198", "176.9.1.117", "2a01:4f8:151:34aa::198", "2a01:4f8:141:316d::117"));

        items.add(new DNSItem(17, Public, "DNS.WATCH", "", new DNSItem.Features[]{Privacy, Uncensored}, "84.200.69.80", "84.200.70.40", "2001:1608:10:25::1c04:b12f", "2001:1608:10:25::9249:d69b"));

        items.add(new DNSItem(20, Public, "Freenom World DNS", getString(R.string.freenom_world_dns_desc), new DNSItem.Features[]{Privacy}, "80.80.80.80", "80.80.81.81"));

        items.add(new DNSItem(22, Public, "Comodo Secure DNS", getString(R.string.comodo_dns_desc), new DNSItem.Features[]{}, "8.26.56.26", "8.20.247.20"));

        mAdapter = new ServersAdapter(this, items, this);
        recyclerView.setAdapter(mAdapter);

        // The panel is set up before initScan, whose start button collapses it.
        initSlider();
        initScan();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Marks the adapter as shutting down and stops pings, so a test that ends after exit
            // shows no sorted toast.
            mAdapter.cleanup();
        }
    }

    protected void onPause() {
        super.onPause();
        Utility.ToastUtility.clear();
        if (reloadService) {
            reloadService = false;
            // Runs in onPause rather than in reload itself, so the service restarts only after
            // finish has begun tearing down this screen.
            BlackHoleService.reload("DNS Server Changed", this);
        }
    }

    @Override
    public void reload() {
        // Called by the adapter when a server is picked; the reload itself waits for onPause.
        reloadService = true;
        finish();
    }

    @Override
    public void updateButton() {
        // Called from the adapter's done: the stop button is hidden and re-enabled, ready for the
        // next test.
        mScan.setVisibility(View.GONE);
        mScan.setEnabled(true);
    }

    /**
     * One resolver row, with up to two IPv4 and two IPv6 addresses plus mutable test results and
     * UI flags that the adapter reads while binding.
     */
    public static class DNSItem {
        /**
         * Sentinel for "no measurement yet": min, avg and max start at this value and return to it
         * on resetTime, and hasError and the bound time text both test for it.
         */
        public static final double default_time = 10000;
        /**
         * showAvg picks which time getTime reports; expanded and speedTest are view state owned by
         * the adapter.
         */
        public boolean showAvg = true, expanded = false, speedTest = false;
        private final long id;
        private final String name, dns1_4, dns2_4, dns1_6, dns2_6, desc;
        private final Service type;
        private boolean ipv6;
        private Features[] features;

        /**
         * 0 means no error; -1 is shown as timed out and any other non-zero value as a generic
         * error.
         */
        private int error = 0;
        private double min = default_time;
        private double avg = default_time;
        private double max = default_time;

        public DNSItem(long id, Service type, String name, String desc, Features[] features, String dns1_4, String dns2_4) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.features = features;
            this.dns1_4 = dns1_4;
            this.dns1_6 = "";
            this.dns2_4 = dns2_4;
            this.dns2_6 = "";
            this.ipv6 = false;
        }

        /**
         * Marks the row as having IPv6 addresses, which shows its IPv6 area when bound.
         */
        public DNSItem(long id, Service type, String name, String desc, Features[] features, String dns1_4, String dns2_4, String dns1_6, String dns2_6) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.features = features;
            this.dns1_4 = dns1_4;
            this.dns1_6 = dns1_6;
            this.dns2_4 = dns2_4;
            this.dns2_6 = dns2_6;
            this.ipv6 = true;
        }

        public enum Service {
            Public,
            Custom
        }

        public enum Features {
            AdBlocking,
            Privacy,
            Security,
            Uncensored,
            ParentalControl,
            GamblingDrugsAlc
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DNSItem item = (DNSItem) o;
            // Identity is the id alone, so two rows with the same id but different names or
            // addresses count as equal.
            return id == item.id;
        }

        public double getAvg() {
            return avg;
        }

        public void setAvg(double avg) {
            this.avg = avg;
        }

        public ArrayList<String> getDNS() {
            return getDNS(true);
        }

        /**
         * Addresses come back in a fixed order: primary and secondary IPv4, then primary and
         * secondary IPv6 when the argument is true. Empty or null entries are skipped, so a
         * four-address row gives 2 entries with false and 4 with true, and an IPv4-only row gives
         * 2 either way.
         */
        public ArrayList<String> getDNS(boolean ipv6) {
            ArrayList<String> dns = new ArrayList<>();
            // ipv4
            if (dns1_4 != null && !dns1_4.isEmpty()) {
                dns.add(dns1_4);
            }
            if (dns2_4 != null && !dns2_4.isEmpty()) {
                dns.add(dns2_4);
            }
            // ipv6
            if (ipv6) {
                if (dns1_6 != null && !dns1_6.isEmpty()) {
                    dns.add(dns1_6);
                }
                if (dns2_6 != null && !dns2_6.isEmpty()) {
                    dns.add(dns2_6);
                }
            }
            return dns;
        }

        public String getDesc() {
            return desc;
        }

        public String getDns1_4() {
            return dns1_4;
        }

        public String getDns1_6() {
            return dns1_6;
        }

        public String getDns2_4() {
            return dns2_4;
        }

        public String getDns2_6() {
            return dns2_6;
        }

        /**
         * Meaningful only when hasError is true; -1 maps to the timed out text and every other
         * value to the generic error text.
         */
        public String getError(Context c) {
            if (error != -1) {
                return c.getString(R.string.error);
            } else {
                return c.getString(R.string.timed_out);
            }
        }

        public Features[] getFeatures() {
            // Replaces a null array with an empty one, so callers can read length and iterate
            // without a null check.
            if (features == null) {
                features = new Features[0];
            }
            return features;
        }

        public double getMax() {
            return max;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public void setMin(double min) {
            this.min = min;
        }

        public String getName() {
            return name;
        }

        /**
         * The value shown and used for sorting: the average when showAvg is set, otherwise the
         * minimum.
         */
        public double getTime() {
            if (showAvg) {
                return avg;
            }
            return min;
        }

        public Service getType() {
            return type;
        }

        public boolean hasError() {
            // A row is in error only if it still has the sentinel time; once a time is measured
            // the error code is ignored. Example: error -1 with min still 10000 is reported as
            // timed out.
            return getTime() == default_time && error != 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        public boolean isIpv6() {
            return ipv6;
        }

        /**
         * Clears earlier results before a new test, so rows without a new result show as pending
         * instead of an old time.
         */
        public void resetTime() {
            this.min = default_time;
            this.avg = default_time;
            this.max = default_time;
            this.error = 0;
        }

        public void setError(int error) {
            this.error = error;
        }
    }

    /**
     * Binds DNSItem rows, keeps at most one row expanded, stores the chosen server and runs speed
     * tests through PingController, whose listener it implements.
     */
    public static class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, PingController.TerminalListener {
        private final Listener.ServersAdapterListener listener;
        private final TinyDB tinyDB;
        private final LayoutInflater mInflater;
        private final Context context;
        private DNSItem lastExpandedItem;
        /**
         * items is the full list; after the first filter pass filteredItems refers to the same
         * list object, because performFiltering returns items itself.
         */
        private ArrayList<DNSItem> items, filteredItems;
        /**
         * The server that is currently stored; its row gets the checked radio button by id
         * equality.
         */
        private DNSItem savedDNS = null;
        private PingController pingController;
        private RecyclerView recyclerView;
        private RecyclerView.SmoothScroller smoothScroller;
        private boolean cleanUp = false; // used to prevent showing a toast on exit
        private String searchString = "";
        private final int dp90;
        private final int dp15;
        private final int dp10;

        public ServersAdapter(Context context, ArrayList<DNSItem> items, Listener.ServersAdapterListener listener) {
            // Sorts the caller's list in place by name, ignoring case, so the activity's list is
            // reordered as well.
            Collections.sort(items, new Comparator<DNSItem>() {
                public int compare(DNSItem o1, DNSItem o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
            this.context = context;
            tinyDB = new TinyDB(this.context);
            this.mInflater = LayoutInflater.from(this.context);
            this.items = items;
            filteredItems = new ArrayList<>(items);
            this.listener = listener;
            savedDNS = Settings.getPrivateDNS(context);
            dp90 = Utility.dpToInt(context, 90);
            dp15 = Utility.dpToInt(context, 15);
            dp10 = Utility.dpToInt(context, 10);
            // Filter runs on a worker thread and publishes on the main thread, so this takes
            // effect after the constructor returns; until then filteredItems is the copy made
            // above.
            getFilter().filter("");
        }

        /**
         * Rebuilds the feature rows for one card: every child except the first is removed, then
         * one inflated row per feature is added in alphabetical order of enum name, so Privacy,
         * AdBlocking, ParentalControl is shown as AdBlocking, ParentalControl, Privacy.
         */
        private void createTags(LinearLayout layout, DNSItem.Features[] features) {
            View view = layout.getChildAt(0);
            layout.removeAllViews();
            layout.addView(view, 0);

            ArrayList<DNSItem.Features> items = new ArrayList<>(Arrays.asList(features));
            Collections.sort(items, new Comparator<DNSItem.Features>() {
                public int compare(DNSItem.Features o1, DNSItem.Features o2) {
                    return o1.toString().compareToIgnoreCase(o2.toString());
                }
            });
            for (DNSItem.Features feature : items) {
                try {
                    // A row that fails to inflate or fill is skipped by the catch below, and the
                    // remaining features are still added.
                    view = mInflater.inflate(R.layout.fragment_dns_item, null);
                    ImageView icon = view.findViewById(R.id.icon);
                    TextView desc = view.findViewById(R.id.desc);
                    switch (feature) {
                        case AdBlocking:
                            icon.setImageResource(R.drawable.vector_ad);
                            desc.setText(R.string.block_ads_trackers);
                            break;
                        case Privacy:
                            icon.setImageResource(R.drawable.vector_privacy);
                            desc.setText(R.string.block_privacy);
                            break;
                        case Security:
                            icon.setImageResource(R.drawable.vector_security);
                            desc.setText(R.string.block_security);
                            break;
                        case Uncensored:
                            icon.setImageResource(R.drawable.vector_world);
                            desc.setText(R.string.block_uncensored);
                            break;
                        case ParentalControl:
                            icon.setImageResource(R.drawable.vector_parental);
                            desc.setText(R.string.block_parental);
                            break;
                        case GamblingDrugsAlc:
                            icon.setImageResource(R.drawable.vector_other);
                            desc.setText(R.string.block_others);
                            break;
                    }
                    layout.addView(view);
                } catch (Throwable ignored) {
                }
            }
        }

        public void add(DNSItem item) {
            // New servers go at the top of items; refiltering with an empty string publishes the
            // list without re-sorting it.
            items.add(0, item);
            getFilter().filter("");
        }

        public void cleanup() {
            cleanUp = true;
            if (pingController != null) {
                pingController.cancel();
            }
        }

        /**
         * Pass update false to clear only the flag, for example when another row's redraw is about
         * to follow.
         */
        public void collapse(boolean update) {
            if (lastExpandedItem != null) {
                lastExpandedItem.expanded = false;
                if (update) {
                    notifyItemChanged(filteredItems.indexOf(lastExpandedItem));
                }
            }
        }

        public DNSItem contains(String dns) {
            // Searches the full list with IPv6 included and returns the first row holding the
            // address, or null when none does.
            for (DNSItem item : items) {
                if (item.getDNS().contains(dns)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public void done() {
            // The sort_avg command orders rows by time, fastest first; rows still at the 10000
            // sentinel sink to the bottom, and equal times keep their order because
            // Collections.sort is stable.
            getFilter().filter("sort_avg");
            if (listener != null) {
                listener.updateButton();
            }
        }

        /**
         * Tapping the open row closes it; tapping another closes the previous one first, so at
         * most one row is expanded at a time.
         */
        public void expand(DNSItem item, final int position) {
            if (item.expanded) {
                collapse(true);
            } else {
                collapse(true);
                lastExpandedItem = item;
                item.expanded = true;
                notifyItemChanged(position);
                try {
                    if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                        // Delayed by 20 ms so the expanded row is laid out before scrolling; the
                        // target is the row above, snapped to the top, so the previous row stays
                        // visible above it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                smoothScroller.setTargetPosition(position == 0 ? 0 : position - 1);
                                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            }
                        }, 20);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public Filter getFilter() {
            // The query string is a command rather than search text: sort_avg sorts items by
            // getTime in place, and any other value publishes items unchanged.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSeq) {
                    String filter = charSeq.toString();
                    if (filter.equals("sort_avg")) {
                        Collections.sort(items, new Comparator<DNSItem>() {
                            public int compare(DNSItem o1, DNSItem o2) {
                                return Double.compare(o1.getTime(), o2.getTime());
                            }
                        });
                    }
                    FilterResults filterResults = new Filter.FilterResults();
                    filterResults.values = items;
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence filter, FilterResults results) {
                    filteredItems = (ArrayList<DNSItem>) results.values;
                    notifyDataSetChanged();
                    // The sorted toast appears only after a sort command, and never once cleanup
                    // has run.
                    if (filter.toString().equals("sort_avg") && !cleanUp) {
                        Utility.ToastUtility.show(context, context.getString(R.string.servers_sorted));
                    }
                }
            };
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        public DNSItem getServer(int position) {
            return filteredItems.get(position);
        }

        public boolean isScanning() {
            // Before the first test there is no controller, which counts as not scanning.
            if (pingController == null) {
                return false;
            }
            return pingController.isRunning();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
            super.onAttachedToRecyclerView(rv);
            recyclerView = rv;
            // Snaps the target row to the top of the list; 60 ms per inch of scroll, expressed per
            // pixel by dividing by the screen density.
            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return 60f / displayMetrics.densityDpi;
                }
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ServersViewHolder viewHolder = (ServersViewHolder) holder;
            final DNSItem item = getServer(position);
            // The arrow forwards its tap to the header, so both toggle the row in the same way.
            viewHolder.collapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.header.performClick();
                }
            });
            String titleString = item.getName();
            SpannableString spannableString = new SpannableString(titleString);
            // Colors the first match of searchString in the title; the match is found in the
            // lower-cased title, so searchString has to be lower case to match.
            if (!searchString.isEmpty()) {
                if (titleString.toLowerCase().contains(searchString)) {
                    int startIndex = titleString.toLowerCase().indexOf(searchString);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), startIndex, (startIndex + searchString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.title.setText(spannableString);
            if (item.hasError()) {
                viewHolder.time.setText(item.getError(context));
                // For rows in error the spinner follows that row's own speedTest flag; other rows
                // follow whether any test is running.
                viewHolder.progress.setVisibility(item.speedTest ? View.VISIBLE : View.INVISIBLE);
                viewHolder.radioButton.setVisibility(item.speedTest ? View.INVISIBLE : View.VISIBLE);
            } else {
                // Sentinel time during a test shows pending, sentinel without a test shows
                // nothing, otherwise the time is rounded to whole milliseconds, so 23.6 becomes 24
                // ms.
                viewHolder.time.setText(item.getTime() == DNSItem.default_time ? (item.speedTest ? String.format("%s...", context.getString(R.string.pending)) : "") : String.format(Locale.getDefault(), "%.0f ms", item.getTime()));
                viewHolder.progress.setVisibility(isScanning() ? View.VISIBLE : View.INVISIBLE);
                viewHolder.radioButton.setVisibility(isScanning() ? View.INVISIBLE : View.VISIBLE);
            }
            viewHolder.radioButton.setChecked(item.equals(savedDNS));
            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savedDNS = item;
                    // Stores the chosen row and redraws every row so the check moves from the old
                    // server to the new one; listener.reload then finishes the activity.
                    tinyDB.putObject("user_dns_new", item);
                    notifyItemRangeChanged(0, getItemCount());
                    Utility.ToastUtility.show(context, String.format(context.getString(R.string.new_dns), item.getName()), false);
                    if (listener != null) {
                        listener.reload();
                    }
                }
            });
            viewHolder.desc.setText(item.getDesc());
            viewHolder.areaDesc.setVisibility(item.getDesc().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.body.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
            viewHolder.collapse.setRotation(item.expanded ? 180 : 0);
            viewHolder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time; it stays correct because every reorder
                    // goes through notifyDataSetChanged, which rebinds all rows.
                    expand(item, position);
                }
            });
            createTags(viewHolder.areaFeatures, item.getFeatures());
            viewHolder.areaFeatures.setVisibility(item.getFeatures().length == 0 ? View.GONE : View.VISIBLE);

            viewHolder.ipv4_dns1.setText(item.dns1_4);
            viewHolder.ipv4_dns2.setText(item.dns2_4);
            viewHolder.ipv4_dns2.setVisibility(item.dns2_4.isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.ipv6_dns1.setText(item.dns1_6);
            viewHolder.ipv6_dns2.setText(item.dns2_6);
            viewHolder.areaIPv6.setVisibility(item.isIpv6() ? View.VISIBLE : View.GONE);
            viewHolder.divider.setVisibility(View.GONE);
            // Rows overlap by 10 dp at the top and bottom; the first row has no top overlap and
            // the last gets a 75 dp bottom margin, which keeps space below it at the end of the
            // list.
            Utility.setMargin(viewHolder.itemView,
                    0,
                    position == 0 ? Utility.dpToInt(context, 0) : Utility.dpToInt(context, -10),
                    0,
                    position == getItemCount() - 1 ? Utility.dpToInt(context, 75) : Utility.dpToInt(context, -10)
            );
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Inflated without a parent, so the row's root layout parameters from the XML are not
            // applied.
            return new ServersViewHolder(mInflater.inflate(R.layout.adapter_servers, null));
        }

        /**
         * true starts a test on every listed row: times are reset, the display mode is set and one
         * ping is queued per row, with packets as the packet count. The pool is sized to the row
         * count. false cancels. The controller is reused across runs.
         */
        public void setSpeedTest(boolean action, boolean average, String packets) {
            if (action) {
                if (pingController == null) {
                    pingController = new PingController(context, this);
                }
                // The pool is sized to the number of rows being queued, one ping per row.
                pingController.setPoolSize(getItemCount());
                for (DNSItem item : filteredItems) {
                    item.resetTime();
                    item.showAvg = average;
                    item.speedTest = true;
                    pingController.ping(item, packets);
                }
                // A single full redraw after queueing, so every row shows pending and the spinner
                // at once.
                notifyDataSetChanged();
            } else {
                if (pingController != null) {
                    pingController.cancel();
                }
            }
        }

        @Override
        public void update(DNSItem item) {
            // Finds the row by id equality; used for redrawing one row each time its result
            // changes.
            notifyItemChanged(filteredItems.indexOf(item));
        }

        /**
         * Looks up every view of a row once, when the row is created, so binding does no view
         * searches except inside createTags.
         */
        private static class ServersViewHolder extends RecyclerView.ViewHolder {
            private final TextView desc, title, time;
            private final RadioButton radioButton;
            private final ProgressBar progress;
            private final ImageView collapse;
            private final LinearLayout body, header, areaDesc, areaFeatures, areaIPv6;
            private final TextView ipv4_dns1, ipv4_dns2;
            private final TextView ipv6_dns1, ipv6_dns2;
            private final View divider;

            public ServersViewHolder(View view) {
                super(view);
                this.title = view.findViewById(R.id.title);
                this.time = view.findViewById(R.id.time);
                this.radioButton = view.findViewById(R.id.radio);
                this.progress = view.findViewById(R.id.progress);
                this.desc = view.findViewById(R.id.desc);
                this.areaDesc = view.findViewById(R.id.areaDesc);
                this.collapse = view.findViewById(R.id.collapse);
                this.areaFeatures = view.findViewById(R.id.areaFeatures);
                this.areaIPv6 = view.findViewById(R.id.areaIPv6);
                this.ipv4_dns1 = view.findViewById(R.id.ipv4_dns1);
                this.ipv4_dns2 = view.findViewById(R.id.ipv4_dns2);
                this.ipv6_dns1 = view.findViewById(R.id.ipv6_dns1);
                this.ipv6_dns2 = view.findViewById(R.id.ipv6_dns2);
                this.header = view.findViewById(R.id.header);
                this.body = view.findViewById(R.id.body);
                this.divider = view.findViewById(R.id.divider);
            }
        }
    }
}
