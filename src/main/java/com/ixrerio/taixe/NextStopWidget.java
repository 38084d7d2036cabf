package com.ixrerio.taixe;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/** Widget màn hình chính: số điểm còn lại, điểm kế tiếp và giờ hẹn, do trang web gửi sang. */
public class NextStopWidget extends AppWidgetProvider {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** Lưu dữ liệu mới rồi vẽ lại mọi widget đang đặt. */
    static void capNhat(Context c, int conLai, String ke, String luc) {
        prefs(c).edit().putInt("widget_con_lai", conLai)
                .putString("widget_ke", ke).putString("widget_luc", luc).apply();
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        ve(c, m, m.getAppWidgetIds(new ComponentName(c, NextStopWidget.class)));
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        ve(c, m, ids);
    }

    private static void ve(Context c, AppWidgetManager m, int[] ids) {
        if (ids == null || ids.length == 0) return;
        SharedPreferences p = prefs(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_next_stop);
        if (!p.contains("widget_ke")) {
            v.setTextViewText(R.id.con_lai, "Giao Hàng");
            v.setTextViewText(R.id.diem_ke, "Chưa có điểm dừng");
            v.setTextViewText(R.id.gio_ke, "");
        } else {
            v.setTextViewText(R.id.con_lai, "Còn " + p.getInt("widget_con_lai", 0) + " điểm");
            v.setTextViewText(R.id.diem_ke, p.getString("widget_ke", ""));
            v.setTextViewText(R.id.gio_ke, p.getString("widget_luc", ""));
        }
        m.updateAppWidget(ids, v);
    }
}
