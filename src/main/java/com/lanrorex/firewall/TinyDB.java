/*
 * Wraps the default SharedPreferences with typed getters and setters. Every put writes with apply,
 * so a read right after already sees the new value in memory while the disk write happens later.
 * Lists are stored as one string joined by a separator, string sets natively, and other objects as
 * Gson JSON.
 */
package com.lanrorex.firewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's key-value store: settings, rules and counters kept in the default SharedPreferences.
 * Objects are stored as JSON.
 */
@SuppressWarnings("deprecation")
public class TinyDB {

    /**
     * Joins list elements into one stored string; an element that contains this sequence reads
     * back as two elements.
     */
    private static final String LIST_SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        // Taking the application context keeps the store from holding on to an activity; either
        // context gives the same default preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * An empty list when nothing is stored under the key.
     */
    public ArrayList<String> getListString(String key) {
        String value = preferences.getString(key, "");
        // An empty stored string means no elements, so a list holding one empty string reads back
        // empty; split also drops trailing empty parts, e.g. ["a", ""] reads back as ["a"].
        if (value.isEmpty())
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(value.split(LIST_SEPARATOR)));
    }

    /**
     * A modifiable copy; an empty set when nothing is stored under the key.
     */
    public HashSet<String> getHashSetString(String key) {
        Set<String> value = preferences.getStringSet(key, null);
        // Copied because the set SharedPreferences hands out must not be modified.
        return value == null ? new HashSet<>() : new HashSet<>(value);
    }

    /**
     * Throws when nothing (or null) is stored under the key.
     */
    public Object getObject(String key, Class<?> classOfT) {
        String json = preferences.getString(key, null);
        // Gson returns null for the JSON text null, which throws just like a missing key.
        Object value = json == null ? null : gson.fromJson(json, classOfT);
        if (value == null)
            throw new NullPointerException("No object stored under " + key);
        return value;
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, String.join(LIST_SEPARATOR, list)).apply();
    }

    public void putHashSetString(String key, Set<String> set) {
        // A copy is stored, so changes the caller makes to its set afterwards don't reach the
        // stored value.
        preferences.edit().putStringSet(key, new HashSet<>(set)).apply();
    }

    public void putObject(String key, Object object) {
        putString(key, gson.toJson(object));
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
