package br.com.belrarix.bombash;

import android.app.AlertDialog;
import android.view.View;

import app.dalranex.DialogClickListener;
import app.dalranex.ServerInfo;

public final class ConnectClickListener implements View.OnClickListener {
    public final VpnActivity activity;

    public ConnectClickListener(VpnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VpnActivity self = this.activity;
        if (self.servers.isEmpty() || BelraRixVpnService.running) return;
        self.selectedServer = (ServerInfo) self.servers.get(self.serverSpinner.getSelectedItemPosition());

        new AlertDialog.Builder(self)
            .setTitle("Conectar pela VPN Gate?")
            .setMessage("O tráfego do BelraRix passará por um servidor público de voluntários em "
                + self.selectedServer.label + ". O serviço gratuito registra conexões e sua qualidade varia. Continuar?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Conectar", new DialogClickListener(self, 1))
            .show();
    }
}
