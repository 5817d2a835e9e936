/*
 * Runs the app against the Python stub in stubs/ on a free local port, for login, two-way sync and
 * conflicts. Helpers post to the stub directly to play another household member, read back its
 * entries and wait until the app has synced. Each test starts its own stub process and ends it in
 * tearDown.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Login, sync and conflicts against the server's replacement in stubs/, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The stub process, its base address, the token the test uses for direct calls, and the
     * shadowed connectivity service.
     */
    Process stub; String address, token; ConnectivityManager connectivity;

    @Before public void setUp() throws Exception {
        address = "http://127.0.0.1:" + Ui.freePort(); stub = new ProcessBuilder("python3", "stubs/home_assistant.py", address.substring(17), "Ala").start();
        // Up to 100 tries, 50 ms apart, while the stub starts. Each try follows the authorize
        // redirect and swaps the code for a token. token is still null here, so the exchange is
        // posted unsigned.
        for (int i = 0; i < 100 && token == null; i++) try { token = Json.parse(post("/auth/token", "grant_type=authorization_code&client_id=test&code=" + Uri.parse(redirect(address + "/auth/authorize?response_type=code&client_id=test&redirect_uri=test://x")).getQueryParameter("code"))).optString("access_token"); } catch (java.io.IOException e) { Thread.sleep(50); }
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the active network an internet capability in the shadow, so the app sees a
        // connected network.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance(); shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }
    @After public void tearDown() { stub.destroy(); }

    /**
     * Returns the Location of the 302 without following it. Any other status fails the test.
     */
    String redirect(String url) throws Exception { HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection(); c.setInstanceFollowRedirects(false); assertEquals(302, c.getResponseCode()); return c.getHeaderField("Location"); }
    String post(String path, String body) throws Exception {
        // Once the token is set, every direct call carries it.
        HttpURLConnection c = (HttpURLConnection)new URL(address + path).openConnection(); c.setDoOutput(true); if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return s.useDelimiter("\\A").next(); }
    }
    /** Another household member's change, made on the server: entity, id, data, expected version. */
    JSONObject server(Object... op) throws Exception { JSONArray ops = new JSONArray(); for (int i = 0; i < op.length; i += 4) ops.put(Json.obj("entity", op[i], "entity_id", op[i + 1], "data", op[i + 2], "deleted", false, "expected_version", op[i + 3])); return Json.parse(post("/api/zakupy/sync", Json.obj("operations", ops).toString())); }
    /**
     * An empty sync returns every entry, deleted ones included.
     */
    JSONObject onServer(String id) throws Exception { JSONArray all = server().optJSONArray("entries"); for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("id").equals(id)) return all.optJSONObject(i); return null; }
    /**
     * Waits for a successful sync that leaves only operations held by issues, then lets the UI
     * catch up.
     */
    void synced(MainActivity a) throws Exception { Ui.until(() -> Graph.get(a).db.meta("sync_status").startsWith("Zsynchronizowano") && Graph.get(a).db.operations().size() == Graph.get(a).db.issues().size()); Ui.tick(); }

    ActivityController<MainActivity> login() throws Exception {
        // Instead of a browser, the started activity's URL is fetched, and its redirect is handed
        // back as a new intent.
        ActivityController<MainActivity> c = Ui.launch(); MainActivity a = c.get(); Ui.type(a, address); Ui.click(a, "Zaloguj przez Home Assistant");
        Ui.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(shadowOf(a).getNextStartedActivity().getDataString()))));
        Ui.until(() -> "Zalogowano".equals(ShadowToast.getTextOfLatestToast())); synced(a); return c;
    }

    @Test public void loginFollowsTheRedirectAndSyncsEveryonesLists() throws Exception {
        // A list made on the server before login must appear after the first sync.
        server("list", "l", Json.obj("name", "Od Ani", "date", "2026-03-01", "status", "active"), 0);
        MainActivity a = login().get(); String screen = Ui.text(a);
        assertTrue(screen, screen.contains("Ala\nZsynchronizowano o ") && screen.contains("Oczekujące zmiany: 0") && screen.contains("Od Ani\n1 marca 2026  ·  0 / 0 w koszyku\n"));
        // A refused token shows the message from Account.call() with SyncWorker's suffix.
        Graph.get(a).db.meta("token", "expired"); Ui.click(a, "↻ Synchronizuj"); Ui.shows(a, "Serwer odrzucił logowanie. Zaloguj ponownie. Zmiany czekają na telefonie.");
        // Menu entry 2 starts a new login.
        Ui.click(a, "☰ Menu"); Ui.menu(2); Ui.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The redirect reaches a freshly built activity, as on a cold start.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(shadowOf(a).getNextStartedActivity().getDataString()))); ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, new Intent(back)).setup();
        Ui.until(() -> !Graph.get(a).db.meta("token").equals("expired")); Bundle saved = new Bundle(); cold.saveInstanceState(saved);
        // The recreated activity gets the same intent plus saved state. Handling it again would
        // fail the state check, so no dialog may appear.
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class, new Intent(back)).setup(saved).get(); Ui.tick(); Thread.sleep(300); Ui.tick();
        assertTrue(Ui.text(rotated), Ui.dialog() == null && Graph.get(a).account.loggedIn());
    }

    @Test public void refusedLoginsShowTheErrorDialog() throws Exception {
        // A blank address fails validation in Account.begin().
        MainActivity a = Ui.launch().get(); Ui.type(a, " "); Ui.click(a, "Zaloguj przez Home Assistant");
        Ui.shows(a, "Nie udało się wykonać operacji\nPodaj adres serwera"); Ui.click(a, "OK");
        Ui.type(a, address); Ui.click(a, "Zaloguj przez Home Assistant"); Ui.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // A redirect that carries a state this login never stored must be rejected by
        // Account.complete().
        String forged = redirect(address + "/auth/authorize?response_type=code&client_id=x&state=forged&redirect_uri=" + Account.REDIRECT_URI);
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(forged))).setup().get();
        Ui.shows(cold, "Nie udało się wykonać operacji\nOdpowiedź logowania nie pochodzi z rozpoczętego logowania.");
    }

    @Test public void changesTravelBothWays() throws Exception {
        MainActivity a = login().get(); Ui.click(a, "＋ Nowa lista"); Ui.type(a, "Sobota", "2026-03-07"); Ui.click(a, "Zapisz"); synced(a);
        String list = Graph.get(a).db.visible().get(0).optString("id");
        assertEquals("Sobota", onServer(list).optJSONObject("data").optString("name"));
        // Categories and items added on the server in one sync, each with expected version 0.
        server("category", "c1", Json.obj("name", "Nabiał", "position", 2), 0, "category", "c2", Json.obj("name", "Pieczywo", "position", 1), 0,
            "item", "i1", Json.obj("name", "Mleko", "list_id", list, "category_id", "c1", "checked", false), 0, "item", "i2", Json.obj("name", "Bułki", "list_id", list, "category_id", "c2", "checked", false), 0);
        // Categories are shown by position, so Pieczywo comes before Nabiał.
        Ui.click(a, "↻ Synchronizuj"); Ui.shows(a, "PIECZYWO\n\nBułki\n✎\nNABIAŁ\n\nMleko");
        server("item", "i3", Json.obj("name", "Masło", "list_id", list, "checked", false), 0);
        // Reporting the network as available triggers a sync, which brings in the new item.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(connectivity.getActiveNetwork()); Ui.shows(a, "BEZ KATEGORII\n\nMasło");
        Ui.click(a, "Usuń listę"); Ui.click(a, "Usuń"); synced(a);
        // After the list is deleted, only the two categories remain visible locally.
        assertTrue(onServer(list).optBoolean("deleted") && onServer("i1").optBoolean("deleted") && Graph.get(a).db.visible().size() == 2);
    }

    @Test public void conflictsEndAsChosen() throws Exception {
        // Both entries are created at version 1.
        server("list", "l", Json.obj("name", "Wspólna", "date", "2026-03-01", "status", "active"), 0, "item", "i", Json.obj("name", "Mleko", "list_id", "l", "checked", false), 0);
        MainActivity a = login().get(); Ui.click(a, "Wspólna");
        // Another member's edit moves the item to version 2, while the phone still holds 1.
        server("item", "i", Json.obj("name", "Mleko 3,2%", "list_id", "l", "checked", false), 1);
        // The phone's tick expects version 1, so the server refuses it and it becomes one issue.
        Ui.click(a, "W koszyku: Mleko"); synced(a); Ui.click(a, "Rozstrzygnij konflikty (1)"); Ui.menu(0);
        assertTrue(Ui.text(a), Ui.text(a).contains("Twoja zmiana:\nMleko\nIlość: — \nW koszyku: tak\n\nNa serwerze:\nMleko 3,2%"));
        // Mine rebases the tick onto version 2, and the server takes the phone's data.
        Ui.click(a, "Moja wersja"); synced(a);
        assertEquals("{\"name\":\"Mleko\",\"list_id\":\"l\",\"checked\":true}", onServer("i").optJSONObject("data").toString());
        // The server is at version 3 after "mine", and this edit expects 3.
        server("item", "i", Json.obj("name", "Mleko UHT", "list_id", "l", "checked", false), 3);
        Ui.click(a, "W koszyku: Mleko"); synced(a); Ui.click(a, "Rozstrzygnij konflikty (1)"); Ui.menu(0); Ui.click(a, "Wersja serwera"); synced(a);
        // Choosing the server's version drops the queued tick, so nothing is pending and the
        // server's name shows.
        assertTrue(Ui.text(a), Ui.text(a).contains("Oczekujące zmiany: 0") && Ui.text(a).contains("\nMleko UHT\n") && !Ui.text(a).contains("Rozstrzygnij"));
    }
}
