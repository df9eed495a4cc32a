/*
 * Self-rescheduling periodic jobs, selected by kind, that stop once their activity is destroyed or
 * inactive. Kind 0 polls the game page for nick and room every 20 seconds. Kind 1 checks the
 * license every 10 seconds and starts a ChainedTask on the panel executor when none is running.
 * Kind 2 checks the license every 2 seconds. Any other kind reports a portal event from
 * AccountActivity every 15 seconds.
 */
package app.dalranex;

import android.app.Activity;
import android.webkit.WebView;

import br.com.belrarix.bombash.AccountActivity;
import br.com.belrarix.bombash.LicenseState;
import br.com.belrarix.bombash.MainActivity;

public final class RepeatingTask implements Runnable {

  public final int kind;
  public final Activity target;

  public RepeatingTask(Activity activity, int kind) {
    this.kind = kind;
    this.target = activity;
  }

  @Override
  public final void run() {
    Activity target = this.target;
    switch (kind) {
      case 0:
        MainActivity activity = (MainActivity) target;
        if (!activity.destroyed && activity.active) {
          activity.webView.evaluateJavascript(
              "(()=>{const b=window.r291bdbd35d5ba6f6956f2350,a=b?.getAccount?.()||{},p=b?.getPresence?.()||{},g=b?.getGame?.();return JSON.stringify({nick:String(a.username||g?._myTank?.username||''),room:p.roomNumber==null?'':String(p.roomNumber)})})()",
              new GameInfoCallback(this));
          // The result arrives later in GameInfoCallback, so the next poll is scheduled without
          // waiting for it.
          activity.handler.postDelayed(this, 20000L);
        }
        break;

      case 1:
        activity = (MainActivity) target;
        if (!activity.destroyed && activity.active) {
          // On an invalid license the task hands off to handleInvalidLicense and does not repost
          // itself, which ends this loop.
          if (!LicenseState.isLicenseValid()) {
            ((MainActivity) target).handleInvalidLicense();
          } else {
            MainActivity activity2 = (MainActivity) target;
            // checkRunning stays true until step 1 of ChainedTask clears it. A check that spans
            // several 10-second ticks therefore never overlaps with a second one.
            if (!activity2.checkRunning) {
              activity2.checkRunning = true;
              WebView webView = activity2.webView;
              try {
                // The settings summary is stored in a static field before the background step is
                // queued. A null value marks that the summary could not be built.
                SecurityUtils.webViewSummary = SecurityUtils.describeWebSettings(webView).toString();
              } catch (Exception exception) {
                SecurityUtils.webViewSummary = null;
              }
              PanelClient.getInstance((MainActivity) target)
                  .executor.execute(new ChainedTask(this, 0));
            }
            ((MainActivity) target).handler.postDelayed(this, 10000L);
          }
        }
        break;

      case 2:
        activity = (MainActivity) target;
        if (!activity.destroyed && activity.active) {
          if (!LicenseState.isLicenseValid()) {
            activity.handleInvalidLicense();
          } else {
            activity.handler.postDelayed(this, 2000L);
          }
        }
        break;

      default:
        AccountActivity accountActivity = (AccountActivity) target;
        if (accountActivity.visible && !accountActivity.destroyed) {
          PanelClient client = accountActivity.panel;
          // The panel may be absent, but the loop keeps rescheduling until the activity is hidden
          // or destroyed.
          if (client != null) {
            client.trackEvent("portal", "", "");
          }
          accountActivity.handler.postDelayed(this, 15000L);
        }
        break;
    }
  }
}
