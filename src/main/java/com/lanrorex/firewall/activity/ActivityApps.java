/*
 * Shows the app rules as a searchable, sortable list whose rows expand to toggle wifi, mobile,
 * roaming, log, notify and exclude settings. onCreate starts the LoadData task: it reads the rules
 * from Database on a background thread, sorts them by name and builds an AppRuleAdapter, which the
 * UI thread then installs and runs through an empty filter to reveal the list. The search bar, the
 * system-apps checkbox and the sort radio group all re-run the adapter's Filter with the current
 * search string. Row edits are written to Database or TinyDB and reported back through
 * AppRuleListener, which only sets reloadService, so BlackHoleService is reloaded once at onPause.
 */
package com.lanrorex.firewall.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.firewall.BaseActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.AppRuleListener;
import com.lanrorex.firewall.utility.Extra;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public class ActivityApps extends BaseActivity implements AppRuleListener {
    private TextView sliderTitle;
    private RelativeLayout sliderContent;
    private EditText searchEdittext;
    private RecyclerView recyclerView;
    private AppRuleAdapter mAdapter;
    private SlidingUpPanelLayout slidingLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Set by updateVPNService for any row edit and cleared in onPause, so several toggles in one
     * visit cause a single service reload.
     */
    private boolean reloadService = false;
    /**
     * Guards load against overlapping runs of LoadData. It is reset only in thenDoUiRelatedWork,
     * so a load that never completes blocks any later load.
     */
    private boolean loading = false;

    /**
     * Hides the search bar and shows all rows again under the current sort and app filters. The
     * EditText keeps its text until openSearch clears it.
     */
    private void closeSearch() {
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        findViewById(R.id.search).setVisibility(View.GONE);
        if (mAdapter != null)
            mAdapter.getFilter().filter("");
        setEditTextFocus(false);
    }

    /**
     * Binds the sliding panel and its controls to the saved preferences. Every child of
     * sliderContent is hidden when the panel collapses, so whatever opens the panel, such as
     * openFilter, must make its own section visible again.
     */
    private void initSlider() {
        sliderTitle = findViewById(R.id.sliderTitle);
        sliderContent = findViewById(R.id.sliderContent);
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    for (int i = 0; i < sliderContent.getChildCount(); i++) {
                        sliderContent.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });
        // Tapping the blank area above the sheet collapses it, which in turn hides the sheet's
        // content through the listener above.
        findViewById(R.id.sliderBlank).setOnClickListener(view -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
        MaterialCheckBox showSystem = findViewById(R.id.switchSystem);
        // The saved state is applied before the listener is attached, so this setChecked call does
        // not toggle the adapter's filters.
        showSystem.setChecked(tinyDB.getBoolean("show_system", false));
        showSystem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This toggles by current membership rather than by isChecked. It relies
                // on appFilters starting with System present exactly when "show_system" is true,
                // as initFilters does.
                if (mAdapter != null) {
                    if (mAdapter.appFilters.contains(AppFilter.System))
                        mAdapter.removeFilter(AppFilter.System);
                    else
                        mAdapter.runFilter(AppFilter.System);
                }
                // Saved even when no adapter exists yet, so an adapter built later reads it in
                // initFilters.
                tinyDB.putBoolean("show_system", isChecked);
            }
        });
        RadioButton sortAppName = findViewById(R.id.radio_app_name);
        RadioButton sortUpdate = findViewById(R.id.radio_update);
        RadioButton sortBlockStatus = findViewById(R.id.radio_block_status);
        // Sort keys are 0 for name, 1 for last update and 2 for block status. Any other stored
        // value leaves no button checked. The buttons are checked before the group listener below
        // is attached.
        switch (tinyDB.getInt("sort_apps_key", 0)) {
            case 0:
                sortAppName.setChecked(true);
                break;
            case 1:
                sortUpdate.setChecked(true);
                break;
            case 2:
                sortBlockStatus.setChecked(true);
                break;
        }
        ((RadioGroup) findViewById(R.id.radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The sort key is the checked button's index within the group, so the layout's
                // child order must match the keys: the third child, for example, yields 2.
                int sort = group.indexOfChild(group.findViewById(checkedId));
                tinyDB.putInt("sort_apps_key", sort);
                // The list is re-filtered only when the sort really changed, and the current
                // search string is passed in so an active query survives the re-sort.
                if (mAdapter != null && mAdapter.getSort() != sort) {
                    mAdapter.setSort(sort);
                    mAdapter.getFilter().filter(mAdapter.getSearchString());
                }
            }
        });
    }

    /**
     * The list stays invisible until publishResults makes it visible once the new adapter has been
     * filtered.
     */
    private void load() {
        if (!loading) {
            loading = true;
            recyclerView.setVisibility(View.INVISIBLE);
            Needle.onBackgroundThread().execute(LoadData);
        }
    }

    /**
     * Does nothing before the first load finishes, because the filter controls act on mAdapter.
     */
    private void openFilter() {
        if (mAdapter != null) {
            findViewById(R.id.filterArea).setVisibility(View.VISIBLE);
            sliderTitle.setText(getString(R.string.filter));
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Clears any earlier query and wires the search field so that each edit, or the search key on
     * the keyboard, re-filters the adapter. It then swaps the header for the search bar and
     * focuses the field.
     */
    private void openSearch() {
        searchEdittext = findViewById(R.id.searchEdittext);
        searchEdittext.setText("");
        searchEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The raw text is passed on; performFiltering trims and lowercases it, so "  Mail
                // " and "mail" give the same rows.
                if (mAdapter != null) mAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key applies the query and drops focus, which hides the keyboard
                // through the focus listener below. Other editor actions are left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mAdapter != null) {
                        mAdapter.getFilter().filter(searchEdittext.getText().toString());
                    }
                    setEditTextFocus(false);
                    return true;
                } else
                    return false;
            }
        });
        // The soft keyboard follows focus: it is shown when the field gains focus and hidden when
        // it loses it.
        searchEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    inputMethodManager.showSoftInput(searchEdittext, InputMethodManager.SHOW_FORCED);
                else
                    inputMethodManager.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
            }
        });
        // setEditTextFocus(false) makes the field unfocusable, so a tap reaches this click
        // listener, which makes it focusable again.
        searchEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditTextFocus(true);
            }
        });
        findViewById(R.id.mClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first press clears a non-empty query and keeps editing. A press on an empty or
                // whitespace-only field closes the search bar.
                if (searchEdittext.getText().toString().trim().isEmpty()) {
                    closeSearch();
                } else {
                    searchEdittext.setText("");
                    setEditTextFocus(true);
                }
            }
        });
        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.search).setVisibility(View.VISIBLE);
        setEditTextFocus(true);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBackPressed() {
        // Back unwinds one level at a time: it collapses the open panel, then drops focus from a
        // non-empty focused query, then closes search, and only then leaves the activity. With
        // "mail" typed and focused, three presses are needed to leave.
        if (slidingLayout != null && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (findViewById(R.id.search).getVisibility() != View.GONE) {
            if (!searchEdittext.getText().toString().trim().isEmpty() && searchEdittext.hasFocus()) {
                setEditTextFocus(false);
            } else {
                closeSearch();
            }
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        // Padding for the system insets is applied to the root content view.
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.mBack).setOnClickListener(view -> finish());
        findViewById(R.id.mFilter).setOnClickListener(view -> openFilter());
        findViewById(R.id.mSearch).setOnClickListener(view -> openSearch());
        // The search bar starts hidden, and closeSearch and onBackPressed rely on its visibility
        // to tell whether search is open.
        findViewById(R.id.search).setVisibility(View.GONE);
        askPassword(1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        // Without an item animator, the many notifyItemChanged calls rebind rows in place with no
        // change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        // load runs before initSlider, but the adapter is installed by a UI-thread callback that
        // can run only after onCreate returns, so the slider views are bound by then.
        load();
        initSlider();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the load task when the activity is destroyed.
        LoadData.cancel();
    }

    /**
     * Hides the progress indicator. It is called after each filter result is published and after
     * wifi or mobile toggles.
     */
    @Override
    public void onListChanged() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        closeSearch();
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (reloadService) {
            reloadService = false;
            // Deferred to onPause so that any number of changes made on this screen trigger one
            // reload.
            BlackHoleService.reload("Change in Excluded Apps", this);
        }
    }

    @Override
    public void openLogs(String uid) {
        Intent intent = new Intent(this, ActivityLogs.class);
        // The uid is passed as a string, matching how the adapter formats uids for excludeApps.
        intent.putExtra(Extra.EXTRA_UID.toString(), uid);
        startActivity(true, intent);
    }

    /**
     * Toggles both focusable flags so the field cannot take focus by touch while search is not
     * active. A tap then only reaches the click listener set in openSearch.
     */
    public void setEditTextFocus(boolean isFocused) {
        if (searchEdittext != null) {
            searchEdittext.setCursorVisible(isFocused);
            searchEdittext.setFocusable(isFocused);
            searchEdittext.setFocusableInTouchMode(isFocused);
            if (isFocused) searchEdittext.requestFocus();
        }
    }

    @Override
    public void updateVPNService() {
        // Only marks the reload as pending. onPause performs it.
        reloadService = true;
    }

    /**
     * doWork runs on a Needle background thread and thenDoUiRelatedWork on the UI thread. The
     * case-insensitive name sort here is the only ordering sort 0 gets, because the filter keeps
     * source order for that sort.
     */
    private final UiRelatedTask<AppRuleAdapter> LoadData = new UiRelatedTask<AppRuleAdapter>() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected AppRuleAdapter doWork() {
            ArrayList<AppRule> appRules = Database.getAppRules(ActivityApps.this);
            Collections.sort(appRules, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
            return new AppRuleAdapter(ActivityApps.this, appRules, ActivityApps.this);
        }

        @Override
        protected void thenDoUiRelatedWork(AppRuleAdapter adapter) {
            mAdapter = adapter;
            recyclerView.setAdapter(mAdapter);
            // An empty filter applies the saved app filters and sort. Its publishResults makes the
            // list visible and hides the progress indicator.
            mAdapter.getFilter().filter("");
            // Cleared only after the adapter is installed, so a load requested meanwhile is
            // dropped rather than run twice.
            loading = false;
        }
    };

    /**
     * Keeps the full rule list in appRules and the visible subset in filteredAppRules. Every
     * adapter position, including those captured by row listeners and lastExpandedPos, indexes the
     * filtered list.
     */
    public static class AppRuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        /**
         * Uids stored as strings under "exclude_apps". A rule whose uid is listed counts as
         * whitelisted: its toggles are disabled and dimmed, and sort 2 puts it last.
         */
        private ArrayList<String> excludeApps = new ArrayList<>();
        private ArrayList<AppRule> appRules = new ArrayList<>();
        private ArrayList<AppRule> filteredAppRules = new ArrayList<>();
        private final Context context;
        private final PackageManager packageManager;
        private final NotificationManager notificationManager;
        private final LayoutInflater mInflater;
        private final AppRuleListener listener;
        /**
         * 0 keeps the name order from LoadData, 1 orders by last update with the newest first, and
         * 2 groups rows by block status.
         */
        private int sort = 0;
        /**
         * Written by performFiltering on the filter's worker thread and read on the UI thread by
         * onBindViewHolder and by callers that re-filter.
         */
        private String searchString = "";
        private final List<AppFilter> appFilters = new ArrayList<>();
        private RecyclerView recyclerView;
        private final TinyDB tinyDB;
        private RecyclerView.SmoothScroller smoothScroller;
        /**
         * Together with lastExpandedRule, tracks the single expanded row so that expanding another
         * row first collapses this one.
         */
        private int lastExpandedPos;
        private AppRule lastExpandedRule;

        public AppRuleAdapter(Context context, ArrayList<AppRule> appRuleList, AppRuleListener listener) {
            this.context = context;
            tinyDB = new TinyDB(context);
            this.appRules = appRuleList;
            // A copy of the full list is shown until the first filter result is published.
            this.filteredAppRules = new ArrayList<>(appRuleList);
            mInflater = LayoutInflater.from(context);
            packageManager = context.getPackageManager();
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            this.listener = listener;
            excludeApps = tinyDB.getListString("exclude_apps");
            sort = tinyDB.getInt("sort_apps_key", 0);
            initFilters();
        }

        /**
         * NonSystem is always added. System is added only when "show_system" is saved as true,
         * which is the membership the checkbox listener in initSlider depends on.
         */
        private void initFilters() {
            appFilters.add(AppFilter.NonSystem);
            if (tinyDB.getBoolean("show_system", false))
                appFilters.add(AppFilter.System);
        }

        /**
         * Enabled views get the theme's ripple background, borderless for the icon buttons when
         * border is true. Disabled views get no background, which removes the touch feedback.
         */
        private void setTypeView(View v, boolean enabled, boolean border) {
            if (enabled) {
                final TypedValue value = new TypedValue();
                context.getTheme().resolveAttribute(
                        border ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground, value, true);
                v.setBackgroundResource(value.resourceId);
            } else {
                v.setBackgroundResource(0);
            }
        }

        /**
         * Clears the expanded flag of the last expanded rule and optionally rebinds its row.
         * lastExpandedRule is not reset, so calling this again does no harm. performFiltering
         * passes false because the whole list is about to be replaced.
         */
        public void collapse(boolean notify) {
            if (lastExpandedRule != null) {
                lastExpandedRule.expanded = false;
                if (notify)
                    notifyItemChanged(lastExpandedPos);
            }
        }

        /**
         * Tapping the expanded row only collapses it. Otherwise the previous row is collapsed,
         * this one is recorded and expanded, and after 20 ms the list scrolls so the row before it
         * sits at the top. For example, position 5 scrolls to 4, and position 0 stays at 0.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void expand(AppRule appRule, final int position) {
            if (appRule.expanded) {
                collapse(true);
            } else {
                collapse(true);
                lastExpandedPos = position;
                lastExpandedRule = appRule;
                appRule.expanded = true;
                notifyItemChanged(position);
                try {
                    if (recyclerView != null && recyclerView.getLayoutManager() != null) {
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

        /**
         * The position indexes the filtered list, not appRules.
         */
        public AppRule getAppRule(int position) {
            return filteredAppRules.get(position);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Android runs performFiltering on a worker thread
            // and publishResults on the UI thread, so the latest result is the one shown.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    collapse(false);
                    // For example, "  Mail " becomes "mail", which matches the name "Gmail Sync"
                    // or a package such as "com.example.mail".
                    searchString = charSequence.toString().trim().toLowerCase();
                    ArrayList<AppRule> filteredResults = new ArrayList<>();
                    if (appFilters.contains(AppFilter.NonSystem) || appFilters.contains(AppFilter.System)) {
                        List<AppRule> bothRules = new ArrayList<>();
                        List<AppRule> wifiRules = new ArrayList<>();
                        List<AppRule> mobileRules = new ArrayList<>();
                        List<AppRule> noneRules = new ArrayList<>();
                        List<AppRule> whitelistRules = new ArrayList<>();
                        for (AppRule appRule : appRules) {
                            if (!searchString.isEmpty()) {
                                boolean nameMatch = appRule.getName().toLowerCase().contains(searchString);
                                // Packages are joined with ", " so one contains check covers every
                                // package sharing the uid.
                                boolean packageMatch = TextUtils.join(", ", appRule.getPackages(context)).toLowerCase().contains(searchString);
                                if (!nameMatch && !packageMatch) continue;
                            }
                            // The && binds tighter than ||, so a system rule passes when System is
                            // selected and a non-system rule when NonSystem is.
                            if (appRule.system && appFilters.contains(AppFilter.System) || !appRule.system && appFilters.contains(AppFilter.NonSystem)) {
                                if (sort == 2) {
                                    // The exclusion check comes first, so an excluded rule lands
                                    // in the whitelist bucket even when wifi and mobile are both
                                    // allowed.
                                    if (excludeApps.contains(String.valueOf(appRule.uid)))
                                        whitelistRules.add(appRule);
                                    else if (appRule.wifi && appRule.mobile)
                                        bothRules.add(appRule);
                                    else if (appRule.wifi)
                                        wifiRules.add(appRule);
                                    else if (appRule.mobile)
                                        mobileRules.add(appRule);
                                    else
                                        noneRules.add(appRule);
                                } else {
                                    filteredResults.add(appRule);
                                }
                            }
                        }
                        // Buckets are appended in the order both, mobile-only, wifi-only, none,
                        // excluded. Each bucket keeps the name order of appRules.
                        if (sort == 2) {
                            filteredResults.addAll(bothRules);
                            filteredResults.addAll(mobileRules);
                            filteredResults.addAll(wifiRules);
                            filteredResults.addAll(noneRules);
                            filteredResults.addAll(whitelistRules);
                        }
                    }
                    if (sort == 1) {
                        // The descending order comes from comparing o2 with o1. Collections.sort
                        // is stable, so rules with equal update times keep their name order.
                        Collections.sort(filteredResults, new Comparator<AppRule>() {
                            @Override
                            public int compare(AppRule o1, AppRule o2) {
                                return Long.compare(o2.getLastUpdate(context), o1.getLastUpdate(context));
                            }
                        });
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredResults;
                    return filterResults;
                }

                @SuppressLint("NotifyDataSetChanged")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swaps in the new list, rebinds every row and makes the list visible after
                    // load hid it.
                    filteredAppRules = (ArrayList<AppRule>) filterResults.values;
                    notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    listener.onListChanged();
                }
            };
        }

        @Override
        public int getItemCount() {
            try {
                return filteredAppRules.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public String getSearchString() {
            return searchString;
        }

        public int getSort() {
            return sort;
        }

        /**
         * Keeps the RecyclerView for expand's delayed scroll. The scroller snaps its target to the
         * top at 60 / densityDpi ms per pixel: on a 480 dpi screen that is 0.125 ms, so 1000 px
         * take 125 ms.
         */
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
            super.onAttachedToRecyclerView(rv);
            recyclerView = rv;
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

        /**
         * Every listener below captures this bind's position and rule, and each edit calls
         * notifyItemChanged so that a fresh bind replaces those captures. The whitelist flag is
         * recomputed from excludeApps on every bind, which is how an exclude toggle reaches all of
         * the row's controls.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            try {
                final AppRuleViewHolder viewHolder = (AppRuleViewHolder) holder;
                final AppRule appRule = getAppRule(position);
                appRule.whitelist = excludeApps.contains(String.valueOf(appRule.uid));
                try {
                    // Falls back to the system default icon when the package icon cannot be
                    // loaded.
                    viewHolder.appIcon.setImageDrawable(packageManager.getApplicationIcon(appRule.getPackage(context)));
                } catch (Exception e) {
                    viewHolder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                String appTitle = appRule.getName();
                SpannableString text = new SpannableString(appTitle);
                // Only the first occurrence of the lowercased, trimmed query in the name is
                // highlighted. A match found only in a package name leaves the title plain. The
                // query is read once, as the filter's worker thread may replace it meanwhile.
                final String query = searchString;
                // Only the first occurrence of the query in the name is highlighted. A match found
                // only in a package name leaves the title plain. The query is read once, as the
                // filter's worker thread may replace it meanwhile.
                if (query.isEmpty() || !appTitle.toLowerCase().contains(query)) {
                    viewHolder.title.setText(text);
                } else {
                    int startIndex = appTitle.toLowerCase().indexOf(query);
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                            startIndex, startIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.title.setText(text);
                }
                // Excluded rows are dimmed to 0.3 alpha, others drawn at 0.87.
                viewHolder.title.setAlpha(appRule.whitelist ? .3f : .87f);
                //wifi
                viewHolder.wifi.setImageResource(appRule.whitelist ? R.drawable.vector_wifi_off : appRule.wifi ? R.drawable.vector_wifi_on : R.drawable.vector_wifi_off);
                // Excluded rows lose the ripple on the wifi icon, and its click handler returns
                // early.
                setTypeView(viewHolder.wifi, !appRule.whitelist, true);
                viewHolder.wifi.setAlpha(appRule.whitelist ? .3f : .87f);
                viewHolder.wifi.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        // Flips the in-memory rule, persists it and flags a service reload before
                        // rebinding the row.
                        appRule.wifi = !appRule.wifi;
                        Database.updateAppRule(context, appRule);
                        if (listener != null) {
                            listener.updateVPNService();
                            listener.onListChanged();
                        }
                        notifyItemChanged(position);
                    }
                });
                //mobile
                viewHolder.mobile.setImageResource(appRule.whitelist ?
                        R.drawable.vector_mobile_off : appRule.mobile ?
                        appRule.roaming ? R.drawable.vector_roaming_on : R.drawable.vector_mobile_on :
                        R.drawable.vector_mobile_off);
                // The mobile icon has three states: off, on, and roaming when both mobile and
                // roaming are allowed.
                setTypeView(viewHolder.mobile, !appRule.whitelist, true);
                viewHolder.mobile.setAlpha(appRule.whitelist ? .3f : .87f);
                viewHolder.mobile.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        // Turning mobile off keeps the roaming flag stored. While mobile is off,
                        // the icons simply ignore it.
                        appRule.mobile = !appRule.mobile;
                        Database.updateAppRule(context, appRule);
                        if (listener != null) {
                            listener.updateVPNService();
                            listener.onListChanged();
                        }
                        notifyItemChanged(position);
                    }
                });
                //body
                viewHolder.body.setVisibility(appRule.expanded ? View.VISIBLE : View.GONE);
                //collapse
                viewHolder.collapse.setRotation(appRule.expanded ? 180 : 0);
                // The arrow rotates 180 degrees when expanded, and a tap on it is forwarded to the
                // header so both share expand.
                viewHolder.collapse.setAlpha(appRule.whitelist ? .3f : .87f);
                viewHolder.collapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.header.performClick();
                    }
                });
                viewHolder.header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The captured position becomes lastExpandedPos and the scroll target.
                        expand(appRule, position);
                    }
                });
                //roaming
                setTypeView(viewHolder.appsRoaming, !appRule.whitelist && appRule.mobile, false);
                viewHolder.appsRoaming.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        viewHolder.roaming.performClick();
                    }
                });
                setTypeView(viewHolder.roaming, !appRule.whitelist && appRule.mobile, true);
                viewHolder.roaming.setImageResource(appRule.whitelist || !appRule.mobile ?
                        R.drawable.vector_mobile_off : appRule.roaming ?
                        R.drawable.vector_roaming_on : R.drawable.vector_mobile_off);
                viewHolder.roaming.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        // Roaming can be changed only while mobile is allowed. Otherwise a toast
                        // explains that mobile is required.
                        if (appRule.mobile) {
                            appRule.roaming = !appRule.roaming;
                            Database.updateAppRule(context, appRule);
                            if (listener != null)
                                listener.updateVPNService();
                            notifyItemChanged(position);
                        } else
                            Utility.ToastUtility.show(context, context.getString(R.string.mobile_required));
                    }
                });
                //notify
                setTypeView(viewHolder.appsNotify, !appRule.whitelist && appRule.log, false);
                viewHolder.appsNotify.setAlpha(!appRule.whitelist && appRule.log ? 1f : .3f);
                viewHolder.appsNotify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!appRule.whitelist) {
                            if (!appRule.log)
                                return;
                            viewHolder.checkboxNotify.performClick();
                        }
                    }
                });
                viewHolder.checkboxNotify.setChecked(appRule.notify && appRule.log);
                viewHolder.checkboxNotify.setEnabled(!appRule.whitelist && appRule.log);
                viewHolder.checkboxNotify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist || !appRule.log)
                            return;
                        appRule.notify = viewHolder.checkboxNotify.isChecked();
                        Database.updateAppRule(context, appRule);
                        if (listener != null)
                            listener.updateVPNService();
                        // On Android O and later, turning notify off deletes the channel named
                        // after the package and uid, for example "<package>_10123" for uid 10123.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appRule.notify && notificationManager != null)
                            notificationManager.deleteNotificationChannel(context.getPackageName() + "_" + appRule.uid);
                    }
                });
                //log
                setTypeView(viewHolder.appsLog, !appRule.whitelist, false);
                viewHolder.appsLog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        viewHolder.checkBoxLog.performClick();
                    }
                });
                viewHolder.checkBoxLog.setChecked(appRule.log);
                viewHolder.checkBoxLog.setEnabled(!appRule.whitelist);
                viewHolder.checkBoxLog.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view) {
                        if (appRule.whitelist)
                            return;
                        // The row is rebound so the notify checkbox picks up the new log state.
                        appRule.log = viewHolder.checkBoxLog.isChecked();
                        Database.updateAppRule(context, appRule);
                        if (listener != null)
                            listener.updateVPNService();
                        notifyItemChanged(position);
                    }
                });
                // The body sections are dimmed for excluded rows, while the exclude control itself
                // stays fully usable.
                viewHolder.areaAppInfo.setAlpha(appRule.whitelist ? .3f : 1f);
                viewHolder.areaNetwork.setAlpha(appRule.whitelist ? .3f : 1f);
                viewHolder.areaConnections.setAlpha(appRule.whitelist ? .3f : 1f);
                //whitelist
                viewHolder.appsExclude.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.checkboxExclude.performClick();
                    }
                });
                viewHolder.checkboxExclude.setChecked(appRule.whitelist);
                // This is the one control with no whitelist guard, so it is the way to undo an
                // exclusion. The list is saved to TinyDB right after each change. A duplicate uid
                // is never added.
                viewHolder.checkboxExclude.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (viewHolder.checkboxExclude.isChecked()) {
                            if (!excludeApps.contains(String.valueOf(appRule.uid))) {
                                excludeApps.add(String.valueOf(appRule.uid));
                                tinyDB.putListString("exclude_apps", excludeApps);
                                if (listener != null)
                                    listener.updateVPNService();
                                notifyItemChanged(position);
                            }
                        } else {
                            excludeApps.remove(String.valueOf(appRule.uid));
                            tinyDB.putListString("exclude_apps", excludeApps);
                            if (listener != null)
                                listener.updateVPNService();
                            notifyItemChanged(position);
                        }
                    }
                });
                //connections
                viewHolder.connections.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.openLogs(String.valueOf(appRule.uid));
                    }
                });
                // The divider is hidden on every row.
                viewHolder.divider.setVisibility(View.GONE);
                // Rows overlap by 10 dp at the top and bottom. The first row gets a 40 dp top
                // margin and the last a 75 dp bottom margin, judged by the item count at bind
                // time.
                Utility.setMargin(viewHolder.itemView, 0, position == 0 ? Utility.dpToInt(context, 40) : Utility.dpToInt(context, -10), 0, position == (getItemCount() - 1) ? Utility.dpToInt(context, 75) : Utility.dpToInt(context, -10));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with its parent for layout params but not attached, as
            // RecyclerView requires.
            return new AppRuleViewHolder(mInflater.inflate(R.layout.adapter_apps_row, parent, false));
        }

        @SuppressLint("NotifyDataSetChanged")
        public void removeFilter(AppFilter filter) {
            if (appFilters.remove(filter))
                getFilter().filter(getSearchString());
        }

        @SuppressLint("NotifyDataSetChanged")
        public void runFilter(AppFilter appFilter) {
            if (!appFilters.contains(appFilter)) {
                appFilters.add(appFilter);
                getFilter().filter(getSearchString());
            }
        }

        /**
         * Does not re-filter by itself. The radio group listener runs the filter right after
         * calling this.
         */
        public void setSort(int sort) {
            this.sort = sort;
        }

        /**
         * Looks up each row's views once per inflated row so that rebinding a recycled row skips
         * those lookups.
         */
        private static class AppRuleViewHolder extends RecyclerView.ViewHolder {
            private final TextView title, info, packageNameText, packageName, version, source;
            private final ImageView appIcon, wifi, mobile, collapse, roaming;
            private final RelativeLayout appsRoaming, appsNotify, appsExclude, appsLog, connections;
            private final LinearLayout header, body, appInfo, appVersion, appSource, areaAppInfo, areaNetwork, areaConnections;
            private final CheckBox checkboxNotify, checkboxExclude, checkBoxLog;
            private final View divider;

            private AppRuleViewHolder(View view) {
                super(view);
                appIcon = view.findViewById(R.id.appIcon);
                title = view.findViewById(R.id.title);
                wifi = view.findViewById(R.id.wifi);
                mobile = view.findViewById(R.id.mobile);
                collapse = view.findViewById(R.id.collapse);
                areaAppInfo = view.findViewById(R.id.areaAppInfo);
                areaNetwork = view.findViewById(R.id.areaNetwork);
                areaConnections = view.findViewById(R.id.areaConnections);
                info = view.findViewById(R.id.info);
                appInfo = view.findViewById(R.id.appsInfo);
                packageNameText = view.findViewById(R.id.packageNameText);
                packageName = view.findViewById(R.id.packageName);
                appVersion = view.findViewById(R.id.appVersion);
                version = view.findViewById(R.id.version);
                appSource = view.findViewById(R.id.appSource);
                source = view.findViewById(R.id.source);
                roaming = view.findViewById(R.id.appsRoamingIcon);
                appsRoaming = view.findViewById(R.id.appsRoaming);
                checkboxNotify = view.findViewById(R.id.notify);
                appsNotify = view.findViewById(R.id.appsNotify);
                checkboxExclude = view.findViewById(R.id.exclude);
                appsLog = view.findViewById(R.id.appsLog);
                checkBoxLog = view.findViewById(R.id.log);
                appsExclude = view.findViewById(R.id.appsExclude);
                connections = view.findViewById(R.id.appsConnection);
                header = view.findViewById(R.id.header);
                body = view.findViewById(R.id.body);
                divider = view.findViewById(R.id.divider);
            }
        }
    }

    /**
     * Chooses whether system rules, non-system rules or both pass performFiltering.
     */
    private enum AppFilter {
        NonSystem,
        System
    }
}
