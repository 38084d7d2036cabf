/*
 * Runs the app's main screen under Robolectric from a plain main method rather than as part of a
 * test suite. main hands this class to JUnit, and its single test builds MainActivity, prints the
 * visible text of the view tree, and saves a 480×800 PNG of the rendered window. The process exits
 * with 0 only when that run succeeded.
 */
package com.ixrerio.taixe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lệnh chạy app (không phải bài kiểm thử): Robolectric làm phần của máy, mở MainActivity như
 * trình khởi chạy, in chữ trên màn và lưu ảnh màn hình vào target/man-hinh.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChayThu {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ChayThu.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void moApp() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View goc = a.getWindow().getDecorView();
        inChu(goc);
        // Drawing needs a measured and laid-out view, and the fixed 480×800 matches the bitmap
        // below, so the whole window lands in the image.
        goc.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        goc.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        goc.draw(new Canvas(b));
        File f = new File("target/man-hinh.png");
        // The target folder must already exist, or FileOutputStream throws and the run fails with
        // exit code 1.
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Ảnh màn hình: " + f.getAbsolutePath());
    }

    private static void inChu(View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text inside
        // hidden containers is never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins over hint. An empty field with hint Email prints [Email], and a field with
            // neither prints nothing.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println(s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inChu(((ViewGroup) v).getChildAt(i));
    }
}
