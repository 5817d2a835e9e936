/*
 * Helpers for Robolectric tests that drive the app's main activity through what is visible on
 * screen. Lookups gather the shown text views of the topmost showing dialog, or of the activity
 * window when no dialog is up, so clicking, typing and reading always act on whatever is on top.
 * Clicks and menu picks run pending main-looper work before returning. The waiting helper polls a
 * condition up to 200 times, sleeping 50 ms and advancing the looper clock two seconds each round,
 * then asserts it.
 */
package pl.symerex.zakupy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: by the texts on the screen or in the dialog on top. */
final class Ui {
    /**
     * setup takes the activity through create, start and resume until it is visible.
     */
    static ActivityController<MainActivity> launch() { Context app = RuntimeEnvironment.getApplication(); Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); return Robolectric.buildActivity(MainActivity.class, launcher).setup(); }
    /** The phone logged in earlier and its server can't be reached now. */
    static ActivityController<MainActivity> offline() throws IOException { Store db = Graph.get(RuntimeEnvironment.getApplication()).db; db.meta("server", "http://127.0.0.1:" + freePort()); db.meta("token", "earlier"); return launch(); }
    /**
     * Port 0 makes the system pick an unused port; the socket closes at once, so nothing listens
     * there afterwards.
     */
    static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }
    /**
     * Scans newest first, so a dialog opened over another one wins; dismissed dialogs stay in the
     * list and are skipped. Returns null when none is showing.
     */
    static Dialog dialog() { List<Dialog> shown = ShadowDialog.getShownDialogs(); for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i); return null; }
    /**
     * Depth-first in child order, so results follow layout order; isShown drops views hidden
     * directly or through an ancestor.
     */
    static void views(View view, List<TextView> out) { if (view instanceof TextView && view.isShown()) out.add((TextView)view); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) views(((ViewGroup)view).getChildAt(i), out); }
    static List<TextView> views(MainActivity activity) { List<TextView> out = new ArrayList<>(); Dialog d = dialog(); views((d != null ? d.getWindow() : activity.getWindow()).getDecorView(), out); return out; }
    static String text(MainActivity activity) { StringBuilder b = new StringBuilder(); for (TextView v : views(activity)) b.append(v.getText()).append('\n'); return b.toString(); }
    /**
     * Matches exact text or content description, clicks only the first match, and on failure lists
     * the visible text.
     */
    static void click(MainActivity activity, String text) { for (TextView v : views(activity)) if (v.getText().toString().equals(text) || text.equals(v.getContentDescription())) { v.performClick(); idle(); return; } throw new AssertionError("no \"" + text + "\" on:\n" + text(activity)); }
    /** Types into the first fields on top, in order. */
    static void type(MainActivity activity, String... values) { int i = 0; for (TextView v : views(activity)) if (v instanceof EditText && i < values.length) v.setText(values[i++]); }
    /**
     * The top dialog must be an AlertDialog list; item is a zero-based position.
     */
    static void menu(int item) { shadowOf((AlertDialog)dialog()).clickOnItem(item); idle(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Moves the looper's clock two seconds ahead, running delayed posts that become due.
     */
    static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }
    /** Waits for background work, letting the screen tick run. */
    static void until(BooleanSupplier condition) throws InterruptedException { for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) { Thread.sleep(50); tick(); } assertTrue(condition.getAsBoolean()); }
    /**
     * Substring search over all visible texts joined by newlines.
     */
    static void shows(MainActivity activity, String text) throws InterruptedException { until(() -> text(activity).contains(text)); }
}
