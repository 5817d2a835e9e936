package pl.symerex.zakupy;

import android.content.Context;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One sync with the shopping server, off the UI thread: sends the queued operations (but those of an
 * entity with an open issue, which wait for its decision) and stores the server's answer.
 */
final class SyncWorker {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean waiting = new AtomicBoolean();

    /** Calls made before a waiting sync starts are folded into it. */
    static void schedule(Context context) {
        Graph graph = Graph.get(context);
        if (graph.account.loggedIn() && !waiting.getAndSet(true)) executor.execute(() -> { waiting.set(false); run(graph); });
    }

    private static void run(Graph graph) {
        Store db = graph.db;
        try {
            Set<String> held = new HashSet<>(); for (JSONObject issue : db.issues()) held.add(issue.optJSONObject("operation").optString("entity_id"));
            List<JSONObject> sent = new ArrayList<>(); for (JSONObject op : db.operations()) if (!held.contains(op.optString("entity_id"))) sent.add(op);
            JSONObject answer = graph.account.call("/api/zakupy/sync", "application/json", Json.obj("operations", new JSONArray(sent)).toString(), true);
            db.received(sent, answer); db.meta("user_name", answer.optString("user"));
            db.meta("sync_status", "Zsynchronizowano o " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
        } catch (Exception e) { db.meta("sync_status", e.getMessage() + " Zmiany czekają na telefonie."); }
    }
}
