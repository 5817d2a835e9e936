package pl.symerex.zakupy;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;

/**
 * graph.account: the shopping server's address and the login through Home Assistant's sign-in page
 * (an authorization code sent back to the app's redirect URI, swapped for a token), kept in meta.
 */
final class Account {
    static final String CLIENT_ID = "https://symerex.pl/zakupy", REDIRECT_URI = "pl.symerex.zakupy://auth";
    private final Store db;
    Account(Store db) { this.db = db; }

    boolean loggedIn() { return !db.meta("token").isEmpty(); }
    String server() { String stored = db.meta("server"); return stored.isEmpty() ? "http://192.168.4.22:8123" : stored; }
    /** Stores a valid http(s) address and returns the sign-in page to open in the browser. */
    Uri begin(String address) {
        Uri server = Uri.parse(address.trim().replaceAll("/+$", ""));
        if (!("http".equals(server.getScheme()) || "https".equals(server.getScheme())) || server.getHost() == null || server.getHost().isEmpty()) throw new IllegalArgumentException("Podaj adres serwera, np. http://192.168.4.22:8123.");
        String state = UUID.randomUUID().toString(); db.meta("server", server.toString()); db.meta("state", state);
        return server.buildUpon().appendEncodedPath("auth/authorize").appendQueryParameter("response_type", "code").appendQueryParameter("client_id", CLIENT_ID).appendQueryParameter("redirect_uri", REDIRECT_URI).appendQueryParameter("state", state).build();
    }
    /** Ends the login begun last: the redirect must carry its state and a code, which is swapped for a token. */
    void complete(Uri redirect) throws Exception {
        if (redirect.getQueryParameter("error") != null) throw new IllegalStateException("Home Assistant odrzucił logowanie: " + redirect.getQueryParameter("error"));
        String state = db.meta("state"), code = redirect.getQueryParameter("code");
        if (state.isEmpty() || !state.equals(redirect.getQueryParameter("state")) || code == null) throw new IllegalStateException("Odpowiedź logowania nie pochodzi z rozpoczętego logowania.");
        db.meta("state", "");
        String token = call("/auth/token", "application/x-www-form-urlencoded", "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") + "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8"), false).optString("access_token");
        if (token.isEmpty()) throw new IOException("Serwer nie wydał tokenu."); db.meta("token", token);
    }

    /** POSTs to the server and returns its JSON answer. With signed, it carries the stored token; a refused token throws SecurityException. */
    JSONObject call(String path, String type, String body, boolean signed) throws Exception {
        HttpURLConnection c; int code;
        try {
            c = (HttpURLConnection)new URL(server() + path).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setDoOutput(true); c.setRequestProperty("Content-Type", type); if (signed) c.setRequestProperty("Authorization", "Bearer " + db.meta("token"));
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } code = c.getResponseCode();
        } catch (IOException e) { throw new IOException("Brak połączenia z serwerem " + server() + ".", e); }
        if (code == 401 || code == 403) throw new SecurityException("Serwer odrzucił logowanie. Zaloguj ponownie.");
        if (code >= 300) throw new IOException("Serwer odpowiedział kodem " + code + ".");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) { return Json.parse(s.useDelimiter("\\A").hasNext() ? s.next() : "{}"); }
    }
}
