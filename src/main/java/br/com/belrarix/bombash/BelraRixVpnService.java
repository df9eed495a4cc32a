package br.com.belrarix.bombash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import app.dalranex.UiTask;
import app.dalranex.VpnState;

/** Serviço VPN em primeiro plano; o motor VpnCore informa cada linha por report. */
public final class BelraRixVpnService extends VpnService {
    public static volatile String status = "Desconectada";
    public static volatile boolean running;
    public static final VpnState state = new VpnState();
    public String server = "";

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "br.com.belrarix.bombash.VPN_STOP".equals(intent.getAction())) {
            VpnCore.stop();
            running = false;
            status = "Desconectada";
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        server = intent == null ? "" : String.valueOf(intent.getStringExtra("server"));
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        status = "Conectando…";
        startForeground(1, buildNotification());
        running = true;
        final String profile = intent == null ? "" : intent.getStringExtra("profile");
        new Thread(() -> VpnCore.connect(this, profile)).start();
        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, AccountActivity.class).putExtra("open_vpn", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this, "vpn").setSmallIcon(getResources().getIdentifier("ic_vpn", "drawable", getPackageName()))
                .setContentTitle(server).setContentText(status).setContentIntent(open).setOngoing(true).build();
    }

    /** Chamado pelo motor, em qualquer thread, a cada linha de estado. */
    public final void report(String line) {
        String clean = VpnState.sanitize(line);
        synchronized (state) { state.log.addLast(clean); while (state.log.size() > 50) state.log.removeFirst(); }
        new Handler(Looper.getMainLooper()).post(new UiTask(this, clean, 2));
    }

    public static void updateStatus(BelraRixVpnService service, String text) {
        status = text;
        if (running) service.getSystemService(NotificationManager.class).notify(1, service.buildNotification());
    }
}
