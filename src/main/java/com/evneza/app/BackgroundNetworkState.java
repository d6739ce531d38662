/*
 * Records which network, identified by a long handle, is current and whether the system blocks
 * this app on it, and turns that into status text. available(), lost() and blocked() each return
 * true only when the stored state actually changed. Every access holds the object's monitor.
 */
package com.evneza.app;

final class BackgroundNetworkState {
    private Long network;
    private Boolean blocked;
    private boolean observed;

    boolean available(long identifier) {
        synchronized (this) {
            // A repeated report for the current network is ignored. A new network sets the blocked
            // flag back to unknown.
            if (network != null && network == identifier) return false;
            observed = true;
            network = identifier;
            blocked = null;
            return true;
        }
    }

    boolean lost(long identifier) {
        synchronized (this) {
            // A loss of any network other than the current one is ignored.
            if (network == null || network != identifier) return false;
            disconnected();
            return true;
        }
    }

    synchronized void disconnected() {
        observed = true;
        network = null;
        blocked = null;
    }

    boolean blocked(long identifier, boolean value) {
        synchronized (this) {
            if (network == null || network != identifier) return false;
            // Repeating the same blocked value for the current network reports no change.
            if (Boolean.valueOf(value).equals(blocked)) return false;
            blocked = value;
            return true;
        }
    }

    synchronized String description() {
        if (!observed) return "尚未获取网络状态";
        if (network == null) return "当前没有可用网络";
        if (blocked == null) return "网络已连接，系统访问状态尚未确认";
        return blocked ? "系统已限制本应用联网" : "系统允许本应用联网";
    }

    /**
     * A block takes priority over other states. Otherwise a known disconnect is reported, else the
     * caller's running text is returned unchanged.
     */
    synchronized String notification(String running) {
        if (Boolean.TRUE.equals(blocked)) {
            return "联网受到系统限制，可在“后台运行”中查看设置";
        }
        if (observed && network == null) return "网络未连接，等待网络恢复";
        return running;
    }
}
