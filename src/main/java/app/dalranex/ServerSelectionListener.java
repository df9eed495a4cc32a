package app.dalranex;

import android.view.View;
import android.widget.AdapterView;

import br.com.belrarix.bombash.VpnActivity;

public final class ServerSelectionListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final VpnActivity activity;

    public ServerSelectionListener(VpnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        VpnActivity self = this.activity;
        if (position < self.servers.size()) {
            self.hintText.setText("IP informado pelo servidor: " + ((ServerInfo) self.servers.get(position)).ip);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
