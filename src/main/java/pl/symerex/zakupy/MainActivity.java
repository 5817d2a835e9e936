/*
 * Builds the shopping-list screens entirely in code, rebuilding a fresh ScrollView on every
 * render() from the entries that graph.db.visible() returns. Every edit goes through save(), which
 * queues the change with graph.db.enqueue, calls SyncWorker.schedule and re-renders. Conflicts
 * listed by graph.db.issues() are settled through conflicts(), resolve() and decision(). A
 * two-second tick re-renders only when a signature of the screen's inputs changes, and a
 * thirty-second tick plus a default-network callback request syncing while logged in. Login work
 * runs on one background thread through background(), whose loginBusy flag also pauses the tick.
 */
package pl.symerex.zakupy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Single activity that hosts both the login form and the lists; all state below lives only as long
 * as this instance, except selected and mode, which are saved across recreation.
 */
public class MainActivity extends Activity {
    /**
     * Palette shared by all helpers: green for headings and primary buttons, muted for secondary
     * text, cream for the page background.
     */
    private final int green = Color.rgb(35, 78, 64), muted = Color.rgb(116, 130, 114), cream = Color.rgb(246, 245, 239);
    /**
     * scroll and body are replaced on every render, so card() and the other helpers that add to
     * body must only be called during a render pass.
     */
    private Graph graph; private ScrollView scroll; private LinearLayout body;
    private ConnectivityManager connectivity; private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * selected is the id of the open list, or null for the overview; mode is "active" or
     * "completed" and filters lists by their data.status. currentEditor lets the product delete
     * confirmation close the editor that opened it.
     */
    private AlertDialog currentEditor; private String selected = null; private String mode = "active";
    /**
     * The handler is bound to the main looper so both ticks run on the UI thread; the
     * single-thread executor runs background tasks one after another.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * dialogOpen and loginBusy make the tick skip its check, so an open editor or a pending login
     * is not rebuilt behind the user.
     */
    private boolean dialogOpen = false; private boolean loginBusy = false; private String signature = "";
    // Re-renders only when local data, sync status or connectivity changed since the last pass.
    private final Runnable tick = new Runnable() { public void run() {
        // The signature joins the visible entries, the pending-change count, the sync status and
        // the online flag, so a change in any of them alters the string and triggers one render.
        if (!dialogOpen && !loginBusy) { String next = graph.db.visible().toString() + graph.db.count() + graph.db.meta("sync_status") + online(); if (!next.equals(signature)) { signature = next; render(); } }
        // The tick reschedules itself even when the check was skipped, so polling resumes by
        // itself once the dialog closes or the login finishes.
        handler.postDelayed(this, 2000); }};
    private final Runnable syncTick = new Runnable() { public void run() {
        // Sync is requested every 30 seconds, but only while an account is logged in.
        if (graph.account.loggedIn()) SyncWorker.schedule(MainActivity.this);
        handler.postDelayed(this, 30000); }};

    /**
     * The value a Task returns is interpreted by background(): a Uri is opened with a view intent,
     * and anything else is shown as a toast.
     */
    private interface Task { Object run() throws Exception; }
    /**
     * A Submit signals invalid input by throwing, which keeps the editor dialog open.
     */
    private interface Submit { void run() throws Exception; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); graph = Graph.get(this);
        // Restores the open list and the view mode after recreation; a missing mode falls back to
        // "active".
        if (saved != null) { selected = saved.getString("selected"); mode = saved.getString("mode", "active"); }
        connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the default network becomes available, sync is requested right away if an account
        // is logged in.
        networkCallback = new ConnectivityManager.NetworkCallback() { public void onAvailable(Network network) { if (graph.account.loggedIn()) SyncWorker.schedule(MainActivity.this); }};
        // The launch intent is handled only on a fresh start, so a recreated activity does not
        // process the login redirect a second time.
        connectivity.registerDefaultNetworkCallback(networkCallback); render(); if (saved == null) handle(getIntent());
    }
    /**
     * setIntent keeps getIntent() pointing at the newest intent before its data is handled.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("selected", selected); out.putString("mode", mode); }
    /**
     * post runs both ticks immediately on resume; onPause removes them, so polling happens only
     * while the activity is in the foreground.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); handler.post(syncTick); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); handler.removeCallbacks(syncTick); }
    /**
     * Unregisters the network callback registered in onCreate; the executor accepts no new tasks
     * after shutdown.
     */
    @Override protected void onDestroy() { super.onDestroy(); connectivity.unregisterNetworkCallback(networkCallback); executor.shutdown(); }

    private void handle(Intent intent) {
        // Clearing the data means a later handle() call with the same intent returns early instead
        // of completing the login twice.
        Uri uri = intent.getData(); if (uri == null) return; intent.setData(null);
        // graph.account.complete(uri) runs off the UI thread; on success its message is toasted,
        // then sync is scheduled and the screen re-rendered.
        background(() -> { graph.account.complete(uri); return "Zalogowano"; }, () -> { SyncWorker.schedule(this); render(); });
    }

    /**
     * Counts as online only when the active network reports internet capability; null capabilities
     * count as offline.
     */
    private boolean online() { Network network = connectivity.getActiveNetwork(); NetworkCapabilities cap = connectivity.getNetworkCapabilities(network); return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); }
    /**
     * Converts density-independent units to pixels, for example dp(14) gives 28 pixels at density
     * 2.0.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView text(String value, int sp, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    private GradientDrawable rounded(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); return d; }
    private void space(LinearLayout parent, int height) { Space v = new Space(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Secondary button; the click handler catches any runtime exception from the action and shows
     * it through error() instead of letting it escape.
     */
    private Button button(String title, Runnable action) { Button b = new Button(this); b.setText(title); b.setAllCaps(false); b.setTextColor(green); b.setMinHeight(dp(48)); b.setBackground(rounded(Color.rgb(231, 237, 221))); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(5), 0, dp(5)); b.setLayoutParams(p); b.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { error(e); } }); return b; }
    private Button primary(String title, Runnable action) { Button b = button(title, action); b.setTextColor(Color.WHITE); b.setBackground(rounded(green)); return b; }
    /**
     * The card attaches itself to the current body with vertical margins, and callers then fill
     * it.
     */
    private LinearLayout card() { LinearLayout box = col(); box.setPadding(dp(16), dp(10), dp(16), dp(12)); box.setBackground(rounded(Color.rgb(255, 254, 250))); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(8), 0, dp(8)); body.addView(box, p); return box; }
    /**
     * Parses an ISO date and renders the day, the full Polish month name and the year; any value
     * that fails to parse, including an empty one, is returned unchanged.
     */
    private String formatted(String date) { try { return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("pl"))); } catch (Exception ignored) { return date; } }

    /**
     * Keeps the visible entries whose kind field equals the argument, in the order visible()
     * returns them.
     */
    private List<JSONObject> ofKind(String kind) { List<JSONObject> result = new ArrayList<>(); for (JSONObject e : graph.db.visible()) if (e.optString("kind").equals(kind)) result.add(e); return result; }
    /**
     * Matches products whose data.list_id equals the given list id; items with no list_id never
     * match.
     */
    private List<JSONObject> items(String list) { List<JSONObject> result = new ArrayList<>(); for (JSONObject e : ofKind("item")) if (list.equals(e.optJSONObject("data").optString("list_id"))) result.add(e); return result; }
    /**
     * Sorts categories by ascending data.position; a missing position counts as 0.
     */
    private List<JSONObject> categories() { List<JSONObject> result = ofKind("category"); result.sort(Comparator.comparingInt(e -> e.optJSONObject("data").optInt("position"))); return result; }

    private void render() {
        // The scroll offset is read from the old ScrollView before it is replaced, because the
        // whole view tree is rebuilt on each pass.
        int keepScroll = scroll == null ? 0 : scroll.getScrollY(); scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(cream); body = col(); body.setPadding(dp(22), dp(18), dp(22), dp(24)); scroll.addView(body); setContentView(scroll);
        // System-bar insets are applied as padding so the content does not sit under the status or
        // navigation bars.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); scroll.requestApplyInsets();
        TextView brand = text("✓  Domowe zakupy", 23, green); brand.setTypeface(null, Typeface.BOLD); body.addView(brand);
        // When logged out, only the login form follows the brand line.
        if (!graph.account.loggedIn()) { loginView(); return; }
        body.addView(text(graph.db.meta("user_name"), 12, muted));
        // Offline, a fixed message replaces the stored sync status; online, an empty status falls
        // back to the default text on the next line.
        String status = online() ? graph.db.meta("sync_status") : "Offline — możesz robić zakupy";
        if (status.isEmpty()) status = "Lista gotowa do zakupów";
        body.addView(text(status + "\nOczekujące zmiany: " + graph.db.count(), 12, muted));
        LinearLayout nav = new LinearLayout(this); Button sync = button("↻ Synchronizuj", () -> { SyncWorker.schedule(this); toast("Zaplanowano synchronizację"); }); Button menu = button("☰ Menu", this::menu); nav.addView(sync, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2)); nav.addView(menu, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); body.addView(nav);
        // The conflicts button appears only while graph.db.issues() is not empty, and shows how
        // many there are.
        if (!graph.db.issues().isEmpty()) body.addView(primary("Rozstrzygnij konflikty (" + graph.db.issues().size() + ")", this::conflicts));
        // If the selected list can no longer be found, for example after a delete, the selection
        // is cleared and the overview is shown instead.
        if (selected == null) listsView(); else { JSONObject list = graph.db.find(selected); if (list == null) { selected = null; listsView(); } else listView(list); }
        // The scroll restore is posted so it runs after the new content is laid out; scrolling
        // before layout would be clamped to the top.
        scroll.post(() -> scroll.scrollTo(0, keepScroll));
    }

    private void loginView() {
        space(body, 35); TextView title = text("Wszystko na\njednej liście.", 38, green); title.setTypeface(Typeface.SERIF); body.addView(title);
        body.addView(text("Listy domowników zawsze pod ręką.\nTakże w sklepie bez zasięgu.", 17, muted)); space(body, 25);
        // The server address is prefilled from the stored account value, and the button reads its
        // current text when tapped.
        EditText address = input(body, "Adres serwera zakupów", graph.account.server(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        body.addView(primary("Zaloguj przez Home Assistant", () -> beginLogin(address.getText().toString())));
        body.addView(text("Pierwsze logowanie wymaga połączenia. W tej wersji serwer 192.168.4.22 jest dostępny w sieci domowej lub przez VPN. Poza nią możesz korzystać z pobranych list offline.", 13, muted));
    }

    /**
     * Menu indices: 0 and 1 switch the mode and return to the overview, 2 restarts login with the
     * stored server, and 3 shows the information dialog.
     */
    private void menu() { new AlertDialog.Builder(this).setTitle("Domowe zakupy").setItems(new String[]{"Aktywne listy", "Historia zakupów", "Zaloguj ponownie", "Informacje"}, (d, index) -> { if (index < 2) { mode = index == 0 ? "active" : "completed"; selected = null; render(); } if (index == 2) beginLogin(graph.account.server()); if (index == 3) new AlertDialog.Builder(this).setTitle("Android · 0.3.0").setMessage("Serwer: " + graph.account.server() + "\nZmiany zapisują się na telefonie przed wysłaniem. Synchronizacja działa po odzyskaniu dostępu do serwera. Kategorie zmienisz w panelu WWW.\n\nWersja testowa; minimum Android 8.").setPositiveButton("OK", null).show(); }).show(); }
    /**
     * The done callback is empty because the Uri returned by account.begin is opened by
     * background() itself.
     */
    private void beginLogin(String address) { background(() -> graph.account.begin(address), () -> {}); }
    /**
     * Any call made while another task is running is dropped. loginBusy is cleared on the UI
     * thread after a success or a failure, and done runs only after a success.
     */
    private void background(Task task, Runnable done) { if (loginBusy) return; loginBusy = true; toast("Łączenie z Home Assistantem…"); executor.execute(() -> { try { Object value = task.run(); runOnUiThread(() -> { if (isDestroyed()) return; loginBusy = false; if (value instanceof Uri) startActivity(new Intent(Intent.ACTION_VIEW, (Uri)value)); else toast(String.valueOf(value)); done.run(); }); } catch (Exception e) { runOnUiThread(() -> { loginBusy = false; if (!isDestroyed()) error(e); }); } }); }

    private void listsView() {
        // The heading depends on the mode; new lists can be created from either mode.
        space(body, 20); body.addView(text(mode.equals("active") ? "Twoje listy" : "Historia zakupów", 28, green)); body.addView(primary("＋ Nowa lista", () -> listDialog(null)));
        // Keeps the lists whose status equals the mode and sorts them newest first. A plain string
        // comparison of ISO yyyy-MM-dd dates gives chronological order.
        List<JSONObject> all = ofKind("list"); all.removeIf(e -> !e.optJSONObject("data").optString("status").equals(mode)); all.sort((a, b) -> b.optJSONObject("data").optString("date").compareTo(a.optJSONObject("data").optString("date")));
        // Empty state, shown only when no list matches the current mode.
        if (all.isEmpty()) { LinearLayout c = card(); c.addView(text("Zaczynamy od dobrej listy.", 23, green)); c.addView(text("Utwórz listę i dodaj to, czego potrzebujecie.", 15, muted)); }
        // Each card shows how many products are checked, for example 3 of 5 gives "3 / 5 w
        // koszyku", and adds "na telefonie" when the entry's local flag is set. A tap scrolls to
        // the top first, so render() captures 0 and the list opens at the top.
        for (JSONObject e : all) { JSONObject data = e.optJSONObject("data"); List<JSONObject> products = items(e.optString("id")); long checked = products.stream().filter(i -> i.optJSONObject("data").optBoolean("checked")).count(); LinearLayout c = card(); c.addView(button(data.optString("name"), () -> { selected = e.optString("id"); scroll.scrollTo(0, 0); render(); })); c.addView(text(formatted(data.optString("date")) + "  ·  " + checked + " / " + products.size() + " w koszyku" + (e.optBoolean("local") ? "  ·  na telefonie" : ""), 13, muted)); }
    }

    private void listView(JSONObject list) {
        // Header of the open list: back button, name, date, checked count and the add-product
        // button, which starts an empty item dialog.
        JSONObject data = list.optJSONObject("data"); String id = list.optString("id"); body.addView(button("‹ Wszystkie listy", () -> { selected = null; render(); })); space(body, 10); TextView heading = text(data.optString("name"), 32, green); heading.setTypeface(Typeface.SERIF); body.addView(heading); body.addView(text(formatted(data.optString("date")), 14, muted)); List<JSONObject> products = items(id); long done = products.stream().filter(i -> i.optJSONObject("data").optBoolean("checked")).count(); body.addView(text(done + " z " + products.size() + " produktów w koszyku", 14, muted)); body.addView(primary("＋ Dodaj produkt", () -> itemDialog(null, null)));
        // Products whose category no longer exists fall into the trailing "no category" group.
        List<JSONObject> cats = new ArrayList<>(categories()); cats.add(Json.obj("id", "", "data", Json.obj("name", "Bez kategorii"))); Set<String> categoryIds = new HashSet<>(); for (JSONObject c : cats) categoryIds.add(c.optString("id"));
        // Each product falls into exactly one group, because a null or unknown category_id maps to
        // the empty id of the trailing group. Within a group the stable sort puts unchecked
        // products first (false before true). The checkbox listener is attached after setChecked,
        // so setting the initial state does not save. A toggle saves a copy of the data with the
        // new flag, using the item's current version as the expected version; if that fails, the
        // box is reset and the error is shown.
        for (JSONObject cat : cats) { String category = cat.optString("id"); List<JSONObject> group = new ArrayList<>(); for (JSONObject item : products) { JSONObject p = item.optJSONObject("data"); String value = p.isNull("category_id") ? "" : p.optString("category_id"); if (!categoryIds.contains(value)) value = ""; if (category.equals(value)) group.add(item); } if (group.isEmpty()) continue; LinearLayout card = card(); card.addView(text(cat.optJSONObject("data").optString("name").toUpperCase(new Locale("pl")), 12, muted)); group.sort(Comparator.comparing(e -> e.optJSONObject("data").optBoolean("checked"))); for (JSONObject item : group) { JSONObject p = item.optJSONObject("data"); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); CheckBox check = new CheckBox(this); check.setButtonTintList(ColorStateList.valueOf(green)); check.setChecked(p.optBoolean("checked")); check.setContentDescription("W koszyku: " + p.optString("name")); row.addView(check); LinearLayout labels = col(); TextView name = text(p.optString("name"), 17, green); if (p.optBoolean("checked")) name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); labels.addView(name); String quantity = p.isNull("quantity") ? "" : p.optString("quantity") + " " + p.optString("unit"); if (!quantity.isEmpty()) labels.addView(text(quantity, 12, muted)); row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); Button edit = button("✎", () -> itemDialog(item, null)); edit.setContentDescription("Edytuj " + p.optString("name")); row.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48))); card.addView(row); check.setOnCheckedChangeListener((v, checkedValue) -> { try { JSONObject changed = Json.copy(p); Json.put(changed, "checked", checkedValue); save("item", item.optString("id"), changed, false, item.optInt("version")); } catch (Exception e) { check.setChecked(p.optBoolean("checked")); error(e); } }); } }
        // Shown in addition to the groups, which are all skipped when the list has no products.
        if (products.isEmpty()) body.addView(text("Lista jest pusta. Dodaj produkt lub wybierz podpowiedź poniżej.", 16, muted));
        // Suggestions come from Suggestions.forList using the visible entries, this list's id and
        // its date. Tapping one opens the item dialog prefilled from the suggestion.
        List<JSONObject> suggestions = Suggestions.forList(graph.db.visible(), id, data.optString("date")); LinearLayout suggestionsCard = card(); suggestionsCard.addView(text("Może jeszcze to?", 21, green)); suggestionsCard.addView(text("Propozycje z historii zapisanej na telefonie.", 12, muted)); if (suggestions.isEmpty()) suggestionsCard.addView(text("Brak kolejnych propozycji. Pojawią się po zakończonych zakupach.", 14, muted)); for (JSONObject suggestion : suggestions) { suggestionsCard.addView(button("＋ " + suggestion.optString("name"), () -> itemDialog(null, suggestion))); suggestionsCard.addView(text(suggestion.optString("reason"), 11, muted)); }
        // The status button toggles between active and completed on a copy of the data. Delete
        // saves the current data with the delete flag and the list's version, then returns to the
        // overview.
        body.addView(button("Edytuj nazwę i datę", () -> listDialog(list))); body.addView(button(data.optString("status").equals("completed") ? "Otwórz ponownie" : "Zakończ zakupy", () -> { JSONObject changed = Json.copy(data); Json.put(changed, "status", data.optString("status").equals("completed") ? "active" : "completed"); save("list", id, changed, false, list.optInt("version")); })); body.addView(button("Usuń listę", () -> new AlertDialog.Builder(this).setTitle("Usunąć listę i jej produkty?").setMessage("Zmiana zostanie wysłana do wszystkich domowników po połączeniu z serwerem.").setNegativeButton("Anuluj", null).setPositiveButton("Usuń", (d, w) -> { try { save("list", id, data, true, list.optInt("version")); selected = null; render(); } catch (Exception error) { error(error); } }).show()));
    }

    /**
     * Adds a label above a single-line EditText and returns the field, so callers read its text
     * when the form is submitted.
     */
    private EditText input(LinearLayout parent, String label, String value, int type) { parent.addView(text(label, 12, muted)); EditText e = new EditText(this); e.setText(value); e.setInputType(type); e.setSingleLine(true); e.setTextSize(16); parent.addView(e); return e; }
    private LinearLayout form() { LinearLayout form = col(); form.setPadding(dp(22), dp(6), dp(22), dp(10)); return form; }
    // The positive button is rebound after showing so a failed submit keeps the dialog open.
    private void editor(String title, LinearLayout form, Submit submit, JSONObject old) { ScrollView wrapper = new ScrollView(this); wrapper.addView(form); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(wrapper).setNegativeButton("Anuluj", null).setPositiveButton("Zapisz", null).create(); currentEditor = dialog; dialogOpen = true; dialog.setOnDismissListener(d -> dialogOpen = false); dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try { submit.run(); dialog.dismiss(); render(); } catch (Exception e) { error(e); } })); dialog.show(); }

    /**
     * The date field is not focusable, so a tap opens a DatePickerDialog. The picker's months are
     * zero-based, so the code adds one to the picked month and subtracts one from the current
     * month when opening it.
     */
    private void listDialog(JSONObject old) { LinearLayout form = form(); JSONObject data = old == null ? new JSONObject() : old.optJSONObject("data"); EditText name = input(form, "Nazwa listy", data.optString("name", "Zakupy"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); EditText date = input(form, "Data zakupów", data.optString("date", LocalDate.now().toString()), InputType.TYPE_CLASS_DATETIME); date.setFocusable(false); date.setOnClickListener(v -> { LocalDate value = LocalDate.parse(date.getText()); new DatePickerDialog(this, (picker, y, m, d) -> date.setText(LocalDate.of(y, m + 1, d).toString()), value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show(); }); form.addView(text("Po utworzeniu listy zobaczysz podpowiedzi z historii — również bez internetu.", 13, muted));
        // The name must have 1 to 200 characters after trimming. A new list gets a random UUID and
        // expected version 0, keeps its existing status or starts as "active", and becomes the
        // selection, so the render after dismiss opens it.
        editor(old == null ? "Nowa lista" : "Edytuj listę", form, () -> { String title = name.getText().toString().trim(); if (title.isEmpty() || title.length() > 200) throw new IllegalArgumentException("Nazwa musi mieć od 1 do 200 znaków."); String id = old == null ? UUID.randomUUID().toString() : old.optString("id"); save("list", id, Json.obj("name", title, "date", LocalDate.parse(date.getText()).toString(), "status", data.optString("status", "active")), false, old == null ? 0 : old.optInt("version")); selected = id; }, old);
    }

    private void itemDialog(JSONObject old, JSONObject suggested) {
        // With a suggestion the form is prefilled from the suggestion object itself. Spinner index
        // 0 is "no category" and category i sits at index i+1; the preselected index is the one
        // whose id matches the product's category_id.
        JSONObject data = old != null ? old.optJSONObject("data") : (suggested != null ? suggested : new JSONObject()); LinearLayout form = form(); EditText name = input(form, "Produkt", data.optString("name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); EditText amount = input(form, "Ilość (opcjonalnie)", data.isNull("quantity") ? "" : data.optString("quantity"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); EditText unit = input(form, "Jednostka, np. szt. lub kg", data.optString("unit"), InputType.TYPE_CLASS_TEXT); form.addView(text("Kategoria", 12, muted)); Spinner spinner = new Spinner(this); List<JSONObject> cats = categories(); List<String> names = new ArrayList<>(); names.add("Bez kategorii"); int chosen = 0; for (JSONObject cat : cats) { names.add(cat.optJSONObject("data").optString("name")); if (cat.optString("id").equals(data.optString("category_id"))) chosen = names.size() - 1; } spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)); spinner.setSelection(chosen); form.addView(spinner);
        // Only existing products get a delete button; after the delete is saved, the editor that
        // opened this confirmation is dismissed through currentEditor.
        if (old != null) { form.addView(button("Usuń produkt", () -> new AlertDialog.Builder(this).setTitle("Usunąć produkt?").setNegativeButton("Anuluj", null).setPositiveButton("Usuń", (d, w) -> { try { save("item", old.optString("id"), data, true, old.optInt("version")); if (currentEditor != null) currentEditor.dismiss(); } catch (Exception error) { error(error); } }).show())); }
        // A comma is read as a decimal point, so "1,5" becomes 1.5; an empty field stores null,
        // otherwise the quantity must be finite and in (0, 1000000]. New products go to the
        // selected list, while existing ones keep their list_id and checked state.
        editor(old == null ? "Dodaj produkt" : "Edytuj produkt", form, () -> { String title = name.getText().toString().trim(), unitValue = unit.getText().toString().trim(); if (title.isEmpty() || title.length() > 200 || unitValue.length() > 30) throw new IllegalArgumentException("Sprawdź nazwę produktu i jednostkę."); Double quantity = amount.getText().toString().trim().isEmpty() ? null : Double.valueOf(amount.getText().toString().replace(',', '.')); if (quantity != null && (!Double.isFinite(quantity) || quantity <= 0 || quantity > 1000000)) throw new IllegalArgumentException("Ilość musi być dodatnia."); int pos = spinner.getSelectedItemPosition(); JSONObject next = Json.obj("name", title, "list_id", old == null ? selected : data.optString("list_id"), "quantity", quantity, "unit", unitValue, "category_id", pos == 0 ? null : cats.get(pos - 1).optString("id"), "checked", data.optBoolean("checked")); save("item", old == null ? UUID.randomUUID().toString() : old.optString("id"), next, false, old == null ? 0 : old.optInt("version")); }, old);
    }

    /**
     * The change is queued locally before sync is requested, so the new render already shows it
     * and the pending count includes it.
     */
    private void save(String kind, String id, JSONObject data, boolean delete, int expectedVersion) { graph.db.enqueue(kind, id, data, delete, expectedVersion); SyncWorker.schedule(this); render(); }
    /**
     * Each conflict is labelled with its operation's data name, or with the operation's entity
     * when no name is present.
     */
    private void conflicts() { List<JSONObject> issues = graph.db.issues(); if (issues.isEmpty()) return; String[] names = new String[issues.size()]; for (int i=0; i < names.length; i++) { JSONObject op = issues.get(i).optJSONObject("operation"); names[i] = op.optJSONObject("data").optString("name", op.optString("entity")); } new AlertDialog.Builder(this).setTitle("Zmiany wymagające decyzji").setItems(names, (d, index) -> resolve(issues.get(index))).setNegativeButton("Zamknij", null).show(); }
    /**
     * When several queued operations share the entity id, the last one in operations() order wins,
     * giving the newest local data.
     */
    private JSONObject latestData(String id) { JSONObject result = null; for (JSONObject operation : graph.db.operations()) if (id.equals(operation.optString("entity_id"))) result = operation.optJSONObject("data"); return result; }
    /**
     * A null argument is shown as missing or deleted; otherwise the name, quantity with unit, and
     * checked state are shown.
     */
    private String describe(JSONObject data) { return data == null ? "Brak / usunięto" : data.optString("name") + "\nIlość: " + (data.isNull("quantity") ? "—" : data.optString("quantity")) + " " + data.optString("unit") + "\nW koszyku: " + (data.optBoolean("checked") ? "tak" : "nie"); }
    /**
     * A remote entry that is missing or marked deleted is described as removed. The dialog offers
     * to decide later, to keep the server version, or to keep the local version.
     */
    private void resolve(JSONObject issue) { JSONObject op = issue.optJSONObject("operation"), remote = graph.db.remote(op.optString("entity_id")); String message = "Twoja zmiana:\n" + describe(latestData(op.optString("entity_id"))) + "\n\nNa serwerze:\n" + describe(remote == null || remote.optBoolean("deleted") ? null : remote.optJSONObject("data")) + "\n\nWybór wersji serwera odrzuci oczekujące zmiany tego produktu. Pozostałe zakupy pozostaną bez zmian."; new AlertDialog.Builder(this).setTitle("Rozstrzygnij zmianę").setMessage(message).setNegativeButton("Później", null).setNeutralButton("Wersja serwera", (d, w) -> decision(op, false)).setPositiveButton("Moja wersja", (d, w) -> decision(op, true)).show(); }
    /**
     * The choice goes to graph.db.resolve for the entity, followed by a sync request and a
     * re-render; a failure is shown as an error.
     */
    private void decision(JSONObject op, boolean mine) { try { graph.db.resolve(op.optString("entity_id"), mine); SyncWorker.schedule(this); render(); } catch (Exception e) { error(e); } }
    /**
     * Falls back to a generic message when the exception has none.
     */
    private void error(Exception e) { new AlertDialog.Builder(this).setTitle("Nie udało się wykonać operacji").setMessage(e.getMessage() == null ? "Spróbuj ponownie." : e.getMessage()).setPositiveButton("OK", null).show(); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
