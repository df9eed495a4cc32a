/*
 * Runs one of four deferred actions chosen by an integer. Kind 0 drains queued diagnostic reports
 * through a PanelClient. Kind 1 shows a startup error on a MainActivity that has not finished
 * loading. Kind 2 forwards a GameWebViewClient failure to its activity, and any other value shows
 * the offline screen of a DalraNex bridge. The target must have the type its kind expects, or the
 * cast in run throws ClassCastException.
 */
package app.dalranex;

import android.view.View;

import br.com.belrarix.bombash.DalraNex;
import br.com.belrarix.bombash.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable{ public final int kind; public final Object target;

    public ActionRunnable(Object target, int kind){ this.kind = kind; this.target = target; }
    @Override public final void run(){
        switch (kind) { 
            // The initialized flag is set and cleared under the client's lock, so only one drain
            // runs at a time. Each pass copies the first stored report whose owner is empty or
            // matches the username and sends it without the owner field. It then rewrites the
            // store without that event_id, so a report whose request throws stays stored. Any
            // exception ends the loop silently, and the finally clears the flag. Case 1 does
            // nothing once loading has finished.
            case 0: { /* Sends up to five stored diagnostic reports, removing each one after it was sent. */ PanelClient client = (PanelClient) target; synchronized (client) { if (client.initialized || client.token.isEmpty()) return; client.initialized = true; } try { for (int attempt = 0; attempt < 5; attempt++) { JSONObject next = null; synchronized (client) { JSONArray pending = new JSONArray(client.store.decrypt("diagnostics").isEmpty() ? "[]" : client.store.decrypt("diagnostics")); for (int i = 0; i < pending.length(); i++) { JSONObject item = pending.getJSONObject(i); if (item.optString("owner").isEmpty() || item.optString("owner").equals(client.username)) { next = new JSONObject(item.toString()); break; } } } if (next == null) break; String id = next.getString("event_id"); next.remove("owner"); client.request("diagnostic-report", next); synchronized (client) { JSONArray pending = new JSONArray(client.store.decrypt("diagnostics")); JSONArray remaining = new JSONArray(); for (int i = 0; i < pending.length(); i++) if (!id.equals(pending.getJSONObject(i).optString("event_id"))) remaining.put(pending.get(i)); client.store.encrypt("diagnostics", remaining.toString()); } } } catch (Exception ignored) { } finally { synchronized (client) { client.initialized = false; } } return; } case 1: { MainActivity activity = (MainActivity) target; if (!activity.loaded) { activity.ready = false; activity.pending.clear(); if (activity.webView != null) { activity.webView.stopLoading(); activity.webView.loadUrl("about:blank"); } activity.messageView.setText("Não foi possível iniciar. Tente novamente mais tarde."); activity.errorView.setVisibility(View.VISIBLE); } return; } case 2: { GameWebViewClient client = (GameWebViewClient) target; ((MainActivity) client.activity).onLoadFailed(); return; } default: { DalraNex bridge = (DalraNex) target; bridge.activity.showOffline(); return; } } }
    }
