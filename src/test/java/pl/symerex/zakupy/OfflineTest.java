/*
 * Drives the app offline through the UI helpers, covering list creation and editing, products,
 * ticks, history and deletion. It checks what the screen shows, including after a fresh launch,
 * which reads the same graph.db. The pending-change counter tracks each saved edit.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists, products, ticks, history and the offline status with no server at all: everything is kept on the phone. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Opens the app offline, creates a list and leaves the activity on that list.
     */
    static MainActivity list(String name, String date) throws Exception {
        MainActivity a = Ui.offline().get(); Ui.click(a, "＋ Nowa lista"); Ui.type(a, name, date); Ui.click(a, "Zapisz"); return a;
    }
    /**
     * Opens the add-product form, fills the given fields in order and saves it.
     */
    static void product(MainActivity a, String... fields) { Ui.click(a, "＋ Dodaj produkt"); Ui.type(a, fields); Ui.click(a, "Zapisz"); }

    /**
     * Covers two ways to set a list date: typing it, and picking it in the dialog. It also checks
     * the name validation and that a second launch keeps newer lists first.
     */
    @Test public void listsAreMadeWithThePickerEditedAndKeptNewestFirst() throws Exception {
        MainActivity a = list("Sobota", "2026-03-07"); Ui.click(a, "‹ Wszystkie listy");
        // Clicking today's date opens the date picker. Its months are zero-based, so month 2 is
        // March.
        Ui.click(a, "＋ Nowa lista"); Ui.type(a, "Piątek"); Ui.click(a, LocalDate.now().toString());
        ((DatePickerDialog)Ui.dialog()).updateDate(2026, 2, 6); Ui.click(a, "OK"); Ui.click(a, "Zapisz");
        assertTrue(Ui.text(a).contains("Piątek\n6 marca 2026\n0 z 0 produktów w koszyku"));
        // A blank name is rejected and nothing is queued.
        Ui.click(a, "Edytuj nazwę i datę"); Ui.type(a, " "); Ui.click(a, "Zapisz");
        assertTrue(Ui.text(a).contains("Nazwa musi mieć od 1 do 200 znaków.")); Ui.click(a, "OK");
        Ui.type(a, "Piątek rano"); Ui.click(a, "Zapisz"); Ui.click(a, "‹ Wszystkie listy");
        // Sync tries the local address and fails, so the status ends up as the connection error.
        Ui.until(() -> Graph.get(a).db.meta("sync_status").startsWith("Brak połączenia z serwerem http://127.0.0.1:"));
        String screen = Ui.text(Ui.launch().get());
        // Three changes wait: the two creations and the rename. Entries that exist only in the
        // queue are tagged "na telefonie".
        assertTrue(screen, screen.contains("Offline — możesz robić zakupy\nOczekujące zmiany: 3") && screen.contains("Sobota\n7 marca 2026  ·  0 / 0 w koszyku  ·  na telefonie\nPiątek rano\n6 marca 2026"));
    }

    @Test public void productsAreAddedTickedEditedAndDeleted() throws Exception {
        // A decimal comma in the quantity is shown back as 2.5.
        MainActivity a = list("Sobota", "2026-03-07"); product(a, "Mleko", "2,5", "l"); product(a, "Chleb");
        // A zero quantity is refused, and the form is then cancelled.
        product(a, "Jajka", "0"); assertTrue(Ui.text(a).contains("Ilość musi być dodatnia.")); Ui.click(a, "OK"); Ui.click(a, "Anuluj");
        Ui.click(a, "W koszyku: Mleko");
        assertTrue(Ui.text(a), Ui.text(a).contains("1 z 2 produktów w koszyku") && Ui.text(a).contains("BEZ KATEGORII\n\nChleb\n✎\n\nMleko\n2.5 l"));
        Ui.click(a, "Edytuj Chleb"); Ui.type(a, "Chleb żytni", "1", "szt."); Ui.click(a, "Zapisz");
        Ui.click(a, "Edytuj Mleko"); Ui.click(a, "Usuń produkt"); Ui.click(a, "Usuń");
        MainActivity restarted = Ui.launch().get(); Ui.click(restarted, "Sobota"); String screen = Ui.text(restarted);
        // Six queued changes: the list, two products, the tick, the edit and the delete.
        assertTrue(screen, screen.contains("0 z 1 produktów w koszyku") && screen.contains("Chleb żytni\n1 szt.") && !screen.contains("Mleko") && screen.contains("Oczekujące zmiany: 6"));
    }

    @Test public void finishedListsMoveToHistoryAndDeletedOnesGo() throws Exception {
        // Finishing the list takes it off the active screen, so the empty-state text appears.
        MainActivity a = list("Sobota", "2026-03-07"); product(a, "Chleb"); Ui.click(a, "Zakończ zakupy"); Ui.click(a, "‹ Wszystkie listy");
        assertTrue(Ui.text(a).contains("Zaczynamy od dobrej listy."));
        // Menu entry 1 is the purchase history, and entry 3 is the about dialog.
        Ui.click(a, "☰ Menu"); Ui.menu(1); assertTrue(Ui.text(a).contains("Historia zakupów\n＋ Nowa lista\nSobota"));
        Ui.click(a, "☰ Menu"); Ui.menu(3); assertTrue(Ui.text(a).contains("Android · 0.3.0")); Ui.click(a, "OK");
        // Reopening the list from history makes it deletable from the list screen.
        Ui.click(a, "Sobota"); Ui.click(a, "Otwórz ponownie"); Ui.click(a, "Usuń listę"); Ui.click(a, "Usuń");
        Ui.click(a, "☰ Menu"); Ui.menu(0);
        assertTrue(Ui.text(a).contains("Zaczynamy od dobrej listy.\nUtwórz listę i dodaj to, czego potrzebujecie.\nDomowe zakupy") && Ui.text(a).contains("Oczekujące zmiany: 5"));
    }
}
