package app.dalranex;

public final class ServerInfo {
    public String label;
    public String ip;
    public String config;
    public long pingMs;
    public long speedBps;
    public long score;
}
