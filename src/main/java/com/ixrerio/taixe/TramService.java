package com.ixrerio.taixe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Trạm willport: dịch vụ nền giữ phiên của tài khoản đang dùng còn sống, định kỳ gọi
 * Willport.MIEN bằng cookie của nó rồi lưu cookie máy chủ trả về.
 */
public class TramService extends Service {

    private static final String K_BAT = "tram_bat";
    private static final int MA_THONG_BAO = 2;
    /** Khoảng giữa hai lần làm mới phiên. */
    static final long LAM_MOI_MS = 10 * 60_000L;
    /** Địa chỉ gọi làm mới; lần chạy thử trỏ nó về máy chủ giả trên máy này. */
    static String diaChi = Willport.MIEN;

    private final Handler tay = new Handler(Looper.getMainLooper());
    private final Runnable lap = new Runnable() {
        @Override public void run() {
            lamMoi(TramService.this);
            tay.postDelayed(this, LAM_MOI_MS);
        }
    };

    static boolean bat(Context c) {
        return c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).getBoolean(K_BAT, false);
    }

    /** Công tắc trạm: lưu lại rồi bật hoặc dừng dịch vụ. */
    static void datBat(Context c, boolean on) {
        c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_BAT, on).apply();
        Intent i = new Intent(c, TramService.class);
        if (on) c.startForegroundService(i); else c.stopService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.app.Notification n = KeepAliveService.thongBao(this, "tram", "Trạm willport",
                "Trạm willport đang bật — " + Willport.dangDung(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(MA_THONG_BAO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(MA_THONG_BAO, n);
        tay.removeCallbacks(lap);
        tay.postDelayed(lap, LAM_MOI_MS);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        tay.removeCallbacks(lap);
        super.onDestroy();
    }

    /** Cookie đã lưu của tài khoản đang dùng, rỗng nếu không có. */
    private static String cookieDangDung(Context c) {
        JSONArray ds = Willport.ds(c);
        String ten = Willport.dangDung(c);
        for (int i = 0; i < ds.length(); i++) {
            JSONObject o = ds.optJSONObject(i);
            if (o != null && ten.equals(o.optString("ten"))) return o.optString("cookie", "");
        }
        return "";
    }

    /** Gọi máy chủ ở luồng nền; thành công thì nạp cookie mới và lưu cho tài khoản đang dùng. */
    static void lamMoi(Context c) {
        String ten = Willport.dangDung(c);
        String cookie = cookieDangDung(c);
        if (ten.isEmpty() || cookie.isEmpty()) return;
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection k = null;
            try {
                k = (HttpURLConnection) new URL(diaChi).openConnection();
                k.setConnectTimeout(20000);
                k.setReadTimeout(30000);
                k.setInstanceFollowRedirects(false);
                k.setRequestProperty("Cookie", cookie);
                int ma = k.getResponseCode();
                if (ma >= HttpURLConnection.HTTP_BAD_REQUEST) return;
                List<String> moi = null;
                for (Map.Entry<String, List<String>> h : k.getHeaderFields().entrySet())
                    if ("Set-Cookie".equalsIgnoreCase(h.getKey())) moi = h.getValue();
                final List<String> fMoi = moi;
                ui.post(() -> {
                    if (!ten.equals(Willport.dangDung(c))) return;
                    // Không dùng Willport.napCookie: nó xoá cả cookie của trang giao hàng.
                    for (String p : cookie.split(";")) CookieManager.getInstance().setCookie(Willport.MIEN, p.trim() + "; path=/");
                    if (fMoi != null) for (String s : fMoi) CookieManager.getInstance().setCookie(Willport.MIEN, s);
                    Willport.luu(c, ten);
                });
            } catch (Exception ignored) {
                // Lỗi mạng: giữ phiên cũ, lần sau thử lại.
            } finally {
                if (k != null) k.disconnect();
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
