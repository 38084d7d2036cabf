/*
 * Checks that the next-stop home-screen widget shows a placeholder until the page has sent
 * anything, then shows whatever JSON the page passes to the native bridge's capNhatWidget method.
 * The test drives the real MainActivity and reaches the bridge by reflection. It expects a
 * malformed message to leave the widget as it was, and a widget added later to start with the last
 * state received.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Reads a rendered widget's three texts in a fixed order (remaining count, next stop, time),
     * so a whole state can be compared with one assertArrayEquals.
     */
    private static String[] doc(View v) {
        return new String[]{((TextView) v.findViewById(R.id.con_lai)).getText().toString(),
                ((TextView) v.findViewById(R.id.diem_ke)).getText().toString(),
                ((TextView) v.findViewById(R.id.gio_ke)).getText().toString()};
    }

    @Test
    public void widget_rongTruocKhiTrangGui_roiHienDiemKeTiep() throws Exception {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Robolectric's shadow manager creates a widget id and renders its RemoteViews, and
        // getViewFor returns the inflated view for that id.
        int id = w.createWidget(NextStopWidget.class, R.layout.widget_next_stop);
        assertEquals("Chưa có điểm dừng", doc(w.getViewFor(id))[1]);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is fetched under the name the page uses and is typed here only as Object, so
        // its method is looked up and invoked by reflection; setAccessible lets the call work even
        // when the bridge class is not public.
        Object cau = shadowOf(Tim.web(a)).getJavascriptInterface("AndroidNative");
        Method m = cau.getClass().getMethod("capNhatWidget", String.class);
        m.setAccessible(true);
        m.invoke(cau, "{\"conLai\":3,\"ke\":\"12 Lê Lợi\",\"luc\":\"14:30\"}");
        assertArrayEquals(new String[]{"Còn 3 điểm", "12 Lê Lợi", "14:30"}, doc(w.getViewFor(id)));
        m.invoke(cau, "{\"conLai\":2,\"ke\":\"5 Hai Bà Trưng\",\"luc\":\"15:05\"}");
        // This broken JSON follows a good message, and the check below expects the "Còn 2 điểm"
        // state, so bad input must not change the widget.
        m.invoke(cau, "{hỏng");
        // Runs work posted to the main thread so that any deferred widget update has landed before
        // the views are read.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{"Còn 2 điểm", "5 Hai Bà Trưng", "15:05"}, doc(w.getViewFor(id)));

        // A widget created only after the updates must already show the last stop, so the last
        // state has to be kept beyond the existing widget instances.
        int sau = w.createWidget(NextStopWidget.class, R.layout.widget_next_stop);
        assertEquals("5 Hai Bà Trưng", doc(w.getViewFor(sau))[1]);
    }
}
