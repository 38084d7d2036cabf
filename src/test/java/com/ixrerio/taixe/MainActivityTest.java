/*
 * Robolectric tests for MainActivity's screens around its WebView: the sign-in overlay and saved
 * credentials, the JavaScript bridge, link routing, file chooser and permission prompts raised by
 * the page, push-token injection, the overlay-permission reminder, the hidden settings gesture,
 * back-button order and the dashcam shortcut. Each test builds a fresh activity with mo() and acts
 * through Tim's label lookups or by calling WebView client callbacks directly. It then reads the
 * result from shared preferences, started intents, requested permissions or the last evaluated
 * script. Whether Tim.dangNhap ran before mo() decides if the sign-in overlay is shown.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void truoc() throws Exception {
        // Cleared before each test so FileProvider roots are rebuilt for this test's application.
        Tim.xoaCacheFileProvider();
    }

    private MainActivity mo() {
        // setup() runs create, start and resume, so permission requests made on start are already
        // recorded.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Object goi(Activity a, String ten, Object... tham) throws Exception {
        // The bridge is looked up by the name "AndroidNative" under which the activity registered
        // it.
        Object cau = shadowOf(Tim.web(a)).getJavascriptInterface("AndroidNative");
        // Matches by name only and takes the first public method found, so the arguments must fit
        // that method's parameters.
        for (Method m : cau.getClass().getMethods())
            if (m.getName().equals(ten)) {
                m.setAccessible(true);
                Object kq = m.invoke(cau, tham);
                // Idling after the call runs whatever the bridge method posted to the main thread
                // before the caller asserts.
                ShadowLooper.idleMainLooper();
                return kq;
            }
        throw new AssertionError(ten);
    }

    @Test
    public void dangNhap_luuTaiKhoanAnTheVaNapTrang() {
        MainActivity a = mo();
        Tim.bam(a, "Đăng nhập");
        // Submitting with empty fields is expected to show the message label and keep the overlay.
        assertTrue(Tim.chu(a, "Nhập email và mật khẩu.").isShown());

        ((EditText) Tim.chu(a, "Email")).setText("tai@xe.vn");
        EditText mk = (EditText) Tim.chu(a, "Mật khẩu");
        mk.setText("mk123");
        Tim.bam(a, "Hiện mật khẩu");
        // The password field's variation must switch to visible-password after the toggle.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                mk.getInputType() & InputType.TYPE_MASK_VARIATION);
        Tim.bam(a, "Đăng nhập");

        // The password is stored as typed under the "password" key.
        assertEquals("mk123", app.getSharedPreferences("taixe", Context.MODE_PRIVATE).getString("password", ""));
        assertFalse(Tim.chu(a, "Đăng nhập tài khoản tài xế").isShown());
        assertEquals("https://giao-hang.example/", shadowOf(Tim.web(a)).getLastLoadedUrl());
        // Signing in is expected to start KeepAliveService.
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void moLaiKhiDaDangNhap_tiemTuDangNhapChiTrenTrangApp() {
        Tim.dangNhap(app);
        MainActivity a = mo();
        assertFalse(Tim.chu(a, "Đăng nhập tài khoản tài xế").isShown());
        // Already signed in, the first thing the activity asks for is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        WebView w = Tim.web(a);
        // Runs the page-load callbacks so later loads go through the WebViewClient.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        w.loadUrl("https://giao-hang.example/"); // gửi cả mã đẩy đang chờ
        w.loadUrl("https://giao-hang.example/");
        ShadowLooper.idleMainLooper();
        assertTrue(Tim.jsCuoi(a).contains("__GH_AUTO_LOGIN__={email:\"tai@xe.vn\",password:\"mk123\"}"));

        // A marker script, so a later injection would replace it as the last evaluated script.
        w.evaluateJavascript("x", null);
        w.loadUrl("https://khac.example/");
        ShadowLooper.idleMainLooper();
        // Loading a page on another host must not inject the saved sign-in.
        assertEquals("x", Tim.jsCuoi(a));
    }

    @Test
    public void cauNoi_moiHamLamDungViec() throws Exception {
        Tim.dangNhap(app);
        MainActivity a = mo();
        // The bridge reports version name and code in the form "name (code)".
        assertEquals("1.1 (11)", goi(a, "appVersion"));

        goi(a, "keepAwake", true);
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        goi(a, "askNotify");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Result code 21 with grant value 0, PERMISSION_GRANTED, must call the page's callback
        // with true.
        a.onRequestPermissionsResult(21, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertTrue(Tim.jsCuoi(a).contains("_cb(true)"));

        goi(a, "luuTaiKhoan", "moi@xe.vn", "mk9");
        assertEquals("moi@xe.vn", app.getSharedPreferences("taixe", Context.MODE_PRIVATE).getString("email", ""));

        // Signing out clears the stored email, stops KeepAliveService, shows the overlay again and
        // blanks the WebView.
        goi(a, "signOut");
        assertFalse(app.getSharedPreferences("taixe", Context.MODE_PRIVATE).contains("email"));
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(Tim.chu(a, "Đăng nhập tài khoản tài xế").isShown());
        assertEquals("about:blank", shadowOf(Tim.web(a)).getLastLoadedUrl());
    }

    /**
     * Minimal main-frame GET request with a user gesture, enough for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest yeuCau(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void lienKet_trangAppOLaiConLaiMoRaNgoai() {
        MainActivity a = mo();
        WebView w = Tim.web(a);
        // An https link on the app's own host stays in the WebView, so the result is false and no
        // activity starts.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, yeuCau("https://giao-hang.example/don/1")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A phone link, another host and plain http on the app's host are each handed to
        // ACTION_VIEW with the exact URL, so the scheme counts as well as the host.
        for (String u : new String[]{"tel:0901234567", "https://maps.example/x", "http://giao-hang.example/"}) {
            assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, yeuCau(u)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
    }

    @Test
    public void anhGiaoHang_xinQuyenRoiBoChonCoMayAnhVaThuVien() {
        MainActivity a = mo();
        Uri[][] nhan = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> nhan[0] = v;
        // The chooser request is expected to ask for the camera permission before opening
        // anything.
        shadowOf(Tim.web(a)).getWebChromeClient().onShowFileChooser(Tim.web(a), cb, null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(26, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent bo = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, bo.getAction());
        assertEquals("image/*", ((Intent) bo.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent chup = (Intent) bo.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chup.getAction());
        Uri ra = chup.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ixrerio.taixe.fileprovider", ra.getAuthority());
        // The capture writes to a FileProvider Uri under /anh/chup_, so the result can be found
        // without returned data.
        assertTrue(ra.getPath().startsWith("/anh/chup_"));

        // Chụp xong: máy ảnh không trả data, ảnh nằm ở Uri đã giao.
        shadowOf(a).receiveResult(bo, Activity.RESULT_OK, null);
        // With RESULT_OK and null data the callback still receives the Uri handed to the camera.
        assertArrayEquals(new Uri[]{ra}, nhan[0]);
    }

    @Test
    public void quyenTrangXin_mayAnhHoiTruocViTriBaoChuaDuoc() {
        MainActivity a = mo();
        boolean[] kq = new boolean[2];
        PermissionRequest xin = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://giao-hang.example/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) { kq[0] = true; }
            public void deny() { kq[1] = true; }
        };
        // A page asking for video capture triggers an Android CAMERA request.
        shadowOf(Tim.web(a)).getWebChromeClient().onPermissionRequest(xin);
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Code 27 with -1, PERMISSION_DENIED, must end in deny() and never grant().
        a.onRequestPermissionsResult(27, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(kq[1]);
        assertFalse(kq[0]);

        boolean[] viTri = {true};
        // A geolocation prompt is answered false at once while fine location is requested from the
        // system.
        shadowOf(Tim.web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", (o, duoc, nho) -> viTri[0] = duoc);
        assertFalse(viTri[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void maDay_denTrang() {
        MainActivity a = mo();
        String[] tk = new String[1];
        // Fetches the same token the activity uses, for comparing with the injected script.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> tk[0] = t);
        ShadowLooper.idleMainLooper();
        // No script runs until a page finishes loading.
        assertNull(Tim.jsCuoi(a));
        shadowOf(Tim.web(a)).getWebViewClient().onPageFinished(Tim.web(a), "https://giao-hang.example/");
        // The token is passed as a quoted string argument to a guarded window function.
        assertEquals("window.GH_NATIVE_TOKEN && window.GH_NATIVE_TOKEN(\"" + tk[0] + "\");", Tim.jsCuoi(a));
    }

    @Test
    public void android14_nhacCapLaiQuyenToanManMotLanMoiBan() {
        // With overlay drawing not allowed, the activity shows a reminder dialog when it starts.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cấp lại quyền báo đơn", shadowOf(d).getTitle().toString());
        d.dismiss();
        c.pause().resume();
        // After dismissing and resuming, the latest dialog is still the same object, so no second
        // reminder was shown.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Sends a tap as a down and up at one point, then advances the clock 100 ms so taps are spaced
     * in time.
     */
    private static void cham(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        SystemClock.sleep(100);
    }

    @Test
    public void tamCham_moCaiDatAn_BackDongLanLuot() {
        MainActivity a = mo();
        View an = Tim.chu(a, "Cài đặt ẩn");
        // Seven taps near one point do not open the hidden settings.
        for (int i = 0; i < 7; i++) cham(a, 100 + i, 200);
        assertFalse(an.isShown());
        SystemClock.sleep(1000);
        // After a one-second gap, seven taps 40 px apart do not open them either.
        for (int i = 0; i < 7; i++) cham(a, 100 + i * 40, 200);
        assertFalse(an.isShown());
        // Eight taps within a few pixels of one point do.
        for (int i = 0; i < 8; i++) cham(a, 300, 300 + i);
        assertTrue(an.isShown());

        Tim.bam(a, "Camera hành trình");
        View cam = Tim.chu(a, "Xem trực tiếp");
        assertTrue(cam.isShown());
        shadowOf(Tim.web(a)).setCanGoBack(true);
        // Back closes the camera panel first, then the hidden settings, and only the third press
        // reaches WebView.goBack.
        a.onBackPressed();
        assertFalse(cam.isShown());
        assertTrue(an.isShown());
        a.onBackPressed();
        assertFalse(an.isShown());
        a.onBackPressed();
        assertEquals(1, shadowOf(Tim.web(a)).getGoBackInvocations());
    }

    @Test
    public void nutDashcam_hienKhiDangNhapVaBat_vienXanhKhiGhi() {
        // Looked up by its escaped label; without sign-in the button is gone.
        View nut = Tim.chu(mo(), "\uD83C\uDFA5");
        assertEquals(View.GONE, nut.getVisibility());

        Tim.dangNhap(app);
        Dashcam.setBat(app, true);
        nut = Tim.chu(mo(), "\uD83C\uDFA5");
        assertEquals(View.VISIBLE, nut.getVisibility());
        // Signed in with the enable flag set, the button shows with a CHU_MO outline.
        assertEquals(Ui.CHU_MO, shadowOf((GradientDrawable) nut.getBackground()).getStrokeColor());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Tim.themCam(app, "0", 1, 4.2f);
        MainActivity a = mo();
        // The service is started directly rather than through a fake system step, and destroyed at
        // the end of the test.
        org.robolectric.android.controller.ServiceController<DashcamService> dv =
                Robolectric.buildService(DashcamService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(DashcamService.dangChay);
        nut = Tim.chu(a, "\uD83C\uDFA5");
        nut.performClick();
        assertTrue(Tim.chu(a, "Xem trực tiếp").isShown());
        // While the service runs, the outline is XANH and clicking opens the live view.
        assertEquals(Ui.XANH, shadowOf((GradientDrawable) nut.getBackground()).getStrokeColor());
        dv.destroy();
    }
}
