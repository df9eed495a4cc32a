/*
 * Routes the game WebView's console output and file chooser requests to MainActivity. Messages
 * with the BELRARIX_ prefix or at error level are logged, and error-level messages are also sent
 * to the panel client as diagnostics tagged with source and line. File choosing keeps at most one
 * pending callback on the activity, and the picked result is delivered under request code 9001.
 */
package app.dalranex;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import br.com.belrarix.bombash.MainActivity;

public final class GameChromeClient extends WebChromeClient {

  public final MainActivity activity;

  public GameChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onConsoleMessage(ConsoleMessage message) {
    String text = message.message();
    if (text.startsWith("BELRARIX_")
        || message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      Log.i("BelraRixBomBash", text);
    }
    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      PanelClient.getInstance(activity)
          .recordDiagnostic(
              text,
              message.sourceId() + ":" + message.lineNumber(),
              "game-webview",
              false);
    }
    // Returning true marks every message as handled, so WebView does not also print it to its own
    // log.
    return true;
  }

  @Override
  public final boolean onShowFileChooser(
      WebView webView,
      ValueCallback filePathCallback,
      WebChromeClient.FileChooserParams params) {
    MainActivity activity = this.activity;
    ValueCallback currentCallback = activity.filePathCallback;
    // A new request replaces any pending one. The old callback receives null so that its page is
    // not left waiting.
    if (currentCallback != null) {
      currentCallback.onReceiveValue(null);
    }
    activity.filePathCallback = filePathCallback;
    try {
      activity.startActivityForResult(params.createIntent(), 9001);
      return true;
    } catch (Exception exception) {
      // If no activity can take the intent, the stored callback is cleared, and false tells
      // WebView that no chooser was shown.
      activity.filePathCallback = null;
      return false;
    }
  }
}
