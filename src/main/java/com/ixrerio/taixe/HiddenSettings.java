package com.ixrerio.taixe;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Bảng cài đặt ẩn, mở bằng tám lần chạm: vào dashcam và xem các quyền chạy nền. */
class HiddenSettings {

    static final int REQ_QUYEN = 22;

    private final Activity act;
    private final Runnable moDashcam;
    private final LinearLayout root;
    private final LinearLayout theQuyen;
    private final Button nutXin;

    HiddenSettings(Activity act, Runnable moDashcam) {
        this.act = act;
        this.moDashcam = moDashcam;
        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.NEN);
        root.setVisibility(View.GONE);
        root.setClickable(true);

        LinearLayout tren = new LinearLayout(act);
        tren.setGravity(Gravity.CENTER_VERTICAL);
        tren.setPadding(Ui.dp(act, 18), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 8));
        TextView tieu = Ui.chu(act, "Cài đặt ẩn", 20, Ui.CHU);
        tieu.setTypeface(tieu.getTypeface(), android.graphics.Typeface.BOLD);
        tren.addView(tieu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button dong = Ui.nut(act, "Đóng", Ui.VIEN, Ui.CHU);
        dong.setOnClickListener(v -> hide());
        tren.addView(dong, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(act, 40)));
        root.addView(tren, Ui.rong(act, 0, 0));

        LinearLayout than = new LinearLayout(act);
        than.setOrientation(LinearLayout.VERTICAL);
        than.setPadding(Ui.dp(act, 14), Ui.dp(act, 4), Ui.dp(act, 14), Ui.dp(act, 24));
        Button cam = Ui.nut(act, "Camera hành trình", Ui.XANH, Color.WHITE);
        cam.setOnClickListener(v -> moDashcam.run());
        than.addView(cam, Ui.rong(act, 52, 14));

        than.addView(Ui.chu(act, "QUYỀN CHẠY NỀN", 11, Ui.CHU_MO));
        theQuyen = new LinearLayout(act);
        theQuyen.setOrientation(LinearLayout.VERTICAL);
        theQuyen.setBackground(Ui.bo(Ui.THE, 16, Ui.VIEN, act));
        theQuyen.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6));
        than.addView(theQuyen, Ui.rong(act, 0, 12));

        nutXin = Ui.nut(act, "Cấp các quyền còn thiếu", Ui.THE, Ui.CHU);
        nutXin.setOnClickListener(v -> {
            List<String> thieu = quyenThieu();
            if (!thieu.isEmpty()) act.requestPermissions(thieu.toArray(new String[0]), REQ_QUYEN);
        });
        than.addView(nutXin, Ui.rong(act, 50, 0));

        ScrollView cuon = new ScrollView(act);
        cuon.addView(than);
        root.addView(cuon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Các quyền chạy nền cần, kèm việc mà mỗi quyền phục vụ. */
    private static String[][] cacQuyen() {
        List<String[]> ds = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ds.add(new String[]{Manifest.permission.POST_NOTIFICATIONS, "Thông báo (chuông đơn mới)"});
        ds.add(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, "Vị trí (dashcam tự ghi theo xe)"});
        return ds.toArray(new String[0][]);
    }

    private boolean co(String quyen) {
        return act.checkSelfPermission(quyen) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> quyenThieu() {
        List<String> thieu = new ArrayList<>();
        for (String[] q : cacQuyen()) if (!co(q[0])) thieu.add(q[0]);
        return thieu;
    }

    View view() { return root; }

    void setInsets(int top, int bottom) { root.setPadding(0, top, 0, bottom); }

    void show() {
        refresh();
        root.setVisibility(View.VISIBLE);
    }

    void hide() { root.setVisibility(View.GONE); }

    boolean isShowing() { return root.getVisibility() == View.VISIBLE; }

    /** Vẽ lại các hàng quyền theo tình trạng cấp hiện tại. */
    void refresh() {
        theQuyen.removeAllViews();
        for (String[] q : cacQuyen()) {
            boolean duoc = co(q[0]);
            LinearLayout hang = new LinearLayout(act);
            hang.setPadding(0, Ui.dp(act, 9), 0, Ui.dp(act, 9));
            hang.addView(Ui.chu(act, q[1], 14, Ui.CHU), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            hang.addView(Ui.chu(act, duoc ? "đã cấp" : "chưa cấp", 14, duoc ? Ui.XANH : Ui.VANG));
            theQuyen.addView(hang);
        }
        boolean thieu = !quyenThieu().isEmpty();
        nutXin.setEnabled(thieu);
        nutXin.setText(thieu ? "Cấp các quyền còn thiếu" : "Đã cấp đủ quyền");
    }
}
