package app.dalranex;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import br.com.belrarix.bombash.AccountActivity;
import br.com.belrarix.bombash.BelraRixVpnService;
import br.com.belrarix.bombash.LicenseState;
import br.com.belrarix.bombash.MainActivity;

public final class AccountActionTask implements Runnable {
    public final int action;
    public final AccountBridge bridge;

    public AccountActionTask(AccountBridge accountBridge, int i) {
        this.action = i;
        this.bridge = accountBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                AccountActivity accountActivity = this.bridge.activity;
                if (!accountActivity.destroyed) {
                    Intent prepare = VpnService.prepare(accountActivity);
                    if (prepare != null) {
                        accountActivity.startActivityForResult(prepare, 420);
                        return;
                    } else {
                        accountActivity.startVpn();
                        return;
                    }
                }
                return;
            case 1:
                AccountBridge accountBridge = this.bridge;
                Context context = accountBridge.activity;
                context.startService(new Intent(context, BelraRixVpnService.class).setAction("br.com.belrarix.bombash.VPN_STOP"));
                return;
            default:
                AccountActivity activity = this.bridge.activity;
                if (!activity.destroyed && LicenseState.isLicenseValid()) {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    return;
                }
                return;
        }
    }
}
