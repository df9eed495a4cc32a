/*
 * Sends one message into the page's WebToNativeInterface.androidCBHook, chosen by kind. Kind 0
 * sends the device model and app version, kind 1 reports that in-app purchase is unavailable, and
 * any other kind sends an empty successful purchase list. Each script first checks that the hook
 * exists, so a page without it ignores the call. Nothing is sent once the activity is destroyed or
 * has no WebView.
 */
package app.dalranex;

import android.os.Build;
import android.webkit.WebView;

import br.com.belrarix.bombash.MainActivity;

public final class WebBridgeNotifier implements Runnable {

  public final int kind;
  public final JsBridge owner;

  public WebBridgeNotifier(JsBridge owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        MainActivity activity = owner.activity;
        if (activity.webView != null && !activity.destroyed) {
          String model = Build.MODEL;
          String appVersion = PanelClient.getInstance(activity).appVersion;
          // Single quotes are removed from the model because it is spliced into a single-quoted
          // JavaScript string. For example, a model named Tab 'X' becomes Tab X.
          String sanitizedModel = model.replace("'", "");
          String version = appVersion;
          String script =
              "(function(){if(window.WebToNativeInterface&&window.WebToNativeInterface.androidCBHook){window.WebToNativeInterface.androidCBHook(JSON.stringify({type:'deviceInfo',appVersion:'"
                  + version + "',model:'" + sanitizedModel + "'}))}})()";
          // A null callback discards the script's return value.
          activity.webView.evaluateJavascript(script, null);
        }
        break;

      case 1:
        activity = owner.activity;
        WebView webView = activity.webView;
        if (webView != null && !activity.destroyed) {
          webView.evaluateJavascript(
              "(function(){if(window.WebToNativeInterface&&window.WebToNativeInterface.androidCBHook){window.WebToNativeInterface.androidCBHook(JSON.stringify({type:'inAppPurchase',isSuccess:false,error:'Compra não disponível neste aplicativo.'}))}})()",
              null);
        }
        break;

      default:
        activity = owner.activity;
        webView = activity.webView;
        if (webView != null && !activity.destroyed) {
          webView.evaluateJavascript(
              "(function(){if(window.WebToNativeInterface&&window.WebToNativeInterface.androidCBHook){window.WebToNativeInterface.androidCBHook(JSON.stringify({type:'purchaseList',isSuccess:true,purchaseData:[]}))}})()",
              null);
        }
        break;
    }
  }
}
