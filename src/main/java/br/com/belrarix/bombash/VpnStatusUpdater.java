package br.com.belrarix.bombash;

public final class VpnStatusUpdater implements Runnable {
    public final VpnActivity activity;

    public VpnStatusUpdater(VpnActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Para de se reagendar depois que a Activity foi destruída.
        if (this.activity.destroyed) return;
        this.activity.statusText.setText(BelraRixVpnService.status);
        this.activity.connectButton.setEnabled(!BelraRixVpnService.running && !this.activity.servers.isEmpty());
        this.activity.disconnectButton.setEnabled(BelraRixVpnService.running);
        this.activity.mainHandler.postDelayed(this, 1000L);
    }
}
