package app.dalranex;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import br.com.belrarix.bombash.BelraRixVpnService;
import br.com.belrarix.bombash.VpnActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class VpnActivityClickListener implements View.OnClickListener {
    public final int action;
    public final VpnActivity activity;

    public VpnActivityClickListener(VpnActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                // O botão volta a ser ativado quando a lista chega ou a busca falha.
                VpnActivity act = this.activity;
                act.refreshButton.setEnabled(false);
                act.statusText.setText("Buscando servidores gratuitos…");
                act.executor.execute(new ServerListLoader(act, 0));
                return;
            case 1:
                act = this.activity;
                act.startService(new Intent(act, BelraRixVpnService.class).setAction("br.com.belrarix.bombash.VPN_STOP"));
                return;
            case 2:
                this.activity.finish();
                return;
            default:
                act = this.activity;
                try {
                    InputStream inputStream = act.getResources().openRawResource(act.getResources().getIdentifier("vpn_notices", "raw", act.getPackageName()));
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    while (true) {
                        int read = inputStream.read(chunk);
                        if (read != -1) {
                            buffer.write(chunk, 0, read);
                        } else {
                            inputStream.close();
                            new AlertDialog.Builder(act).setTitle("Software livre").setMessage(buffer.toString("UTF-8")).setPositiveButton("OK", null).show();
                            return;
                        }
                    }
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
