/*
 * Talks to a remote service through Volley for three jobs: getting an auth token, looking up
 * addresses, and downloading filter lists page by page. The token from getToken is kept in TinyDB
 * under KEY_TOKEN and sent with every lookup and filter request. When the server answers "Invalid
 * token", the caller fetches a new token and repeats itself once, with scanToken false. All
 * requests share one lazily built queue and carry tags, so a newer request can cancel older ones.
 * Filter responses are parsed on a serial background executor, which updates TinyDB and the
 * in-memory database; then, on the UI thread, the code either asks for the next page or reports to
 * the listener.
 */
package com.lanrorex.firewall.cloud;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.utility.CloudTokenListener;
import com.lanrorex.firewall.utility.Listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import needle.BackgroundThreadExecutor;
import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud {

    /**
     * Tags group queued requests so cancelAll can drop all pending requests of one kind;
     * TAG_GET_LOG is never cancelled here.
     */
    private static final String TAG_GET_WHOIS = "tag_whois";
    private static final String TAG_GET_LOG = "tag_log";
    private static final String TAG_GET_FILTERLISTS = "tag_filterlists";
    private static final String TAG_GET_TOKEN = "tag_get_token";

    /**
     * The public keys are read elsewhere; the scan timestamps are written only on page 1, and the
     * count each time a page carries "domains_count".
     */
    public static final String KEY_LAST_ENTRY_SCAN_VISIBLE = "key_last_entry_scan_visible";
    public static final String KEY_FILTERLISTS_VERSION = "key_filterlists_version";
    public static final String KEY_FILTERLISTS_AMOUNT = "key_filterlists_amount";
    private static final String KEY_LAST_ENTRY_SCAN = "key_last_entry_scan";
    /**
     * Holds the last token from a successful getToken; an empty value makes the public
     * getFilterLists fetch a token first.
     */
    private static final String KEY_TOKEN = "key_cloud_token";

    /**
     * Static and shared by every caller; neither field is ever reset once created.
     */
    private static RequestQueue requestQueue;
    private static BackgroundThreadExecutor executor;

    /**
     * Creates the queue lazily on first use. Later calls reuse it whatever context they pass.
     * The system property "firewall.cloud.url" (a base without trailing slash, e.g.
     * http://127.0.0.1:8080), read on every request, sends each request there instead, keeping its
     * path and query: tests and local runs point it at the stand-in server (stubs/). Unset or
     * empty, the app's own addresses are used unchanged.
     */
    public static RequestQueue queue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(url -> {
                String base = System.getProperty("firewall.cloud.url", "");
                return base.isEmpty() ? url : base + url.replaceFirst("^[^:/?#]+://[^/?#]*", "");
            }));
        return requestQueue;
    }

    /**
     * A serial executor runs one response-processing task at a time, in submission order, so pages
     * never interleave their TinyDB and filter-map writes.
     */
    public static BackgroundThreadExecutor getExecutor() {
        if (executor == null)
            executor = Needle.onBackgroundThread().serially();
        return executor;
    }

    /**
     * Posts the two credentials as form fields; on a true "success" it stores "token" under
     * KEY_TOKEN and reports true, and in every other case it reports false.
     */
    public static void getToken(final Context context, final CloudTokenListener cloudToken) {
        final Map<String, String> params = new HashMap<>();
        params.put("user", Auth.getTokenA());
        params.put("pass", Auth.getTokenB());
        try {
            StringRequest request = new StringRequest(Request.Method.POST, Auth.getTokenUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        final JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            TinyDB tinyDB = new TinyDB(context);
                            String token = jsonResponse.getString("token");
                            tinyDB.putString(KEY_TOKEN, token);
                            if (cloudToken != null)
                                cloudToken.onFinished(true);
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                    if (cloudToken != null)
                        cloudToken.onFinished(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (cloudToken != null)
                        cloudToken.onFinished(false);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            request.setTag(TAG_GET_TOKEN);
            // Cancelling before adding leaves at most one token request pending, so only the
            // newest caller's listener gets an answer.
            queue(context).cancelAll(TAG_GET_TOKEN);
            queue(context).add(request);
        } catch (Throwable exception) {
            if (cloudToken != null)
                cloudToken.onFinished(false);
        }
    }

    /**
     * Looks up an address. Private addresses are answered locally without a network call. The
     * shape of that reply ("status" success, "local" true) matches what the response listener
     * accepts as ok.
     */
    public static void getWhoIs(final Context context, final AppRule appRule, final String url,
                                final String host, final String serverHostname, final boolean directRequest,
                                final boolean scanToken, final Listener.WhoIsListener listener) {
        if (Utility.isPrivateIPAddress(url)) {
            final Map<String, Object> map = new HashMap<>();
            map.put("query", url);
            map.put("status", "success");
            map.put("local", true);
            if (listener != null)
                listener.onFinished(new JSONObject(map), true);
        } else {
            // Public addresses need policies and a non-empty input; otherwise the call fails at
            // once without touching the network.
            if (!Settings.hasPolicies(context) || url.isEmpty()) {
                if (listener != null)
                    listener.onFinished(null, false);
                return;
            }
            TinyDB tinyDB = new TinyDB(context);
            final Map<String, Object> params = new HashMap<>();
            // The stored token is sent as is, even when empty; the server's "Invalid token" reply
            // then triggers the refresh path below.
            final String token = tinyDB.getString(KEY_TOKEN, "");
            params.put("token", token);
            params.put("ip", url);
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Auth.getWhoIsUrl(), new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        boolean ok;
                        // Two reply shapes are accepted: a boolean "success" or a "status" string
                        // equal to "success", the same shape as the local reply built above.
                        if (response.has("success"))
                            ok = response.getBoolean("success");
                        else
                            ok = response.getString("status").equals("success");
                        if (ok) {
                            if (listener != null)
                                listener.onFinished(response, true);
                        } else if (response.getString("message").contains("Invalid token")) {
                            // The retry passes scanToken false, so a second "Invalid token" ends
                            // in a false report instead of another token fetch.
                            if (scanToken) {
                                Cloud.getToken(context, new CloudTokenListener() {
                                    @Override
                                    public void onFinished(boolean success) {
                                        if (success)
                                            Cloud.getWhoIs(context, appRule, url, host, serverHostname, directRequest, false, listener);
                                    }
                                });
                            } else if (listener != null) {
                                listener.onFinished(null, false);
                            }
                        } else {
                            if (listener != null)
                                listener.onFinished(null, false);
                        }
                    } catch (Throwable exception) {
                        if (listener != null)
                            listener.onFinished(null, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null)
                        listener.onFinished(null, false);
                }
            });
            // Volley uses a 2500 ms timeout with one retry; a backoff multiplier of 1.0 doubles
            // the timeout, so the retry waits 5000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
            // A direct lookup cancels any pending direct lookup so only the latest one answers,
            // while log lookups pile up under their own tag and never cancel each other;
            // cancelWhoIs clears only the direct ones.
            if (directRequest) {
                request.setTag(TAG_GET_WHOIS);
                queue(context).cancelAll(TAG_GET_WHOIS);

            } else {
                request.setTag(TAG_GET_LOG);
            }
            queue(context).add(request);
        }
    }

    /**
     * Entry point that always starts at page 1. The stored version is sent only after a full
     * download has set "filters_downloaded"; before that it is sent empty.
     */
    public static void getFilterLists(final Context context, final boolean refresh, final boolean fullDownload,
                                      boolean scanToken, final Listener.CloudProgressListener listener) {
        TinyDB tinyDB = new TinyDB(context);
        if (tinyDB.getString(KEY_TOKEN, "").isEmpty()) {
            CloudTokenListener cloudTokenListener = new CloudTokenListener() {
                // The token result is not checked: the download starts either way, using whatever
                // token is then stored.
                @Override
                public void onFinished(boolean success) {
                    String version = !tinyDB.getBoolean("filters_downloaded", false) ? "" :
                            tinyDB.getString(KEY_FILTERLISTS_VERSION, "");
                    getFilterLists(context, 1, version, fullDownload, scanToken, listener);
                }
            };
            getToken(context, cloudTokenListener);
        } else {
            String version = !tinyDB.getBoolean("filters_downloaded", false) ? "" :
                    tinyDB.getString(KEY_FILTERLISTS_VERSION, "");
            getFilterLists(context, 1, version, fullDownload, scanToken, listener);
        }
    }

    /**
     * Requests one page and handles its reply. For page 1, the run also records scan times, stores
     * the version on full downloads, updates list metadata, and cancels older filter requests.
     * Later pages are chained from thenDoUiRelatedWork with the same version and flags.
     */
    private static void getFilterLists(final Context context, final int startPage, final String version, final boolean fullDownload,
                                       final boolean scanToken, final Listener.CloudProgressListener listener) {
        final TinyDB tinyDB = new TinyDB(context);
        final Map<String, Object> params = new HashMap<>();
        params.put("token", tinyDB.getString(KEY_TOKEN, ""));
        params.put("version", version);
        params.put("app_agent", context.getPackageName());
        params.put("page", startPage);
        params.put("limit", 200000);
        params.put("domains", true);

        try {
            // Captured before the request is queued, so KEY_LAST_ENTRY_SCAN marks the time of
            // sending, while the visible key gets the time of the reply.
            final long lastEntryScan = System.currentTimeMillis();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Auth.getFilterUrl(), new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    // JSON parsing and storage writes run off the UI thread; doWork's result goes
                    // to thenDoUiRelatedWork on the UI thread.
                    getExecutor().execute(new UiRelatedTask<RequestResponse>() {
                        @Override
                        protected RequestResponse doWork() {
                            try {
                                if (response.getBoolean("success")) {
                                    if (startPage == 1) {
                                        tinyDB.putLong(KEY_LAST_ENTRY_SCAN, lastEntryScan);
                                        tinyDB.putLong(KEY_LAST_ENTRY_SCAN_VISIBLE, System.currentTimeMillis());
                                        if (fullDownload)
                                            tinyDB.putString(KEY_FILTERLISTS_VERSION, response.getString("version"));
                                    }
                                    if (response.has("domains_count")) {
                                        int domainsAmount = response.getInt("domains_count");
                                        tinyDB.putInt(KEY_FILTERLISTS_AMOUNT, domainsAmount);
                                    }
                                    if (response.has("lists")) {
                                        JSONObject responseLists = response.optJSONObject("lists");
                                        if (responseLists != null) {
                                            Iterator<String> listsIds = responseLists.keys();
                                            while (listsIds.hasNext()) {
                                                final String listId = listsIds.next();
                                                final JSONObject objectList = responseLists.getJSONObject(listId);
                                                JSONArray addedDomains = objectList.getJSONArray("domains");
                                                JSONArray removedDomains = objectList.getJSONArray("removed_domains");
                                                // The stored set is loaded only when there is
                                                // something to add or remove; otherwise an empty set
                                                // is used, changed stays false, and nothing is
                                                // written back.
                                                HashSet<String> domains = addedDomains.length() > 0 || removedDomains.length() > 0 ?
                                                        tinyDB.getHashSetString(listId) : new HashSet<String>();
                                                boolean changed = false;
                                                for (int i = 0; i < addedDomains.length(); i++) {
                                                    // Domains are trimmed and lower-cased before use, so
                                                    // "  Ads.Example " and "ads.example" count as the
                                                    // same entry in both the set and the shared map.
                                                    String domain = addedDomains.getString(i).trim().toLowerCase();
                                                    // The shared map is touched only when the domain is
                                                    // new to this list's set, so a repeated domain does
                                                    // not reassign it.
                                                    if (domains.add(domain)) {
                                                        changed = true;
                                                        // List "4" does not override a domain already assigned to another list
                                                        if (!listId.equals("4") ||
                                                                !Database.get(context).getFilterDomains().containsKey(domain)) {
                                                            Database.get(context).getFilterDomains().put(domain, listId);
                                                        }
                                                    }
                                                }
                                                for (int i = 0; i < removedDomains.length(); i++) {
                                                    String domain = removedDomains.getString(i).trim().toLowerCase();
                                                    if (domains.remove(domain)) {
                                                        changed = true;
                                                        // The shared map loses the domain only
                                                        // while it is assigned to this list.
                                                        if (listId.equals(Database.get(context).getFilterDomains().get(domain)))
                                                            Database.get(context).getFilterDomains().remove(domain);
                                                    }
                                                }
                                                // Each list's set is saved under its own list id as
                                                // the TinyDB key; removeKey below relies on that
                                                // same key.
                                                if (changed)
                                                    tinyDB.putHashSetString(listId, domains);

                                                // Metadata is refreshed only from page 1 and only
                                                // when both "name" and "description" are present;
                                                // both are stored as raw JSON text.
                                                if (startPage == 1 && objectList.has("name") && objectList.has("description")) {
                                                    JSONObject stringName = objectList.getJSONObject("name");
                                                    JSONObject stringDescription = objectList.getJSONObject("description");
                                                    // The server gives seconds and FilterList takes
                                                    // milliseconds: for example, 1000 becomes 1000000.
                                                    long lastUpdate = objectList.getLong("last_updated") * 1000;
                                                    FilterList filterListObj = new FilterList(listId, stringName.toString(), stringDescription.toString(), lastUpdate, true, true);
                                                    Database.get(context).updateFilterList(context, filterListObj);
                                                }
                                            }
                                        }
                                    }
                                    if (response.has("removed_lists")) {
                                        JSONArray removedLists = response.getJSONArray("removed_lists");
                                        for (int a = 0; a < removedLists.length(); a++) {
                                            String listId = removedLists.getString(a);
                                            // A removed list is deleted in three places: the DAO
                                            // table, the in-memory list map and its TinyDB domain
                                            // set.
                                            DatabaseChooser.getDatabase(context).filterDao().deleteList(listId);
                                            Database.get(context).getFilterLists().remove(listId);
                                            tinyDB.removeKey(listId);
                                        }
                                    }
                                    if (response.has("page")) {
                                        int currentPage = response.getInt("page");
                                        // When "total_pages" is missing, the current page counts
                                        // as the last one, which ends the chain.
                                        int totalPages = response.has("total_pages") ?
                                                response.getInt("total_pages") : currentPage;
                                        RequestResponse result = new RequestResponse();
                                        result.success = true;
                                        // Changes are flagged when the stored version now differs
                                        // from the one sent. For example, a full download sent ""
                                        // and stored "B" from the reply, so "" differs from "B"
                                        // and changes is true.
                                        result.changes = !version.equals(tinyDB.getString(KEY_FILTERLISTS_VERSION, ""));
                                        result.currentPage = currentPage;
                                        result.totalPages = totalPages;
                                        return result;
                                    } else {
                                        // Without "page", the defaults of 1 and 1 make
                                        // thenDoUiRelatedWork treat this as the last page, and
                                        // changes is reported false.
                                        RequestResponse result = new RequestResponse();
                                        result.success = true;
                                        return result;
                                    }
                                } else if (response.getString("message").contains("Invalid token")) {
                                    if (scanToken) {
                                        // The refresh is started from the background thread; on
                                        // success the same page is requested again with scanToken
                                        // false, so at most one refresh happens per page.
                                        getToken(context, new CloudTokenListener() {
                                            @Override
                                            public void onFinished(boolean success) {
                                                if (success)
                                                    getFilterLists(context, startPage, version, fullDownload, false, listener);
                                                else
                                                    onFinishedRequest();
                                            }
                                        });
                                    } else
                                        onFinishedRequest();
                                } else
                                    onFinishedRequest();
                            } catch (JSONException ignored) {
                                onFinishedRequest();
                            }
                            // Every failure path reports through onFinishedRequest and returns
                            // null, which makes thenDoUiRelatedWork skip its work, so the listener
                            // is not called twice.
                            return null;
                        }

                        // Posts the false report to the UI handler. It checks for cancellation
                        // both before posting and when the post runs, so a task cancelled
                        // meanwhile reports nothing.
                        private void onFinishedRequest() {
                            if (isCanceled()) return;
                            if (listener != null)
                                sUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isCanceled())
                                            if (listener != null)
                                                listener.onFinished(false, false);
                                    }
                                });
                        }

                        @Override
                        protected void thenDoUiRelatedWork(RequestResponse response) {
                            if (response != null) {
                                // Example: on page 1 of 3, pages 2 and 3 are requested in turn,
                                // and only page 3 reports to the listener. On a full download,
                                // that last page also marks "filters_downloaded" and clears the
                                // cache.
                                if (response.currentPage >= response.totalPages) {
                                    if (fullDownload) {
                                        tinyDB.putBoolean("filters_downloaded", true);
                                        Utility.FileUtils.deleteCache(context);
                                    }
                                    if (listener != null)
                                        listener.onFinished(response.success, response.changes);
                                } else
                                    getFilterLists(context, response.currentPage + 1, version, fullDownload,
                                            scanToken, listener);
                            }
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null)
                        listener.onFinished(false, false);
                }
            });
            // Page 1 allows two retries, with timeouts of 2500, 5000 and 10000 ms; later pages
            // allow one retry.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, startPage == 1 ? 2 : 1, 1.0f));
            request.setTag(TAG_GET_FILTERLISTS);
            // Only page 1 cancels, so it drops an older run without cutting off the later pages of
            // its own run, which share the tag.
            if (startPage == 1)
                queue(context).cancelAll(TAG_GET_FILTERLISTS);
            queue(context).add(request);
        } catch (Throwable exception) {
            // Anything thrown while the request is built or queued is reported as a plain failure.
            if (listener != null)
                listener.onFinished(false, false);
        }
    }

    public static void cancelWhoIs(Context context) {
        queue(context).cancelAll(TAG_GET_WHOIS);
    }

    /**
     * Carries doWork's result to the UI step. The defaults, page 1 of 1 with no changes, make a
     * reply without paging count as the final page.
     */
    private static class RequestResponse {
        private boolean success = false;
        private boolean changes = false;
        private int currentPage = 1;
        private int totalPages = 1;
    }

}
