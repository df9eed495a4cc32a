package br.com.belrarix.bombash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.dalranex.ServerInfo;
import app.dalranex.ServerListLoader;
import app.dalranex.ServerSelectionListener;
import app.dalranex.VpnActivityClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VpnActivity extends Activity {
    public static final int DEFAULT_INDEX;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VpnStatusUpdater updateRunnable = new VpnStatusUpdater(this);
    public Spinner serverSpinner;
    public Button refreshButton;
    public Button connectButton;
    public Button disconnectButton;
    public TextView statusText;
    public TextView hintText;
    public List servers = new ArrayList();
    public ServerInfo selectedServer;
    public boolean destroyed;

    static { DEFAULT_INDEX = 0; }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(28, 24, 28, 24); root.setBackgroundColor(Color.rgb(16, 23, 34));
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        addLabel(root, "VPN gratuita", 24);
        addLabel(root, "VPN Gate · servidores públicos de voluntários. Só o tráfego do BelraRix passa pelo túnel. A conexão pode cair ou ficar lenta.", 15);
        statusText = addLabel(root, BelraRixVpnService.status, 18);
        hintText = addLabel(root, "Selecione um servidor para mudar o IP de saída.", 14);
        serverSpinner = new Spinner(this); root.addView(serverSpinner); serverSpinner.setOnItemSelectedListener(new ServerSelectionListener(this));
        refreshButton = new Button(this); refreshButton.setText("Atualizar servidores"); root.addView(refreshButton); refreshButton.setOnClickListener(new VpnActivityClickListener(this, 0));
        connectButton = new Button(this); connectButton.setText("Conectar VPN"); root.addView(connectButton); connectButton.setOnClickListener(new ConnectClickListener(this));
        disconnectButton = new Button(this); disconnectButton.setText("Desconectar"); root.addView(disconnectButton); disconnectButton.setOnClickListener(new VpnActivityClickListener(this, 1));
        Button back = new Button(this); back.setText("Voltar ao BelraRix"); root.addView(back); back.setOnClickListener(new VpnActivityClickListener(this, 2));
        addLabel(root, "Conecte antes de abrir a partida. Trocar de rede pode interromper uma partida em andamento. O endereço mostrado vem da lista; não é uma medição independente do seu IP.", 13);
        Button licensesButton = new Button(this);
        licensesButton.setText("Licenças e código do motor VPN");
        root.addView(licensesButton);
        licensesButton.setOnClickListener(new VpnActivityClickListener(this, 3));
        mainHandler.post(updateRunnable);
        refreshButton.setEnabled(false); statusText.setText("Buscando servidores gratuitos…"); executor.execute(new ServerListLoader(this, 0));
    }

    public final TextView addLabel(LinearLayout root, String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(Color.WHITE); view.setPadding(0, 12, 0, 12); root.addView(view); return view; }

    @Override public final void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 401) { if (result == RESULT_OK) startVpnService(); else Toast.makeText(this, "Conexão não autorizada.", Toast.LENGTH_SHORT).show(); } }

    @Override public final void onDestroy() { destroyed = true; mainHandler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy(); }

    public final void startVpnService() {
        if (selectedServer == null) return;
        Intent service = new Intent(this, BelraRixVpnService.class).putExtra("profile", selectedServer.config).putExtra("server", selectedServer.label + " · " + selectedServer.ip);
        startForegroundService(service);
    }
}
