/*
 * Shows the connection log as a paged list grouped by app and day, with filters, search,
 * multi-select deletion and a sliding detail panel. ActivityLogs wires up the header, the search
 * bar and a SlidingUpPanelLayout that switches between the filter toggles and a per-destination
 * stats view with a WHOIS location and an osmdroid map. ConnectionsAdapter owns the active filter
 * list and runs database queries on a serial Needle background executor. It reports back through
 * AppLogListener (setRefreshing, updateFilterItems, openInfo, startActionMode, openPremium), which
 * this activity implements. Filters are LogFilter enum constants, and the uid and time held by the
 * Application and Date constants are shared by every list and chip that refers to them. Toggle
 * states persist in tinyDB, and the adapter reads them only once, when it is built.
 */
package com.lanrorex.firewall.activity;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrorex.firewall.BaseActivity;
import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.cloud.Cloud;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;
import com.lanrorex.firewall.database.applog.AppConnection;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.applog.AppLogConnection;
import com.lanrorex.firewall.database.applog.AppLogDao;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.utility.AppLogListener;
import com.lanrorex.firewall.utility.CustomDialog;
import com.lanrorex.firewall.utility.Extra;
import com.lanrorex.firewall.utility.Listener;
import com.lanrorex.firewall.utility.adapter.LogfileDeleteAdapter;
import com.lanrorex.firewall.utility.language.Language;
import com.lanrorex.firewall.utility.view.LockableScrollView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import needle.BackgroundThreadExecutor;
import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Implements AppLogListener so the adapter can drive the refresh spinner, the filter chips and
 * empty view, the detail panel, the premium screen and selection mode without holding view
 * references of its own.
 */
public class ActivityLogs
        extends BaseActivity
        implements AppLogListener {
    private TextView sliderTitle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConnectionsAdapter mAdapter;
    /**
     * True while the screen was opened for one uid from the intent and the user has not since
     * picked an app in the list. While it is true, Back closes the screen instead of dropping the
     * app filter.
     */
    private boolean justUID = false;

    private DatePickerDialog datePickerDialog;
    private EditText searchEdittext;
    private InputMethodManager inputMethodManager;
    private ClipboardManager clipboard;

    //Menu
    private RelativeLayout sliderContent;
    private SlidingUpPanelLayout slidingLayout;

    /**
     * Holds the date chip. updateFilterItems removes the child at index 1, so the chip is expected
     * to be the second child, after the add button.
     */
    private FlexboxLayout dateFilter;

    //Info
    private TextView totalConnections;
    private TextView blocked_status;
    private TextView todayConnections;
    private TextView blockedConnections;

    /**
     * Shown only for blocked connections, tinted red in openInfo.
     */
    private ImageView connectionBlock;

    private LinearLayout locationArea;
    private TextView locationTitle;
    private AppCompatImageView locationFlag;
    private TextView locationAddress;
    private FlexboxLayout locationOrg;
    private TextView locationISP;
    private TextView locationOrganization;

    private TextView otherAppsTitle;

    private RecyclerView otherConnections;
    private RecyclerView otherApps;

    private RelativeLayout openStreetMapArea;
    private AppCompatImageView resizeMap;
    private MapView openStreetMap;
    /**
     * Map heights in pixels for the resize animation. Both stay -1 until the first resize click
     * measures them, and are then cached for the activity's lifetime.
     */
    private int resizeMapMin = -1;
    private int resizeMapMax = -1;
    /**
     * True while the map is grown. Back and a panel collapse shrink it first by replaying the
     * resize click.
     */
    private boolean mapExpanded = false;

    private LockableScrollView scrollView;
    private TextView blocked_trackers;
    private TextView blocked_total;

    /**
     * The adapter calls this just before it applies an app filter picked from a row. From then on
     * Back removes that filter instead of finishing, even if the screen was opened for a uid.
     */
    @Override
    public void allowBackPress() {
        justUID = false;
    }

    /**
     * Restores the header and clears the query. search("") reloads only if a query was set,
     * because the adapter ignores a string equal to the current one.
     */
    private void closeSearch() {
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        findViewById(R.id.search).setVisibility(View.GONE);

        if (mAdapter != null) mAdapter.search("");
        setEditTextFocus(false);
    }

    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called once from onCreate, after the adapter is built. It binds the sliding panel, the
     * filter toggles, the date picker, the stats views and the map, and it sets up the map resize
     * behaviour.
     */
    private void initSlider() {
        sliderTitle = findViewById(R.id.sliderTitle);
        sliderContent = findViewById(R.id.sliderContent);

        // Initialize Slider
        slidingLayout = findViewById(R.id.sliding_layout);

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // Remembers the latest slide offset so the state callback can spot a panel that
            // reached ANCHORED without having moved (offset 0).
            private float previousOffset = 0;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                previousOffset = slideOffset;
            }

            @Override
            public void onPanelStateChanged(View panel,
                                            SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                //Cancel internet search
                if (findViewById(R.id.statsArea).getVisibility() == View.VISIBLE &&
                        newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // Collapsing while the stats view is showing stops the WHOIS lookup started by
                    // openInfo.
                    Cloud.cancelWhoIs(ActivityLogs.this);

                    // Shrinks a grown map so the next openInfo starts at normal height, with list
                    // scrolling and panel drag enabled again.
                    if (mapExpanded) resizeMap.performClick();
                }

                // A panel reported as ANCHORED while the last offset was 0 is pushed back to
                // COLLAPSED.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED && previousOffset == 0)
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                // Collapsing hides every child of the slider content. openFilter and openInfo each
                // set their own area back to visible, so any new child must also be shown by
                // whatever opens it.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    for (int i = 0; i < sliderContent.getChildCount(); i++) {
                        sliderContent.getChildAt(i).setVisibility(View.GONE);
                    }
            }
        });

        //SlidingBlankSpace
        findViewById(R.id.sliderBlank).setOnClickListener(view -> slidingLayout.setPanelState(
                SlidingUpPanelLayout.PanelState.COLLAPSED));

        // Filter

        //Date
        dateFilter = findViewById(R.id.dateFilter);

        //Allow
        MaterialCheckBox switchAllowed = findViewById(R.id.switchAllowed);
        // Each toggle starts from its saved preference. Allowed, blocked, wifi and mobile default
        // to on and roaming to off, the same defaults the adapter constructor reads.
        switchAllowed.setChecked(tinyDB.getBoolean("show_allowed", true));
        switchAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null) {
                    // The filter follows isChecked, also when the adapter began with the
                    // fallback filters. The preference stores isChecked for the next adapter.
                    if (!isChecked)
                        mAdapter.removeFilter(LogFilter.Allowed);
                    else mAdapter.runFilter(LogFilter.Allowed);
                }
                tinyDB.putBoolean("show_allowed", isChecked);
            }
        });
        //Block
        MaterialCheckBox switchBlocked = findViewById(R.id.switchBlocked);
        switchBlocked.setChecked(tinyDB.getBoolean("show_blocked", true));
        switchBlocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null) {
                    // Same pattern as the allowed toggle. The adapter ignores adding a filter that
                    // is already present and removing one that is absent, so neither reloads
                    // twice.
                    if (!isChecked)
                        mAdapter.removeFilter(LogFilter.Blocked);
                    else mAdapter.runFilter(LogFilter.Blocked);
                }
                tinyDB.putBoolean("show_blocked", isChecked);
            }
        });

        //Wifi
        MaterialCheckBox switchWifi = findViewById(R.id.switchWifi);
        switchWifi.setChecked(tinyDB.getBoolean("show_wifi", true));
        switchWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null) {
                    if (!isChecked)
                        mAdapter.removeFilter(LogFilter.Wifi);
                    else mAdapter.runFilter(LogFilter.Wifi);
                }
                tinyDB.putBoolean("show_wifi", isChecked);
            }
        });

        //Mobile
        MaterialCheckBox switchMobile = findViewById(R.id.switchMobile);
        switchMobile.setChecked(tinyDB.getBoolean("show_mobile", true));
        switchMobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null) {
                    if (!isChecked)
                        mAdapter.removeFilter(LogFilter.Mobile);
                    else mAdapter.runFilter(LogFilter.Mobile);
                }
                tinyDB.putBoolean("show_mobile", isChecked);
            }
        });

        //Roaming
        MaterialCheckBox switchRoaming = findViewById(R.id.switchRoaming);
        // Roaming defaults to off, so by default the query leaves out connection type 2.
        switchRoaming.setChecked(tinyDB.getBoolean("show_roaming", false));
        switchRoaming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null) {
                    if (!isChecked)
                        mAdapter.removeFilter(LogFilter.Roaming);
                    else mAdapter.runFilter(LogFilter.Roaming);
                }
                tinyDB.putBoolean("show_roaming", isChecked);
            }
        });

        //Date
        Calendar calendar = Calendar.getInstance();
        // The calendar is created once, outside the listener, so after the first pick the dialog
        // opens on the last chosen date rather than today.
        calendar.setTimeInMillis(System.currentTimeMillis());
        findViewById(R.id.addDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a double tap from stacking a second dialog over the first.
                if (datePickerDialog != null && datePickerDialog.isShowing()) return;

                datePickerDialog = new DatePickerDialog(
                        ActivityLogs.this,
                        R.style.AppTheme_Settings_TimePickerDialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker,
                                                  int year,
                                                  int monthOfYear,
                                                  int dayOfMonth) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // The add button stays hidden while a date filter is active.
                                // updateFilterItems shows it again and removes the chip once the
                                // Date filter leaves the list.
                                findViewById(R.id.addDate).setVisibility(View.GONE);
                                dateFilter.addView(mAdapter.getFilterItem(
                                        LogFilter.Date.setTime(calendar.getTimeInMillis())));

                                // This second setTime overwrites the one just above on the same
                                // constant. The filter therefore keeps the value returned by
                                // DateUtility.startOfDay, while the chip added above was labelled from
                                // the raw picked time.
                                mAdapter.runFilter(LogFilter.Date.setTime(
                                        Utility.DateUtility.startOfDay(calendar.getTimeInMillis()).getTime()));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                DatePicker datePicker = datePickerDialog.getDatePicker();
                // Limits choice to the span from installDate to now, so no date outside that span
                // can be chosen.
                datePicker.setMinDate(Utility.DateUtility.installDate(ActivityLogs.this));
                datePicker.setMaxDate(System.currentTimeMillis());

                datePickerDialog.show();
            }
        });

        //Stats
        blocked_status = findViewById(R.id.blocked_status);
        connectionBlock = findViewById(R.id.connectionBlock);
        totalConnections = findViewById(R.id.totalConnections);
        todayConnections = findViewById(R.id.todayConnections);
        blockedConnections = findViewById(R.id.blockedConnections);

        locationArea = findViewById(R.id.locationArea);
        locationTitle = findViewById(R.id.locationTitle);
        locationFlag = findViewById(R.id.locationFlag);
        locationAddress = findViewById(R.id.locationAddress);
        locationOrg = findViewById(R.id.locationOrg);
        locationISP = findViewById(R.id.locationISP);
        locationOrganization = findViewById(R.id.locationOrganization);

        otherAppsTitle = findViewById(R.id.otherAppsTitle);

        resizeMap = findViewById(R.id.resize);
        scrollView = findViewById(R.id.statsAreaScroll);
        openStreetMapArea = findViewById(R.id.openStreetMapArea);

        otherConnections = findViewById(R.id.otherConnections);
        otherConnections.setItemAnimator(null);
        otherConnections.setLayoutManager(new LinearLayoutManager(this));

        // Screen width, used only to work out the column count for the other-apps grid.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        otherApps = findViewById(R.id.otherApps);
        otherApps.setItemAnimator(null);
        // Columns are the width minus 30 dp, divided by 45 dp per icon, using integer division.
        // For example, a 1080 px width with dpToInt returning 90 and 135 gives (1080 - 90) / 135 =
        // 7.33, so 7 columns.
        otherApps.setLayoutManager(new GridLayoutManager(this,
                (metrics.widthPixels - Utility.dpToInt(this, 30)) /
                        Utility.dpToInt(this, 45)));

        // Set User Agent for osmdroid
        Configuration.getInstance().setUserAgentValue(
                "Application: com.lanrorex.firewall; version: 1.4; contact: info@firewall-app.example");

        // The user agent is set on osmdroid's shared Configuration before this MapView is used.
        // Zoom buttons are hidden in favour of pinch zoom, and tiles come from the MAPNIK source.
        openStreetMap = findViewById(R.id.openStreetMap);
        openStreetMap.getZoomController()
                .setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        openStreetMap.setMultiTouchControls(true);
        openStreetMap.setTileSource(TileSourceFactory.MAPNIK);

        resizeMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click records the current map height as the small size, and every
                // later click compares against it.
                if (resizeMapMin == -1) {
                    resizeMapMin = openStreetMap.getMeasuredHeight();
                }
                if (resizeMapMax == -1) {
                    Display disp = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    disp.getSize(point);

                    // The grown height is the screen height minus the slider header and twice the
                    // bottom padding of wholeMaps. For example, 2000 - 150 - 2 * 24 = 1802 px. It
                    // is computed once and cached.
                    resizeMapMax = point
                            .y - findViewById(R.id.sliderHeader).getMeasuredHeight() -
                            findViewById(R.id.wholeMaps).getPaddingBottom() * 2;
                }
                // Grows only when the map sits exactly at the small height. Any other height,
                // including one caught mid-animation, shrinks from the grown height back to the
                // small one.
                final boolean expand = openStreetMap.getMeasuredHeight() == resizeMapMin;
                resizeMap.setImageResource(!expand ? R.drawable.vector_map_increase
                        : R.drawable.vector_map_decrease);
                // While grown, both the stats scroll and the panel's own touch handling are off,
                // so drags over the map do not scroll the view or move the panel.
                scrollView.setScrollingEnabled(!expand);

                mapExpanded = expand;
                ValueAnimator animator = ValueAnimator
                        .ofInt(expand ? resizeMapMin : resizeMapMax,
                                expand ? resizeMapMax : resizeMapMin);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the new height into the layout params and scrolls to
                        // the bottom, keeping the map in view as it grows or shrinks.
                        int value = (int) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = openStreetMap.getLayoutParams();
                        layoutParams.height = value;
                        openStreetMap.setLayoutParams(layoutParams);

                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                animator.setDuration(500);
                animator.start();

                slidingLayout.setTouchEnabled(!expand);
            }
        });
    }

    /**
     * Does nothing before the adapter exists. Otherwise it swaps the stats area for the filter
     * area and fully expands the panel.
     */
    private void openFilter() {
        if (mAdapter != null) {
            findViewById(R.id.statsArea).setVisibility(View.GONE);
            findViewById(R.id.filterArea).setVisibility(View.VISIBLE);
            sliderTitle.setText(R.string.filter);
            slidingLayout.setDragView(null);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Resets the field, attaches listeners, swaps the header for the search bar and focuses the
     * field.
     */
    private void openSearch() {
        searchEdittext = findViewById(R.id.searchEdittext);
        searchEdittext.setText("");

        searchEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Searches on every keystroke. The adapter only reloads when the string differs
                // from the last one.
                if (mAdapter != null) mAdapter.search(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action applies the current text and makes the field
                // unfocusable. The focus listener then hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mAdapter != null) mAdapter.search(searchEdittext.getText().toString());
                    setEditTextFocus(false);
                    return true;
                }
                return false;
            }
        });

        searchEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Showing or hiding the keyboard follows focus, so setEditTextFocus alone controls
                // the keyboard.
                if (hasFocus) inputMethodManager.showSoftInput(searchEdittext, InputMethodManager.SHOW_FORCED);
                else inputMethodManager.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
            }
        });

        searchEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap makes the field focusable again after a search action or Back has turned
                // focus off.
                setEditTextFocus(true);
            }
        });

        findViewById(R.id.mClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear button closes search when the text is empty or blank. Otherwise it
                // empties the field, and the watcher then reloads with an empty query.
                if (searchEdittext.getText().toString().trim().isEmpty()) {
                    closeSearch();
                    return;
                }

                searchEdittext.setText("");
                setEditTextFocus(true);
            }
        });

        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.search).setVisibility(View.VISIBLE);
        setEditTextFocus(true);
    }

    /**
     * Back unwinds the innermost state first: a grown map, then an open panel, then search, then
     * an app filter the user picked. Only after all of these does it fall through to the default.
     */
    @Override
    public void onBackPressed() {
        if (slidingLayout != null &&
                slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            if (mapExpanded) {
                resizeMap.performClick();
                return;
            }

            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }

        if (findViewById(R.id.search).getVisibility() != View.GONE) {
            // With text in a focused field, the first Back only drops focus and the keyboard. A
            // second Back closes search.
            if (!searchEdittext.getText().toString().trim().isEmpty() && searchEdittext.hasFocus()) {
                setEditTextFocus(false);
                return;
            }

            closeSearch();
            return;
        }

        // The app filter that came from a launch uid is kept here so Back leaves the screen. Once
        // allowBackPress has run, Back removes the filter and reloads instead.
        if (!justUID && mAdapter != null && mAdapter.logFilters.contains(LogFilter.Application)) {
            mAdapter.removeFilter(LogFilter.Application);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        askPassword(2);

        //Services
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Used by the search field's focus listener to show and hide the keyboard.
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

        //Header
        findViewById(R.id.mBack).setOnClickListener(view -> finish());
        // Filter and search open the slider filter area and the search bar. The search bar starts
        // hidden.
        findViewById(R.id.mFilter).setOnClickListener(view -> openFilter());
        findViewById(R.id.mSearch).setOnClickListener(view -> openSearch());
        findViewById(R.id.search).setVisibility(View.GONE);

        //AppLogs
        String filter = getIntent().getStringExtra(Extra.EXTRA_UID.toString());
        // Without a uid extra the adapter starts with only the saved toggle filters. With one, the
        // extra must be a decimal integer, because parseInt throws NumberFormatException
        // otherwise.
        if (filter == null || filter.isEmpty())
            mAdapter = new ConnectionsAdapter(this, this, null);
        else {
            justUID = true;
            mAdapter = new ConnectionsAdapter(this, this,
                    LogFilter.Application.setUid(Integer.parseInt(filter)));
        }

        RecyclerView mApps = findViewById(R.id.mApps);
        mApps.setItemAnimator(null);
        mApps.setLayoutManager(new LinearLayoutManager(this));
        mApps.setAdapter(mAdapter);

        // The empty view stays hidden until the first load finishes and updateFilterItems decides
        // based on the row count.
        findViewById(R.id.empty).setVisibility(View.GONE);

        //SwipeRefresh
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The spinner is also driven by every load through setRefreshing, not only by pulls.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.backgroundCardView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the first page as a Reset, which also moves the query
                // window end to now so newer logs show up.
                if (mAdapter != null)
                    mAdapter.loadLogs(0, ConnectionsAdapter.amount,
                            ConnectionsAdapter.LoadingType.Reset);
            }
        });

        //Slider
        initSlider();

        // Statistics
        blocked_trackers = findViewById(R.id.blocked_trackers);
        // The two counters are filled in onResume, after onCreate has bound them.
        blocked_total = findViewById(R.id.blocked_total);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending load so its UI work is not delivered after the activity is gone.
        if (mAdapter != null) mAdapter.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (mAdapter != null) {
            String filter = intent.getStringExtra(
                    Extra.EXTRA_UID.toString());

            // A uid moves the time window to now and narrows to that app. An app filter already in
            // the list is taken out first, so runFilter adds it again with the new uid and
            // reloads. Without a uid the list reloads from scratch and keeps the current filters.
            if (filter != null && !filter.isEmpty()) {
                // Taking the Application constant out first matters because runFilter adds only
                // absent filters. Without this, a new uid would be stored on the constant but no
                // reload would happen.
                mAdapter.resetQueryTime();
                mAdapter.logFilters.remove(LogFilter.Application);
                mAdapter.runFilter(LogFilter.Application.setUid(Integer.parseInt(filter)));
            } else
                mAdapter.loadLogs(0, ConnectionsAdapter.amount, ConnectionsAdapter.LoadingType.Reset);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so counts change while the screen is away appear on return. A
        // missing key shows 0.
        blocked_trackers.setText(String.valueOf(
                tinyDB.getInt("tracker_blocked_count", 0)));
        blocked_total.setText(String.valueOf(
                tinyDB.getInt("total_blocked_count", 0)));
    }

    /**
     * Fills the stats panel for one connection. It starts an asynchronous WHOIS lookup for
     * location and map, fills the block status and the connection counts synchronously from the
     * database, and then anchors the panel.
     */
    @Override
    public void openInfo(AppRule appRule,
                         AppConnection appConnection,
                         String appName) {
        hideKeyboard();

        // The panel title is the connection's destination, the same text shown as the row title.
        sliderTitle.setText(appConnection.appLog.getDestination());

        // The map and location from any earlier destination are hidden until this lookup answers,
        // and the progress view covers the wait.
        openStreetMapArea.setVisibility(View.INVISIBLE);
        locationArea.setVisibility(View.INVISIBLE);
        locationOrg.setVisibility(View.GONE);
        locationTitle.setText(getString(R.string.location_details));

        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.error).setVisibility(View.GONE);

        Cloud.getWhoIs(this,
                appRule,
                appConnection.getIP(),
                appConnection.appLog.destination,
                Language.getLanguage(this),
                true,
                true,
                new Listener.WhoIsListener() {
                    // Centres the map at zoom 5 on the given point. It replaces all overlays with
                    // a single marker that has no info window, then reveals the map area.
                    private void setMap(final double aLatitude, final double aLongitude) {
                        IMapController mapController = openStreetMap.getController();
                        mapController.setZoom(5.0);

                        GeoPoint startPoint = new GeoPoint(aLatitude, aLongitude);
                        mapController.setCenter(startPoint);

                        Marker marker = new Marker(openStreetMap);
                        marker.setPosition(startPoint);
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        marker.setIcon(ContextCompat
                                .getDrawable(ActivityLogs.this, R.drawable.vector_marker));
                        marker.setInfoWindow(null);

                        // Clearing first keeps exactly one marker when the panel is reopened for
                        // another destination.
                        openStreetMap.getOverlays().clear();
                        openStreetMap.getOverlays().add(marker);

                        openStreetMapArea.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinished(final JSONObject jsonObject, final boolean whoisReceived) {
                        // The progress view is hidden whatever the outcome. A failed lookup or a
                        // JSON error shows the error view instead of the location.
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        if (whoisReceived) {
                            try {
                                // A result with a "local" key gets the home icon and the local
                                // description, and no map or organisation row.
                                if (jsonObject.has("local")) {
                                    locationAddress.setText(R.string.local_ip_desc);
                                    locationFlag.setImageResource(R.drawable.vector_home);

                                    openStreetMapArea.setVisibility(View.GONE);
                                } else {
                                    final String country = jsonObject.getString("country");
                                    final String region = jsonObject.getString("region");
                                    final String city = jsonObject.getString("city");
                                    // With an empty region the address is "city, country".
                                    // Otherwise it is "city, region, country", for example "A, B,
                                    // C".
                                    locationAddress.setText(region.isEmpty() ?
                                            String.format("%s, %s", city, country) :
                                            String.format("%s, %s, %s", city, region, country));
                                    locationOrganization.setText(jsonObject.getString("org"));
                                    // The organisation row is hidden when "org" is empty, while
                                    // the ISP row is always filled.
                                    findViewById(R.id.orgaArea).setVisibility(jsonObject
                                            .getString("org").isEmpty() ?
                                            View.GONE : View.VISIBLE);
                                    locationISP.setText(jsonObject.getString("isp"));
                                    locationFlag.setImageResource(
                                            Language.getFlag(jsonObject.getString("countryCode")));

                                    // Any missing key, including lat or lon, lands in the
                                    // JSONException branch and shows the error view.
                                    setMap(jsonObject.getDouble("lat"),
                                            jsonObject.getDouble("lon"));

                                    locationOrg.setVisibility(View.VISIBLE);
                                }
                                locationArea.setVisibility(View.VISIBLE);
                            } catch (JSONException ignored) {
                                findViewById(R.id.error).setVisibility(View.VISIBLE);
                            }
                        } else
                            findViewById(R.id.error).setVisibility(View.VISIBLE);
                    }
                });

        //View block
        blocked_status.setText(appConnection.appLog.enabled ? R.string.enabled : R.string.blocked);
        // Allowed connections get the normal tint with the block icon hidden. Blocked ones get red
        // and a visible icon.
        ImageViewCompat.setImageTintList(connectionBlock,
                ColorStateList.valueOf(ContextCompat.getColor(this, appConnection.appLog.enabled ?
                        R.color.colorTint : R.color.accentRed)));
        connectionBlock.setVisibility(appConnection.appLog.enabled ? View.GONE : View.VISIBLE);

        // A blocked reason is appended only to blocked rows. For a filter-list block, the name
        // passed to the message is the filter list's name rather than the app's.
        if (appConnection.appLog.blockedReason != AppLog.BlockedReason.None) {
            if (appConnection.appLog.blockedReason == AppLog.BlockedReason.onFilterList)
                appName = Database.get(this).getFilterListName(this, appConnection.appLog.getDestination());

            if (!appConnection.appLog.enabled)
                blocked_status.setText(blocked_status.getText().toString() + " " +
                        AppLog.BlockedReason.getMessage(this, appConnection.appLog.blockedReason, appName));
        }

        //Set connections
        otherConnections.setAdapter(new OtherConnectionsAdapter(this, appConnection.appLogConnections));

        // Three counts for this destination. All time with the flag set to true gives the total,
        // since the start of today with true gives the today count, and all time with false gives
        // the blocked count.
        int count = DatabaseChooser.getDatabase(this)
                .appLogDao()
                .getConnectionCount(appConnection.appLog
                        .getDestination(), 0L, true);
        totalConnections.setText(String.valueOf(count));

        //Today connections
        count = DatabaseChooser.getDatabase(this)
                .appLogDao()
                .getConnectionCount(appConnection.appLog
                        .getDestination(), Utility.DateUtility.startOfDay(System.currentTimeMillis()).getTime(), true);
        todayConnections.setText(String.valueOf(count));

        //Blocked connections
        count = DatabaseChooser.getDatabase(this)
                .appLogDao()
                .getConnectionCount(appConnection.appLog
                        .getDestination(), 0L, false);
        blockedConnections.setText(String.valueOf(count));

        //Set other apps
        HashSet<Integer> uids = new HashSet<>(DatabaseChooser.getDatabase(this)
                .appLogDao()
                .getApps(appConnection.appLog.getDestination()));

        // The set removes duplicate uids. The section only appears when more than one app has
        // contacted this destination.
        if (uids.size() > 1) {
            List<AppRule> appRules = new ArrayList<>();
            for (int uid : uids) {
                // Apps whose rule lookup throws are skipped, so the count in the title can be
                // lower than the number of uids.
                try {
                    appRules.add(Database.getAppRule(this, uid));
                } catch (Exception ignored) {
                }
            }

            otherApps.setAdapter(new OtherAppsAdapter(this, appRules));
            otherAppsTitle.setText(String.format(getString(R.string.other_apps), appRules.size()));

            findViewById(R.id.otherAppsArea).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.otherAppsArea).setVisibility(View.GONE);


        // Switches the panel content from filters to stats. The panel collapse listener hid all
        // children when it last closed.
        findViewById(R.id.filterArea).setVisibility(View.GONE);
        findViewById(R.id.statsArea).setVisibility(View.VISIBLE);

        // Touch is turned back on in case a grown map had turned it off.
        slidingLayout.setTouchEnabled(true);
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
    }

    @Override
    public void openPremium() {
        startActivity(true, new Intent(this, ActivityInApp.class));
    }

    /**
     * Toggles whether the field can take focus at all, not just who holds it. The tap listener
     * turns it back on.
     */
    public void setEditTextFocus(boolean isFocused) {
        searchEdittext.setCursorVisible(isFocused);
        searchEdittext.setFocusable(isFocused);
        searchEdittext.setFocusableInTouchMode(isFocused);
        if (isFocused) searchEdittext.requestFocus();
    }

    @Override
    public void setRefreshing(boolean refresh) {
        // The null check matters because the adapter's constructor starts a load, which calls
        // this, before onCreate has assigned swipeRefreshLayout.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(refresh);
    }

    @Override
    public void startActionMode() {
        // The adapter's callback stores the started mode in mActionMode, which every row reads to
        // switch into selection layout.
        startActionMode(mAdapter.mActionModeCallback);
    }

    @Override
    public void updateFilterItems() {
        // Runs after each load. When the Date filter is gone, the chip is removed and the add
        // button comes back. A missing chip only makes removeViewAt throw, which is ignored.
        if (mAdapter != null && !mAdapter.logFilters.contains(LogFilter.Date)) {
            try {
                dateFilter.removeViewAt(1);
            } catch (Throwable ignored) {
            }
            findViewById(R.id.addDate).setVisibility(View.VISIBLE);
        }

        // The empty view follows the row count after each load.
        if (mAdapter != null && mAdapter.getItemCount() == 0)
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        else findViewById(R.id.empty).setVisibility(View.GONE);
    }

    /**
     * Holds the loaded connections for the current filters, search string and time window, and
     * binds them as rows grouped by app within each day. It also handles paging, filter chips,
     * row-level blocking and multi-select deletion through an ActionMode callback.
     */
    public static class ConnectionsAdapter
            extends RecyclerView.Adapter<ConnectionsAdapter.ConnectionsRowViewHolder> {
        /**
         * Rows per page. Reloads after a filter change ask for at least this many.
         */
        public static final int amount = 99;
        /**
         * Largest number of ids passed to one delete call.
         */
        private static final int chunk_size = 500;

        private final PackageManager packageManager;

        private final AppLogListener listener;
        private final BackgroundThreadExecutor executor;

        private final Context context;
        private final LayoutInflater mInflater;
        private final SimpleDateFormat dateTimeFormat;
        private final SimpleDateFormat dateFormat;

        /**
         * Read by doWork on the background thread while the UI thread adds and removes filters.
         * The copy-on-write list lets both run without locking.
         */
        private final List<LogFilter> logFilters;
        /**
         * Ids of the log rows selected in action mode. It is cleared when the mode ends.
         */
        private final ArrayList<Long> selectedItems;
        private final int dp50;
        private final int dp10;
        private final int dp06;
        private final int dp05;
        private final int dp15;
        private final boolean hasSubscription;

        /**
         * The load in flight or last started. A new load cancels it first.
         */
        private UiRelatedTask<List<AppConnection>> backgroundTask;
        private DatabaseChooser databaseChooser;
        private List<AppConnection> filteredAppLogs;
        /**
         * Set when the adapter is attached to its RecyclerView. scrollToTop needs it.
         */
        private LinearLayoutManager layoutManager;
        /**
         * The latest inflated load-more footer. Its click swaps the button for a progress view.
         */
        private View loadMoreView;

        private ActionMode mActionMode;

        /**
         * Upper time bound for queries without a date filter. Rows logged after it stay out of the
         * window, so they do not shift the offsets of later pages.
         */
        private long queryTime = System.currentTimeMillis();
        /**
         * True while a load runs. Further page requests are dropped, and the load-more button
         * ignores clicks.
         */
        private boolean loadMore = false;
        /**
         * True while the query reports more matches than are loaded. It decides between the
         * load-more footer and the end text on the last row.
         */
        private boolean canStillLoad = false;

        /**
         * The current search text. An empty string means no text condition.
         */
        private String searchString = "";

        /**
         * Set when a delete removed rows, so ending the action mode reloads instead of just
         * rebinding.
         */
        private boolean reloadAfterDelete = false;

        public ConnectionsAdapter(final Context context, final AppLogListener listener, LogFilter filter) {
            super();

            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
            this.hasSubscription = CheckActivity.hasSubscription(context);

            this.filteredAppLogs = new ArrayList<>();
            this.selectedItems = new ArrayList<>();
            this.logFilters = new CopyOnWriteArrayList<>();

            // The passed filter is added first, then one filter for each toggle whose preference
            // is on.
            TinyDB tinyDB = new TinyDB(context);
            if (filter != null) logFilters.add(filter);
            if (tinyDB.getBoolean("show_allowed", true))
                logFilters.add(LogFilter.Allowed);
            if (tinyDB.getBoolean("show_blocked", true))
                logFilters.add(LogFilter.Blocked);
            if (tinyDB.getBoolean("show_wifi", true))
                logFilters.add(LogFilter.Wifi);
            if (tinyDB.getBoolean("show_mobile", true))
                logFilters.add(LogFilter.Mobile);
            if (tinyDB.getBoolean("show_roaming", false))
                logFilters.add(LogFilter.Roaming);

            // If nothing was added, the four default filters are used. A passed app filter makes
            // the list non-empty, so this fallback is skipped even when every toggle is off.
            if (logFilters.isEmpty()) {
                logFilters.add(LogFilter.Allowed);
                logFilters.add(LogFilter.Blocked);
                logFilters.add(LogFilter.Wifi);
                logFilters.add(LogFilter.Mobile);
            }

            // Row times follow the system 12 or 24 hour setting. dateFormat is also the key for
            // same-day comparisons.
            dateTimeFormat = new SimpleDateFormat(
                    "EEE, d MMM " + (DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a"),
                    Language.getLocale(context));
            dateFormat = new SimpleDateFormat(
                    "EEE, d MMM yyyy", Language.getLocale(context));

            this.listener = listener;
            // Serial execution runs loads one at a time in the order they were started.
            this.executor = Needle.onBackgroundThread().serially();

            //Dp
            dp50 = Utility.dpToInt(context, 50);
            // Pixel sizes worked out once and reused for row margins and padding.
            dp10 = Utility.dpToInt(context, 10);
            dp15 = Utility.dpToInt(context, 15);
            dp06 = Utility.dpToInt(context, 6);
            dp05 = Utility.dpToInt(context, 5);

            // The first load is a Reset, which never scrolls, so it does not need layoutManager
            // before the adapter is attached.
            loadLogs(0, amount, LoadingType.Reset);
        }

        private void cancel() {
            if (backgroundTask != null) backgroundTask.cancel();
        }

        private AppConnection getAppConnection(int position) {
            return filteredAppLogs.get(position);
        }

        /**
         * Builds a removable chip for a filter. Its label is the enum name, the app name when a
         * rule is found, or the formatted date. A tap removes the filter and ends selection mode.
         */
        private LinearLayout getFilterItem(final LogFilter logFilter) {
            LinearLayout filterItem =
                    (LinearLayout) mInflater.inflate(R.layout.fragment_item_filter, null);
            TextView text = filterItem.findViewById(R.id.text);
            text.setText(logFilter.toString());
            if (logFilter == LogFilter.Application) {
                AppRule appRule = getAppRule(logFilter.uid);
                if (appRule != null) text.setText(appRule.getName());
            } else if (logFilter == LogFilter.Date) {
                text.setText(dateFormat.format(new Date(logFilter.time)));
            }
            filterItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFilter(logFilter);
                    if (mActionMode != null) mActionMode.finish();
                }
            });

            // The chip is inflated without a parent, so its margins are set here by hand.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp10, dp10, 0, 0);
            filterItem.setLayoutParams(params);

            return filterItem;
        }

        /**
         * Resolves the theme's selectableItemBackground to a drawable resource, used for
         * unselected rows.
         */
        private int getRipple() {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            return typedValue.resourceId;
        }

        private String getSearchString() {
            return searchString;
        }

        /**
         * Neighbour checks. An index outside the list throws inside isSameDay or isSameUID and
         * yields false, so the first and last rows have no neighbour beyond the ends.
         */
        private boolean isNextSameDay(String time, int position) {
            return isSameDay(time, position + 1);
        }

        private boolean isNextSameUID(int uid, int position) {
            return isSameUID(uid, position + 1);
        }

        private boolean isPreviousSameDay(String time, int position) {
            return isSameDay(time, position - 1);
        }

        private boolean isPreviousSameUID(int uid, int position) {
            return isSameUID(uid, position - 1);
        }

        /**
         * Compares day strings, not timestamps. Two rows match when their last times format to the
         * same "EEE, d MMM yyyy" text.
         */
        private boolean isSameDay(String time, int position) {
            try {
                return time.equals(dateFormat
                        .format(new Date(getAppConnection(position).getLastTime())));
            } catch (Throwable ignored) {
                return false;
            }
        }

        private boolean isSameUID(int uid, int position) {
            try {
                return uid == getAppConnection(position).appLog.uid;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Starts an asynchronous query for up to amount rows from offset. loadingType decides how
         * the result is merged into the list and whether the view scrolls to the top.
         */
        private void loadLogs(final int offset,
                              final int amount,
                              final LoadingType loadingType) {
            // Only one load runs at a time. A page asked for while another load is pending is
            // dropped, not queued; any other load cancels the pending one, whose result is then
            // never delivered. The flag is cleared only in thenDoUiRelatedWork.
            if (loadMore && loadingType == LoadingType.More) return;
            cancel();
            loadMore = true;
            this.listener.setRefreshing(true);

            // Only a Reset moves queryTime. Other types keep the window, so More pages line up
            // with the first page.
            if (loadingType == LoadingType.Reset) resetQueryTime();
            backgroundTask = new UiRelatedTask<List<AppConnection>>() {
                private int totalAmount = 0;

                @Override
                protected List<AppConnection> doWork() {
                    // Allowed and blocked select the status. With neither present, the query is
                    // skipped and the result is empty.
                    final boolean allowed = logFilters.contains(LogFilter.Allowed);
                    final boolean blocked = logFilters.contains(LogFilter.Blocked);

                    if (!allowed && !blocked || isCanceled()) {
                        return new ArrayList<>();
                    }

                    // Wifi, Mobile and Roaming map to connection types 0, 1 and 2. An empty type
                    // list also gives an empty result without a query.
                    List<Integer> connectionType = new ArrayList<>();
                    if (logFilters.contains(LogFilter.Wifi))
                        connectionType.add(0);
                    if (logFilters.contains(LogFilter.Mobile))
                        connectionType.add(1);
                    if (logFilters.contains(LogFilter.Roaming))
                        connectionType.add(2);

                    if (connectionType.isEmpty() || isCanceled()) {
                        return new ArrayList<>();
                    }

                    //Database
                    AppLogDao dao = getDatabaseChooser().appLogDao();
                    // With a Date filter, the window runs from the filter time to the start of the
                    // day that addToDate(time, 1) lands on. Without one, it runs from 0 to
                    // queryTime.
                    int index = logFilters.indexOf(LogFilter.Date);
                    long startTime = index >= 0 ? logFilters.get(index).time : 0L;
                    long endTime = index >= 0 ?
                            Utility.DateUtility.startOfDay(Utility.DateUtility
                                    .addToDate(logFilters.get(index).time, 1)).getTime() : queryTime;

                    // Eight query shapes come from three choices: app filter or not, search text
                    // or not, and both statuses or just one. Each shape gets a count call and a
                    // page call with the same conditions.
                    index = logFilters.indexOf(LogFilter.Application);
                    if (index >= 0) {

                        int uid = logFilters.get(index).uid;
                        // With no search text, no LIKE pattern is passed.
                        if (getSearchString().isEmpty()) {
                            if (allowed && blocked) {
                                totalAmount = dao.count(uid,
                                        connectionType.toArray(new Integer[0]),
                                        startTime, endTime);
                                return dao.getAppConnections(uid,
                                        connectionType.toArray(new Integer[0]),
                                        offset, startTime, endTime, amount);
                            } else {
                                // With a single status, allowed is passed as the status to match.
                                // true selects allowed rows and false selects blocked ones.
                                totalAmount = dao.count(uid, allowed,
                                        connectionType.toArray(new Integer[0]),
                                        startTime, endTime);
                                return dao.getAppConnections(uid, allowed,
                                        connectionType.toArray(new Integer[0]),
                                        offset, startTime, endTime, amount);
                            }
                        } else {
                            // The search text is wrapped as "%text%" so it matches anywhere in the
                            // compared column.
                            if (allowed && blocked) {
                                totalAmount = dao.count(uid,
                                        "%" + getSearchString() + "%",
                                        connectionType.toArray(new Integer[0]),
                                        startTime, endTime);
                                return dao.getAppConnections(uid,
                                        "%" + getSearchString() + "%",
                                        connectionType.toArray(new Integer[0]),
                                        offset, startTime, endTime, amount);
                            } else {
                                totalAmount = dao.count(uid,
                                        "%" + getSearchString() + "%",
                                        allowed,
                                        connectionType.toArray(new Integer[0]),
                                        startTime, endTime);
                                return dao.getAppConnections(uid,
                                        "%" + getSearchString() + "%",
                                        allowed,
                                        connectionType.toArray(new Integer[0]),
                                        offset, startTime, endTime, amount);
                            }
                        }
                    }
                    // Same shapes as above without a uid, covering every app.
                    if (getSearchString().isEmpty()) {
                        if (allowed && blocked) {
                            totalAmount = dao.count(
                                    connectionType.toArray(new Integer[0]), startTime, endTime);
                            return dao.getAppConnections(
                                    connectionType.toArray(new Integer[0]), offset, startTime,
                                    endTime, amount);
                        } else {
                            totalAmount = dao.count(allowed,
                                    connectionType.toArray(new Integer[0]), startTime, endTime);
                            return dao.getAppConnections(allowed,
                                    connectionType.toArray(new Integer[0]),
                                    offset, startTime, endTime, amount);
                        }
                    } else {
                        if (allowed && blocked) {
                            totalAmount = dao.count("%" + getSearchString() + "%",
                                    connectionType.toArray(new Integer[0]), startTime,
                                    endTime);
                            return dao.getAppConnections("%" + getSearchString() + "%",
                                    connectionType.toArray(new Integer[0]),
                                    offset, startTime, endTime, amount);
                        } else {
                            totalAmount = dao.count("%" + getSearchString() + "%", allowed,
                                    connectionType.toArray(new Integer[0]), startTime, endTime);
                            return dao.getAppConnections("%" + getSearchString() + "%", allowed,
                                    connectionType.toArray(new Integer[0]), offset, startTime,
                                    endTime, amount);
                        }
                    }
                }

                @Override
                protected void thenDoUiRelatedWork(List<AppConnection> result) {
                    // ParametersScroll replaces the list and jumps to the top. More appends. Reset
                    // and Parameters replace the list where it stands.
                    switch (loadingType) {
                        case ParametersScroll:
                            filteredAppLogs = result;
                            // For example, with 250 matches, pages of 99 bring the list to 99, 198
                            // and 250. This stays true until the third page, then the last row
                            // shows the end text.
                            canStillLoad = totalAmount != getItemCount();
                            notifyDataSetChanged();
                            scrollToTop();
                            break;
                        case More:
                            if (result.isEmpty()) {
                                canStillLoad = totalAmount != getItemCount();
                                // An empty page still rebinds the last row so its footer switches
                                // from load-more to the end text.
                                notifyItemChanged(getItemCount() - 1);
                            } else {
                                final int newItemPosition = getItemCount();
                                filteredAppLogs.addAll(result);
                                canStillLoad = totalAmount != getItemCount();
                                // The old last row is rebound because its footer changes once rows
                                // follow it. The new rows are then inserted after it.
                                notifyItemChanged(newItemPosition - 1);
                                notifyItemRangeInserted(newItemPosition, result.size());
                            }
                            break;
                        default:
                            filteredAppLogs = result;
                            canStillLoad = totalAmount != getItemCount();
                            notifyDataSetChanged();
                            break;
                    }

                    listener.setRefreshing(false);
                    // Chip and empty-view upkeep happens here, after every completed load.
                    listener.updateFilterItems();
                    // Cleared last, so a load-more click during the UI work above is still
                    // ignored.
                    loadMore = false;
                }
            };
            executor.execute(backgroundTask);
        }

        private void removeFilter(LogFilter logFilter) {
            // Reloads only when the filter was actually present. For example, with 198 rows
            // loaded, it asks for max(99, 198) = 198 rows from offset 0, keeping the list about as
            // deep as before.
            if (logFilter != null && logFilters.remove(logFilter))
                loadLogs(0, Math.max(amount, getItemCount()), LoadingType.Parameters);
        }

        private void resetQueryTime() {
            queryTime = System.currentTimeMillis();
        }

        /**
         * Adds an absent filter and reloads. App and Date filters replace the view with a very
         * different list, so they scroll to the top. The toggles keep the position.
         */
        private void runFilter(LogFilter logFilter) {
            if (logFilter != null && !logFilters.contains(logFilter)) {
                logFilters.add(logFilter);
                loadLogs(0, Math.max(amount, getItemCount()),
                        logFilter == LogFilter.Application || logFilter == LogFilter.Date ?
                                LoadingType.ParametersScroll : LoadingType.Parameters);
            }
        }

        private void scrollToTop() {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }

        /**
         * An unchanged string does nothing. A change reloads one page and scrolls to the top.
         */
        private void search(String search) {
            if (!searchString.equals(search)) {
                searchString = search;
                loadLogs(0, amount, LoadingType.ParametersScroll);
            }
        }

        /**
         * The title shows the number of selected rows. It updates only while the mode is open.
         */
        private void updateActionTitle() {
            if (mActionMode != null) {
                mActionMode.setTitle(String.format(context.getString(R.string.logs_selected),
                        selectedItems.size()));
            }
        }

        public AppRule getAppRule(int uid) {
            return Database.getAppRule(context, uid);
        }

        /**
         * Looked up on first use, which may be inside doWork on the background thread.
         */
        public DatabaseChooser getDatabaseChooser() {
            if (databaseChooser == null)
                databaseChooser = DatabaseChooser.getDatabase(context);

            return databaseChooser;
        }

        @Override
        public int getItemCount() {
            return filteredAppLogs.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            // Assumes a LinearLayoutManager, as set in onCreate. scrollToTop relies on it.
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        @Override
        public void onBindViewHolder(final ConnectionsRowViewHolder viewHolder, int position) {
            // Every lookup uses the binding adapter position rather than the position parameter,
            // and the click listeners read it again when clicked.
            final AppConnection appConnection = getAppConnection(viewHolder.getBindingAdapterPosition());
            viewHolder.dateTop.setText(dateFormat.format(new Date(appConnection.getLastTime())));
            // Only the first row shows the top date and the filter chips. Later days get their
            // date from the previous row's bottom area.
            viewHolder.viewDateTop.setVisibility(viewHolder.getBindingAdapterPosition() == 0 ?
                    View.VISIBLE : View.GONE);

            viewHolder.viewFilterTop
                    .setVisibility(viewHolder.getBindingAdapterPosition() == 0 ?
                            View.VISIBLE : View.GONE);
            // Emptying first makes the child count check below always pass, so row 0 gets fresh
            // chips for the App and Date filters on each bind.
            viewHolder.viewFilterTop.removeAllViews();
            if (viewHolder.getBindingAdapterPosition() == 0 &&
                    viewHolder.viewFilterTop.getChildCount() == 0) {
                int index = logFilters.indexOf(LogFilter.Application);
                if (index >= 0)
                    viewHolder.viewFilterTop.addView(getFilterItem(logFilters.get(index)));
                index = logFilters.indexOf(LogFilter.Date);
                if (index >= 0)
                    viewHolder.viewFilterTop.addView(getFilterItem(logFilters.get(index)));
            }

            //Header
            final boolean nextSameApp =
                    isNextSameUID(appConnection.appLog.uid, viewHolder.getBindingAdapterPosition()) &&
                            isNextSameDay(dateFormat.format(new Date(appConnection.appLog.time)),
                                    viewHolder.getBindingAdapterPosition());
            // nextSameApp, just above, is true when the next row has the same uid on the same day,
            // which makes this row a middle piece of a group. previousSameDate decides the top
            // margin and, together with the uid, the header.
            final boolean previousSameDate =
                    isPreviousSameDay(dateFormat.format(new Date(appConnection.getLastTime())),
                            viewHolder.getBindingAdapterPosition());

            ///App
            if (isPreviousSameUID(appConnection.appLog.uid, viewHolder.getBindingAdapterPosition()) &&
                    previousSameDate) {
                // The header is hidden when the previous row is the same app on the same day, so
                // consecutive rows share one app header per day.
                viewHolder.header.setVisibility(View.GONE);
            } else {
                // The name and icon come from the app rule. On any failure the default icon is
                // used, with a name looked up by uid or an "unknown uid" text.
                try {
                    final AppRule appRule = getAppRule(appConnection.appLog.uid);
                    viewHolder.appName.setText(appRule.getName());
                    viewHolder.appIcon
                            .setImageDrawable(packageManager.getApplicationIcon(appRule.getPackage(context)));
                } catch (Throwable e) {
                    viewHolder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
                    viewHolder.appName.setText(
                            Utility.PackageUtils
                                    .getApplicationName(context, appConnection.appLog.uid,
                                            String.format(context.getString(R.string.unknown_uid),
                                                    String.valueOf(appConnection.appLog.uid))));
                }

                viewHolder.header.setVisibility(View.VISIBLE);
            }

            ///Top Icon
            viewHolder.topDateFilter.setVisibility(
                    mActionMode == null ? View.INVISIBLE : View.VISIBLE);

            // In selection mode the top date control toggles every row of this row's day, walking
            // forward until the day changes. Whether it selects or deselects depends on whether
            // the first row was already selected.
            viewHolder.topDateFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionMode != null) {
                        try {
                            boolean remove = selectedItems.contains(appConnection.appLog.id);
                            String dateString = dateFormat.format(new Date(appConnection.getLastTime()));
                            for (int newPos = viewHolder.getBindingAdapterPosition();
                                 newPos < getItemCount() && isSameDay(dateString, newPos); newPos++) {
                                final AppConnection appConnection = getAppConnection(newPos);
                                if (remove) selectedItems.remove(appConnection.appLog.id);
                                else if (!selectedItems.contains(appConnection.appLog.id))
                                    selectedItems.add(appConnection.appLog.id);
                            }

                            notifyDataSetChanged();
                            updateActionTitle();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });

            // Outside selection mode this control narrows the list to the row's app and is hidden
            // once an app filter is set. In selection mode it becomes select-all for the app
            // group.
            viewHolder.appFilter
                    .setVisibility(!logFilters.contains(LogFilter.Application) || mActionMode != null ?
                            View.VISIBLE : View.INVISIBLE);
            viewHolder.appFilter.setImageResource(
                    mActionMode == null ? R.drawable.vector_arrow_back:R.drawable.vector_select_all);
            viewHolder.appFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row that starts a group of the same app and day toggles the whole group,
                    // decided by the first row's state. A single row toggles just itself through
                    // the body click.
                    if (mActionMode != null) {
                        if (nextSameApp) {
                            try {
                                boolean remove = selectedItems.contains(appConnection.appLog.id);
                                String dateString = dateFormat.format(new Date(appConnection.getLastTime()));
                                for (int newPos = viewHolder.getBindingAdapterPosition();
                                     newPos < getItemCount() &&
                                             isSameUID(appConnection.appLog.uid, newPos) &&
                                             isSameDay(dateString, newPos); newPos++) {
                                    final AppConnection appConnection = getAppConnection(newPos);
                                    if (remove) selectedItems.remove(appConnection.appLog.id);
                                    else if (!selectedItems.contains(appConnection.appLog.id))
                                        selectedItems.add(appConnection.appLog.id);
                                }

                                notifyDataSetChanged();
                                updateActionTitle();
                            } catch (Throwable ignored) {
                            }
                        } else viewHolder.bodyBackgroundClickable.performClick();
                    } else {
                        if (listener != null) listener.allowBackPress();
                        runFilter(LogFilter.Application.setUid(appConnection.appLog.uid));
                    }
                }
            });

            //Title
            final String title = appConnection.appLog.getDestination();

            // The title is the destination, highlighted where it matches the search text.
            final SpannableString word = new SpannableString(title);
            // Only the first occurrence is coloured, located by its index in the lowercased title
            // of the lowercased term.
            final String term = searchString.toLowerCase();
            if (!term.isEmpty() && title.toLowerCase().contains(term)) {
                int start = title.toLowerCase().indexOf(term);
                final ForegroundColorSpan span =
                        new ForegroundColorSpan(
                                ContextCompat.getColor(context, R.color.colorAccent));
                word.setSpan(span, start, start + term.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            viewHolder.connectionTitle.setText(word);
            viewHolder.connectionTitle.setTextColor(ContextCompat.getColor(context,
                    appConnection.appLog.enabled ? R.color.colorTint : R.color.accentRed));

            final String lastDate =
                    dateTimeFormat.format(new Date(appConnection.getLastTime()));
            final String firstDate =
                    dateTimeFormat.format(new Date(appConnection.getFirstTime()));
            // When the connected range is shown and there is more than one connection, the time
            // reads "last -" over "first". Otherwise it shows only the last time.
            viewHolder.connectionTime
                    .setText(appConnection.connectedShown && appConnection.getConnectedCount() > 1 ?
                            lastDate + " -\n" + firstDate : lastDate);

            //New viewConnection
            viewHolder.connectionCount.setVisibility(View.GONE);

            // The new-connection badge is hidden on every bind, while its dialog listener is still
            // attached.
            viewHolder.viewNewConnection.setVisibility(View.GONE);
            viewHolder.viewNewConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CustomDialog(context)
                            .setTitle(context.getString(R.string.dialog_title_new_connection))
                            .setMessage(String.format(
                                    context.getString(R.string.dialog_message_new_connection),
                                    title))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });

            //Block
            Database database = Database.get(context);
            // The destination is looked up as a domain or as an address, depending on isDomain,
            // with the other argument left empty.
            String domain = database
                    .getFilterListId(context,
                            appConnection.appLog.isDomain ?
                                    appConnection.appLog.getDestination() : "",
                            !appConnection.appLog.isDomain ?
                                    appConnection.appLog.getDestination() : "",
                            false);
            // Only an id other than "whitelist_id" counts as being on the filter list. For
            // example, a null id gives false, "whitelist_id" gives false, and any other id gives
            // true.
            boolean onFilterList = (domain != null && domain.equals("whitelist_id") ? null : domain) != null;

            // Without a subscription the block button is dimmed, and a tap opens the premium
            // screen instead.
            viewHolder.connectionBlock.setAlpha(hasSubscription ? 1f : .3f);
            ImageViewCompat.setImageTintList(viewHolder.connectionBlock,
                    ColorStateList.valueOf(ContextCompat.getColor(context,
                            onFilterList ? R.color.accentRed : R.color.colorTint)));
            viewHolder.connectionBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the destination on the filter list and announces the change. All
                    // rows are rebound because other rows with the same destination change state
                    // too.
                    if (hasSubscription) {
                        final boolean result;
                        if (onFilterList) {
                            Database.get(context)
                                    .removeFromFilterList(appConnection.appLog.getDestination());
                            result = false;
                        } else {
                            Database.get(context)
                                    .addToFilterList(appConnection.appLog.getDestination());
                            result = true;
                        }

                        Utility.ToastUtility.show(context, String.format(context.getString(result ?
                                        R.string.domain_added_blocklist : R.string.domain_removed_blocklist),
                                appConnection.appLog.getDestination()));

                        notifyItemRangeChanged(0, getItemCount());
                    } else if (listener != null) listener.openPremium();
                }
            });

            //Status
            viewHolder.connectionSubtitle
                    .setVisibility(!onFilterList && appConnection.appLog.enabled ? View.GONE : View.VISIBLE);
            // The subtitle is hidden for allowed rows that are not listed. Blocked and listed rows
            // get "was and will be blocked", blocked rows get "was blocked", and listed allowed
            // rows get "will be blocked". Without a subscription the premium text is shown
            // instead.
            viewHolder.connectionSubtitle
                    .setText(hasSubscription ?
                            (!appConnection.appLog.enabled && onFilterList ?
                                    R.string.connection_was_will_blocked :
                                    (!appConnection.appLog.enabled ?
                                            R.string.connection_was_blocked :
                                            R.string.connection_will_blocked))
                            : R.string.connection_blocked_premium);
            viewHolder.connectionSubtitle.setTextColor(ContextCompat.getColor(context,
                    appConnection.appLog.enabled ? R.color.colorTint : R.color.accentRed));

            //Buttons
            viewHolder.viewConnectionsButtons.setVisibility(mActionMode != null ? View.GONE : View.VISIBLE);

            // The checkbox shows only in selection mode and mirrors selectedItems. A tap is routed
            // to the body click so both paths toggle the same way.
            viewHolder.checkboxDelete.setVisibility(mActionMode == null ? View.GONE : View.VISIBLE);
            viewHolder.checkboxDelete.setChecked(selectedItems.contains(appConnection.appLog.id));
            viewHolder.checkboxDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionMode != null) viewHolder.bodyBackgroundClickable.performClick();
                }
            });

            //Background
            viewHolder.bodyBackground.setBackgroundResource(nextSameApp ?
                    R.drawable.item_middle : R.drawable.item_bottom);
            // Group middles get no bottom padding and group ends get 6 dp, matching the middle or
            // bottom background just set.
            viewHolder.bodyBackgroundClickable.setPadding(dp15, 0, 0,
                    !nextSameApp ? dp06 : 0);
            // Selected rows use the selected variant of their middle or bottom shape. Unselected
            // rows use the theme ripple.
            viewHolder.bodyBackgroundClickable.setBackgroundResource(
                    selectedItems.contains(appConnection.appLog.id) ?
                            nextSameApp ? R.drawable.item_middle_selected :
                                    R.drawable.item_bottom_selected : getRipple());
            // Outside selection mode a tap on the body does nothing.
            viewHolder.bodyBackgroundClickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionMode != null) {
                        if (selectedItems.contains(appConnection.appLog.id))
                            selectedItems.remove(appConnection.appLog.id);
                        else
                            selectedItems.add(appConnection.appLog.id);
                        notifyItemChanged(viewHolder.getBindingAdapterPosition());
                        updateActionTitle();
                    }
                }
            });

            // A long press starts selection mode; every row is rebound to show its checkbox.
            viewHolder.bodyBackgroundClickable.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mActionMode == null && listener != null) {
                        listener.startActionMode();
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            //Click on Connection
            viewHolder.connectionStats.setAlpha(hasSubscription ? 1f : .3f);
            // The stats button needs a subscription. It passes the app name as shown in the row
            // header to openInfo.
            viewHolder.connectionStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSubscription) {
                        if (listener != null)
                            listener.openInfo(getAppRule(appConnection.appLog.uid),
                                    appConnection, viewHolder.appName.getText().toString());
                    } else if (listener != null) listener.openPremium();
                }
            });

            //Margin
            Utility.setMargin(viewHolder.headerBackground, 0,
                    viewHolder.getBindingAdapterPosition() == 0 || !previousSameDate ? dp10 : dp06, dp15, 0);

            // The first row and each new day get a 10 dp top margin, and other rows 6 dp. Rows
            // inside a group have no bottom margin, and the last row gets 50 dp of extra bottom
            // space.
            Utility.setMargin(viewHolder.bodyBackground, 0, 0, dp15,
                    nextSameApp ? 0 : dp05);

            Utility.setMargin(viewHolder.itemView, 0, 0, 0,
                    viewHolder.getBindingAdapterPosition() == getItemCount() - 1 ? dp50 : 0);

            //Date Bottom
            viewHolder.viewDateBottom.setVisibility(View.GONE);
            // The bottom date area, footer and bottom selector are reset on every bind, because
            // recycled views keep what an earlier row set.
            viewHolder.viewAreaBottom.setVisibility(View.GONE);

            viewHolder.bottomDateFilter.setVisibility(View.INVISIBLE);
            viewHolder.bottomDateFilter.setOnClickListener(null);
            viewHolder.lineBottom
                    .setVisibility(viewHolder.getBindingAdapterPosition() != getItemCount() - 1 ?
                            View.VISIBLE : View.GONE);

            // Emptying first means the child count check below always passes, so at most one
            // footer is added.
            viewHolder.views2.removeAllViews();
            // The bottom area is filled only where a day ends, either at the last row or where the
            // next row falls on another day.
            if (!isNextSameDay(dateFormat.format(new Date(appConnection.getLastTime())),
                    viewHolder.getBindingAdapterPosition())) {
                if (viewHolder.getBindingAdapterPosition() == getItemCount() - 1) {
                    if (viewHolder.views2.getChildCount() == 0) {
                        // The last row offers load-more while more matches exist, and the end text
                        // otherwise.
                        if (canStillLoad) {
                            viewHolder.viewAreaBottom.setVisibility(View.VISIBLE);
                            loadMoreView = mInflater
                                    .inflate(R.layout.adapter_connections_load, null);
                            loadMoreView.findViewById(R.id.loadMore)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Ignored while a load is running. Otherwise it swaps
                                            // the button for progress and asks for the next page,
                                            // starting at the current row count.
                                            if (!loadMore) {
                                                loadMoreView.findViewById(R.id.loadMore)
                                                        .setVisibility(View.INVISIBLE);
                                                loadMoreView.findViewById(R.id.loadMoreProgress)
                                                        .setVisibility(View.VISIBLE);

                                                loadLogs(getItemCount(), amount, LoadingType.More);
                                            }
                                        }
                                    });
                            viewHolder.views2.addView(loadMoreView);
                        } else {
                            viewHolder.dateBottom.setText(
                                    context.getString(R.string.end_of_recordings));
                            viewHolder.viewDateBottom.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Between days, the next day's date label sits under this row. In selection
                    // mode a selector there toggles all rows of that next day.
                    try {
                        viewHolder.dateBottom.setText(dateFormat.format(new Date(
                                getAppConnection(viewHolder.getBindingAdapterPosition() + 1).getLastTime())));
                        viewHolder.viewDateBottom.setVisibility(View.VISIBLE);

                        viewHolder.bottomDateFilter.setVisibility(
                                mActionMode == null ? View.INVISIBLE : View.VISIBLE);
                        viewHolder.bottomDateFilter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mActionMode != null) {
                                    try {
                                        int newPos = viewHolder.getBindingAdapterPosition() + 1;
                                        final String dateString = dateFormat.format(
                                                new Date(getAppConnection(newPos).getLastTime()));
                                        // The next day's first row decides whether the walk
                                        // selects or deselects.
                                        boolean remove = selectedItems
                                                .contains(getAppConnection(newPos).appLog.id);
                                        while (newPos < getItemCount() &&
                                                isSameDay(dateString, newPos)) {
                                            final AppConnection appConnection = getAppConnection(newPos);

                                            if (remove) selectedItems.remove(appConnection.appLog.id);
                                            else if (!selectedItems.contains(appConnection.appLog.id))
                                                selectedItems.add(appConnection.appLog.id);
                                            newPos++;
                                        }

                                        notifyDataSetChanged();
                                        updateActionTitle();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        });
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        @Override
        public ConnectionsRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Rows are inflated into the parent so their layout params come from the row layout.
            return new ConnectionsRowViewHolder(
                    mInflater.inflate(R.layout.adapter_connections_row, viewGroup, false));
        }

        /**
         * Reset also moves queryTime to now. ParametersScroll scrolls to the top after replacing.
         * More appends a page.
         */
        private enum LoadingType {
            Reset,
            Parameters,
            ParametersScroll,
            More
        }

        private static class ConnectionsRowViewHolder
                extends RecyclerView.ViewHolder {
            private final ImageView appIcon;
            private final TextView appName;
            private final ImageView appFilter;
            private final ImageView topDateFilter;
            private final FlexboxLayout viewFilterTop;
            private final TextView connectionCount;
            private final TextView connectionTitle;
            private final TextView connectionSubtitle;
            private final TextView connectionTime;
            private final LinearLayout viewConnections;
            private final ImageView connectionStats;
            private final ImageView connectionBlock;
            private final CheckBox checkboxDelete;
            private final TextView viewNewConnection;

            private final LinearLayout header;
            private final LinearLayout headerBackground;

            private final LinearLayout body;
            private final LinearLayout bodyBackground;
            private final LinearLayout bodyBackgroundClickable;
            private final LinearLayout viewConnectionsButtons;

            private final TextView dateTop;
            private final LinearLayout viewDateTop;
            private final TextView dateBottom;
            private final LinearLayout viewDateBottom;

            private final LinearLayout views2;
            private final LinearLayout viewAreaBottom;
            private final ImageView bottomDateFilter;
            private final View lineBottom;

            public ConnectionsRowViewHolder(View view) {
                super(view);
                appIcon = view.findViewById(R.id.appIcon);
                appName = view.findViewById(R.id.appName);
                appFilter = view.findViewById(R.id.appFilter);
                topDateFilter = view.findViewById(R.id.topDateFilter);
                viewFilterTop = view.findViewById(R.id.viewFilterTop);
                connectionCount = view.findViewById(R.id.connectionCount);
                connectionTitle = view.findViewById(R.id.connectionTitle);
                connectionSubtitle = view.findViewById(R.id.connectionSubtitle);
                connectionTime = view.findViewById(R.id.connectionTime);
                viewConnections = view.findViewById(R.id.viewConnections);
                connectionStats = view.findViewById(R.id.connectionStats);
                connectionBlock = view.findViewById(R.id.connectionBlock);
                checkboxDelete = view.findViewById(R.id.checkboxDelete);
                viewNewConnection = view.findViewById(R.id.viewNewConnection);
                header = view.findViewById(R.id.header);
                headerBackground = view.findViewById(R.id.headerBackground);
                body = view.findViewById(R.id.body);
                bodyBackground = view.findViewById(R.id.bodyBackground);
                bodyBackgroundClickable = view.findViewById(R.id.bodyBackgroundClickable);
                viewConnectionsButtons = view.findViewById(R.id.viewConnectionsButtons);
                dateTop = view.findViewById(R.id.dateTop);
                viewDateTop = view.findViewById(R.id.viewDateTop);
                dateBottom = view.findViewById(R.id.dateBottom);
                viewDateBottom = view.findViewById(R.id.viewDateBottom);
                views2 = view.findViewById(R.id.views2);
                viewAreaBottom = view.findViewById(R.id.viewAreaBottom);
                bottomDateFilter = view.findViewById(R.id.bottomDateFilter);
                lineBottom = view.findViewById(R.id.lineBottom);
            }
        }

        /**
         * Selection mode for deleting logs. Creating the mode stores it in mActionMode, and
         * destroying it clears the selection and reloads or rebinds.
         */
        private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A different menu is inflated while a Date filter is active.
                mode.getMenuInflater()
                        .inflate(
                                logFilters.contains(LogFilter.Date) ? R.menu.menu_logs_action_mode_single :
                                        R.menu.menu_logs_action_mode, menu);
                mActionMode = mode;

                updateActionTitle();
                return true;
            }

            // Splits ids into arrays of at most chunkSize. For example, 1200 ids with a chunk size
            // of 500 give ceil(2.4) = 3 arrays of 500, 500 and 200. An empty input gives no
            // chunks.
            public Long[][] chunkArray(Long[] array, int chunkSize) {
                int numOfChunks = (int) Math.ceil((double) array.length / chunkSize);
                Long[][] output = new Long[numOfChunks][];

                for (int i = 0; i < numOfChunks; ++i) {
                    int start = i * chunkSize;
                    int length = Math.min(array.length - start, chunkSize);

                    Long[] temp = new Long[length];
                    System.arraycopy(array, start, temp, 0, length);
                    output[i] = temp;
                }

                return output;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    // Deleting with nothing selected only shows a toast.
                    if (selectedItems.isEmpty()) {
                        Utility.ToastUtility.show(context,
                                context.getString(R.string.no_logs_selected));
                    } else {
                        new CustomDialog(context)
                                .setTitle(context.getString(R.string.delete_logs))
                                .setMessage(String.format(context.getString(R.string.delete_logs_desc),
                                        selectedItems.size()))
                                .setPositiveButton(context.getString(R.string.menu_delete),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                AppLogDao dao = getDatabaseChooser().appLogDao();

                                                // Each DAO call gets at most 500 ids. Connection
                                                // rows for a chunk are deleted only when its logs
                                                // call removed something.
                                                Long[][] ids = chunkArray(selectedItems.toArray(new Long[0]), chunk_size);
                                                for (Long[] arrIds : ids) {
                                                    if (dao.deleteLog(arrIds) > 0) {
                                                        reloadAfterDelete = true;
                                                        dao.deleteConnection(arrIds);
                                                    }
                                                }

                                                // Finishing the mode runs onDestroyActionMode, which
                                                // reloads the list when something was deleted.
                                                mode.finish();
                                            }
                                        })
                                .setNegativeButton(context.getString(android.R.string.cancel), null)
                                .show();
                    }

                    return true;
                } else if (item.getItemId() == R.id.action_range) {
                    // Each item carries a day value for dateFromToday, and -1 marks the "all"
                    // choice.
                    final LogfileDeleteAdapter deleteAdapter =
                            new LogfileDeleteAdapter(context, new LogfileDeleteAdapter.Item[]{
                                    new LogfileDeleteAdapter.Item(
                                            context.getString(R.string.older_than_today),
                                            0),
                                    new LogfileDeleteAdapter.Item(
                                            context.getString(R.string.older_than_3),
                                            2),
                                    new LogfileDeleteAdapter.Item(
                                            context.getString(R.string.older_than_7),
                                            6),
                                    new LogfileDeleteAdapter.Item(context.getString(R.string.all), -1)
                            });
                    new CustomDialog(context)
                            .setTitle(R.string.delete_logs_range)
                            .setMessage(R.string.delete_logs_range_desc)
                            .setAdapter(deleteAdapter, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView,
                                                        View view,
                                                        int position,
                                                        long id) {
                                    // This local amount is the chosen item's day value and shadows
                                    // the page size field.
                                    int amount = deleteAdapter.getItem(position).getDays();
                                    AppLogDao dao = getDatabaseChooser().appLogDao();

                                    if (amount == -1) {
                                        // With an app filter, only that uid's logs are deleted and
                                        // leftover connections are cleaned. Without one, all logs
                                        // and all connections go. Connections are touched only
                                        // when logs were removed.
                                        if (logFilters.contains(LogFilter.Application)) {
                                            int index = logFilters.indexOf(LogFilter.Application);
                                            if (index >= 0 &&
                                                    dao.deleteAllLogs(logFilters.get(index).uid) > 0) {
                                                reloadAfterDelete = true;
                                                dao.cleanConnections();
                                            }
                                        } else if (dao.deleteAllLogs() > 0) {
                                            reloadAfterDelete = true;
                                            dao.deleteAllConnections();
                                        }
                                    } else {
                                        // The cutoff is the start of the day returned by
                                        // dateFromToday(amount). The same app or all-apps split as
                                        // above decides which delete and cleanup calls receive it.
                                        final long finalTime =
                                                Utility.DateUtility.startOfDay(Utility.DateUtility
                                                        .dateFromToday(amount).getTime()).getTime();
                                        if (logFilters.contains(LogFilter.Application)) {
                                            int index = logFilters.indexOf(LogFilter.Application);
                                            if (index >= 0 &&
                                                    dao.deleteLogs(logFilters.get(index).uid,
                                                            finalTime) > 0) {
                                                reloadAfterDelete = true;
                                                dao.cleanConnections();
                                            }
                                        } else if (dao.deleteLogs(finalTime) > 0) {
                                            reloadAfterDelete = true;
                                            dao.deleteConnections(finalTime);
                                        }
                                    }

                                    mode.finish();
                                }
                            })
                            .setNegativeButton(context.getString(android.R.string.cancel), null)
                            .show();

                    return true;
                }

                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing these first makes the reload or rebind show rows without checkboxes or
                // selection.
                mActionMode = null;
                selectedItems.clear();
                if (reloadAfterDelete)
                    loadLogs(0, Math.max(amount, getItemCount()),
                            LoadingType.Parameters);
                else notifyDataSetChanged();
            }
        };
    }

    /**
     * Binds a destination's individual connections in the stats panel, each row showing its time,
     * the socket with the port highlighted, and a copy button for the IP.
     */
    public static class OtherConnectionsAdapter
            extends RecyclerView.Adapter<OtherConnectionsAdapter.ConnectionViewHolder> {
        private final LayoutInflater mInflater;
        private final List<AppLogConnection> appLogConnections;
        private final SimpleDateFormat timeFormat;
        private final ClipboardManager clipboard;
        private final Context context;

        public OtherConnectionsAdapter(Context context,
                                       List<AppLogConnection> appLogConnections) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.appLogConnections = appLogConnections;
            this.timeFormat = new SimpleDateFormat(
                    DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a",
                    Language.getLocale(context));
            this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            // Sorts the given list in place by time, newest first, so position 0 is the latest
            // connection.
            Collections
                    .sort(appLogConnections, new Comparator<AppLogConnection>() {
                        @Override
                        public int compare(AppLogConnection appLogConnection,
                                           AppLogConnection t1) {
                            return Long.compare(t1.time, appLogConnection.time);
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // Reports at most one row, so only the newest connection is bound. With that single
            // row, lineSingle is the only line shown.
            return Math.min(appLogConnections.size(), 1);
        }

        @Override
        public void onBindViewHolder(ConnectionViewHolder connectionViewHolder, final int position) {
            AppLogConnection appLogConnection = appLogConnections.get(position);
            connectionViewHolder.time.setText(timeFormat.format(new Date(appLogConnection.time)));

            String socket = appLogConnection.getSocket();
            String port = String.format(":%s", String.valueOf(appLogConnection.port));
            SpannableString word = new SpannableString(socket);

            // Colours the first occurrence of ":" plus the port in the socket text. For example,
            // "abc:443" gives start 3 and end 7.
            int start = socket.toLowerCase().indexOf(port);
            ForegroundColorSpan span =
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent));
            word.setSpan(span, start, start + port.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            connectionViewHolder.ip.setText(word);

            connectionViewHolder.copyIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies only the IP, without the port, and confirms with a toast.
                    if (OtherConnectionsAdapter.this.clipboard != null) {
                        ClipData clip = ClipData.newPlainText("ip", appLogConnection.ip);
                        OtherConnectionsAdapter.this.clipboard.setPrimaryClip(clip);
                        Utility.ToastUtility.show(OtherConnectionsAdapter.this.context,
                                String.format(OtherConnectionsAdapter.this.context
                                        .getString(R.string.item_copied), appLogConnection.ip));
                    }
                }
            });

            connectionViewHolder.lineSingle
                    .setVisibility(getItemCount() == 1 ? View.VISIBLE : View.GONE);
            connectionViewHolder.lineTop
                    .setVisibility(position == 0 && getItemCount() > 1 ? View.VISIBLE : View.GONE);
            connectionViewHolder.lineMiddle
                    .setVisibility(position > 0 && position != getItemCount() - 1 &&
                            getItemCount() > 1 ? View.VISIBLE : View.GONE);
            connectionViewHolder.lineBottom.setVisibility(
                    position == getItemCount() - 1 && getItemCount() > 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public ConnectionViewHolder onCreateViewHolder(ViewGroup viewParent, int viewType) {
            return new ConnectionViewHolder(mInflater.inflate(R.layout.adapter_applogconnections, null));
        }

        private static class ConnectionViewHolder
                extends RecyclerView.ViewHolder {
            private final TextView time;
            private final TextView ip;
            private final ImageView copyIP;
            private final RelativeLayout lineBottom;
            private final RelativeLayout lineMiddle;
            private final RelativeLayout lineSingle;
            private final RelativeLayout lineTop;

            public ConnectionViewHolder(View view) {
                super(view);

                time = view.findViewById(R.id.time);
                ip = view.findViewById(R.id.ip);
                copyIP = view.findViewById(R.id.copyIP);
                lineTop = view.findViewById(R.id.lineTop);
                lineMiddle = view.findViewById(R.id.lineMiddle);
                lineBottom = view.findViewById(R.id.lineBottom);
                lineSingle = view.findViewById(R.id.lineSingle);
            }
        }
    }

    /**
     * Shows the icons of the apps that contacted the current destination in the stats grid.
     */
    public static class OtherAppsAdapter
            extends RecyclerView.Adapter<OtherAppsAdapter.ImageViewHolder> {
        private final LayoutInflater mInflater;
        private final List<AppRule> apps;
        private final PackageManager packageManager;
        private final Context context;

        public OtherAppsAdapter(Context context, List<AppRule> apps) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int position) {
            // Falls back to the system default icon when the package icon cannot be loaded.
            try {
                holder.imageView
                        .setImageDrawable(packageManager.getApplicationIcon(
                                apps.get(holder.getBindingAdapterPosition()).getPackage(context)));
            } catch (Throwable e) {
                holder.imageView.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            // Tooltips exist from API 26. There, the app name becomes the icon's tooltip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    AppRule app = apps.get(holder.getBindingAdapterPosition());
                    if (app != null) holder.imageView.setTooltipText(app.getName());
                } catch (Throwable ignored) {
                }
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Where a tooltip is set, a click triggers a long click so the tooltip
                    // appears. Otherwise the name is shown as a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            holder.imageView.getTooltipText() != null) {
                        holder.imageView.performLongClick();
                    } else {
                        try {
                            AppRule app = apps.get(holder.getBindingAdapterPosition());
                            if (app != null) Utility.ToastUtility.show(context, app.getName());
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewParent, int viewType) {
            // Inflated without a parent, so the grid's layout manager supplies the item layout
            // params.
            return new ImageViewHolder(mInflater.inflate(R.layout.fragment_imageview, null));
        }

        private static class ImageViewHolder
                extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            public ImageViewHolder(View view) {
                super(view);

                imageView = view.findViewById(R.id.appIcon);
            }
        }
    }

    /**
     * Filters are compared by identity in contains, indexOf and remove. runFilter only adds absent
     * constants, so a list holds at most one app filter and one date filter.
     */
    private enum LogFilter {
        Application(0), Allowed(1), Blocked(2), Wifi(3), Mobile(4), Roaming(5), Date(6);

        private int pos;
        /**
         * Used only on Application. The constant is a single instance, so every reader sees the
         * uid from the last setUid call.
         */
        private int uid;
        /**
         * Used only on Date and shared the same way as uid. It sets the query's start and the
         * chip's label.
         */
        private long time;

        LogFilter(int pos) {
            this.pos = pos;
        }

        /**
         * Changes the shared constant and returns it, so the call can be passed straight to
         * runFilter or getFilterItem.
         */
        public LogFilter setTime(long time) {
            this.time = time;
            return this;
        }

        /**
         * Changes the shared constant and returns it. Callers must remove the filter first if it
         * is already in the list, or the new uid will not trigger a reload.
         */
        public LogFilter setUid(int uid) {
            this.uid = uid;
            return this;
        }
    }
}
