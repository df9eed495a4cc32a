/*
 * Handles dialog button presses for two activities. Kind 0 closes MainActivity, and any other kind
 * asks for VPN consent on VpnActivity. The activity passed in must match the kind, because each
 * branch casts it.
 */
package app.dalranex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;

import br.com.belrarix.bombash.MainActivity;
import br.com.belrarix.bombash.VpnActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

  public final int kind;
  public final Activity activity;

  public DialogClickListener(Activity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Activity target = activity;
    switch (kind) {
      case 0:
        ((MainActivity) target).finish();
        break;

      default:
        VpnActivity vpnActivity = (VpnActivity) target;

        // prepare returns null when consent is already granted, so the service starts at once.
        // Otherwise the consent screen opens and its result comes back under request code 401.
        Intent intent = VpnService.prepare(vpnActivity);
        if (intent != null) {
          vpnActivity.startActivityForResult(intent, 401);
        } else {
          vpnActivity.startVpnService();
        }
        break;
    }
  }
}
