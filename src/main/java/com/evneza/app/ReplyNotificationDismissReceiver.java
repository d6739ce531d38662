/*
 * Runs when a reply notification is swiped away and rebuilds the group summary from the replies
 * still showing.
 */
package com.evneza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReplyNotificationDismissReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ReplyNotificationGroup.refresh(context);
    }
}
