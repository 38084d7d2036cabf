package com.ixrerio.taixe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Tuỳ chọn của dashcam và quản lý dung lượng video trên các ổ.
 */
final class Dashcam {

    private Dashcam() {}

    static final String PREFS = "dashcam";
    private static final String K_BAT = "bat";
    private static final String K_PHUT = "phut";
    private static final String K_GB = "gb";
    private static final String K_CAM = "cam";
    private static final String K_O = "o";
    private static final String K_XOAY = "xoay";

    private static final String K_PHAN_GIAI = "phanGiai";
    private static final String K_FPS = "fps";
    private static final String K_BITRATE = "bitrate";

    private static final String K_CANH_BAO = "canhBaoNguoi";
    private static final String K_DUNG_XE = "dungXePhut";

    private static final String K_ONG_ID = "ongId";

    private static final String K_DOI = "doiCam";

    private static final String K_CHEN_GIO = "chenGio";

    private static final String K_GOC_RONG = "gocRong";

    private static final String THU_MUC = "hanh-trinh";

    /** Số phút mỗi đoạn video. */
    static final int[] PHUT = {1, 3, 5};
    /**
     * These values are choices for gb(). The default is 16.
     */
    static final int[] GB = {1, 2, 4, 8, 16, 32, 64, 128, 256};

    static final String[] TEN_PHAN_GIAI = {"480p", "720p", "1080p", "4K"};
    /**
     * This array is aligned by index with TEN_PHAN_GIAI.
     */
    static final int[] NGANG_PHAN_GIAI = {640, 1280, 1920, 3840};

    static final int[] FPS = {15, 20, 24, 30};
    /**
     * Video bitrate in bits per second. The default is 4,000,000.
     */
    static final int[] BITRATE = {1_000_000, 2_000_000, 4_000_000, 8_000_000, 12_000_000, 20_000_000};

    /** Giá trị riêng của app cho "xoay tự động". */
    static final int XOAY_TU_DONG = -1;

    private static final String K_TU_DONG = "tuDong";
    static final int[] DUNG_XE_PHUT = {3, 5, 10};

    /** Chỗ trống chừa lại trên ổ, không dùng cho video. */
    private static final long DU_PHONG = 300L * 1024 * 1024;
    /**
     * Audio bitrate in bits per second, added to the video bitrate in byteMoiGiay.
     */
    static final int BITRATE_TIENG = 128_000;
    static final int PIN_THAP = 20;
    static final long THAO_SAC_MS = 5 * 60_000L;

    static final long DUNG_LI_MS = 20_000L;
    static final long IM_SAU_BAO_MS = 3 * 60_000L;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean bat(Context c) { return prefs(c).getBoolean(K_BAT, false); }
    static void setBat(Context c, boolean v) { prefs(c).edit().putBoolean(K_BAT, v).apply(); }

    static int phut(Context c) { return prefs(c).getInt(K_PHUT, 3); }
    static void setPhut(Context c, int v) { prefs(c).edit().putInt(K_PHUT, v).apply(); }

    static int gb(Context c) { return prefs(c).getInt(K_GB, 16); }
    static void setGb(Context c, int v) { prefs(c).edit().putInt(K_GB, v).apply(); }

    /** Chỉ số ổ trong cacO(); 0 là ổ đầu tiên. */
    static int oDia(Context c) { return prefs(c).getInt(K_O, 0); }
    static void setODia(Context c, int v) { prefs(c).edit().putInt(K_O, v).apply(); }

    static int xoay(Context c) { return prefs(c).getInt(K_XOAY, XOAY_TU_DONG); }
    static void setXoay(Context c, int v) { prefs(c).edit().putInt(K_XOAY, v).apply(); }

    static int camera(Context c) { return prefs(c).getInt(K_CAM, 0); }
    static void setCamera(Context c, int v) { prefs(c).edit().putInt(K_CAM, v).apply(); }

    /** Chỉ số trong TEN_PHAN_GIAI; mặc định 1 là 720p. */
    static int phanGiai(Context c) { return prefs(c).getInt(K_PHAN_GIAI, 1); }
    static void setPhanGiai(Context c, int v) { prefs(c).edit().putInt(K_PHAN_GIAI, v).apply(); }

    static int fps(Context c) { return prefs(c).getInt(K_FPS, 30); }
    static void setFps(Context c, int v) { prefs(c).edit().putInt(K_FPS, v).apply(); }

    static int bitrate(Context c) { return prefs(c).getInt(K_BITRATE, 4_000_000); }
    static void setBitrate(Context c, int v) { prefs(c).edit().putInt(K_BITRATE, v).apply(); }

    // ------------------------------------------------------------------ bảo hiểm va chạm

    static boolean doiCam(Context c) { return prefs(c).getBoolean(K_DOI, false); }
    static void setDoiCam(Context c, boolean v) { prefs(c).edit().putBoolean(K_DOI, v).apply(); }

    static boolean chenGio(Context c) { return prefs(c).getBoolean(K_CHEN_GIO, true); }
    static void setChenGio(Context c, boolean v) { prefs(c).edit().putBoolean(K_CHEN_GIO, v).apply(); }

    static boolean gocRong(Context c) { return prefs(c).getBoolean(K_GOC_RONG, true); }
    static void setGocRong(Context c, boolean v) { prefs(c).edit().putBoolean(K_GOC_RONG, v).apply(); }

    static String ongId(Context c) { return prefs(c).getString(K_ONG_ID, ""); }
    static void setOngId(Context c, String v) { prefs(c).edit().putString(K_ONG_ID, v).apply(); }

    static boolean canhBao(Context c) { return prefs(c).getBoolean(K_CANH_BAO, false); }
    static void setCanhBao(Context c, boolean v) { prefs(c).edit().putBoolean(K_CANH_BAO, v).apply(); }

    static int dungXePhut(Context c) { return prefs(c).getInt(K_DUNG_XE, 5); }
    static void setDungXePhut(Context c, int v) { prefs(c).edit().putInt(K_DUNG_XE, v).apply(); }
    /**
     * For example, 5 minutes gives 300,000 ms.
     */
    static long dungXeMs(Context c) { return dungXePhut(c) * 60_000L; }

    static boolean tuDong(Context c) { return prefs(c).getBoolean(K_TU_DONG, true); }
    static void setTuDong(Context c, boolean v) { prefs(c).edit().putBoolean(K_TU_DONG, v).apply(); }

    // ------------------------------------------------------------------ ổ + thẻ nhớ

    /** Các ổ ngoài đang dùng được (bỏ các mục null). */
    static File[] cacO(Context c) {
        // getExternalFilesDirs can return null for a volume that is not available. Dropping nulls
        // shifts the indices, so a saved oDia can then point at a different volume.
        File[] tho = c.getExternalFilesDirs(null);
        int dem = 0;
        for (File f : tho) if (f != null) dem++;
        File[] d = new File[dem];
        int i = 0;
        for (File f : tho) if (f != null) d[i++] = f;
        return d;
    }

    /** Có thẻ nhớ (nhiều hơn một ổ) hay không. */
    static boolean coTheSD(Context c) { return cacO(c).length > 1; }

    /** Thư mục video trên ổ đang chọn; nếu ổ đó không còn thì dùng ổ đầu tiên. */
    static File thuMuc(Context c) {
        File[] os = cacO(c);
        int i = oDia(c);
        // An index beyond the current list, for example after a card is removed, falls back to the
        // first volume.
        if (i >= os.length) i = 0;
        File dir = new File(os[i], THU_MUC);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Các file .mp4 trong thư mục, xếp theo tên. */
    static File[] dsFile(Context c) {
        // listFiles returns null when the folder cannot be read.
        File[] ds = thuMuc(c).listFiles((d, n) -> n.endsWith(".mp4"));
        if (ds == null) return new File[0];
        // don() treats the first names as the oldest, so file names must sort in recording order.
        Arrays.sort(ds, Comparator.comparing(File::getName));
        return ds;
    }

    /** Tổng byte các video đang chiếm. */
    static long daDung(Context c) {
        long t = 0;
        for (File f : dsFile(c)) t += f.length();
        return t;
    }

    static long conTrongO(Context c) {
        try {
            return new StatFs(thuMuc(c).getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            // On failure this reports 0 free bytes, which shrinks hanMucThuc.
            return 0;
        }
    }

    /** Hạn mức thật: số GB đã chọn, nhưng không vượt chỗ video có thể dùng sau khi chừa DU_PHONG. */
    static long hanMucThuc(Context c) {
        long daChon = (long) gb(c) * 1024 * 1024 * 1024;
        long daDung = daDung(c);
        long trong = conTrongO(c);
        // Existing videos count as usable space because don() can delete them. Example: 16 GiB
        // chosen, 2 GiB used, 5 GiB free gives 7 GiB − 300 MiB ≈ 6.7 GiB. The result is never
        // negative.
        return Math.max(0, Math.min(daChon, daDung + trong - DU_PHONG));
    }

    /** Byte mỗi giây của hình cộng tiếng. */
    static long byteMoiGiay(Context c) { return (bitrate(c) + BITRATE_TIENG) / 8; }

    /** Dung lượng ước tính của một đoạn video. */
    static long coDoan(Context c) { return byteMoiGiay(c) * phut(c) * 60; }

    /** Số giờ ghi được trong hạn mức. */
    static float soGio(Context c) { return (float) hanMucThuc(c) / byteMoiGiay(c) / 3600f; }

    static String gbMoiGio(Context c) {
        return String.format(Locale.getDefault(), "%.1f GB/h",
                byteMoiGiay(c) * 3600f / 1024 / 1024 / 1024);
    }

    /** Xoá file cũ nhất cho tới khi đủ chỗ cho sapGhi byte, luôn giữ file mới nhất. Trả về số file đã xoá. */
    static int don(Context c, long sapGhi) {
        File[] ds = dsFile(c);
        long han = hanMucThuc(c);
        long cong = 0;
        for (File f : ds) cong += f.length();
        int xoa = 0;
        // The last file is never deleted, so the total can stay above han. A failed delete leaves
        // cong unchanged, and the loop moves to the next file.
        for (int i = 0; i < ds.length - 1 && cong + sapGhi > han; i++) {
            long size = ds[i].length();
            if (ds[i].delete()) { cong -= size; xoa++; }
        }
        return xoa;
    }

    static String doc(long b) {
        Locale v = Locale.getDefault();
        // Thresholds are binary. For example, 5,242,880 bytes gives "5 MB", and anything under 512
        // bytes gives "0 KB".
        if (b >= 1024L * 1024 * 1024) return String.format(v, "%.1f GB", b / 1024f / 1024 / 1024);
        if (b >= 1024 * 1024) return String.format(v, "%.0f MB", b / 1024f / 1024);
        return String.format(v, "%.0f KB", b / 1024f);
    }
}
