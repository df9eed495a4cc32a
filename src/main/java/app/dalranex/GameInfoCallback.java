/*
 * Receives the result of the game-info script run by kind 0 of RepeatingTask, reads nick and room
 * from it and reports a game event to the panel client. If parsing fails, it reports the event
 * with empty values instead. In both cases it then hides the loading view, but only while the
 * activity is live.
 */
package app.dalranex;

import android.webkit.ValueCallback;

import br.com.belrarix.bombash.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class GameInfoCallback implements ValueCallback {

  public final RepeatingTask owner;

  public GameInfoCallback(RepeatingTask owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceiveValue(Object result) {
    String json = (String) result;
    MainActivity activity = (MainActivity) owner.target;
    if (!activity.destroyed && activity.active) {
      try {
        // evaluateJavascript returns the script's value JSON-encoded, so a returned string arrives
        // quoted. nextValue removes that outer layer before the inner object is parsed.
        Object parsed = new JSONTokener(json).nextValue();
        JSONObject data = new JSONObject(String.valueOf(parsed));
        PanelClient panel = PanelClient.getInstance(activity);
        String nick = data.optString("nick");
        String room = data.optString("room");
        String nickValue = nick;
        String roomValue = room;
        panel.trackEvent("game", nickValue, roomValue);
      } catch (Exception exception) {
        PanelClient.getInstance(activity).trackEvent("game", "", "");
      }
      // 8 is View.GONE.
      activity.loadingView.setVisibility(8);
    }
  }
}
