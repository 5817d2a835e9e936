/*
 * Keeps a local SQLite copy of the server's entries, a queue of pending operations and small
 * key-value settings, and merges them into the view the app shows. enqueue() appends operations,
 * visible() lays every queued operation over the stored server rows, and received() swaps in a
 * sync answer and removes or flags the operations that were sent. Refused operations stay queued
 * and surface through issues() until resolve() either rebases them onto the server's version or
 * drops them. Reads and writes go through this one helper, and the multi-step updates run inside
 * transactions.
 */
package pl.symerex.zakupy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * graph.db: the server's last copy of every entry, the changes queued on the phone (oldest first,
 * refused ones kept as issues until resolved) and small text settings (meta).
 */
final class Store extends SQLiteOpenHelper {
    /**
     * Schema version 1 of graph.db.
     */
    Store(Context context) { super(context, "graph.db", null, 1); }
    /**
     * seq AUTOINCREMENT gives the queue its order. refused defaults to 0, so a new operation is
     * pending and not yet an issue.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entries (id TEXT PRIMARY KEY, kind TEXT, data TEXT, version INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE operations (seq INTEGER PRIMARY KEY AUTOINCREMENT, entity_id TEXT, body TEXT, refused INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    }
    /**
     * Nothing to migrate while the schema stays at version 1.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    /**
     * entity_id is kept in its own column beside the JSON body so that queued(), issues() and
     * resolve() can filter and group without parsing. insertOrThrow raises on a failed insert
     * instead of returning -1.
     */
    void enqueue(String kind, String id, JSONObject data, boolean delete, int expectedVersion) { ContentValues v = new ContentValues(); v.put("entity_id", id); v.put("body", Json.obj("entity", kind, "entity_id", id, "data", data, "deleted", delete, "expected_version", expectedVersion).toString()); getWritableDatabase().insertOrThrow("operations", null, v); }
    /** Operations as queued, each with its seq. */
    private List<JSONObject> queued(String where, String... args) { List<JSONObject> result = new ArrayList<>(); try (Cursor c = getReadableDatabase().rawQuery("SELECT seq, body FROM operations WHERE " + where + " ORDER BY seq", args)) { while (c.moveToNext()) result.add(Json.put(Json.parse(c.getString(1)), "seq", c.getLong(0))); } return result; }
    /**
     * The condition "1" matches every row, so this returns the whole queue in seq order, refused
     * operations included.
     */
    List<JSONObject> operations() { return queued("1"); }
    /**
     * Counts refused rows too, so it is the number of changes still waiting on the phone.
     */
    long count() { return DatabaseUtils.queryNumEntries(getReadableDatabase(), "operations"); }
    /**
     * Gives one issue per entity: its oldest refused operation, wrapped as {"operation": op}. If
     * entity a has refused seq 5 and pending seq 6, only seq 5 is reported.
     */
    List<JSONObject> issues() { List<JSONObject> result = new ArrayList<>(); for (JSONObject op : queued("seq IN (SELECT MIN(seq) FROM operations WHERE refused = 1 GROUP BY entity_id)")) result.add(Json.obj("operation", op)); return result; }

    /**
     * Server entries that are not deleted, in the server's order, with the queued operations applied
     * over them. A touched entry is local, and its version is the one its next change must expect.
     */
    List<JSONObject> visible() {
        // With LinkedHashMap, a put on an existing id keeps that id's first position, so edited
        // server entries stay where they were and new local ones go to the end.
        Map<String, JSONObject> map = new LinkedHashMap<>();
        // rowid follows the insert order of received(), which is the server's order. Deleted
        // server rows are left out.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, kind, data, version FROM entries WHERE deleted = 0 ORDER BY rowid", null)) { while (c.moveToNext()) map.put(c.getString(0), Json.obj("id", c.getString(0), "kind", c.getString(1), "data", Json.parse(c.getString(2)), "version", c.getInt(3), "local", false)); }
        // Each operation replaces the whole entry, and a delete removes it. Refused operations are
        // applied as well. For id a with queued expected versions 3 and then 4, the later data
        // wins and the version is 5.
        for (JSONObject op : operations()) { String id = op.optString("entity_id"); if (op.optBoolean("deleted")) map.remove(id); else map.put(id, Json.obj("id", id, "kind", op.optString("entity"), "data", op.optJSONObject("data"), "version", op.optInt("expected_version") + 1, "local", true)); }
        return new ArrayList<>(map.values());
    }
    /**
     * A linear scan over visible(). It is null for an unknown id, a server-deleted entry or one
     * deleted in the queue.
     */
    JSONObject find(String id) { for (JSONObject e : visible()) if (e.optString("id").equals(id)) return e; return null; }
    /**
     * The server's own row, ignoring the queue. Deleted rows are returned with deleted=true, and
     * the result is null only for an id never received.
     */
    JSONObject remote(String id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT kind, data, version, deleted FROM entries WHERE id = ?", new String[]{id})) { return c.moveToNext() ? Json.obj("id", id, "kind", c.getString(0), "data", Json.parse(c.getString(1)), "version", c.getInt(2), "deleted", c.getInt(3) != 0) : null; } }

    /**
     * An absent key reads as an empty string, and callers test isEmpty() for "unset".
     */
    String meta(String key) { try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key})) { return c.moveToNext() ? c.getString(0) : ""; } }
    /**
     * CONFLICT_REPLACE turns the insert into an upsert on the key.
     */
    void meta(String key, String value) { ContentValues v = new ContentValues(); v.put("key", key); v.put("value", value); getWritableDatabase().insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE); }

    /** mine: the entity's queued operations move onto the server's current version; else they are dropped. The issue clears either way. */
    void resolve(String entityId, boolean mine) {
        // The transaction makes rewriting or deleting all of the entity's operations happen
        // together.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // A server that has no row for the entity counts as version 0.
            JSONObject remote = remote(entityId); int version = remote == null ? 0 : remote.optInt("version");
            // Every operation of the entity is handled, refused or not. seq is removed from the
            // body before it is stored again. With "mine", the expected versions count up from the
            // server's: at server version 2, two operations become 2 and 3, and refused=0 clears
            // the issue.
            for (JSONObject op : queued("entity_id = ?", entityId)) { String seq = String.valueOf(op.remove("seq")); if (!mine) { db.delete("operations", "seq = ?", new String[]{seq}); continue; } ContentValues v = new ContentValues(); v.put("body", Json.put(op, "expected_version", version++).toString()); v.put("refused", 0); db.update("operations", v, "seq = ?", new String[]{seq}); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** Takes a sync answer for the operations sent: its entries replace the stored ones, accepted operations leave the queue and refused ones become issues. */
    void received(List<JSONObject> sent, JSONObject answer) {
        // The answer is expected to hold an entries array and a results array.
        SQLiteDatabase db = getWritableDatabase(); JSONArray entries = answer.optJSONArray("entries"), results = answer.optJSONArray("results"); db.beginTransaction();
        try {
            // The whole table is replaced, so the answer must carry the full server state. Any
            // entry missing from it disappears locally.
            db.delete("entries", null, null);
            // Deleted entries are stored with their flag, so remote() can still report them.
            for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i); ContentValues v = new ContentValues(); v.put("id", e.optString("id")); v.put("kind", e.optString("kind")); v.put("data", e.optJSONObject("data").toString()); v.put("version", e.optInt("version")); v.put("deleted", e.optBoolean("deleted") ? 1 : 0); db.insertOrThrow("entries", null, v); }
            // results[i] answers sent[i] by position. Status "ok" removes the operation, and any
            // other status marks it refused. Operations that were not sent are left as they are.
            for (int i = 0; i < sent.size(); i++) { String[] seq = {String.valueOf(sent.get(i).optLong("seq"))}; if ("ok".equals(results.optJSONObject(i).optString("status"))) db.delete("operations", "seq = ?", seq); else { ContentValues v = new ContentValues(); v.put("refused", 1); db.update("operations", v, "seq = ?", seq); } }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
