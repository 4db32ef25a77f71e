/*
 * Background WorkManager job that downloads security filter lists from a cloud endpoint and stores
 * them on the device. doWork checks the settings gates, gets a cloud token if none is stored, then
 * calls getFilterListsRequest. That first request applies list removals and metadata, and its
 * domain changes are merged into the in-memory cachedList by addList. Later pages come from
 * getFilterListPageRequest and go into the same cache, which is committed and reloaded into the
 * Database only if every page succeeded. Token refreshes and timeout retries are handled by
 * recursion with flags that cap each at one extra attempt.
 */
package com.lanrorex.firewall.service;

import android.content.Context;
import android.os.Build;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanrorex.firewall.DeviceStatus;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.cloud.Auth;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.utility.UserAgentInterceptor;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListWorker extends Worker {

    public static final String TAG_MANUALLY = "tag-manually-check";
    public static final String TAG_PERIODIC = "tag-periodic-check";
    public static final String TAG_FILTER_LIST = "tag-filter-list-check";
    public static final String WORK_NAME_FILTER_LIST = "filter-list-check";
    public static final String KEY_FILTERLISTS_VERSION = "key_filterlists_version";
    public static final String EXTRA_VERSION_CHANGED = "version_changed";

    /**
     * Sent as "limit" in every filter-list request, both the first one and each page request.
     */
    private static final int LIMIT = 20000;

    /**
     * Working copy of each list's domain set, keyed by file id, built up across all pages of one
     * run. It is only written to tinyDBFilterLists once every page has succeeded, then cleared, so
     * a failed run leaves the stored lists as they were.
     */
    private final Object2ObjectOpenHashMap<String, ObjectOpenHashSet<String>> cachedList = new Object2ObjectOpenHashMap<>();
    private final TinyDB tinyDB;
    private final TinyDB tinyDBFilterLists;
    private final boolean isFakeApp;
    private final MediaType JSON;
    private final OkHttpClient okHttpClient;
    private final OkHttpClient downloadClient;

    public DownloadListWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        tinyDB = new TinyDB(context);
        tinyDBFilterLists = new TinyDB(context, TinyDB.FILE_FILTERS);

        isFakeApp = Settings.isFakeApp(context);
        JSON = MediaType.parse("application/json; charset=utf-8");

        // Used for the first attempt of every request, with OkHttp's default timeouts.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor(context.getPackageName() + "/1450/1.4.5"))
                .build();
        // Used only for the single retry after a SocketTimeoutException, with longer 30-second
        // connect and read timeouts.
        downloadClient = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor(context.getPackageName() + "/1450/1.4.5"))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {

        // The checks are ordered: no policies fails, while a disabled security list ends with
        // success, so the job is not retried or flagged.
        if (!Settings.hasPolicies(getApplicationContext())) return Result.failure();
        if (!Settings.isSecurityListEnabled(getApplicationContext())) return Result.success();

        if (isFakeApp || !Settings.hasSubscription(getApplicationContext())) return Result.failure();

        // A token is fetched only when none is stored; an expired stored token is refreshed later,
        // when the server answers "Invalid token".
        if (tinyDB.getString("key_cloud_token", null) == null && !getNewTokenRequest()) {
            return Result.failure();
        }

        final RequestResponse result = getFilterListsRequest(true, true);
        if (result.success) {
            // The caller can read EXTRA_VERSION_CHANGED from the output Data to learn whether the
            // server version differed from the stored one.
            return Result.success(new Data.Builder().putBoolean(EXTRA_VERSION_CHANGED, result.changes).build());
        }

        return Result.failure();
    }

    private RequestResponse getFilterListsRequest(boolean newTokenRequest, boolean includeDomains) {
        return getFilterListsRequest(newTokenRequest, includeDomains, 0);
    }

    /**
     * count is 0 on the first attempt and 1 on the timeout retry; it picks the HTTP client and
     * stops a second timeout retry.
     */
    private RequestResponse getFilterListsRequest(boolean newTokenRequest, boolean includeDomains, int count) {

        // A stopped worker gets a default RequestResponse, which reports failure.
        if (isStopped()) return new RequestResponse();

        // The stored version is sent so the server can reply with changes since it, and is
        // compared with the returned version to set changes.
        final String currentVersion = tinyDB.getString(KEY_FILTERLISTS_VERSION, "");
        final RequestBody body = createJsonRequestBody(new HashMap<String, Object>() {{
            put("token", tinyDB.getString("key_cloud_token", ""));
            put("version", currentVersion);
            put("app_agent", getApplicationContext().getPackageName());
            put("limit", LIMIT);
            put("domains", includeDomains);
        }});
        final Request request;
        try {
            final String url = validateUrl(Auth.getFilterUrl());
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
            return new RequestResponse();
        }

        // try-with-resources closes the response on every return path, including the recursive
        // retries made inside it.
        try (Response response = (count == 0 ? okHttpClient : downloadClient).newCall(request).execute()) {
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) return new RequestResponse();
                final JSONObject result = new JSONObject(responseBody.string());
                if (result.has("success") && result.getBoolean("success")) {
                    RequestResponse requestResponse = new RequestResponse();
                    requestResponse.success = true;
                    if (result.has("removed_lists")) {
                        final JSONArray removedLists = result.getJSONArray("removed_lists");
                        // Each removed list is dropped from the in-memory map, unloaded, deleted
                        // from the Room table and from stored preferences. Names must parse as
                        // integers; a non-numeric name throws, is caught below and the whole call
                        // reports failure.
                        for (int i = 0; i < removedLists.length(); i++) {
                            final String name = removedLists.getString(i);
                            Database.get(getApplicationContext()).filterLists.remove(Integer.valueOf(Integer.parseInt(name)));
                            Database.get(getApplicationContext()).unloadFilterList(Integer.parseInt(name), true);
                            DatabaseChooser.getDatabase(getApplicationContext()).filterDao().deleteList(name);
                            tinyDBFilterLists.removeKey(name);
                        }
                    }
                    // initRequest is true only here, so list names, descriptions and update times
                    // are only handled on the first page.
                    if (result.has("lists")) addList(result.optJSONObject("lists"), true, includeDomains);
                    // Further pages are fetched only when domains are requested and the server
                    // reports another page. Any failed page marks the whole run as failed, so the
                    // cache is not committed.
                    if (includeDomains && result.has("last_seen_id") && result.has("has_next_page") && result.getBoolean("has_next_page")) {
                        if (!getFilterListPageRequest(true, result.getString("last_seen_id"), currentVersion)) {
                            requestResponse.success = false;
                        }
                    }
                    if (includeDomains) {
                        if (requestResponse.success) {
                            // Commit writes the merged sets to storage and then reloads the lists,
                            // so the loaded lists reflect the new domains. An empty cache means no
                            // domain changed, and the reload is skipped.
                            if (!cachedList.isEmpty()) {
                                tinyDBFilterLists.commitFilterLists(cachedList);
                                cachedList.clear();
                                Database.get(getApplicationContext()).loadFilterLists(getApplicationContext(), null, false);
                            }
                            // For example, stored "v1" and returned "V1" give changes false,
                            // because the comparison ignores case.
                            requestResponse.changes = !currentVersion.equalsIgnoreCase(result.getString("version"));
                            // The new version is saved only after a successful commit, so a failed
                            // run asks for the same changes again next time.
                            tinyDB.putString(KEY_FILTERLISTS_VERSION, result.getString("version"));
                            tinyDB.putBoolean("filters_downloaded", true);
                        }
                        // Runs whether or not the run succeeded.
                        Utility.FileUtils.deleteCache(getApplicationContext());
                    } else {
                        // Without domains nothing is compared, so changes is always reported.
                        requestResponse.changes = true;
                    }
                    return requestResponse;
                }

                // On an "Invalid token" message, one refresh is tried and the same request is
                // repeated with newTokenRequest false, so a second token failure ends in failure
                // instead of looping.
                if (result.has("message") && result.getString("message").toLowerCase().contains("Invalid token".toLowerCase())) {
                    if (newTokenRequest && getNewTokenRequest()) {
                        return getFilterListsRequest(false, includeDomains, count);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Only the first timeout is retried, after a 100 ms pause, and the retry uses
            // downloadClient.
            if (count == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                return getFilterListsRequest(newTokenRequest, includeDomains, count + 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new RequestResponse();
    }

    private boolean getFilterListPageRequest(boolean newTokenRequest, String lastSeenId, String currentVersion) {
        return getFilterListPageRequest(newTokenRequest, lastSeenId, currentVersion, 0);
    }

    /**
     * Sends the same fields as the first request plus last_seen_id as the paging cursor, and
     * always asks for domains.
     */
    private boolean getFilterListPageRequest(boolean newTokenRequest, String lastSeenId, String currentVersion, int count) {

        if (isStopped()) return false;

        final RequestBody body = createJsonRequestBody(new HashMap<String, Object>() {{
            put("token", tinyDB.getString("key_cloud_token", ""));
            put("version", currentVersion);
            put("app_agent", getApplicationContext().getPackageName());
            put("last_seen_id", lastSeenId);
            put("limit", LIMIT);
            put("domains", true);
        }});
        final Request request;
        try {
            final String url = validateUrl(Auth.getFilterUrl());
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        try (Response response = (count == 0 ? okHttpClient : downloadClient).newCall(request).execute()) {
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) return false;
                final JSONObject result = new JSONObject(responseBody.string());
                if (result.has("success") && result.getBoolean("success")) {
                    if (result.has("lists")) {
                        // initRequest false makes addList skip list metadata and only merge
                        // domains into cachedList.
                        addList(result.optJSONObject("lists"), false, true);
                    }
                    if (result.has("last_seen_id") && result.has("has_next_page") && result.getBoolean("has_next_page")) {
                        // The next page goes through the 3-argument overload, so count resets to 0
                        // and each page gets its own timeout retry. Pages recurse until
                        // has_next_page is false or a request fails, and any failure is returned
                        // up the chain.
                        return getFilterListPageRequest(newTokenRequest, result.getString("last_seen_id"), currentVersion);
                    }

                    return true;
                }

                if (result.has("message") && result.getString("message").toLowerCase().contains("Invalid token".toLowerCase())) {
                    if (newTokenRequest && getNewTokenRequest()) {
                        // Retries this same page with the refreshed token, passing count
                        // unchanged.
                        return getFilterListPageRequest(false, lastSeenId, currentVersion, count);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Same single retry as the first request: 100 ms pause, then downloadClient.
            if (count == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                return getFilterListPageRequest(newTokenRequest, lastSeenId, currentVersion, count + 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Throws JSONException when an entry lacks "domains" or "removed_domains" while includeDomains
     * is true; callers catch it as a failed request.
     */
    private void addList(@Nullable JSONObject lists, boolean initRequest, boolean includeDomains) throws JSONException {
        if (lists == null) return;
        // Only the first request needs the known lists, to compare against incoming metadata; page
        // requests pass an empty list that is never read.
        final List<FilterList> filterLists = initRequest ? new ArrayList<>(Database.get(getApplicationContext()).filterLists.values()) : new ArrayList<>();
        final Iterator<String> iterator = lists.keys();
        while (iterator.hasNext()) {
            final String fileId = iterator.next();
            final JSONObject jsonObject = lists.getJSONObject(fileId);
            final JSONArray domains, removedDomains;
            // The name and description objects are stored as JSON text.
            if (initRequest && jsonObject.has("name") && jsonObject.has("description")) {
                final JSONObject nameObj = jsonObject.getJSONObject("name"), descObj = jsonObject.getJSONObject("description");
                // last_updated arrives in seconds and is converted to milliseconds; for example,
                // 1700000000 becomes 1700000000000.
                final long lastUpdate = jsonObject.getLong("last_updated") * 1000L;
                final FilterList fl = new FilterList(fileId, nameObj.toString(), descObj.toString(), lastUpdate, true, false);
                // Lookup uses FilterList equality. For a known list, its notify flag is kept and
                // it is enabled, but it is written back only when the update time changed; a new
                // list is always written.
                if (filterLists.contains(fl)) {
                    final FilterList knownList = filterLists.get(filterLists.indexOf(fl));
                    fl.notify = knownList.notify;
                    fl.setEnabled(true);
                    if (knownList.lastUpdate != lastUpdate) {
                        Database.get(getApplicationContext()).updateFilterList(getApplicationContext(), fl, false);
                    }
                } else {
                    Database.get(getApplicationContext()).updateFilterList(getApplicationContext(), fl, false);
                }
            }
            if (includeDomains) {
                domains = jsonObject.getJSONArray("domains");
                removedDomains = jsonObject.getJSONArray("removed_domains");
                // Lists with no domain changes are never loaded into the cache, so they are not
                // rewritten on commit.
                if (domains.length() > 0 || removedDomains.length() > 0) {
                    ObjectOpenHashSet<String> hashSet = cachedList.get(fileId);
                    if (hashSet == null) {
                        // On the first change for a file id, the stored set is loaded so the diffs
                        // apply to the saved state; later pages reuse the cached set.
                        hashSet = tinyDBFilterLists.getObjectOpenHashSet(fileId, 65536);
                        cachedList.put(fileId, hashSet);
                    }
                    // Removals run before additions, so a domain in both arrays ends up present.
                    // For example, stored {a, b} with removed [b] and domains [b, c] gives {a, b,
                    // c}.
                    for (int i = 0; i < removedDomains.length(); i++) {
                        hashSet.remove(removedDomains.getString(i));
                    }
                    for (int i = 0; i < domains.length(); i++) {
                        hashSet.add(domains.getString(i));
                    }
                }
            }
        }
    }

    private boolean getNewTokenRequest() {
        return getNewTokenRequest(0);
    }

    /**
     * On success the new token is saved under key_cloud_token, where both request methods read it
     * for their next call.
     */
    private boolean getNewTokenRequest(int count) {

        if (isStopped()) return false;

        final RequestBody body = new FormBody.Builder()
                .add("user", Auth.getTokenA())
                .add("pass", Auth.getTokenB())
                .build();
        final Request request;
        try {
            final String url = validateUrl(Auth.getTokenUrl());
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        try (Response response = (count == 0 ? okHttpClient : downloadClient).newCall(request).execute()) {
            if (response.isSuccessful()) {
                final ResponseBody responseBody = response.body();
                if (responseBody == null) return false;
                final JSONObject result = new JSONObject(responseBody.string());
                // Success needs all three: the success flag set, a token field present, and HTTP
                // success.
                if (result.has("success") && result.getBoolean("success") && result.has("token")) {
                    final String token = result.getString("token");
                    tinyDB.putString("key_cloud_token", token);
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // The token request retries at once on a first timeout, with no pause, using
            // downloadClient.
            if (count == 0) return getNewTokenRequest(count + 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A URL that HttpUrl cannot parse gives null, which is thrown and then rewrapped by the catch.
     * Every failure therefore reaches callers as IllegalArgumentException "Invalid URL", which
     * they treat as a failed request.
     */
    private String validateUrl(String url) {
        try {
            final HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) throw new IllegalArgumentException("Malformed URL: " + url);
            return httpUrl.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
    }

    private RequestBody createJsonRequestBody(Map<String, Object> params) {
        try (final Buffer buffer = new Buffer();
             final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8))) {
            jsonWriter.beginObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonWriter.name(entry.getKey());
                final Object value = entry.getValue();
                if (value == null) {
                    jsonWriter.nullValue();
                } else if (value instanceof Boolean) {
                    jsonWriter.value((Boolean) value);
                } else if (value instanceof Number) {
                    jsonWriter.value((Number) value);
                } else {
                    jsonWriter.value(value.toString());
                }
            }
            jsonWriter.endObject();
            jsonWriter.flush();
        } catch (IOException ignored) {
        }
        // The returned body is built from the params map with JSONObject, sent as UTF-8 JSON.
        return RequestBody.create(new JSONObject(params).toString(), JSON);
    }

    /**
     * The unique work name keeps at most one filter-list job, with policy deciding how a new
     * request treats an already queued one. Any scheduling exception is printed and swallowed.
     */
    public static void start(Context context, boolean startNow, boolean initialDelay, ExistingWorkPolicy policy) {
        try {
            final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadListWorker.class).addTag(TAG_FILTER_LIST).addTag(startNow ? TAG_MANUALLY : TAG_PERIODIC);
            if (startNow) {
                // A manual run is expedited on Android 12 and later, and runs as normal work when
                // the expedited quota is used up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            } else {
                // A periodic run waits for a network connection and, when initialDelay is set,
                // starts 24 hours after being queued.
                builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
                if (initialDelay) builder.setInitialDelay(24, TimeUnit.HOURS);
            }
            final OneTimeWorkRequest request = builder.build();
            DeviceStatus.getInstance().getWorkManager().enqueueUniqueWork(DownloadListWorker.WORK_NAME_FILTER_LIST, policy, request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
