package com.ixrerio.taixe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ảnh cảnh báo người đứng trước xe: mã hoá AES-GCM bằng khoá suy từ tài khoản đang đăng nhập,
 * giữ tới khi trang web nhận.
 */
final class DashcamBao {

    private DashcamBao() {}

    private static final int VONG_LAP = 20_000;

    static File thuMuc(Context c) {
        File d = new File(c.getFilesDir(), "canh-bao");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File[] dsAnh(Context c) {
        File[] ds = thuMuc(c).listFiles((d, n) -> n.endsWith(".bin"));
        if (ds == null) return new File[0];
        Arrays.sort(ds);
        return ds;
    }

    /** Khoá AES 256 bit suy bằng PBKDF2 từ mật khẩu, muối là email của tài khoản trong prefs taixe. */
    static SecretKeySpec khoa(Context c) throws Exception {
        SharedPreferences p = c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        PBEKeySpec spec = new PBEKeySpec(p.getString("password", "").toCharArray(),
                ("GiaoHang:" + p.getString("email", "")).getBytes(StandardCharsets.UTF_8), VONG_LAP, 256);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    /** Mã hoá ảnh JPEG rồi lưu thành tệp: 12 byte IV, sau đó bản mã kèm thẻ GCM. */
    static void luu(Context c, byte[] jpeg, long luc) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, khoa(c), new GCMParameterSpec(128, iv));
        byte[] ma = ci.doFinal(jpeg);
        try (FileOutputStream out = new FileOutputStream(new File(thuMuc(c), "bao_" + luc + ".bin"))) {
            out.write(iv);
            out.write(ma);
        }
        DashcamService.baoDangCho = dsAnh(c).length;
    }

    /** Đẩy từng ảnh đang chờ qua window.GH_CANH_BAO; trang trả true thì xoá ảnh đó. */
    static void day(Context c, WebView web) {
        File[] ds = dsAnh(c);
        DashcamService.baoDangCho = ds.length;   // cả ảnh còn chờ từ lần chạy trước
        if (web == null) return;
        for (File f : ds) {
            String goi;
            try {
                String ten = f.getName();
                goi = new JSONObject()
                        .put("ten", ten)
                        .put("luc", Long.parseLong(ten.substring(4, ten.length() - 4)))
                        .put("anh", Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP))
                        .toString();
            } catch (Exception e) { continue; }
            web.evaluateJavascript("window.GH_CANH_BAO && window.GH_CANH_BAO(" + goi + ")", v -> {
                if ("true".equals(v) && f.delete()) DashcamService.baoDangCho = dsAnh(c).length;
            });
        }
    }
}
