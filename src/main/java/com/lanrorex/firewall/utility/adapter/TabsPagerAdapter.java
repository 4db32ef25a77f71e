/*
 * Supplies pages to a pager from a list of fragments filled by add(), in the order added. One such
 * page, FirstLaunchPageEnd, shows three policy texts that each open ActivityTerms2 on tap, plus
 * three matching checkboxes. Every checkbox change records its state and reports through
 * PolicyListener whether all three are checked, so the host can unlock its button only then.
 */
package com.lanrorex.firewall.utility.adapter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.activity.ActivityTerms2;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * A fragment's index in this list is the page position that getCount and getItem use.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * behavior is passed straight to FragmentPagerAdapter, which uses it to choose whether only
     * the current page is resumed.
     */
    public TabsPagerAdapter(FragmentManager manager, int behavior) {
        super(manager, behavior);
    }

    public void add(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The same fragment instance is returned each time; a position outside 0..size-1 throws
        // IndexOutOfBoundsException from ArrayList.
        return fragments.get(position);
    }

    public static class FirstLaunchPageEnd extends Fragment {
        private TextView title;
        private RelativeLayout checkboxes;
        /**
         * All three start false, so the listener reports false until every box has been checked.
         */
        private boolean checked1 = false;
        private boolean checked2 = false;
        private boolean checked3 = false;
        private PolicyListener listener;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.activity_firstlaunch_policy, container, false);
            this.title = view.findViewById(R.id.title);
            this.checkboxes = view.findViewById(R.id.checkboxes);

            final TextView text1 = view.findViewById(R.id.text1);
            // Html.fromHtml with a mode flag exists from API 24 (N), and older devices fall back
            // to the one-argument form. The same branch repeats for each text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text1.setText(Html.fromHtml(getString(R.string.privacy_policy_text), Html.FROM_HTML_MODE_COMPACT));
            } else {
                text1.setText(Html.fromHtml(getString(R.string.privacy_policy_text)));
            }
            // The "view" extra is 0, 1 or 2 for the privacy, VPN and data texts, so ActivityTerms2
            // can tell which one was tapped.
            text1.setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityTerms2.class).putExtra("view", 0)));

            final TextView text2 = view.findViewById(R.id.text2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text2.setText(Html.fromHtml(getString(R.string.vpn_policy_text), Html.FROM_HTML_MODE_COMPACT));
            } else {
                text2.setText(Html.fromHtml(getString(R.string.vpn_policy_text)));
            }
            text2.setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityTerms2.class).putExtra("view", 1)));

            final TextView text3 = view.findViewById(R.id.text3);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text3.setText(Html.fromHtml(getString(R.string.data_discolsure_text), Html.FROM_HTML_MODE_COMPACT));
            } else {
                text3.setText(Html.fromHtml(getString(R.string.data_discolsure_text)));
            }
            text3.setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityTerms2.class).putExtra("view", 2)));

            final AppCompatCheckBox checkBox1 = view.findViewById(R.id.checkbox1);
            // Example: checking boxes 1 and 2 reports false twice, checking box 3 then reports
            // true, and unchecking any box afterwards reports false again.
            checkBox1.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.checked1 = isChecked;
                update();
            });
            final AppCompatCheckBox checkBox2 = view.findViewById(R.id.checkbox2);
            checkBox2.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.checked2 = isChecked;
                update();
            });
            final AppCompatCheckBox checkBox3 = view.findViewById(R.id.checkbox3);
            checkBox3.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.checked3 = isChecked;
                update();
            });

            return view;
        }

        public void setListener(PolicyListener listener) {
            this.listener = listener;
        }

        /**
         * A null listener is skipped, so toggles made before setListener are not reported. Calling
         * update() afterwards sends the current combined state.
         */
        public void update() {
            if (listener != null) listener.changeButton((checked1 && checked2 && checked3));
        }

        public interface PolicyListener {
            void changeButton(boolean unlock);
        }
    }

    public interface UnlockListener {
        void unlock();
    }
}
