/*
 * Shows a full-screen new-order alarm that appears over the lock screen and rings and vibrates in
 * a loop. onCreate and onNewIntent both rebuild the screen from the intent's title and content
 * extras and call keu, which first stops any earlier sound through thoiKeu and then starts it
 * again. A main-thread handler schedules a thoiKeu call after two minutes. thoiKeu is the one stop
 * path, used by both buttons, the HUY_BAO broadcast, the timeout and onDestroy. Static helpers
 * build the launching intent and check the overlay permission.
 */
package com.ixrerio.taixe;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Màn báo đơn mới toàn màn hình, hiện cả trên màn khoá, kèm chuông và rung lặp.
 */
public class AlarmActivity extends Activity {

    static final String EXTRA_TIEU_DE = "tieu_de";
    static final String EXTRA_NOI_DUNG = "noi_dung";

    /**
     * Ringing stops after 2 × 60 × 1000 = 120000 ms.
     */
    private static final long TOI_DA_MS = 2 * 60 * 1000L;

    private MediaPlayer mp;
    private Vibrator rung;

    /**
     * Holds only the timeout callbacks, so thoiKeu can clear all of them with one call.
     */
    private final Handler tay = new Handler(Looper.getMainLooper());

    /**
     * Listens for the HUY_BAO broadcast, which stops the sound and closes the screen without any
     * tap.
     */
    private final BroadcastReceiver huyRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            thoiKeu();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Bật sáng màn, hiện lên trên màn khoá.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The receiver is non-exported on API 33 and later, with flags 0 below that, and onDestroy
        // unregisters it.
        registerReceiver(huyRx, new IntentFilter("com.ixrerio.taixe.HUY_BAO"),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);

        setContentView(dungManHinh(getIntent()));
        // keu runs before the timeout is posted, because keu calls thoiKeu, and thoiKeu would
        // remove a timeout posted earlier.
        keu();

        // Tự tắt sau 2 phút để khỏi reo suốt đêm.
        tay.postDelayed(this::thoiKeu, TOI_DA_MS);
    }

    // Chuông khác đến khi đang reo.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setContentView(dungManHinh(intent));
        // keu clears the old timeout through thoiKeu, so the next line restarts the full two
        // minutes for the new order.
        keu();
        tay.postDelayed(this::thoiKeu, TOI_DA_MS);
    }

    private LinearLayout dungManHinh(Intent i) {
        // Falls back to the default title when the intent is null or the extra is missing, and the
        // next statement does the same for the content.
        String tieuDe = i != null && i.getStringExtra(EXTRA_TIEU_DE) != null
                ? i.getStringExtra(EXTRA_TIEU_DE) : "Có đơn mới";
        String noiDung = i != null && i.getStringExtra(EXTRA_NOI_DUNG) != null
                ? i.getStringExtra(EXTRA_NOI_DUNG) : "Mở app để xem và nhận đơn.";

        LinearLayout cot = new LinearLayout(this);
        cot.setOrientation(LinearLayout.VERTICAL);
        cot.setBackgroundColor(Ui.XANH_DAM);
        cot.setGravity(Gravity.CENTER_HORIZONTAL);
        cot.setPadding(dp(26), dp(70), dp(26), dp(34));

        TextView icon = new TextView(this);
        icon.setText("🔔");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        icon.setGravity(Gravity.CENTER);
        cot.addView(icon);

        TextView td = new TextView(this);
        td.setText(tieuDe);
        td.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        td.setTextColor(Color.WHITE);
        td.setTypeface(td.getTypeface(), Typeface.BOLD);
        td.setGravity(Gravity.CENTER);
        td.setPadding(0, dp(16), 0, 0);
        cot.addView(td);

        TextView nd = new TextView(this);
        nd.setText(noiDung);
        nd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nd.setTextColor(Color.parseColor("#BFEFE3"));
        nd.setGravity(Gravity.CENTER);
        nd.setPadding(0, dp(10), 0, 0);
        cot.addView(nd);

        View dem = new View(this);
        // The spacer has weight 1 and height 0, which pushes both buttons to the bottom.
        cot.addView(dem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Tắt chuông và mở màn chính trong một lần chạm.
        Button xem = Ui.nut(this, "Xem đơn", Color.WHITE, Ui.XANH_DAM);
        xem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        xem.setTypeface(xem.getTypeface(), Typeface.BOLD);
        xem.setOnClickListener(v -> {
            thoiKeu();
            Intent mo = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in the task instead of
            // stacking another copy on top of it.
            mo.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mo);
            finish();
        });
        cot.addView(xem, Ui.rong(this, 62, 12));

        Button bo = Ui.nut(this, "Bỏ qua", Color.parseColor("#1A6B58"), Color.WHITE);
        bo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bo.setOnClickListener(v -> {
            thoiKeu();
            finish();
        });
        cot.addView(bo, Ui.rong(this, 54, 0));

        return cot;
    }

    // ------------------------------------------------------------------ âm thanh

    private void keu() {
        thoiKeu();
        try {
            // USAGE_ALARM sends the sound through the alarm stream. create can return null on
            // failure, which the next check handles.
            mp = MediaPlayer.create(this, R.raw.don_moi, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(), getSystemService(AudioManager.class).generateAudioSessionId());
            if (mp != null) {
                mp.setLooping(true);
                mp.start();
            }
        } catch (Exception ignored) {
        }
        try {
            rung = getSystemService(Vibrator.class);
            if (rung != null && rung.hasVibrator()) {
                // Lặp vô hạn cho tới khi thoiKeu().
                long[] nhip = {0, 500, 300, 500, 900};
                rung.vibrate(VibrationEffect.createWaveform(nhip, 0));
            }
        } catch (Exception ignored) {
        }
    }

    /** Tắt chuông, rung và các thông báo. */
    private void thoiKeu() {
        // Removes every pending callback, including the two-minute timeout.
        tay.removeCallbacksAndMessages(null);
        if (mp != null) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception ignored) {
            }
            // Clearing the field makes later thoiKeu calls skip the player, so stopping twice does
            // nothing.
            mp = null;
        }
        if (rung != null) {
            try {
                rung.cancel();
            } catch (Exception ignored) {
            }
            // Cleared the same way, so cancel runs only once per keu.
            rung = null;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // cancelAll removes every notification this app has posted, not only the one for this
        // alarm.
        if (nm != null) nm.cancelAll();
    }

    /**
     * The empty body ignores Back, so the screen closes only through a button, the broadcast or
     * finish.
     */
    @Override
    public void onBackPressed() {
        // Back không đóng màn – chỉ đóng bằng Xem đơn hoặc Bỏ qua.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregisterReceiver is swallowed, so destruction still reaches
            // thoiKeu.
            unregisterReceiver(huyRx);
        } catch (Exception ignored) {
        }
        thoiKeu();
    }

    // ------------------------------------------------------------------ tiện ích

    /** Intent mở màn báo. */
    static Intent createAlarmIntent(Context c, String tieuDe, String noiDung) {
        // NEW_TASK lets a Service or BroadcastReceiver context start this activity.
        return new Intent(c, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TIEU_DE, tieuDe)
                .putExtra(EXTRA_NOI_DUNG, noiDung);
    }

    /** Có quyền "Hiển thị trên ứng dụng khác" để tự mở màn báo hay không. */
    static boolean coTheTuMo(Context c) {
        // True only when the "display over other apps" permission is granted.
        return Settings.canDrawOverlays(c);
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates the result. For example, dp(26) at a density of 2.0
        // gives 52 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }
}
