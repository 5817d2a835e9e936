/*
 * Exercises Store directly: queued operations laid over server entries, and conflicts ended with
 * resolve(). Each test gets a fresh application, and Graph.get() rebuilds the store whenever the
 * application context changes.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of graph.db's visible() and resolve(). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Store db;
    /**
     * A server entry of kind item whose data holds only a name.
     */
    static JSONObject entry(String id, int version, boolean deleted, String name) { return Json.obj("id", id, "kind", "item", "data", Json.obj("name", name), "version", version, "deleted", deleted); }
    /**
     * The results are empty, so received() matches no operations and only replaces the entries.
     */
    static JSONObject answer(JSONObject... entries) { return Json.obj("entries", new JSONArray(List.of(entries)), "results", new JSONArray()); }
    @Before public void setUp() { db = Graph.get(RuntimeEnvironment.getApplication()).db; }

    @Test public void queuedOperationsApplyOverServerEntriesInOrder() {
        // Server holds a at version 3, b at 1 and c deleted.
        db.received(List.of(), answer(entry("a", 3, false, "A"), entry("b", 1, false, "B"), entry("c", 2, true, "C")));
        db.enqueue("item", "d", Json.obj("name", "D"), false, 0);
        db.enqueue("item", "a", Json.obj("name", "A2"), false, 3); db.enqueue("item", "a", Json.obj("name", "A3"), false, 4);
        db.enqueue("item", "b", Json.obj("name", "B"), true, 1);
        List<JSONObject> visible = db.visible();
        assertEquals(2, visible.size());
        // a keeps its first place, takes the data of the later edit, and its version is 4 + 1 = 5.
        assertEquals("{\"id\":\"a\",\"kind\":\"item\",\"data\":{\"name\":\"A3\"},\"version\":5,\"local\":true}", visible.get(0).toString());
        // d, queued at expected version 0, is appended with version 1.
        assertEquals("{\"id\":\"d\",\"kind\":\"item\",\"data\":{\"name\":\"D\"},\"version\":1,\"local\":true}", visible.get(1).toString());
        // b is gone through the queued delete, and c through the server flag. The four queued
        // operations are all still counted.
        assertNull(db.find("b")); assertNull(db.find("c")); assertTrue(db.remote("c").optBoolean("deleted")); assertEquals(4, db.count());
    }

    /** The phone's edit at version 1 is refused: the server is at 2. */
    private void refused() {
        // The second edit expects the version the first one would create, so only the first is
        // sent and refused.
        db.enqueue("item", "a", Json.obj("name", "mine"), false, 1); db.enqueue("item", "a", Json.obj("name", "mine again"), false, 2);
        // Only the first operation is sent, and its result at index 0 is a conflict.
        db.received(db.operations().subList(0, 1), Json.obj("entries", new JSONArray(List.of(entry("a", 2, false, "theirs"))), "results", new JSONArray(List.of(Json.obj("status", "conflict")))));
        assertEquals(1, db.issues().size()); assertEquals("mine", db.issues().get(0).optJSONObject("operation").optJSONObject("data").optString("name"));
    }
    @Test public void resolveMineMovesTheQueueOntoTheServerVersion() {
        refused(); db.resolve("a", true);
        assertTrue(db.issues().isEmpty());
        // Rebased onto server version 2, the two operations now expect 2 and 3.
        assertEquals(2, db.operations().get(0).optInt("expected_version")); assertEquals(3, db.operations().get(1).optInt("expected_version"));
        assertEquals("mine again", db.find("a").optJSONObject("data").optString("name"));
    }
    @Test public void resolveTheirsDropsTheQueue() {
        refused(); db.resolve("a", false);
        assertTrue(db.issues().isEmpty()); assertEquals(0, db.count());
        // With the queue empty, the server's row is shown unchanged and marked not local.
        assertEquals("{\"id\":\"a\",\"kind\":\"item\",\"data\":{\"name\":\"theirs\"},\"version\":2,\"local\":false}", db.find("a").toString());
    }
}
