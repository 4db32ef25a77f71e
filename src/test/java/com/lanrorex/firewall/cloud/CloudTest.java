package com.lanrorex.firewall.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Cloud against the local stand-in of the cloud server (stubs/). */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CloudTest {

    private static final String KEY_TOKEN = "key_cloud_token"; // Cloud's private KEY_TOKEN

    private Context context;
    private CloudServer server;
    private TinyDB tinyDB;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        server = new CloudServer();
        System.setProperty("firewall.cloud.url", server.baseUrl());
        // The first Database.get starts housekeeping, which runs a filter-list sync of its own: let
        // it finish so it cannot cancel the test's requests, then start from an empty store.
        Database.get(context);
        settle();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        Database.get(context).getFilterDomains().clear();
        Database.get(context).getFilterLists().clear();
        tinyDB = new TinyDB(context);
    }

    @After
    public void tearDown() {
        // The property keeps pointing at the closed port, so later Cloud calls reach no real address.
        server.stop();
    }

    @Test
    public void firstSyncFetchesATokenAndDownloadsEveryPage() throws Exception {
        // The data's 11 domains come in 3 pages of the stand-in's 4.
        assertArrayEquals(new boolean[]{true, true, true}, sync());

        assertFalse(tinyDB.getString(KEY_TOKEN, "").isEmpty());
        Map<String, String> domainMap = Database.get(context).getFilterDomains();
        for (String listId : server.listIds()) {
            assertEquals(server.domains(listId), tinyDB.getHashSetString(listId));
            assertTrue(Database.get(context).getFilterLists().containsKey(listId));
            if (!listId.equals("4"))
                for (String domain : server.domains(listId))
                    assertEquals(listId, domainMap.get(domain));
        }
        assertEquals("Malware", Database.get(context).getFilterLists().get("2").getName("en"));
        assertEquals(1700000100000L, Database.get(context).getFilterLists().get("2").lastUpdate);
        assertEquals("1", tinyDB.getString(Cloud.KEY_FILTERLISTS_VERSION, ""));
        assertEquals(11, tinyDB.getInt(Cloud.KEY_FILTERLISTS_AMOUNT, 0));
        assertTrue(tinyDB.getBoolean("filters_downloaded", false));
    }

    @Test
    public void listFourTakesNoDomainAnotherListHolds() throws Exception {
        sync();

        assertEquals("1", Database.get(context).getFilterDomains().get("ads.example.com"));
        assertEquals("4", Database.get(context).getFilterDomains().get("social.example.com"));
        assertTrue(tinyDB.getHashSetString("4").contains("ads.example.com"));

        // List "4" dropping it leaves the domain with the list that holds it.
        server.removeDomains("4", "ads.example.com");
        server.publish("2");
        sync();
        assertFalse(tinyDB.getHashSetString("4").contains("ads.example.com"));
        assertEquals("1", Database.get(context).getFilterDomains().get("ads.example.com"));
    }

    @Test
    public void laterSyncAppliesRemovedDomainsAndRemovedLists() throws Exception {
        sync();
        server.removeDomains("1", "popup.example.org");
        server.addDomains("2", "worm.example.com");
        server.removeList("4");
        server.publish("2");

        assertArrayEquals(new boolean[]{true, true, true}, sync());

        Map<String, String> domainMap = Database.get(context).getFilterDomains();
        assertFalse(tinyDB.getHashSetString("1").contains("popup.example.org"));
        assertNull(domainMap.get("popup.example.org"));
        assertEquals("2", domainMap.get("worm.example.com"));
        assertFalse(Database.get(context).getFilterLists().containsKey("4"));
        assertTrue(tinyDB.getHashSetString("4").isEmpty());
        assertEquals("2", tinyDB.getString(Cloud.KEY_FILTERLISTS_VERSION, ""));
    }

    @Test
    public void expiredTokenIsRenewedOnceAndTheSyncGoesOn() throws Exception {
        sync();
        String oldToken = tinyDB.getString(KEY_TOKEN, "");
        int issued = server.tokensIssued();
        server.expireTokens();
        server.addDomains("2", "worm.example.com");
        server.publish("2");

        assertArrayEquals(new boolean[]{true, true, true}, sync());

        assertEquals(issued + 1, server.tokensIssued());
        assertNotEquals(oldToken, tinyDB.getString(KEY_TOKEN, ""));
        assertEquals("2", Database.get(context).getFilterDomains().get("worm.example.com"));
    }

    @Test
    public void whoisOfAPublicAddressReturnsTheTableRow() throws Exception {
        Object[] reply = whois("203.0.113.7", true);
        Object[] logReply = whois("203.0.113.7", false); // a log lookup
        settle();

        assertEquals(true, reply[1]);
        assertEquals(true, logReply[1]);
        assertEquals("Berlin", ((JSONObject) logReply[0]).getString("city"));
        JSONObject row = (JSONObject) reply[0];
        assertEquals("Germany", row.getString("country"));
        assertEquals("DE", row.getString("countryCode"));
        assertEquals("Berlin", row.getString("city"));
        assertEquals(52.52, row.getDouble("lat"), 0.001);
        assertEquals("Example Hosting", row.getString("org"));
    }

    @Test
    public void whoisOfAPrivateAddressIsAnsweredLocally() throws Exception {
        server.stop();

        Object[] reply = whois("192.168.1.10", true); // answered at once, without the server

        assertEquals(true, reply[1]);
        assertTrue(((JSONObject) reply[0]).getBoolean("local"));
    }

    @Test
    public void withTheServerDownTheListenersReportFailure() throws Exception {
        server.stop();

        boolean[] sync = sync();
        Object[] reply = whois("203.0.113.7", true);
        settle();

        assertArrayEquals(new boolean[]{true, false, false}, sync);
        assertEquals(false, reply[1]);
        assertNull(reply[0]);
    }

    /** A full sync; returns {listener called, success, changes}. */
    private boolean[] sync() throws Exception {
        boolean[] result = new boolean[3];
        Cloud.getFilterLists(context, true, true, true, (success, changes) -> {
            result[0] = true;
            result[1] = success;
            result[2] = changes;
        });
        // The listener is called once the last page is processed (or the sync failed).
        TestSupport.idleUntil(() -> result[0], 20000);
        settle();
        return result;
    }

    /** A direct or log lookup; the array gets {JSON, whoisReceived} when the listener is called. */
    private Object[] whois(String address, boolean direct) {
        Object[] reply = new Object[2];
        Cloud.getWhoIs(context, null, address, "example.org", "en", direct, true, (json, received) -> {
            reply[0] = json;
            reply[1] = received;
        });
        return reply;
    }

    /**
     * Runs the main looper (where Volley and Needle deliver) until no Cloud request is in flight,
     * Cloud's serial executor is empty and Database housekeeping is not running; at most 20 s.
     */
    private void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch drained = new CountDownLatch(1);
            Cloud.getExecutor().execute(drained::countDown);
            drained.await(5, TimeUnit.SECONDS);
            // No idle between the drain and the check: a response it delivered would start
            // executor work the drain did not wait for. Work the drained tasks posted keeps the
            // looper busy, so the loop goes on.
            if (!TestSupport.housekeepingRunning(context) && TestSupport.cloudRequestsInFlight(context) == 0
                    && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            Thread.sleep(10);
        }
        fail("Cloud's requests did not finish");
    }
}
