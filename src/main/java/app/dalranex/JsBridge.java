package app.dalranex;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import br.com.belrarix.bombash.MainActivity;

public final class JsBridge {
  public final MainActivity activity;

  public JsBridge(final MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void getDeviceInfo() { activity.runOnUiThread(new WebBridgeNotifier(this, 0)); }

  @JavascriptInterface
  public void inAppPurchase(final String productId) {
    activity.runOnUiThread(new WebBridgeNotifier(this, 1));
  }

  @JavascriptInterface
  public void getAllPurchases(final String includeConsumables) {
    activity.runOnUiThread(new WebBridgeNotifier(this, 2));
  }

  @JavascriptInterface
  public String getAndroidVersion() { return "1.0.0"; }

  @JavascriptInterface
  public void openUrlInBrowser(final String url) {
    if (url == null || url.isEmpty()) return;
    try {
      final Uri uri = Uri.parse(url);
      final String scheme = uri.getScheme();
      if ("https".equals(scheme) || "http".equals(scheme)) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
    } catch (final Exception e) { Log.w("BelraRixBomBash", "External link unavailable: " + url); }
  }

  @JavascriptInterface
  public void openShareIntent(final String message) {
    if (message == null || message.isEmpty()) return;
    try {
      final Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, message);
      activity.startActivity(Intent.createChooser(share, null));
    } catch (final Exception e) { Log.w("BelraRixBomBash", "Share unavailable"); }
  }

  @JavascriptInterface
  public void androidCBHook(final String message) {
    final String text = message == null ? "null" : message.substring(0, Math.min(message.length(), 200));
    Log.i("BelraRixBomBash", "BELRARIX_BRIDGE_CB " + text);
  }
}
