/*
 * Builds a full-screen dashcam panel entirely in code, with three tabs for the live view, recorded
 * clips and settings, and keeps it in sync with the saved settings in Dashcam and the static state
 * of DashcamService. The root starts hidden; show() makes it visible, asks the device once for its
 * lenses and dual-camera support through asynchronous callbacks, and reopens the last tab, while
 * hide() closes the player and detaches the preview. Every choice the user makes is written
 * through a Dashcam setter, then restarts the recording service if recording is on, then calls
 * refresh(). refresh() rebuilds the status card, the option rows and the clip list from scratch
 * and then runs the owner's khiDoi callback. Permission requests are passed back to the owner
 * through XinQuyen.
 */
package com.ixrerio.taixe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Toàn bộ màn Camera hành trình — xem trực tiếp, video đã ghi, thiết lập — dựng hết
 * bằng mã, không có file layout nào.
 */
class DashcamSettings {

    /**
     * Callback supplied by the owner, called when camera and microphone permission is missing,
     * both when opening the live tab and when the user tries to start recording.
     */
    interface XinQuyen {
        void xin();
    }

    /**
     * Used as the context for every view and for every Dashcam and DashcamService call.
     */
    private final Activity act;
    private final LinearLayout root;
    private final XinQuyen xinQuyen;
    /**
     * Run at the end of every refresh() so the owner can update its own state; may be null.
     */
    private final Runnable khiDoi;

    // Ba trang, chuyển bằng tab.
    private static final int TAB_XEM = 0, TAB_VIDEO = 1, TAB_DAT = 2;
    /**
     * Survives hide(), so the next show() reopens the same tab.
     */
    private int tab = TAB_XEM;
    private LinearLayout hangTab;
    /**
     * Black frame around matXem; FIT_CENTER shows the letterbox bars in this colour.
     */
    private FrameLayout khungXem;
    private PreviewView matXem;
    private LinearLayout trangVideo, trangDat;
    private ScrollView trangVideoWrap, trangDatWrap;

    /**
     * theTrangThai is the status card, theDs the clip list, khoiChon the block of option rows; all
     * three are emptied and refilled on each refresh().
     */
    private LinearLayout theTrangThai, theDs, khoiChon;
    private Button nutBat;
    // Số đoạn hiện thêm mỗi lần bấm "Xem thêm".
    private static final int MOI_LAN = 30;
    /**
     * Number of newest clips listed; reset to MOI_LAN on each show() and raised by MOI_LAN per
     * "Xem thêm" press.
     */
    private int soDong = MOI_LAN;

    /**
     * Created at the end of build(); its view is not added to root and is handed to the owner
     * through viewPhat().
     */
    private DashcamPlayer trinhPhat;

    /**
     * Stays null until the lens list arrives, then is cached, so only the first show() asks the
     * service.
     */
    private List<DashcamService.Ong> dsOng = null;

    // null = máy chưa trả lời có mở được hai camera cùng lúc hay không.
    private Boolean mayCoDoiCam = null;

    DashcamSettings(Activity act, XinQuyen xinQuyen, Runnable khiDoi) {
        this.act = act;
        this.xinQuyen = xinQuyen;
        this.khiDoi = khiDoi;
        // theTrangThai must exist before build(), because build() styles it and adds it to the
        // settings page; creating it afterwards would make build() fail with a
        // NullPointerException.
        this.theTrangThai = new LinearLayout(act);
        root = build();
    }

    View view() { return root; }

    /** Chừa chỗ cho thanh hệ thống ở trên và dưới. */
    void setInsets(int top, int bottom) {
        root.setPadding(0, top, 0, bottom);
    }

    void show() {
        // The root is made visible before doiTab(), because capNhatKhungXem() checks isShowing();
        // in the reverse order the preview would not be attached on the live tab.
        root.setVisibility(View.VISIBLE);
        soDong = MOI_LAN;
        // The answer arrives later through the callback, which stores it and draws the lens row on
        // another refresh().
        if (dsOng == null) DashcamService.hoiDanhSachOng(act, ds -> {
            dsOng = ds;
            refresh();
        });
        doiTab(tab);
        // Same pattern for dual-camera support; until the answer comes, the dual-camera row stays
        // locked and its note reads "Đang hỏi máy…".
        if (mayCoDoiCam == null) DashcamService.hoiDoiCam(act, co -> {
            mayCoDoiCam = co;
            refresh();
        });
        refresh();
    }

    void hide() {
        root.setVisibility(View.GONE);
        // The player is closed and the preview surface handed back as null, so the camera has no
        // surface to draw to while the panel is hidden.
        dongPhat();
        DashcamService.datXem(act, null);  // gỡ mặt xem khỏi camera
    }

    boolean isShowing() { return root.getVisibility() == View.VISIBLE; }

    // ---------------------------------------------------------------- build ---

    private LinearLayout build() {
        // The root is clickable and starts GONE; show() and hide() only flip its visibility.
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Ui.NEN);
        layout.setVisibility(View.GONE);
        layout.setClickable(true);  // đừng để chạm lọt xuống view bên dưới

        LinearLayout tren = new LinearLayout(act);
        tren.setGravity(Gravity.CENTER_VERTICAL);
        tren.setPadding(dpToPx(18), dpToPx(12), dpToPx(14), dpToPx(8));
        TextView tieu = Ui.chu(act, "Camera hành trình", 20, Ui.CHU);
        tieu.setTypeface(tieu.getTypeface(), android.graphics.Typeface.BOLD);
        // Weight 1 on the title pushes the close button to the right edge.
        tren.addView(tieu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button dong = Ui.nut(act, "Đóng", Ui.VIEN, Ui.CHU);
        dong.setPadding(dpToPx(18), 0, dpToPx(18), 0);
        dong.setOnClickListener(v -> hide());
        tren.addView(dong, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40)));
        layout.addView(tren, Ui.rong(act, 0, 0));

        // Thanh tab.
        hangTab = new LinearLayout(act);
        hangTab.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(10));
        // Order must match TAB_XEM, TAB_VIDEO and TAB_DAT, because doiTab() compares each button's
        // child index with the tab number.
        String[] tenTab = {"Xem trực tiếp", "Video", "Thiết lập"};
        for (int i = 0; i < tenTab.length; i++) {
            final int t = i;
            Button nut = Ui.nut(act, tenTab[i], Ui.THE, Ui.CHU_MO);
            nut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            nut.setOnClickListener(v -> doiTab(t));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(42), 1f);
            // The last button gets no right margin, so the row of three equal-weight buttons stays
            // flush with the padding.
            lp.rightMargin = (i == TAB_DAT) ? 0 : dpToPx(6);
            hangTab.addView(nut, lp);
        }
        layout.addView(hangTab, Ui.rong(act, 0, 0));

        // Khung xem trực tiếp.
        khungXem = new FrameLayout(act);
        khungXem.setBackgroundColor(Color.BLACK);
        matXem = new PreviewView(act);
        // Giữ cả khung hình, thừa thì viền đen chứ không xén.
        matXem.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        khungXem.addView(matXem, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The three content areas all take height 0 with weight 1; doiTab() leaves only one
        // visible, so it fills the space under the tab bar.
        layout.addView(khungXem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Trang Video.
        ScrollView sVideo = new ScrollView(act);
        trangVideo = new LinearLayout(act);
        trangVideo.setOrientation(LinearLayout.VERTICAL);
        trangVideo.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(24));
        them(trangVideo, "Mở đoạn mới nhất", Ui.THE, Ui.CHU, v -> moMoiNhat());
        them(trangVideo, "Xoá hết video đã ghi", Ui.THE, Ui.DO, v -> xoaHet());
        TextView nhanDs = Ui.chu(act, "ĐOẠN ĐÃ GHI", 11, Ui.CHU_MO);
        nhanDs.setPadding(dpToPx(4), dpToPx(10), 0, dpToPx(6));
        trangVideo.addView(nhanDs);
        theDs = new LinearLayout(act);
        theDs.setOrientation(LinearLayout.VERTICAL);
        theDs.setBackground(Ui.bo(Ui.THE, 16, Ui.VIEN, act));
        theDs.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(4));
        trangVideo.addView(theDs, Ui.rong(act, 0, 0));
        sVideo.addView(trangVideo);
        layout.addView(sVideo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Trang Thiết lập.
        ScrollView sDat = new ScrollView(act);
        trangDat = new LinearLayout(act);
        trangDat.setOrientation(LinearLayout.VERTICAL);
        trangDat.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(24));

        theTrangThai.setOrientation(LinearLayout.VERTICAL);
        theTrangThai.setBackground(Ui.bo(Ui.THE, 16, Ui.VIEN, act));
        theTrangThai.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6));
        trangDat.addView(theTrangThai, Ui.rong(act, 0, 12));

        nutBat = Ui.nut(act, "Bật ghi", Ui.XANH, Color.WHITE);
        nutBat.setOnClickListener(v -> batTat());
        trangDat.addView(nutBat, Ui.rong(act, 54, 14));

        khoiChon = new LinearLayout(act);
        khoiChon.setOrientation(LinearLayout.VERTICAL);
        trangDat.addView(khoiChon, Ui.rong(act, 0, 6));
        sDat.addView(trangDat);
        layout.addView(sDat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The scroll views, not the inner pages, are kept, because doiTab() shows and hides whole
        // pages through them.
        trangVideoWrap = sVideo;
        trangDatWrap = sDat;
        trinhPhat = new DashcamPlayer(act);

        return layout;
    }

    /** View của trình phát. */
    View viewPhat() { return trinhPhat.view(); }

    /**
     * Guarded against null because trinhPhat is only assigned near the end of build().
     */
    boolean dangPhat() { return trinhPhat != null && trinhPhat.isShowing(); }

    void dongPhat() { if (trinhPhat != null) trinhPhat.dong(); }

    /**
     * Backgrounds are rebuilt for every tab button each time, highlighting the one whose index
     * equals t, then the preview and all content are brought up to date.
     */
    private void doiTab(int t) {
        tab = t;
        khungXem.setVisibility(t == TAB_XEM ? View.VISIBLE : View.GONE);
        trangVideoWrap.setVisibility(t == TAB_VIDEO ? View.VISIBLE : View.GONE);
        trangDatWrap.setVisibility(t == TAB_DAT ? View.VISIBLE : View.GONE);
        for (int i = 0; i < hangTab.getChildCount(); i++) {
            Button b = (Button) hangTab.getChildAt(i);
            boolean dung = i == t;
            b.setTextColor(dung ? Color.WHITE : Ui.CHU_MO);
            b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                    Ui.bo(dung ? Ui.XANH_DAM : Ui.THE, 12, act), null));
        }
        capNhatKhungXem();
        refresh();
    }

    /** Chỉ gắn mặt xem khi đang hiện trang Xem; chưa đủ quyền thì xin quyền. */
    private void capNhatKhungXem() {
        // The preview surface is attached only when the panel is showing and on the live tab;
        // otherwise null is passed, which detaches it. If permission is missing on the live tab,
        // the owner is asked to request it and datXem is not called at all.
        boolean len = isShowing() && tab == TAB_XEM;
        if (len && !DashcamService.duQuyen(act)) {
            xinQuyen.xin();
            return;
        }
        DashcamService.datXem(act, len ? matXem.getSurfaceProvider() : null);
    }

    // ------------------------------------------------------------ vẽ thành phần ---

    private void them(LinearLayout cha, String nhan, int nen, int chu, View.OnClickListener cham) {
        Button nut = Ui.nut(act, nhan, nen, chu);
        nut.setOnClickListener(cham);
        cha.addView(nut, Ui.rong(act, 52, 10));
    }

    /**
     * Toggles recording. Turning off saves false, stops the service and redraws. Turning on
     * without permission shows a toast and asks the owner for permission, leaving the saved
     * setting off.
     */
    private void batTat() {
        if (Dashcam.bat(act)) {
            Dashcam.setBat(act, false);
            DashcamService.dungLai(act);
            refresh();
            return;
        }
        if (!DashcamService.duQuyen(act)) {
            toast("Cần quyền máy ảnh và micrô");
            xinQuyen.xin();
            return;
        }
        Dashcam.setBat(act, true);
        DashcamService.batDau(act);
        // Trạng thái dịch vụ cập nhật chậm hơn, vẽ lại thêm một lần sau 1,2 giây.
        root.postDelayed(this::refresh, 1200);
        refresh();
    }

    /**
     * Đang bật ghi thì khởi động lại dịch vụ để thiết lập mới có hiệu lực.
     */
    private void ghiLaiNeuDangChay() {
        // Does nothing while recording is off; the caller has already saved the new value, which
        // is read the next time the service starts. When on, stopping before starting lets the
        // service pick up the new setting.
        if (!Dashcam.bat(act)) return;
        DashcamService.dungLai(act);
        DashcamService.batDau(act);
        root.postDelayed(this::refresh, 1200);
    }

    // ------------------------------------------------------------------ vẽ lại ---

    void refresh() {
        dungBang();
        dungChon();
        dungDanhSach();
        boolean b = Dashcam.bat(act);
        nutBat.setText(b ? "Tắt ghi" : "Bật ghi");
        nutBat.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                Ui.bo(b ? Ui.DO : Ui.XANH, 12, act), null));
        // Báo ra ngoài rằng trạng thái đã đổi.
        if (khiDoi != null) khiDoi.run();
    }

    /**
     * Fills the status card. The first row follows a fixed priority: running, then paused with its
     * reason, then switched on but not yet running, then off. Example: saved on, service not
     * running and loiCuoi null gives "đang khởi động…" with a yellow dot.
     */
    private void dungBang() {
        theTrangThai.removeAllViews();
        boolean b = Dashcam.bat(act);

        if (DashcamService.dangChay) dong("Trạng thái",
                "đang ghi" + (DashcamService.doiCamThat ? " · 2 camera trong 1 khung" : ""),
                Ui.XANH);
        else if (DashcamService.dangCho) dong("Trạng thái", "nghỉ · " + orEmpty(DashcamService.viSaoCho), Ui.VANG);
        else if (b) dong("Trạng thái", DashcamService.loiCuoi != null ? DashcamService.loiCuoi : "đang khởi động…", Ui.VANG);
        else dong("Trạng thái", "tắt", Ui.CHU_MO);

        boolean duQuyen = DashcamService.duQuyen(act);
        dong("Quyền máy ảnh + micrô", duQuyen ? "đã cấp" : "chưa cấp", duQuyen ? Ui.XANH : Ui.VANG);

        dong("Pin", DashcamService.mucPinDoc(act), Ui.CHU_MO);
        dong("Tiêu thụ nền", DashcamService.docTieuThu(), Ui.CHU_MO);
        dong("Đã lưu", Dashcam.dsFile(act).length + " đoạn · " + Dashcam.doc(Dashcam.daDung(act)), Ui.CHU_MO);
        dong("Chèn ngày giờ", Dashcam.chenGio(act) ? "bật" : "tắt", Dashcam.chenGio(act) ? Ui.XANH : Ui.CHU_MO);
        // The person-warning row appears only when that option is on, and shows the queued photo
        // count when it is above zero.
        if (Dashcam.canhBao(act)) dong("Cảnh báo người", DashcamService.baoDangCho > 0
                ? DashcamService.baoDangCho + " ảnh đang chờ gửi"
                : "đang canh (chỉ khi đỗ + cắm sạc)", Ui.CHU_MO);
        // A positive gocNhin means the service reported the active lens's horizontal angle;
        // otherwise the text depends on the saved gocRong choice.
        dong("Ống đang dùng", DashcamService.gocNhin > 0
                ? "góc nhìn ngang " + DashcamService.gocNhin + "°"
                : Dashcam.gocRong(act) ? "mặc định (máy không khai góc nhìn)" : "ống mặc định",
                Ui.CHU_MO);

        // Bitrate is divided as an integer, so 12_000_000 shows "12" and 2_500_000 shows "2".
        dong("Mức ghi", Dashcam.TEN_PHAN_GIAI[Dashcam.phanGiai(act)] + " · "
                + Dashcam.fps(act) + " fps · " + (Dashcam.bitrate(act) / 1_000_000) + " Mb/s"
                + " → " + Dashcam.gbMoiGio(act), Ui.CHU_MO);
        // One decimal in the device locale, e.g. 3.25 hours reads "3.3" or "3,3".
        dong("Hạn mức thực", Dashcam.doc(Dashcam.hanMucThuc(act)) + " ≈ "
                + String.format(Locale.getDefault(), "%.1f", Dashcam.soGio(act)) + " giờ", Ui.CHU_MO);
        dong("Ổ còn trống", Dashcam.doc(Dashcam.conTrongO(act)), Ui.CHU_MO);
        dong("Nơi lưu", Dashcam.thuMuc(act).getAbsolutePath(), Ui.CHU_MO);
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    /**
     * Rebuilds every option row. Each row's handler saves the value, restarts recording if it is
     * on, and redraws; the size-limit and stop-minutes rows skip the restart.
     */
    private void dungChon() {
        khoiChon.removeAllViews();

        khoiChon.addView(nhomChu("NGUỒN HÌNH"));
        khoiChon.addView(hangChon("Camera chính", new String[]{"Camera sau", "Camera trước"},
                Dashcam.camera(act), qh -> { Dashcam.setCamera(act, qh); ghiLaiNeuDangChay(); refresh(); }));

        // Chỉ cho chọn ống khi máy có từ hai ống trở lên.
        if (dsOng != null && dsOng.size() > 1) {
            // Label 0 is "Tự chọn", saved as an empty id; label i+1 stands for dsOng[i]. Example:
            // a saved id equal to dsOng.get(1).id lights label 2. A saved id that matches no lens
            // leaves "Tự chọn" lit.
            String[] nhan = new String[dsOng.size() + 1];
            nhan[0] = "Tự chọn";
            int chon = 0;
            String chu = Dashcam.ongId(act);
            for (int i = 0; i < dsOng.size(); i++) {
                nhan[i + 1] = dsOng.get(i).nhan();
                if (dsOng.get(i).id.equals(chu)) chon = i + 1;
            }
            khoiChon.addView(hangChon("Ống kính", nhan, chon, t -> {
                Dashcam.setOngId(act, t == 0 ? "" : dsOng.get(t - 1).id);
                ghiLaiNeuDangChay();
                refresh();
            }));
            khoiChon.addView(ghiChu("Số độ là góc nhìn ngang — càng lớn càng thấy rộng. "
                    + "Chọn xong mở tab Xem trực tiếp để đối chiếu."));
        }

        // Index 0 means widest lens, so the saved gocRong true maps to 0 and false to 1.
        khoiChon.addView(hangChon("Khi để Tự chọn",
                new String[]{"Ống góc rộng nhất", "Ống mặc định"}, !Dashcam.gocRong(act) ? 1 : 0,
                t -> { Dashcam.setGocRong(act, t == 0); ghiLaiNeuDangChay(); refresh(); }));
        khoiChon.addView(ghiChu("Máy nhiều ống kính thì chọn ống góc nhìn rộng nhất — "
                + "xe tạt đầu và người băng qua nằm ngoài khung của ống thường. "
                + "Máy chỉ có một ống, hoặc hãng gộp hết vào một camera logic, thì mục này không đổi được gì."));

        // Máy chưa trả lời hoặc không mở được hai camera cùng lúc thì hàng này bị khoá.
        boolean coDoi = Boolean.TRUE.equals(mayCoDoiCam);
        khoiChon.addView(hangChon("Ghi 2 camera trong 1 khung hình",
                new String[]{"Tắt", "Bật"}, Dashcam.doiCam(act) && coDoi ? 1 : 0,
                coDoi, b -> { Dashcam.setDoiCam(act, b == 1); ghiLaiNeuDangChay(); refresh(); }));
        khoiChon.addView(ghiChu(mayCoDoiCam == null
                ? "Đang hỏi máy…"
                : coDoi ? "Cam chính chiếm cả khung, cam còn lại thu nhỏ ở góc dưới phải — một tệp, một bộ mã hoá."
                : "Máy này KHÔNG mở được hai camera cùng lúc. Phần cứng không cho, không phải lỗi cài đặt."));

        khoiChon.addView(nhomChu("CHẤT LƯỢNG"));
        khoiChon.addView(hangChon("Độ phân giải", Dashcam.TEN_PHAN_GIAI, Dashcam.phanGiai(act),
                t -> { Dashcam.setPhanGiai(act, t); ghiLaiNeuDangChay(); refresh(); }));

        // Selection defaults to index 0 when the saved fps is not in Dashcam.FPS; the bitrate,
        // minutes, size and stop-minutes rows below follow the same pattern.
        String[] tenFps = new String[Dashcam.FPS.length];
        int cFps = 0;
        for (int i = 0; i < Dashcam.FPS.length; i++) {
            tenFps[i] = Dashcam.FPS[i] + "fps";
            if (Dashcam.FPS[i] == Dashcam.fps(act)) cFps = i;
        }
        khoiChon.addView(hangChon("Khung hình/giây", tenFps, cFps,
                t -> { Dashcam.setFps(act, Dashcam.FPS[t]); ghiLaiNeuDangChay(); refresh(); }));

        String[] tenBr = new String[Dashcam.BITRATE.length];
        int cBr = 0;
        for (int i = 0; i < Dashcam.BITRATE.length; i++) {
            tenBr[i] = (Dashcam.BITRATE[i] / 1_000_000) + " Mb/s";
            if (Dashcam.BITRATE[i] == Dashcam.bitrate(act)) cBr = i;
        }
        khoiChon.addView(hangChon("Tốc độ bit", tenBr, cBr,
                t -> { Dashcam.setBitrate(act, Dashcam.BITRATE[t]); ghiLaiNeuDangChay(); refresh(); }));

        khoiChon.addView(ghiChu("≈ " + Dashcam.gbMoiGio(act)
                + ". Độ phân giải cao mà bitrate thấp thì hình vỡ; bitrate cao thì đầy ổ nhanh."));

        khoiChon.addView(nhomChu("ĐÓNG DẤU"));
        khoiChon.addView(hangChon("Chèn ngày giờ lên video",
                new String[]{"Tắt", "Bật"}, Dashcam.chenGio(act) ? 1 : 0,
                b -> { Dashcam.setChenGio(act, b == 1); ghiLaiNeuDangChay(); refresh(); }));
        khoiChon.addView(ghiChu("Ngày giờ nung thẳng vào hình, góc dưới trái — "
                + "sửa được thì phải dựng lại cả đoạn. Tốn thêm một chặng xử lý hình nên "
                + "máy nóng hơn chút."));

        khoiChon.addView(nhomChu("CẢNH BÁO"));
        khoiChon.addView(hangChon("Có người đứng trước xe",
                new String[]{"Tắt", "Bật"}, Dashcam.canhBao(act) ? 1 : 0,
                b -> { Dashcam.setCanhBao(act, b == 1); ghiLaiNeuDangChay(); refresh(); }));
        khoiChon.addView(ghiChu("Chỉ canh khi XE ĐỖ và CÒN CẮM SẠC — đúng lúc tấp lề "
                + "bật đèn khẩn cấp đi giao hàng. Ai đứng trước xe quá 20 giây thì app "
                + "chụp lại, mã hoá rồi đẩy sang máy tài xế đang cầm."));
        khoiChon.addView(ghiChu("Máy chỉ biết 'có người đứng đó', KHÔNG biết người đó "
                + "đang làm gì — nhìn ảnh rồi tự quyết. Gắn thêm một luồng hình nên máy "
                + "nóng hơn, và chế độ 2 camera ghép khung thì không chạy cùng được."));

        khoiChon.addView(nhomChu("LƯU TRỮ"));
        // The index passed to setODia is the position in this array, 0 for internal storage and 1
        // for the SD card. If 1 is saved but no SD card is available, no button is lit.
        String[] oDia = Dashcam.coTheSD(act)
                ? new String[]{"Bộ nhớ trong", "Thẻ SD"} : new String[]{"Bộ nhớ trong"};
        khoiChon.addView(hangChon("Chỗ lưu", oDia, Dashcam.oDia(act),
                t -> { Dashcam.setODia(act, t); ghiLaiNeuDangChay(); refresh(); }));

        String[] tenPhut = new String[Dashcam.PHUT.length];
        int cPhut = 0;
        for (int i = 0; i < Dashcam.PHUT.length; i++) {
            tenPhut[i] = Dashcam.PHUT[i] + " phút";
            if (Dashcam.PHUT[i] == Dashcam.phut(act)) cPhut = i;
        }
        khoiChon.addView(hangChon("Độ dài mỗi đoạn", tenPhut, cPhut,
                t -> { Dashcam.setPhut(act, Dashcam.PHUT[t]); ghiLaiNeuDangChay(); refresh(); }));

        String[] tenGb = new String[Dashcam.GB.length];
        int cGb = 0;
        for (int i = 0; i < Dashcam.GB.length; i++) {
            tenGb[i] = Dashcam.GB[i] + " GB";
            if (Dashcam.GB[i] == Dashcam.gb(act)) cGb = i;
        }
        // Only saved and redrawn, with no service restart.
        khoiChon.addView(hangChon("Hạn dung lượng", tenGb, cGb, t -> {
            Dashcam.setGb(act, Dashcam.GB[t]);
            refresh();
        }));

        khoiChon.addView(nhomChu("TỰ ĐỘNG"));
        khoiChon.addView(hangChon("Tự ghi theo xe", new String[]{"Tắt", "Bật"}, Dashcam.tuDong(act) ? 1 : 0,
                b -> { Dashcam.setTuDong(act, b == 1); ghiLaiNeuDangChay(); refresh(); }));

        String[] tenDung = new String[Dashcam.DUNG_XE_PHUT.length];
        int cDung = 0;
        for (int i = 0; i < Dashcam.DUNG_XE_PHUT.length; i++) {
            tenDung[i] = Dashcam.DUNG_XE_PHUT[i] + " phút";
            if (Dashcam.DUNG_XE_PHUT[i] == Dashcam.dungXePhut(act)) cDung = i;
        }
        // Enabled only while automatic recording is on; changing it does not restart the service.
        khoiChon.addView(hangChon("Xe đứng yên bao lâu thì nghỉ", tenDung, cDung,
                Dashcam.tuDong(act), t -> { Dashcam.setDungXePhut(act, Dashcam.DUNG_XE_PHUT[t]); refresh(); }));

        khoiChon.addView(ghiChu("Bật: xe lăn bánh là ghi; xe đứng yên đủ số phút trên thì nghỉ; tháo sạc đủ 5 phút thì nghỉ — nhưng tháo sạc mà xe vẫn chạy thì vẫn ghi. Lúc nghỉ, GPS TẮT HẲN và nhờ cảm biến rung của máy gác thay, nên đỗ qua đêm không cạn pin."));

        khoiChon.addView(ghiChu("Tắt: ghi liên tục suốt lúc app bật — chỉ dùng khi máy "
                + "cắm điện chắc chắn. Dù tắt thì pin dưới 20% mà không sạc vẫn tự nghỉ."));

        khoiChon.addView(nhomChu("HƯỚNG MÁY"));
        // -1 là tự động theo cảm biến.
        String[] tenXoay = {"Tự động", "0°", "90°", "180°", "270°"};
        // maXoay runs parallel to tenXoay, so button t saves maXoay[t]. A saved value that matches
        // none of the codes leaves index 0, "Tự động", lit.
        int[] maXoay = {Dashcam.XOAY_TU_DONG, Surface.ROTATION_0, Surface.ROTATION_90,
                Surface.ROTATION_180, Surface.ROTATION_270};
        int cXoay = 0;
        for (int i = 0; i < maXoay.length; i++) if (maXoay[i] == Dashcam.xoay(act)) cXoay = i;
        // Forces the automatic button to be the lit one whenever the saved value is XOAY_TU_DONG.
        if (Dashcam.xoay(act) == Dashcam.XOAY_TU_DONG) cXoay = 0;
        khoiChon.addView(hangChon("Góc xoay hình", tenXoay, cXoay,
                t -> { Dashcam.setXoay(act, maXoay[t]); ghiLaiNeuDangChay(); refresh(); }));
        khoiChon.addView(ghiChu("Tự động: app đọc cảm biến chiều máy và xoay video theo — "
                + "gắn dọc ra video dọc, gắn ngang ra video ngang. Mở tab Xem trực tiếp để đối chiếu. "
                + "Máy nào cảm biến lỗi thì mới phải khai tay."));
    }

    private TextView nhomChu(String s) {
        TextView t = Ui.chu(act, s, 11, Ui.CHU_MO);
        t.setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(8));
        return t;
    }

    private TextView ghiChu(String s) {
        TextView t = Ui.chu(act, s, 12, Ui.CHU_MO);
        t.setPadding(dpToPx(4), 0, dpToPx(4), dpToPx(14));
        return t;
    }

    private interface Pick { void chon(int giaTri); }

    /**
     * Same as the full version with every button enabled.
     */
    private LinearLayout hangChon(String nhan, String[] ds, int chon, Pick khi) {
        return hangChon(nhan, ds, chon, true, khi);
    }

    /**
     * Builds a label above one or more rows of equal-width option buttons and lights the one at
     * index chon; any other chon lights none. When coTheBam is false, every button is disabled and
     * drawn in the border colour.
     */
    private LinearLayout hangChon(String nhan, String[] ds, int chon, boolean coTheBam, Pick khi) {
        LinearLayout ngoai = new LinearLayout(act);
        ngoai.setOrientation(LinearLayout.VERTICAL);
        ngoai.setPadding(0, 0, 0, dpToPx(10));
        TextView t = Ui.chu(act, nhan, 12, Ui.CHU_MO);
        t.setPadding(dpToPx(4), 0, 0, dpToPx(6));
        ngoai.addView(t);

        // Quá bốn lựa chọn thì chia làm hai hàng.
        int moiHang = ds.length <= 4 ? ds.length : (ds.length + 1) / 2;
        // Up to four options fit on one row; more are split into rows of ceil(n/2). Example: 5
        // options give moiHang 3, so rows of 3 and 2; 7 options give rows of 4 and 3.
        LinearLayout hang = null;
        for (int i = 0; i < ds.length; i++) {
            if (i % moiHang == 0) {
                hang = new LinearLayout(act);
                ngoai.addView(hang, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
                    bottomMargin = dpToPx(6);
                }});
            }
            final int idx = i;
            boolean sang = i == chon;
            Button nut = Ui.nut(act, ds[i],
                    sang ? Ui.XANH_DAM : Ui.THE,
                    coTheBam ? (sang ? Color.WHITE : Ui.CHU_MO) : Ui.VIEN);
            nut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            nut.setEnabled(coTheBam);
            nut.setOnClickListener(v -> khi.chon(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(44), 1f);
            // The last button in each full row drops its right margin so the row ends at the edge.
            lp.rightMargin = (i % moiHang == moiHang - 1) ? 0 : dpToPx(6);
            hang.addView(nut, lp);
        }
        // Hàng cuối thiếu nút thì chèn ô trống để các nút đều cỡ.
        if (ds.length % moiHang != 0 && hang != null) {
            // Example: 5 options with moiHang 3 leaves 5 % 3 = 2 buttons on the last row, so one
            // weighted spacer is added and those two keep the width of the buttons above.
            for (int i = ds.length % moiHang; i < moiHang; i++) {
                View cho = new View(act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(44), 1f);
                lp.leftMargin = dpToPx(6);
                hang.addView(cho, lp);
            }
        }
        return ngoai;
    }

    /**
     * Adds one status row with a coloured dot, a small label and a bold value. A divider goes
     * before every row except the first, judged by the card's child count.
     */
    private void dong(String nhan, String giaTri, int mauSao) {
        LinearLayout hang = new LinearLayout(act);
        hang.setGravity(Gravity.CENTER_VERTICAL);
        hang.setPadding(0, dpToPx(9), 0, dpToPx(9));
        View sao = new View(act);
        sao.setBackground(Ui.bo(mauSao, 5, act));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(9), dpToPx(9));
        lp.rightMargin = dpToPx(11);
        hang.addView(sao, lp);

        LinearLayout chu = new LinearLayout(act);
        chu.setOrientation(LinearLayout.VERTICAL);
        chu.addView(Ui.chu(act, nhan, 12, Ui.CHU_MO));
        TextView gt = Ui.chu(act, giaTri, 14, Ui.CHU);
        gt.setTypeface(gt.getTypeface(), android.graphics.Typeface.BOLD);
        chu.addView(gt);
        hang.addView(chu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (theTrangThai.getChildCount() > 0) {
            View vach = new View(act);
            vach.setBackgroundColor(Ui.VIEN);
            theTrangThai.addView(vach, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(1) / 2)));
        }
        theTrangThai.addView(hang, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lists clips from the end of the array backwards. Example: 75 files with soDong 30 shows
     * ds[74] down to ds[45], then a button for the other 45.
     */
    private void dungDanhSach() {
        theDs.removeAllViews();
        File[] ds = Dashcam.dsFile(act);
        if (ds.length == 0) {
            TextView t = Ui.chu(act, "Chưa có đoạn nào.", 14, Ui.CHU_MO);
            t.setPadding(0, dpToPx(12), 0, dpToPx(12));
            theDs.addView(t);
            return;
        }
        // Chỉ hiện soDong đoạn mới nhất, mới trước cũ sau.
        int soHien = Math.min(soDong, ds.length);
        for (int i = 0; i < soHien; i++) {
            final File f = ds[ds.length - 1 - i];
            LinearLayout dong = new LinearLayout(act);
            dong.setGravity(Gravity.CENTER_VERTICAL);
            dong.setPadding(0, dpToPx(10), 0, dpToPx(10));

            LinearLayout chu = new LinearLayout(act);
            chu.setOrientation(LinearLayout.VERTICAL);
            chu.addView(Ui.chu(act, docTen(f.getName()), 14, Ui.CHU));
            chu.addView(Ui.chu(act, Dashcam.doc(f.length()), 11, Ui.CHU_MO));
            dong.addView(chu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            dong.addView(Ui.chu(act, "▶", 18, Ui.XANH));
            dong.setOnClickListener(v -> moFile(f));

            // The divider check counts theDs children, so the first clip row gets none.
            if (theDs.getChildCount() > 0) {
                View vach = new View(act);
                vach.setBackgroundColor(Ui.VIEN);
                theDs.addView(vach, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(1) / 2)));
            }
            theDs.addView(dong, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (ds.length > soHien) {
            Button mo = Ui.nut(act, "Xem thêm (" + (ds.length - soHien) + " đoạn cũ hơn)",
                    Ui.VIEN, Ui.CHU);
            mo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Pressing the button raises the limit by MOI_LAN and rebuilds only the list, leaving
            // the status card and options untouched.
            mo.setOnClickListener(v -> {
                soDong += MOI_LAN;
                dungDanhSach();   // chỉ vẽ lại danh sách
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));
            lp.topMargin = dpToPx(8);
            lp.bottomMargin = dpToPx(8);
            theDs.addView(mo, lp);
        }
    }

    /**
     * After the 3-character prefix and 4-character suffix are removed, positions 4–6 of s are the
     * month, 6–8 the day, 9–11 the hour, 11–13 the minute and the rest the seconds. A name too
     * short for these cuts throws StringIndexOutOfBoundsException, which is caught.
     */
    private String docTen(String ten) {
        // Bỏ 3 ký tự đầu và đuôi 4 ký tự, phần giữa là yyyyMMdd, một ký tự ngăn, HHmmss → "dd/MM HH:mm:ss".
        // Tên không đúng dạng thì giữ nguyên.
        try {
            String s = ten.substring(3, ten.length() - 4);
            return s.substring(6, 8) + "/" + s.substring(4, 6) + " "
                    + s.substring(9, 11) + ":" + s.substring(11, 13) + ":" + s.substring(13);
        } catch (Exception e) { return ten; }
    }

    /**
     * With recording on and at least two clips, the last file is skipped; with only one clip, that
     * one is opened anyway.
     */
    private void moMoiNhat() {
        File[] ds = Dashcam.dsFile(act);
        if (ds.length == 0) { toast("Chưa có đoạn nào"); return; }
        // Đang ghi thì đoạn cuối chưa xong, mở đoạn liền trước.
        moFile(DashcamService.dangChay && ds.length > 1 ? ds[ds.length - 2] : ds[ds.length - 1]);
    }

    private void moFile(File f) {
        // The player title is the readable time from docTen() followed by the file size.
        trinhPhat.mo(f, docTen(f.getName()) + " · " + Dashcam.doc(f.length()));
    }

    /**
     * Refuses while recording is switched on. The file list is read again when the user confirms,
     * and n counts only the files that were actually deleted.
     */
    private void xoaHet() {
        if (Dashcam.bat(act)) { toast("Tắt ghi trước đã"); return; }
        File[] ds = Dashcam.dsFile(act);
        if (ds.length == 0) { toast("Chưa có đoạn nào"); return; }
        new AlertDialog.Builder(act)
                .setTitle("Xoá hết video?")
                .setMessage("Sẽ xoá " + ds.length + " đoạn (" + Dashcam.doc(Dashcam.daDung(act)) + "). Không lấy lại được.")
                .setNegativeButton("Thôi", null)
                .setPositiveButton("Xoá", (d, w) -> {
                    int n = 0;
                    for (File f : Dashcam.dsFile(act)) if (f.delete()) n++;
                    toast("Đã xoá " + n + " đoạn");
                    refresh();
                })
                .show();
    }

    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }

    /**
     * The result is truncated, e.g. 9 dp at density 2.625 is 23.625, giving 23 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                act.getResources().getDisplayMetrics());
    }
}
