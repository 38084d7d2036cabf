package com.ixrerio.taixe;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

// Quản lý nhiều tài khoản Willport trong 1 máy tài xế; app đổi cookie giữa chúng.
//
// Lưu cục bộ (SharedPreferences). Mỗi máy 1 list riêng.
final class Willport {

    private static final String KHOA = "willport_accounts";        // JSON array
    private static final String DANG_DUNG = "willport_dang_dung";  // tên tk đang active

    static final String MIEN = "https://members.willport.co.jp";

    private Willport() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    // ── Cookie (vận hành trên CookieManager của WebView) ───────────────────

    static String cookieHienTai() {
        String v = CookieManager.getInstance().getCookie(MIEN);
        return v == null ? "" : v;
    }

    // Xoá hết cookie rồi nạp cookie đã lưu vào CookieManager (để WebView dùng làm session Willport).
    static void napCookie(String cookie) {
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        if (cookie != null && !cookie.isEmpty()) {
            for (String p : cookie.split(";")) {
                p = p.trim();
                if (p.isEmpty()) continue;
                cm.setCookie(MIEN, p + "; path=/");
            }
        }
        cm.flush();
    }

    // Xoá toàn bộ cookie của WebView (logout giả lập).
    static void xoaCookie() {
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();
    }

    // ── Danh sách tài khoản trên máy (JSON trong SharedPreferences) ──

    static JSONArray ds(Context c) {
        try {
            return new JSONArray(prefs(c).getString(KHOA, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static int soTaiKhoan(Context c) { return ds(c).length(); }

    static String tenTai(Context c, int i) {
        try { return ds(c).getJSONObject(i).optString("ten", "(không tên)"); }
        catch (Exception e) { return "(lỗi)"; }
    }

    static String dangDung(Context c) {
        return prefs(c).getString(DANG_DUNG, "");
    }

    // True khi có tài khoản đang dùng và cookie LIVE vẫn còn → không cần đòi ID+pass.
    static boolean daXacThuc(Context c) {
        return !dangDung(c).isEmpty() && !cookieHienTai().isEmpty();
    }

    // Lưu (hoặc cập nhật theo tên) 1 tài khoản cùng cookie live, và đặt nó làm tài khoản đang dùng.
    static void luu(Context c, String ten) {
        String cookie = cookieHienTai();
        if (ten == null || ten.isEmpty() || cookie.isEmpty()) return;
        try {
            JSONArray arr = ds(c);
            int idx = -1;
            for (int i = 0; i < arr.length(); i++) {
                if (ten.equals(arr.getJSONObject(i).optString("ten"))) { idx = i; break; }
            }
            JSONObject o = new JSONObject();
            o.put("ten", ten);
            o.put("cookie", cookie);
            o.put("luc", System.currentTimeMillis());
            if (idx >= 0) arr.put(idx, o); else arr.put(o);
            prefs(c).edit()
                .putString(KHOA, arr.toString())
                .putString(DANG_DUNG, ten)
                .apply();
        } catch (Exception ignored) {}
    }

    // Đổi sang tài khoản i: nạp cookie của nó vào CookieManager.
    static boolean doiSang(Context c, int i) {
        try {
            JSONArray arr = ds(c);
            JSONObject o = arr.getJSONObject(i);
            napCookie(o.optString("cookie", ""));
            prefs(c).edit().putString(DANG_DUNG, o.optString("ten", "")).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    static void xoaTaiKhoan(Context c, int i) {
        try {
            JSONArray arr = ds(c), keep = new JSONArray();
            String bi = arr.getJSONObject(i).optString("ten");
            for (int k = 0; k < arr.length(); k++) if (k != i) keep.put(arr.get(k));
            SharedPreferences.Editor ed = prefs(c).edit().putString(KHOA, keep.toString());
            if (bi.equals(dangDung(c))) ed.putString(DANG_DUNG, "");
            ed.apply();
        } catch (Exception ignored) {}
    }

    // Gỡ liên kết Willport khỏi máy này (xoá cookie + active). Danh sách tên vẫn giữ.
    static void thoiDung(Context c) {
        xoaCookie();
        prefs(c).edit().putString(DANG_DUNG, "").apply();
    }
}
