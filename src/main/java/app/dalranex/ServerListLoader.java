package app.dalranex;

import android.app.AlertDialog;

import br.com.belrarix.bombash.VpnActivity;

import java.util.ArrayList;

public final class ServerListLoader implements Runnable {
    public final int action;
    public final VpnActivity activity;

    public ServerListLoader(VpnActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                VpnActivity act = this.activity;
                try {
                    ArrayList<ServerInfo> servers = ProtectedAssets.fetchServerList();
                    act.runOnUiThread(new UiTask(act, servers, 3));
                    return;
                } catch (Exception e) {
                    act.runOnUiThread(new ServerListLoader(act, 1));
                    return;
                }
            default:
                if (!this.activity.destroyed) {
                    this.activity.refreshButton.setEnabled(true);
                    new AlertDialog.Builder(this.activity).setMessage("Não foi possível obter a lista. Confira a internet e tente novamente.").setPositiveButton("OK", null).show();
                    return;
                }
                return;
        }
    }
}
