/*
 * Describes one filter list: its id, a name and description stored as JSON maps from language code
 * to text, a last-update time, and enabled and notify flags. amount and expanded are not written
 * by FilterDao_Impl. getName and getDesc pick the text for a language, and getUser loads the
 * user's own list from TinyDB or creates and stores it. Equality and hash use id alone.
 */
package com.lanrorex.firewall.database.filterlist;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class FilterList {
    /**
     * Fixed ids for the whitelist and user lists; getUser uses ID_USER.
     */
    public static final String ID_WHITELIST = "whitelist_id";
    public static final String ID_USER = "user_id";
    @NonNull
    public String id;
    public String name;
    public String desc;
    public long lastUpdate;
    public boolean enabled;
    public boolean notify;
    public int amount = 0;
    public boolean expanded = false;

    public FilterList(@NonNull String id, String name, String desc, long lastUpdate, boolean enabled, boolean notify) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.lastUpdate = lastUpdate;
        this.enabled = enabled;
        this.notify = notify;
    }

    /**
     * Tries the requested language, then "en", then falls back to id. For name
     * {"en":"Ads","de":"Werbung"}, "de" gives "Werbung" and "fr" gives "Ads", while a name that is
     * not JSON gives id.
     */
    public String getName(String langCode) {
        try {
            JSONObject jsonObject = new JSONObject(this.name);
            if (jsonObject.has(langCode)) {
                return jsonObject.getString(langCode);
            } else if (jsonObject.has("en"))
                return jsonObject.getString("en");
        } catch (Throwable ignored) {}

        return id;
    }
    /**
     * Uses the same fallback order as getName, also ending at id.
     */
    public String getDesc(String langCode) {
        try {
            JSONObject jsonObject = new JSONObject(this.desc);
            if (jsonObject.has(langCode)) {
                return jsonObject.getString(langCode);
            } else if (jsonObject.has("en"))
                return jsonObject.getString("en");
        } catch (Throwable ignored) {}

        return id;
    }

    /**
     * Any exception while reading "user_filter" creates a list with id ID_USER, an English name
     * from R.string.custom, enabled and without notify. That list is stored under the same key so
     * later calls can read it back.
     */
    public static FilterList getUser(Context context) {
        final String key = "user_filter";
        final TinyDB tinyDB = new TinyDB(context);
        try {
            return (FilterList) tinyDB.getObject(key, FilterList.class);
        } catch (Exception e) {
            Map<String, String> name = new HashMap<>();
            name.put("en", context.getString(R.string.custom));
            FilterList list = new FilterList(ID_USER, new JSONObject(name).toString(), "", 0L, true, false);

            tinyDB.putObject(key, list);
            return list;
        }
    }

    /**
     * Uses the English name, falling back to id.
     */
    @Override
    public String toString() {
        return getName("en");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterList that = (FilterList) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
