package com.ixrerio.taixe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Màu và các mẩu giao diện dùng chung, dựng bằng mã. */
final class Ui {

    private Ui() {}

    static final int XANH = Color.parseColor("#17A589");
    static final int XANH_DAM = Color.parseColor("#0E6B58");
    static final int DO = Color.parseColor("#D64541");
    static final int VANG = Color.parseColor("#E6A23C");
    static final int CHU = Color.parseColor("#16222C");
    static final int CHU_MO = Color.parseColor("#5A6B76");
    static final int THE = Color.WHITE;
    static final int VIEN = Color.parseColor("#E1E9ED");
    static final int NEN = Color.parseColor("#F2F6F8");

    static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    /** Nền bo góc một màu. */
    static GradientDrawable bo(int mau, int banKinhDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(mau);
        g.setCornerRadius(dp(c, banKinhDp));
        return g;
    }

    /** Nền bo góc có viền 1 dp. */
    static GradientDrawable bo(int mau, int banKinhDp, int vien, Context c) {
        GradientDrawable g = bo(mau, banKinhDp, c);
        g.setStroke(Math.max(1, dp(c, 1)), vien);
        return g;
    }

    static Button nut(Context c, String chu, int nen, int mauChu) {
        Button b = new Button(c);
        b.setText(chu);
        b.setAllCaps(false);
        b.setTextColor(mauChu);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setBackground(bo(nen, 12, c));
        return b;
    }

    static TextView chu(Context c, String s, float sp, int mau) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(mau);
        return t;
    }

    /** Rộng hết cha; cao cao dp (0 là vừa nội dung), cách dưới duoi dp. */
    static LinearLayout.LayoutParams rong(Context c, int cao, int duoi) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                cao == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : dp(c, cao));
        lp.bottomMargin = dp(c, duoi);
        return lp;
    }
}
