package com.ixrerio.taixe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Bật lại các dịch vụ nền nếu tài xế đã đăng nhập. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // An empty saved email means no driver is logged in, so nothing is started.
        if (c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).getString("email", "").isEmpty()) return;

        KeepAliveService.batDau(c);
        // TramService starts only when its own setting is enabled.
        if (TramService.bat(c)) c.startForegroundService(new Intent(c, TramService.class));
    }
}
