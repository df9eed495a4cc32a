package app.dalranex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.ArrayAdapter;

import br.com.belrarix.bombash.AccountActivity;
import br.com.belrarix.bombash.BelraRixVpnService;
import br.com.belrarix.bombash.VpnActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class UiTask implements Runnable {
    public final int action;
    public final Object target;
    public final Object payload;

    public UiTask(Object target, Serializable payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                AccountActivity accountActivity = (AccountActivity) this.target;
                if (!accountActivity.destroyed) {
                    accountActivity.webView.evaluateJavascript((String) this.payload, null);
                    return;
                }
                return;
            case 1:
                ((ClipboardManager) ((AccountBridge) this.target).activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("BelraRix", (String) this.payload));
                return;
            case 2:
                BelraRixVpnService.updateStatus((BelraRixVpnService) this.target, (String) this.payload);
                return;
            default:
                VpnActivity vpnActivity = (VpnActivity) this.target;
                if (!vpnActivity.destroyed) {
                    vpnActivity.servers = (List) this.payload;
                    ArrayList labels = new ArrayList();
                    Iterator iterator = vpnActivity.servers.iterator();
                    while (iterator.hasNext()) {
                        ServerInfo serverInfo = (ServerInfo) iterator.next();
                        Object[] args = new Object[1];
                        args[0] = Double.valueOf(serverInfo.speedBps / 1000000.0d);
                        labels.add(serverInfo.label + " · " + serverInfo.pingMs + " ms · " + String.format(Locale.US, "%.1f", args) + " Mbps");
                    }
                    ArrayAdapter adapter = new ArrayAdapter(vpnActivity, android.R.layout.simple_spinner_dropdown_item, labels);
                    vpnActivity.serverSpinner.setAdapter(adapter);
                    vpnActivity.refreshButton.setEnabled(true);
                    return;
                }
                return;
        }
    }
}
