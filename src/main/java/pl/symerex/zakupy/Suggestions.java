/*
 * Builds the "Może jeszcze to?" suggestions for one list from the other entries. Completed lists
 * dated on or before the target become sources, and ticked items on them are counted by normalized
 * name. Names already on the target list are skipped, and the rest are ranked, cut to MOST and
 * given a reason text.
 */
package pl.symerex.zakupy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** "Może jeszcze to?": products ticked on completed lists up to a list's date that it does not hold yet. */
final class Suggestions {
    /**
     * The cap on how many suggestions are returned.
     */
    static final int MOST = 5;

    /** Most often bought first, then most recently; each is the last purchase's item data, unticked, with a reason. */
    static List<JSONObject> forList(List<JSONObject> entries, String listId, String date) {
        Map<String, String> dates = new HashMap<>(); Set<String> onList = new HashSet<>();
        // Source lists are completed, are not the target, and have a date not after it. Dates are
        // compared as text, which orders values in the same yyyy-mm-dd form.
        for (JSONObject e : entries) { JSONObject d = e.optJSONObject("data"); if (e.optString("kind").equals("list") && !e.optString("id").equals(listId) && d.optString("status").equals("completed") && d.optString("date").compareTo(date) <= 0) dates.put(e.optString("id"), d.optString("date")); }
        // Every item on the target list blocks its name, whether it is ticked or not.
        for (JSONObject e : entries) { JSONObject d = e.optJSONObject("data"); if (e.optString("kind").equals("item") && listId.equals(d.optString("list_id"))) onList.add(key(d)); }
        Map<String, JSONObject> last = new LinkedHashMap<>(); Map<String, String> lastDate = new HashMap<>(); Map<String, Integer> times = new HashMap<>();
        for (JSONObject e : entries) {
            JSONObject d = e.optJSONObject("data"); String when = dates.get(d.optString("list_id")), k = key(d);
            // Skips non-items, items on lists that are not sources, unticked items and names
            // already on the target list.
            if (!e.optString("kind").equals("item") || when == null || !d.optBoolean("checked") || onList.contains(k)) continue;
            times.merge(k, 1, Integer::sum);
            // Because the comparison is >=, a later entry with the same date replaces an earlier
            // one. The copy is unticked and keeps a null category as JSON null.
            if (when.compareTo(lastDate.getOrDefault(k, "")) >= 0) { lastDate.put(k, when); last.put(k, Json.obj("name", d.optString("name"), "quantity", d.opt("quantity"), "unit", d.optString("unit"), "category_id", d.isNull("category_id") ? null : d.optString("category_id"), "checked", false)); }
        }
        List<JSONObject> result = new ArrayList<>(last.values());
        // Sorts by purchase count, highest first, then by last date, newest first. The stable sort
        // leaves remaining ties in first-seen order.
        result.sort(Comparator.comparing((JSONObject s) -> -times.get(key(s))).thenComparing(s -> lastDate.get(key(s)), Comparator.reverseOrder()));
        if (result.size() > MOST) result = new ArrayList<>(result.subList(0, MOST));
        // One purchase reads "Kupione raz", and n purchases read "Kupione n razy". The last date
        // is appended.
        for (JSONObject s : result) { int n = times.get(key(s)); Json.put(s, "reason", (n == 1 ? "Kupione raz" : "Kupione " + n + " razy") + ", ostatnio " + lastDate.get(key(s))); }
        return result;
    }
    /**
     * Names are trimmed and lower-cased in the root locale, so "Ser" and " ser" count as one
     * product.
     */
    private static String key(JSONObject data) { return data.optString("name").trim().toLowerCase(Locale.ROOT); }
}
