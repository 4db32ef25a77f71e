package com.lanrorex.firewall.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A stand-in of the app's cloud server, for tests and local runs: the real server can't be reached
 * from these machines. It is written only from what cloud/Cloud sends and reads. It listens on
 * 127.0.0.1 on a free port; the app reaches it with
 * System.setProperty("firewall.cloud.url", server.baseUrl()) (see Cloud.queue).
 * <p>
 * It tells Cloud's three requests apart by their body, whatever the path:
 * <ul>
 * <li>a form with user and pass (any non-empty pair): {"success":true,"token":...}, a new random
 * token it remembers;</li>
 * <li>JSON with "ip": the row of its whois table (country, region, city, countryCode, lat, lon,
 * isp, org) with "status":"success", or a failure;</li>
 * <li>JSON with "version": one page ("page", "total_pages") of filter lists. For "" or a version
 * it never published, every list and domain; for an older version, the delta: added "domains",
 * "removed_domains" and "removed_lists". Page 1 carries every list's name, description and
 * last_updated.</li>
 * </ul>
 * A token it never issued, or one expired with expireTokens, gets
 * {"success":false,"message":"Invalid token"}. Every reply is HTTP 200 with JSON.
 * Its data (filter lists of version "1" and the whois table) is stubs/data/cloud-server.json.
 */
public class CloudServer {

    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private int tokensIssued = 0;
    private final Map<String, JsonObject> whois = new HashMap<>();
    // Per list: name, description and last_updated.
    private final Map<String, JsonObject> lists = new TreeMap<>();
    // The data being edited, served once published.
    private final Map<String, TreeSet<String>> domains = new TreeMap<>();
    private final Map<String, Map<String, Set<String>>> versions = new HashMap<>();
    private String version;
    // Domains (added or removed) per page, small so that paging is used.
    private int pageSize = 4;

    public CloudServer() throws IOException {
        this(new File(System.getProperty("basedir", "."), "stubs/data/cloud-server.json"));
    }

    public CloudServer(File data) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> row : json.getAsJsonObject("whois").entrySet())
            whois.put(row.getKey(), row.getValue().getAsJsonObject());
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("lists").entrySet()) {
            JsonObject list = entry.getValue().getAsJsonObject();
            TreeSet<String> listDomains = new TreeSet<>();
            for (JsonElement domain : list.remove("domains").getAsJsonArray())
                listDomains.add(domain.getAsString());
            lists.put(entry.getKey(), list);
            domains.put(entry.getKey(), listDomains);
        }
        publish(json.get("version").getAsString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every token issued so far becomes invalid. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized int tokensIssued() {
        return tokensIssued;
    }

    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The published lists' ids. */
    public synchronized Set<String> listIds() {
        return new TreeSet<>(versions.get(version).keySet());
    }

    /** A published list's domains. */
    public synchronized Set<String> domains(String listId) {
        return new TreeSet<>(versions.get(version).get(listId));
    }

    /** Adds domains to a list (one of the data file's), served from the next publish. */
    public synchronized void addDomains(String listId, String... added) {
        domains.computeIfAbsent(listId, id -> new TreeSet<>()).addAll(List.of(added));
    }

    public synchronized void removeDomains(String listId, String... removed) {
        domains.get(listId).removeAll(List.of(removed));
    }

    public synchronized void removeList(String listId) {
        domains.remove(listId);
    }

    /** Serves the edited data as the given version, keeping the earlier versions for deltas. */
    public synchronized void publish(String newVersion) {
        Map<String, Set<String>> snapshot = new TreeMap<>();
        domains.forEach((id, set) -> snapshot.put(id, new TreeSet<>(set)));
        versions.put(newVersion, snapshot);
        version = newVersion;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        synchronized (this) {
            reply = answer(body.trim());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject answer(String body) {
        if (!body.startsWith("{")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            if (form.getOrDefault("user", "").isEmpty() || form.getOrDefault("pass", "").isEmpty())
                return failure("Invalid user or password");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            tokensIssued++;
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.addProperty("token", token);
            return reply;
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!request.has("token") || !tokens.contains(request.get("token").getAsString()))
            return failure("Invalid token");
        if (request.has("ip")) {
            JsonObject row = whois.get(request.get("ip").getAsString());
            if (row == null)
                return failure("No data for this address");
            JsonObject reply = row.deepCopy();
            reply.addProperty("status", "success");
            reply.addProperty("query", request.get("ip").getAsString());
            return reply;
        }
        if (request.has("version"))
            return filterLists(request.get("version").getAsString(),
                    request.has("page") ? request.get("page").getAsInt() : 1);
        return failure("Unknown request");
    }

    private JsonObject filterLists(String clientVersion, int page) {
        Map<String, Set<String>> now = versions.get(version);
        Map<String, Set<String>> before = versions.getOrDefault(clientVersion, Collections.emptyMap());
        // Each change is {list id, "domains" or "removed_domains", domain}.
        List<String[]> changes = new ArrayList<>();
        int domainsCount = 0;
        for (Map.Entry<String, Set<String>> list : now.entrySet()) {
            Set<String> old = before.getOrDefault(list.getKey(), Collections.emptySet());
            for (String domain : list.getValue())
                if (!old.contains(domain)) changes.add(new String[]{list.getKey(), "domains", domain});
            for (String domain : old)
                if (!list.getValue().contains(domain)) changes.add(new String[]{list.getKey(), "removed_domains", domain});
            domainsCount += list.getValue().size();
        }
        int totalPages = Math.max(1, (changes.size() + pageSize - 1) / pageSize);

        JsonObject pageLists = new JsonObject();
        if (page == 1)
            for (String id : now.keySet())
                pageLists.add(id, withDomainArrays(lists.get(id).deepCopy()));
        for (String[] change : changes.subList(Math.min((page - 1) * pageSize, changes.size()),
                Math.min(page * pageSize, changes.size()))) {
            if (!pageLists.has(change[0]))
                pageLists.add(change[0], withDomainArrays(new JsonObject()));
            pageLists.getAsJsonObject(change[0]).getAsJsonArray(change[1]).add(change[2]);
        }
        JsonArray removedLists = new JsonArray();
        if (page == 1)
            for (String id : before.keySet())
                if (!now.containsKey(id)) removedLists.add(id);

        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("version", version);
        reply.addProperty("domains_count", domainsCount);
        reply.add("lists", pageLists);
        reply.add("removed_lists", removedLists);
        reply.addProperty("page", page);
        reply.addProperty("total_pages", totalPages);
        return reply;
    }

    private static JsonObject withDomainArrays(JsonObject list) {
        list.add("domains", new JsonArray());
        list.add("removed_domains", new JsonArray());
        return list;
    }

    private static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        return reply;
    }
}
