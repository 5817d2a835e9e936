package pl.symerex.zakupy;

import android.content.Context;

/** The app's one store (graph.db) and account, made once for the application. */
final class Graph {
    private static Graph instance;
    private final Context context; final Store db; final Account account;
    private Graph(Context app) { context = app; db = new Store(app); account = new Account(db); }
    static synchronized Graph get(Context context) { Context app = context.getApplicationContext(); if (instance == null || instance.context != app) instance = new Graph(app); return instance; }
}
