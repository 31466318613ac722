package com.a885.osight.base07;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery level between start() and stop(). It is built as a field initialiser of
 * gimAssist, before the activity has a context, so the constructor only keeps the reference.
 */
class PowerMonitor extends BroadcastReceiver {
    private final Context context;
    private boolean listening;
    private int level = -1;

    PowerMonitor(Context context) {
        this.context = context;
    }

    /** The battery's sticky broadcast reaches onReceive at once, then each change. */
    void start() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        listening = true;
    }

    void stop() {
        if (listening) {
            context.unregisterReceiver(this);
            listening = false;
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(scale, 1);
    }

    /** The battery level in percent, or -1 before it is known. */
    int getLevel() {
        return level;
    }
}
