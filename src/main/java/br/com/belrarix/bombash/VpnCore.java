package br.com.belrarix.bombash;

final class VpnCore {
    static { System.loadLibrary("gpvpn"); }
    public VpnCore() {}
    public static native void connect(BelraRixVpnService service, String configuration);
    public static native void stop();
}
