/*
 * Static helpers for the tests: depth-first searches of a view tree by exact text, hint or class,
 * a click that also idles the main looper, WebView access through its Robolectric shadow, and
 * fixtures that store a sign-in, register fake cameras and reset FileProvider's static cache. The
 * search helpers do not check visibility, so callers assert isShown themselves.
 */
package com.ixrerio.taixe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Tiện ích cho các bài kiểm thử: tìm view theo chữ, bấm, đọc WebView. */
final class Tim {
    private Tim() {}

    /**
     * Pre-order walk, parent before children, so list indexes follow layout order; a TextView
     * matches on text or hint, which is how empty EditTexts are found by their placeholder.
     */
    static List<TextView> tatCa(View v, String chu) {
        List<TextView> ds = new ArrayList<>();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().equals(chu) || (t.getHint() != null && t.getHint().toString().equals(chu))) ds.add(t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ds.addAll(tatCa(((ViewGroup) v).getChildAt(i), chu));
        return ds;
    }

    static TextView chu(View goc, String chu) {
        List<TextView> ds = tatCa(goc, chu);
        // Throws with the missing label rather than returning null.
        if (ds.isEmpty()) throw new AssertionError("không thấy \"" + chu + "\"");
        return ds.get(0);
    }

    static TextView chu(Activity a, String s) { return chu(a.getWindow().getDecorView(), s); }

    static void bam(Activity a, String s) {
        // Idles after the click so posted work finishes before the next step.
        chu(a, s).performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T loai(View v, Class<T> k) {
        // Returns the root itself when it matches, otherwise the first match depth-first, or null.
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = loai(((ViewGroup) v).getChildAt(i), k);
                if (t != null) return t;
            }
        return null;
    }

    static WebView web(Activity a) { return loai(a.getWindow().getDecorView(), WebView.class); }

    /**
     * Null when the WebView has evaluated no script yet.
     */
    static String jsCuoi(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static void dangNhap(Context c) {
        // commit() writes synchronously, so an activity built right after sees the sign-in.
        c.getSharedPreferences("taixe", Context.MODE_PRIVATE).edit()
                .putString("email", "tai@xe.vn").putString("password", "mk123").commit();
    }

    /** Thêm một camera vào CameraManager: mặt (1 sau, 0 trước), tiêu cự mm, cảm biến rộng 6 mm. */
    static void themCam(Context c, String id, int mat, float tieuCu) {
        CameraCharacteristics ts = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ts);
        s.set(CameraCharacteristics.LENS_FACING, mat);
        // A 6 × 4.5 mm sensor with one focal length, enough for an angle of view to follow from
        // tieuCu.
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6f, 4.5f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{tieuCu});
        shadowOf(c.getSystemService(CameraManager.class)).addCamera(id, ts);
    }

    /** FileProvider giữ gốc thư mục trong bộ nhớ tĩnh, sống lâu hơn một bài kiểm thử. */
    static void xoaCacheFileProvider() throws Exception {
        // Reaches FileProvider's private static sCache by reflection and empties it.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }
}
