/*
 * Builds a multi-line status text about battery-optimization exemption, the system's general
 * background restriction and Data Saver, plus intents that open the battery-exemption request and
 * the app details screen. All members are static and keep no state.
 */
package com.evneza.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

final class BackgroundRunSettings {
    static final String OPEN = "evneza.background-settings";

    static String description(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        boolean exempt = power.isIgnoringBatteryOptimizations(context.getPackageName());
        // Before API 28 the system can't report this restriction, so a fixed text is shown.
        String restriction = Build.VERSION.SDK_INT >= 28
            ? activity.isBackgroundRestricted() ? "已限制" : "未限制"
            : "当前系统不提供此状态";
        // Maps the Data Saver status for this app: on and not exempt, on and exempt, or off. Any
        // other value is shown as unconfirmed.
        String data = switch (connectivity.getRestrictBackgroundStatus()) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                -> "已开启，本应用未获豁免";
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED
                -> "已开启，本应用已获豁免";
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "未开启";
            default -> "尚未确认";
        };
        return "电池优化豁免：" + (exempt ? "已豁免" : "未豁免")
            + "\n系统通用后台限制：" + restriction
            + "\n节省流量：" + data
            + "\n手机的智能省电策略请在应用设置中确认，电池优化豁免不代表全部后台限制已解除。";
    }

    /**
     * The package: URI makes the request about this app only.
     */
    static Intent battery(Context context) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.getPackageName()));
    }

    static Intent application(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.getPackageName()));
    }
}
