package app.dalranex;

import java.util.Comparator;

public final class ServerSpeedComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return Long.compare(((ServerInfo) o2).score, ((ServerInfo) o1).score);
    }
}
