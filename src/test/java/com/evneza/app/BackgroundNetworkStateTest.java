/*
 * Steps BackgroundNetworkState through network events and checks its Chinese description and
 * notification texts: events only count for the current network, and a repeated event reports no
 * change.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackgroundNetworkStateTest {
    @Test
    public void onlyTheCurrentNetworkChangesTheState() {
        BackgroundNetworkState state = new BackgroundNetworkState();
        assertEquals("尚未获取网络状态", state.description());
        assertEquals("running", state.notification("running"));
        // The first report of network 1 is a change (true); the same report again is not.
        assertTrue(state.available(1));
        assertFalse(state.available(1));
        assertEquals("网络已连接，系统访问状态尚未确认", state.description());
        // Events for network 2 are ignored while network 1 is current.
        assertFalse(state.blocked(2, true));
        assertFalse(state.lost(2));
        assertTrue(state.blocked(1, true));
        assertFalse(state.blocked(1, true));
        assertEquals("系统已限制本应用联网", state.description());
        assertEquals("联网受到系统限制，可在“后台运行”中查看设置", state.notification("running"));
        // Switching to network 2 is a change and drops the blocked flag, so the notification goes
        // back to the caller's text.
        assertTrue(state.available(2));
        assertEquals("running", state.notification("running"));
        assertTrue(state.lost(2));
        assertEquals("当前没有可用网络", state.description());
        assertEquals("网络未连接，等待网络恢复", state.notification("running"));
    }
}
