/*
 * Backs a language picker list in which each row shows one Item's locale name, written in that
 * same locale, beside its flag image. getView builds rows on demand from the array given at
 * construction, and getItem hands back the Item so callers can read its Locale.
 */
package com.lanrorex.firewall.utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.Utility;

import java.util.Locale;

public class LanguageListAdapter extends BaseAdapter implements ListAdapter {

    private final Context context;
    private final Item[] mLanguageItem;

    public LanguageListAdapter(Context context, Item[] languageItem) {
        this.context = context;
        mLanguageItem = languageItem;
    }

    @Override
    public int getCount() {
        return mLanguageItem.length;
    }

    @Override
    public Item getItem(int position) {
        return mLanguageItem[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; callers use the position or
        // getItem instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is; only a missing one is inflated, and with a null
            // parent its root layout params are ignored.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settings_language, null);
        }
        final TextView mTitle = convertView.findViewById(R.id.mTitle);
        final AppCompatImageView mFlag = convertView.findViewById(R.id.mFlag);

        // Passing the locale to its own getDisplayName gives the native name, e.g. Locale.FRENCH
        // yields "français", which is then run through Utility.capitalize.
        mTitle.setText(Utility.capitalize(mLanguageItem[position].getLocale().getDisplayName(mLanguageItem[position].getLocale())));
        mFlag.setImageResource(mLanguageItem[position].getFlag());
        return convertView;
    }

    /**
     * Pairs a Locale with the drawable resource id used for its flag.
     */
    public static class Item {
        private final Locale locale;
        private final int flag;

        public Item(Locale locale, int flag) {
            this.locale = locale;
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
