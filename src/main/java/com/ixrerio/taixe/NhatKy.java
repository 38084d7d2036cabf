package com.ixrerio.taixe;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Nhật ký của dashcam: mỗi dòng kèm giờ, đẩy vào trang web những dòng chưa gửi. */
final class NhatKy {

    private NhatKy() {}

    private static final String K_DONG = "nhatKy";
    /** Số thứ tự của dòng mới nhất đã ghi, và của dòng cuối trang đã nhận. */
    private static final String K_SO = "nhatKySo";
    private static final String K_DA_GUI = "nhatKyDaGui";
    /** Chỉ giữ chừng này dòng cuối. */
    static final int GIU = 200;

    private static SharedPreferences prefs(Context c) { return Dashcam.prefs(c); }

    private static JSONArray dong(SharedPreferences p) {
        try { return new JSONArray(p.getString(K_DONG, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static synchronized void ghi(Context c, String viec) {
        SharedPreferences p = prefs(c);
        JSONArray cu = dong(p), moi = new JSONArray();
        for (int i = Math.max(0, cu.length() + 1 - GIU); i < cu.length(); i++) moi.put(cu.optString(i));
        moi.put(new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date()) + " " + viec);
        p.edit().putString(K_DONG, moi.toString()).putLong(K_SO, p.getLong(K_SO, 0) + 1).apply();
    }

    /** Đẩy các dòng chưa gửi qua window.GH_NHAT_KY; trang trả true là đã nhận. */
    static synchronized void day(Context c, WebView web) {
        if (web == null) return;
        SharedPreferences p = prefs(c);
        JSONArray ds = dong(p);
        long so = p.getLong(K_SO, 0), daGui = p.getLong(K_DA_GUI, 0);
        int chuaGui = (int) Math.min(so - daGui, ds.length());
        if (chuaGui <= 0) return;
        JSONArray gui = new JSONArray();
        for (int i = ds.length() - chuaGui; i < ds.length(); i++) gui.put(ds.optString(i));
        web.evaluateJavascript("window.GH_NHAT_KY && window.GH_NHAT_KY(" + gui + ")", v -> {
            if ("true".equals(v)) synchronized (NhatKy.class) {
                if (p.getLong(K_DA_GUI, 0) < so) p.edit().putLong(K_DA_GUI, so).apply();
            }
        });
    }
}
