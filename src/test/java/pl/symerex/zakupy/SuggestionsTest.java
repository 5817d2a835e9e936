/*
 * Tests the suggestions both through the screen and directly on hand-built entries. The first test
 * fills the queue with completed lists and ticked items, then opens a new list. The second feeds
 * forList() entries built to hit each exclusion rule and the cap.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    /**
     * Entries built by list() and item() for direct calls to forList().
     */
    final List<JSONObject> entries = new ArrayList<>();
    void list(String id, String date, String status) { entries.add(Json.obj("id", id, "kind", "list", "data", Json.obj("name", id, "date", date, "status", status))); }
    /**
     * The item id is the list id joined with the name, and the category is always null.
     */
    void item(String list, String name, boolean checked, Object quantity) { entries.add(Json.obj("id", list + name, "kind", "item", "data", Json.obj("name", name, "list_id", list, "quantity", quantity, "unit", "szt.", "category_id", null, "checked", checked))); }
    static String names(List<JSONObject> suggestions) { StringBuilder b = new StringBuilder(); for (JSONObject s : suggestions) b.append(s.optString("name")).append(' '); return b.toString().trim(); }

    @Test public void historyIsOfferedOnANewListAndATapAddsIt() throws Exception {
        Store db = Graph.get(RuntimeEnvironment.getApplication()).db;
        // These are only queued, yet visible() shows them, so they count as history with no
        // server.
        db.enqueue("list", "l1", Json.obj("name", "Pierwsza", "date", "2026-03-01", "status", "completed"), false, 0);
        db.enqueue("list", "l2", Json.obj("name", "Druga", "date", "2026-03-05", "status", "completed"), false, 0);
        db.enqueue("item", "i1", Json.obj("name", "Mleko", "list_id", "l1", "quantity", 2, "unit", "l", "checked", true), false, 0);
        db.enqueue("item", "i2", Json.obj("name", "Chleb", "list_id", "l1", "quantity", null, "unit", "", "checked", true), false, 0);
        db.enqueue("item", "i3", Json.obj("name", "Chleb", "list_id", "l2", "quantity", 1, "unit", "szt.", "checked", true), false, 0);
        // The new list is dated after both completed lists, so both are sources.
        MainActivity a = OfflineTest.list("Nowa", "2026-03-10");
        // Chleb was bought twice and most recently on the second list, so it ranks above Mleko.
        assertTrue(Ui.text(a), Ui.text(a).contains("＋ Chleb\nKupione 2 razy, ostatnio 2026-03-05\n＋ Mleko\nKupione raz, ostatnio 2026-03-01"));
        // Tapping a suggestion opens the add form with its data, and saving puts it on the list,
        // where it stops being offered.
        Ui.click(a, "＋ Chleb"); Ui.click(a, "Zapisz");
        assertTrue(Ui.text(a), Ui.text(a).contains("Chleb\n1 szt.") && !Ui.text(a).contains("＋ Chleb"));
    }

    /** Left out: unticked, on a later, active or the same list, and already on the list (case aside); at most five. */
    @Test public void mostOftenThenMostRecentlyBoughtFirstAndOnlyWhatIsMissing() {
        // "later" comes after the target date and "open" is active, so neither is a source. "new"
        // is the target.
        list("a", "2026-01-01", "completed"); list("b", "2026-02-01", "completed"); list("c", "2026-03-01", "completed"); list("later", "2026-05-01", "completed"); list("open", "2026-03-02", "active"); list("new", "2026-04-01", "active");
        // Ser and ser count together. MLEKO on the target list blocks Mleko, and Masło keeps a
        // null quantity.
        item("a", "Ser", true, 1); item("b", "ser", true, 3); item("b", "Jajka", true, 10); item("c", "Masło", true, null); item("c", "Mleko", true, 1); item("new", "MLEKO", false, 1);
        // Kawa never counts: it is unticked on c, and the other two lists are not sources.
        item("c", "Kawa", false, 1); item("later", "Kawa", true, 1); item("open", "Kawa", true, 1);
        // Four single purchases on the oldest list push the total past the cap of five.
        for (String name : new String[]{"A", "B", "C", "D"}) item("a", name, true, 1);
        List<JSONObject> offered = Suggestions.forList(entries, "new", "2026-04-01");
        // ser has two purchases. After it, ties go newest first: Masło (c), Jajka (b), then A and
        // B from a, in the order they were added.
        assertEquals("ser Masło Jajka A B", names(offered));
        // The newest purchase supplies the name, quantity and unit: lower-case ser with 3 from
        // list b.
        assertEquals("{\"name\":\"ser\",\"quantity\":3,\"unit\":\"szt.\",\"category_id\":null,\"checked\":false,\"reason\":\"Kupione 2 razy, ostatnio 2026-02-01\"}", offered.get(0).toString());
        // For list a at its own date, no other completed list is on or before it, so nothing is
        // offered.
        assertEquals("", names(Suggestions.forList(entries, "a", "2026-01-01")));
    }
}
