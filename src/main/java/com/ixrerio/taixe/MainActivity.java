/*
 * Hosts the driver web app in a full-screen WebView. Native layers are stacked over it in one
 * FrameLayout: a login card, a hidden settings panel, a dashcam button, and the dashcam settings
 * and player. When both an email and a password are saved, startup hides the card, loads the app
 * URL and starts the keep-alive service; otherwise the card collects them first. On each app page
 * load, injectAll pushes the credentials and a window.__GH_NATIVE__ helper into the page, which
 * calls back through the Bridge registered as "AndroidNative". Permission prompts and the image
 * chooser park their pending callbacks in fields and resume them in onRequestPermissionsResult or
 * onActivityResult, keyed by the REQ_ codes.
 */
package com.ixrerio.taixe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Màn chính của app tài xế: nạp trang web giao hàng, tự đăng nhập bằng tài
 * khoản đã lưu và nối trang với phần native qua cầu "AndroidNative".
 */
public class MainActivity extends Activity {
    private static final String APP_URL = "https://giao-hang.example/";
    /**
     * Package-visible so other classes can open the same preferences file that holds "email",
     * "password" and "quyen_popup_ver".
     */
    static final String PREFS = "taixe";
    /**
     * Request codes are dispatched in onRequestPermissionsResult and onActivityResult, so they
     * must stay distinct from each other and from HiddenSettings.REQ_QUYEN.
     */
    private static final int REQ_NOTIF = 21;
    private static final int REQ_GHI = 24;
    private static final int REQ_VITRI = 23;
    private static final int REQ_CHON_ANH = 25;
    /** Xin quyền máy ảnh trước khi mở bộ chọn ảnh. */
    private static final int REQ_MAY_ANH = 26;
    private static final int REQ_CAM_WEB = 27;
    /**
     * Holds a web camera request while the CAMERA runtime permission is asked under REQ_CAM_WEB;
     * the result handler grants or denies it and clears the field.
     */
    private PermissionRequest camCho;
    /** Uri nơi camera sắp lưu ảnh — ống kính tự ghi ra file, không hồi về qua intent. */
    private Uri anhVuaChup;

    private SharedPreferences prefs;
    private WebView web;
    /**
     * A messaging token that arrived before an app page finished loading; onPageFinished sends it
     * and clears the field.
     */
    private String pendingToken;
    /** Trang của app đã tải xong, nhận được mã đẩy. */
    private boolean trangXong;
    private HiddenSettings hidden;
    private DashcamSettings dashcam;
    private LinearLayout loginBox;
    /** Nút trạm willport trong màn đăng nhập. */
    private Button nutTram;
    private View nutCam;
    /**
     * Weak, so this static reference does not keep a destroyed activity alive; each onCreate
     * replaces it.
     */
    private static WeakReference<MainActivity> dangMo;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set first, because buildLogin and isSignedIn both read prefs.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        dangMo = new WeakReference<>(this);

        // Children added later draw on top, so the stack from bottom to top is: WebView, login
        // card, hidden settings, dashcam button, dashcam settings, dashcam player.
        FrameRoot root = new FrameRoot(this);
        setContentView(root);

        buildWebView();
        root.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loginBox = buildLogin();
        root.addView(loginBox, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The hidden panel receives moDashcam as a callback so it can open the dashcam settings.
        hidden = new HiddenSettings(this, this::moDashcam);
        root.addView(hidden.view(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nutCam = dungNutCam();
        root.addView(nutCam);

        // DashcamSettings is handed xinQuyenGhi to ask for camera and microphone access, and
        // capNhatNutCam to refresh the corner button after changes.
        dashcam = new DashcamSettings(this, this::xinQuyenGhi, this::capNhatNutCam);
        root.addView(dashcam.view(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(dashcam.viewPhat());

        // Reads the top and bottom system-bar insets, using the typed API on Android 11+ and the
        // older getters before that. It passes them to both panels and pads the login card so its
        // content clears the bars. The insets are returned unchanged.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            int tren, duoi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = ins.getInsets(WindowInsets.Type.systemBars());
                tren = bars.top; duoi = bars.bottom;
            } else {
                tren = ins.getSystemWindowInsetTop();
                duoi = ins.getSystemWindowInsetBottom();
            }
            hidden.setInsets(tren, duoi);
            dashcam.setInsets(tren, duoi);
            loginBox.setPadding(dp(22), tren + dp(22), dp(22), duoi + dp(22));
            return ins;
        });

        // Location is requested up front for a signed-in driver. The page's geolocation prompt
        // re-checks the permission each time it fires.
        if (isSignedIn()) {
            loginBox.setVisibility(View.GONE);
            loadFresh();
            KeepAliveService.batDau(this);
            if (checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_VITRI);
            }
        }

        // The token arrives asynchronously. If no app page has finished yet it is parked in
        // pendingToken; otherwise it goes straight to the page.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tk -> {
            if (!trangXong) pendingToken = tk; else sendToken(tk);
        });

    }

    // Đếm chạm liên tiếp gần cùng một chỗ để mở cài đặt ẩn.
    private int tapDem = 0;
    private long tapCuoi = 0;
    private float tapX, tapY;

    /**
     * Touches needed to open the hidden panel. Each touch must land within 80 dp of the first
     * touch in the run and within 0.9 s of the previous touch.
     */
    private static final int SO_TAP = 8;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sees every touch before any child view does, so taps on the web content are counted too.
        // Only ACTION_DOWN counts, and the event is still passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) demTap(ev.getX(), ev.getY());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Trace: a touch at (100,100) starts a run with count 1. A touch at (130,90) 500 ms later is
     * inside the 80 dp box and within 900 ms, so the count becomes 2. A touch 1 s later, or 90 dp
     * away, restarts the run at 1 from the new point. tapX/tapY move only on a restart, while
     * tapCuoi moves on every counted touch.
     */
    private void demTap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Chạm gần chỗ cũ và trong vòng 0.9 giây mới được đếm tiếp.
        boolean demTiep = Math.abs(x - tapX) <= dp(80) && Math.abs(y - tapY) <= dp(80)
                && (now - tapCuoi) <= 900;
        if (!demTiep) {
            tapDem = 1; tapX = x; tapY = y; tapCuoi = now;
            return;
        }
        tapCuoi = now;
        tapDem++;
        // Resetting the count prevents the next touch from reopening the panel straight away.
        if (tapDem >= SO_TAP) {
            tapDem = 0;
            hidden.show();
        }
    }

    private void moDashcam() {
        dashcam.show();
    }

    /** Đẩy cảnh báo dashcam và nhật ký vào trang web nếu màn chính đang mở. */
    static void dayAnhCanhBao() {
        // The weak reference can be empty once the activity is gone. The work is posted to the UI
        // thread because the caller may be on another thread.
        MainActivity m = dangMo == null ? null : dangMo.get();
        if (m != null && m.web != null) { m.runOnUiThread(() -> {
            DashcamBao.day(m, m.web);
            NhatKy.day(m, m.web);
        }); }
    }

    /** Nút mở dashcam ở góc dưới trái. */
    private View dungNutCam() {
        // Starts hidden; capNhatNutCam decides visibility. It is a 44 dp square pinned to the
        // bottom-start corner with 12 dp margins.
        TextView v = new TextView(this);
        v.setText("\uD83C\uDFA5");
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        v.setGravity(Gravity.CENTER);
        v.setBackground(Ui.bo(Color.parseColor("#B30E1A20"), 22, this));
        v.setVisibility(View.GONE);
        v.setOnClickListener(x -> moDashcam());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM | Gravity.START);
        lp.leftMargin = dp(12); lp.bottomMargin = dp(12);
        v.setLayoutParams(lp);
        return v;
    }

    /** Chỉ hiện khi đã đăng nhập và bật dashcam; viền xanh khi đang quay. */
    private void capNhatNutCam() {
        // Returns quietly if called before the button exists. The background is rebuilt on each
        // call, so the stroke colour reflects DashcamService.dangChay at call time only.
        if (nutCam == null) return;
        boolean hien = isSignedIn() && Dashcam.bat(this);
        nutCam.setVisibility(hien ? View.VISIBLE : View.GONE);
        if (hien) {
            GradientDrawable g = Ui.bo(Color.parseColor("#B30E1A20"), 22, this);
            g.setStroke(dp(2), DashcamService.dangChay ? Ui.XANH : Ui.CHU_MO);
            nutCam.setBackground(g);
        }
    }

    /**
     * The answer comes back under REQ_GHI, where the dashcam panel is refreshed.
     */
    private void xinQuyenGhi() {
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                REQ_GHI);
    }

    @Override
    protected void onResume() {
        // Re-syncs native state that may have changed while the activity was away. It restarts an
        // enabled dashcam that has permissions but is neither running nor waiting. It then
        // refreshes both buttons, pushes dashcam alerts and the log into the page, refreshes any
        // open panel, and runs the permission reminder.
        super.onResume();
        // Dashcam đang bật và đủ quyền mà chưa chạy thì khởi động lại.
        if (Dashcam.bat(this) && DashcamService.duQuyen(this)
                && !DashcamService.dangChay && !DashcamService.dangCho) {
            DashcamService.batDau(this);
        }
        capNhatNutCam();
        capNhatNutTram(nutTram);
        DashcamBao.day(this, web);
        NhatKy.day(this, web);
        if (dashcam != null && dashcam.isShowing()) dashcam.refresh();
        if (hidden != null && hidden.isShowing()) hidden.refresh();
        nhacQuyenPopup();
    }

    /**
     * Từ Android 14: nếu mất quyền hiện toàn màn hình, nhắc cấp lại,
     * mỗi phiên bản app chỉ hỏi một lần.
     */
    private void nhacQuyenPopup() {
        // The version is stored before the permission is checked, so the dialog appears at most
        // once per versionCode, even if declined. Example: stored -1 and versionCode 12 gives
        // store 12 and continue; the next resume sees 12 and returns. A failed package lookup
        // counts as version 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        int ver;
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { ver = 0; }
        if (prefs.getInt("quyen_popup_ver", -1) == ver) return;
        prefs.edit().putInt("quyen_popup_ver", ver).apply();

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null || nm.canUseFullScreenIntent()) return;
        // When AlarmActivity.coTheTuMo returns true, no reminder is shown.
        if (AlarmActivity.coTheTuMo(this)) return;
        new AlertDialog.Builder(this)
                .setTitle("Cấp lại quyền báo đơn")
                .setMessage("Android vừa thu lại quyền hiện popup toàn màn hình "
                        + "sau khi cài đè app. Chưa cấp lại thì đơn mới sẽ "
                        + "không tự bung lên màn hình.")
                .setPositiveButton("Cấp ngay", (d, w) -> {
                    // Any failure to open the settings screen is swallowed, and the dialog simply
                    // closes.
                    try {
                        startActivity(new Intent(
                                "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) { }
                })
                .setNegativeButton("Để sau", null)
                .show();
    }

    /**
     * "Signed in" only means both stored strings are non-empty; nothing is checked with a server
     * here.
     */
    private boolean isSignedIn() {
        String em = prefs.getString("email", "");
        String pw = prefs.getString("password", "");
        return !em.isEmpty() && !pw.isEmpty();
    }

    /**
     * The full-screen box is clickable, so touches on it are consumed and do not reach the WebView
     * beneath.
     */
    private LinearLayout buildLogin() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Ui.XANH_DAM);
        box.setPadding(dp(22), dp(22), dp(22), dp(22));
        box.setClickable(true);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.bo(Color.WHITE, 20, this));
        card.setPadding(dp(22), dp(26), dp(22), dp(20));

        TextView logo = new TextView(this);
        logo.setText("Giao Hàng");
        logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        logo.setTextColor(Ui.CHU);
        logo.setTypeface(logo.getTypeface(), Typeface.BOLD);
        logo.setGravity(Gravity.CENTER);
        card.addView(logo);

        TextView hint = new TextView(this);
        hint.setText("Đăng nhập tài khoản tài xế");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        hint.setTextColor(Color.parseColor("#8A98A2"));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(5), 0, dp(22));
        card.addView(hint);

        // The email is prefilled from the saved value; the password field always starts empty.
        EditText email = styleEditText(new EditText(this), "Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefs.getString("email", ""));
        card.addView(email, Ui.rong(this, 52, 12));

        EditText pass = styleEditText(new EditText(this), "Mật khẩu");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(pass, Ui.rong(this, 52, 6));

        CheckBox show = new CheckBox(this);
        show.setText("Hiện mật khẩu");
        show.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        show.setTextColor(Ui.CHU_MO);
        // Changing the input type moves the cursor, so setSelection puts it back at the end of the
        // text.
        show.setOnCheckedChangeListener((x, on) -> {
            pass.setInputType(InputType.TYPE_CLASS_TEXT
                    | (on ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            pass.setSelection(pass.getText().length());
        });
        card.addView(show);

        TextView loi = new TextView(this);
        loi.setTextColor(Ui.DO);
        loi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        loi.setPadding(0, dp(6), 0, 0);
        loi.setVisibility(View.GONE);
        card.addView(loi);

        Button login = Ui.nut(this, "Đăng nhập", Ui.XANH, Color.WHITE);
        login.setTypeface(login.getTypeface(), Typeface.BOLD);
        // The email is trimmed but the password is not, so spaces in a password are kept. After
        // saving, the same path runs as a signed-in startup: hide the card, load the page, start
        // the keep-alive service.
        login.setOnClickListener(v -> {
            String em = email.getText().toString().trim();
            String pw = pass.getText().toString();
            if (em.isEmpty() || pw.isEmpty()) {
                loi.setText("Nhập email và mật khẩu.");
                loi.setVisibility(View.VISIBLE);
                return;
            }
            loi.setVisibility(View.GONE);
            prefs.edit().putString("email", em).putString("password", pw).apply();
            loginBox.setVisibility(View.GONE);
            loadFresh();
            KeepAliveService.batDau(this);
        });
        // The top margin on the returned params is then set to 16 dp.
        LinearLayout.LayoutParams lp = Ui.rong(this, 54, 0);
        lp.topMargin = dp(16);
        card.addView(login, lp);

        TextView sep = Ui.chu(this, "Trạm willport trên máy này", 12, Ui.CHU_MO);
        sep.setPadding(0, dp(22), 0, dp(6));
        card.addView(sep);

        // The label starts blank and capNhatNutTram fills it in. The button is kept in nutTram so
        // onResume can refresh the label after returning from WillportActivity.
        Button tram = Ui.nut(this, "", Ui.THE, Ui.CHU);
        tram.setOnClickListener(v -> startActivity(new Intent(this, WillportActivity.class)));
        card.addView(tram, Ui.rong(this, 50, 0));
        capNhatNutTram(tram);
        nutTram = tram;

        box.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * Three labels: a sign-in prompt when willport is not authenticated; a check mark with the
     * active name when the station service is on; otherwise the name with an off notice.
     */
    private void capNhatNutTram(Button tram) {
        if (tram == null) return;
        if (!Willport.daXacThuc(this)) {
            tram.setText("Đăng nhập willport →");
        } else if (TramService.bat(this)) {
            tram.setText("✅ " + Willport.dangDung(this) + " — trạm đang bật");
        } else {
            tram.setText(Willport.dangDung(this) + " — trạm đang tắt");
        }
    }

    private EditText styleEditText(EditText e, String hint) {
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setTextColor(Ui.CHU);
        e.setHintTextColor(Color.parseColor("#A7B4BC"));
        e.setBackground(Ui.bo(Ui.NEN, 12, Ui.VIEN, this));
        e.setPadding(dp(14), 0, dp(14), 0);
        return e;
    }

    /**
     * Converts dp to pixels with the display density, truncating the result. Example: 22 dp at
     * density 2.625 is 57.75, which becomes 57.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * JavaScript is required for the bridge and the injected script. Media may autoplay without a
     * gesture, and mixed content is never loaded. Geolocation is enabled and answered by
     * onGeolocationPermissionsShowPrompt. The user-agent suffix lets the page detect that it runs
     * inside this app.
     */
    private void buildWebView() {
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " GiaoHangTaiXe/1.1");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // The name must match the AndroidNative calls in the script built by injectAll.
        web.addJavascriptInterface(new Bridge(), "AndroidNative");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("geo")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                    catch (ActivityNotFoundException ignored) { }
                    return true;
                }
                // Trang của app ở lại trong WebView, còn lại mở ra ngoài.
                if (laTrangApp(u)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (ActivityNotFoundException ignored) { }
                return true;
            }
            // Injecting at page start makes the login data available early. The helper uses "||",
            // so a second injection keeps an existing __GH_NATIVE__, while __GH_AUTO_LOGIN__ is
            // rewritten.
            @Override public void onPageStarted(WebView v, String url, Bitmap f) {
                trangXong = false;
                if (url != null && laTrangApp(Uri.parse(url))) injectAll();
            }
            // Only app pages are marked ready and receive the queued token.
            @Override public void onPageFinished(WebView v, String url) {
                if (url == null || !laTrangApp(Uri.parse(url))) return;
                injectAll();
                trangXong = true;
                if (pendingToken != null) { sendToken(pendingToken); pendingToken = null; }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                // Trang xin camera mà app chưa có quyền thì xin quyền trước, còn lại cấp luôn.
                runOnUiThread(() -> {
                    // A request without video capture, or one made after CAMERA is already
                    // granted, is granted in full with its own resource list.
                    String[] res = req.getResources();
                    boolean xinCam = false;
                    for (String r : res) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) xinCam = true;
                    if (xinCam && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        camCho = req;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_WEB);
                    } else {
                        req.grant(req.getResources());
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             WebChromeClient.FileChooserParams params) {
                // A still-pending callback is answered with null first, so the page is not left
                // waiting. Returning true tells the WebView that the app will answer cb.
                if (choAnh != null) choAnh.onReceiveValue(null);
                choAnh = cb;
                moBoChonAnh(true);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                // Answers immediately with the current permission state and does not retain the
                // decision. If permission is missing, it is requested, but this prompt is still
                // answered with denied, so the page must ask again after a grant.
                boolean duoc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
                if (!duoc)
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_VITRI);
                cb.invoke(origin, duoc, false);
            }
        });
    }

    /**
     * Mở một bộ chọn ảnh gồm cả thư viện lẫn chụp bằng máy ảnh
     * (máy ảnh chỉ có khi đã được cấp quyền).
     */
    private void moBoChonAnh(boolean xinQuyen) {
        // The first call passes true and may stop to ask for the camera. The REQ_MAY_ANH result
        // calls back with false, so the request cannot loop. Without permission, the throw jumps
        // to the fallback that offers only the gallery.
        boolean coQuyen = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (!coQuyen && xinQuyen) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_MAY_ANH);
            return;
        }

        Intent chup = null;
        try {
            if (!coQuyen) throw new Exception("không có quyền máy ảnh");
            // The photo goes to a timestamped file in cache/anh. getUriForFile throws if the
            // authority does not match a provider declared for the app; that is caught and leaves
            // gallery only.
            File noi = new File(getCacheDir(), "anh");
            if (!noi.exists()) noi.mkdirs();
            File file = new File(noi, "chup_" + System.currentTimeMillis() + ".jpg");
            anhVuaChup = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", file);
            chup = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, anhVuaChup)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            // Không chụp được thì vẫn còn chọn từ thư viện.
            anhVuaChup = null;
        }

        Intent tuThuVien = new Intent(Intent.ACTION_GET_CONTENT);
        tuThuVien.addCategory(Intent.CATEGORY_OPENABLE);
        tuThuVien.setType("image/*");

        // The gallery intent is the chooser's main target, and the camera intent is added as an
        // initial option. If the chooser cannot start, the page gets null.
        Intent bo = Intent.createChooser(tuThuVien, "Ảnh giao hàng");
        if (chup != null) bo.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{chup});
        try { startActivityForResult(bo, REQ_CHON_ANH); }
        catch (Exception e) { traLoiAnh(null); }
    }

    /**
     * Answers the page at most once per callback, then clears it; null tells the page that nothing
     * was picked.
     */
    private void traLoiAnh(Uri uri) {
        if (choAnh == null) return;
        choAnh.onReceiveValue(uri == null ? null : new Uri[]{uri});
        choAnh = null;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_CHON_ANH) return;
        if (res != RESULT_OK) { traLoiAnh(null); return; }
        // The gallery returns its Uri in data. The camera writes to EXTRA_OUTPUT and may return no
        // data, so anhVuaChup is the fallback. Any non-OK result answers null.
        traLoiAnh(data != null && data.getData() != null ? data.getData() : anhVuaChup);
    }

    /**
     * The page's pending file-chooser callback, set in onShowFileChooser and cleared by traLoiAnh.
     */
    private ValueCallback<Uri[]> choAnh;

    private void loadFresh() {
        web.loadUrl(APP_URL);
    }

    /** Trang thuộc app: máy chủ của APP_URL hoặc trang Firebase Hosting của chính dự án. */
    private static boolean laTrangApp(Uri u) {
        // Requires https and an exact host match. Example: with project id "demo", demo.web.app
        // and demo.firebaseapp.com pass, but sub.demo.web.app does not. If Firebase is not
        // initialised, getInstance throws and the URL counts as foreign.
        if (!"https".equals(u.getScheme()) || u.getHost() == null) return false;
        String host = u.getHost();
        if (host.equals(Uri.parse(APP_URL).getHost())) return true;
        String duAn;
        try { duAn = FirebaseApp.getInstance().getOptions().getProjectId(); }
        catch (Exception e) { return false; }
        return duAn != null && !duAn.isEmpty()
                && (host.equals(duAn + ".web.app") || host.equals(duAn + ".firebaseapp.com"));
    }

    private void injectAll() {
        // Builds one script. It sets __GH_AUTO_LOGIN__ and, if absent, defines __GH_NATIVE__.
        // askNotify returns a Promise whose resolver is stored in _cb for replyNotify. alarm maps
        // to keepAwake, and widget serialises its object to JSON for capNhatWidget. Every Java
        // value passes through js() before being spliced in.
        String em = prefs.getString("email", "");
        String pw = prefs.getString("password", "");
        String js =
            "window.__GH_AUTO_LOGIN__={email:" + js(em) + ",password:" + js(pw) + "};" +
            "window.__GH_NATIVE__ = window.__GH_NATIVE__ || {" +
            "platform:'android',askNotify:function(){return new Promise(function(res){" +
            "  window.__GH_NATIVE__._cb=res; AndroidNative.askNotify();});},alarm:function(on){AndroidNative.keepAwake(!!on);},version:function(){return AndroidNative.appVersion();}," +
            "update:function(){AndroidNative.updateApp();},signOut:function(){AndroidNative.signOut();},luuTaiKhoan:function(e,p){try{AndroidNative.luuTaiKhoan(e,p);}catch(x){}},canhBao:true,widget:function(o){try{AndroidNative.capNhatWidget(JSON.stringify(o));}catch(e){}}};";
        web.evaluateJavascript(js, null);
    }

    private void sendToken(String token) {
        // If the page has not defined GH_NATIVE_TOKEN, the call does nothing and the token is not
        // retried.
        web.evaluateJavascript(
            "window.GH_NATIVE_TOKEN && window.GH_NATIVE_TOKEN(" + js(token) + ");", null);
    }

    /** Chuỗi Java thành chuỗi JS trong ngoặc kép, ký tự ngoài ASCII in được thành \\uXXXX. */
    private static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c < 32 || c > 126) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    private void replyNotify(boolean on) {
        // The boolean concatenates as a bare true or false literal, which resolves the Promise
        // that askNotify stored.
        web.evaluateJavascript(
            "window.__GH_NATIVE__ && window.__GH_NATIVE__._cb && window.__GH_NATIVE__._cb(" + on + ");", null);
    }

    /** Các hàm native trang web gọi qua "AndroidNative". */
    private class Bridge {
        @JavascriptInterface
        public void askNotify() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                    replyNotify(true);
                else
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            });
        }

        @JavascriptInterface
        public String appVersion() { return Updater.currentVersion(MainActivity.this); }

        // Tải và cài bản app mới.
        @JavascriptInterface
        public void updateApp() {
            runOnUiThread(() -> Updater.downloadAndInstall(MainActivity.this));
        }

        // Lưu tài khoản về native để tự đăng nhập lần sau.
        @JavascriptInterface
        public void luuTaiKhoan(String em, String pw) {
            // Saved values make isSignedIn true on the next launch and are injected on the next
            // app page load.
            if (em == null || pw == null) return;
            prefs.edit().putString("email", em).putString("password", pw).apply();
        }

        // Đăng xuất: xóa tài khoản đã lưu, dừng dịch vụ nền và quay về màn đăng nhập.
        @JavascriptInterface
        public void signOut() {
            // Credentials are cleared first, so capNhatNutCam sees a signed-out state and hides
            // the button. about:blank is not an app page, so nothing is injected into it.
            runOnUiThread(() -> {
                prefs.edit().remove("email").remove("password").apply();
                stopService(new Intent(MainActivity.this, KeepAliveService.class));
                web.loadUrl("about:blank");
                loginBox.setVisibility(View.VISIBLE);
                capNhatNutCam();
            });
        }

        // Cập nhật widget điểm dừng kế tiếp từ dữ liệu của trang.
        @JavascriptInterface
        public void capNhatWidget(String json) {
            // Missing keys default to 0 or an empty string; malformed JSON is ignored and the
            // widget stays as it was.
            try {
                JSONObject o = new JSONObject(json);
                NextStopWidget.capNhat(getApplicationContext(),
                        o.optInt("conLai", 0),
                        o.optString("ke", ""),
                        o.optString("luc", ""));
            } catch (Exception ignored) { }

        }

        // Giữ màn hình sáng khi trang bật báo động.
        @JavascriptInterface
        public void keepAwake(boolean on) {
            runOnUiThread(() -> {
                // The window flag keeps the screen on only while this activity's window is shown.
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // The result array can be empty when a request is interrupted, which is why each branch
        // checks its length.
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_NOTIF) {
            boolean on = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            replyNotify(on);
        } else if (req == HiddenSettings.REQ_QUYEN) {
            hidden.refresh();
        } else if (req == REQ_CAM_WEB) {
            // The request is taken and cleared before it is answered, so it cannot be answered
            // twice.
            PermissionRequest p = camCho;
            camCho = null;
            if (p == null) return;
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                p.grant(p.getResources());
            else p.deny();
        } else if (req == REQ_MAY_ANH) {
            // Mở bộ chọn ảnh tiếp, dù quyền có được cấp hay không.
            moBoChonAnh(false);
        } else if (req == REQ_GHI) {
            // Refreshes the panel so it shows the new camera and microphone state.
            dashcam.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Đóng lần lượt: trình phát, cài đặt dashcam, cài đặt ẩn, rồi lùi trang web.
        if (dashcam != null && dashcam.dangPhat()) { dashcam.dongPhat(); return; }
        if (dashcam != null && dashcam.isShowing()) { dashcam.hide(); return; }
        if (hidden != null && hidden.isShowing()) { hidden.hide(); return; }
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes cookies to persistent storage, so the web session survives if the process is
        // killed in the background.
        CookieManager.getInstance().flush();
    }

    /**
     * A plain FrameLayout whose only addition is the background colour shown behind its children.
     */
    private static class FrameRoot extends FrameLayout {
        FrameRoot(Activity a) { super(a); setBackgroundColor(Ui.XANH); }
    }
}
