/*
 * Exercises the willport account screen end to end: it saves named accounts from the current
 * willport cookie, switches between them, deletes one, turns the station service on and off, and
 * unlinks. It then checks the service's session refresh against a local HTTP server. The first
 * refresh answers 200 and a new cookie, which must be stored in both the account list and
 * CookieManager. The second answers 500, and the cookie saved before must be kept. The tests share
 * state through CookieManager, Willport's stored account list and the static TramService.diaChi.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WillportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Types a name and presses save. The toasts checked below show that save is refused while no
     * willport cookie exists and when the name is empty.
     */
    private static void luu(WillportActivity w, String ten) {
        ((EditText) Tim.chu(w, "Tên tài khoản")).setText(ten);
        Tim.bam(w, "Lưu tài khoản");
    }

    /**
     * The cookie currently held for Willport.MIEN, or null once unlinking has cleared it.
     */
    private static String cookie() { return CookieManager.getInstance().getCookie(Willport.MIEN); }

    @Test
    public void tram_luuDoiXoaGoTaiKhoanVaBatTatTram() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        Tim.bam(mc.get(), "Đăng nhập willport →");
        Intent i = shadowOf(mc.get()).getNextStartedActivity();
        WillportActivity w = Robolectric.buildActivity(WillportActivity.class, i).setup().get();
        assertEquals(Willport.MIEN, shadowOf(Tim.web(w)).getLastLoadedUrl());

        luu(w, "Tài khoản A");
        assertEquals("Chưa đăng nhập willport ở khung trên.", ShadowToast.getTextOfLatestToast());
        CookieManager.getInstance().setCookie(Willport.MIEN, "phien=A1");
        luu(w, "");
        assertEquals("Nhập tên cho tài khoản.", ShadowToast.getTextOfLatestToast());
        luu(w, "Tài khoản A");
        // The "● " prefix marks the active account.
        assertNotNull(Tim.chu(w, "● Tài khoản A"));
        // Puts a different session in place before saving B, so each account holds its own cookie
        // and B becomes the marked account.
        Willport.napCookie("phien=B2");
        luu(w, "B");
        assertNotNull(Tim.chu(w, "Tài khoản A"));
        assertNotNull(Tim.chu(w, "● B"));

        // Only the inactive account A shows a "Dùng" button, and pressing it puts A's saved cookie
        // back and moves the marker to A.
        Tim.chu(w, "Dùng").performClick();
        assertEquals("phien=A1", cookie());
        assertNotNull(Tim.chu(w, "● Tài khoản A"));
        // Presses the second delete button in view order, which leaves one stored account.
        Tim.tatCa(w.getWindow().getDecorView(), "Xoá").get(1).performClick();
        assertEquals(1, Willport.soTaiKhoan(w));

        Tim.bam(w, "Bật trạm");
        assertTrue(TramService.bat(w));
        assertEquals(TramService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Pausing and resuming MainActivity makes it redraw its status line, which reflects the
        // active account name and whether the station is on.
        mc.pause().resume();
        assertNotNull(Tim.chu(mc.get(), "✅ Tài khoản A — trạm đang bật"));
        Tim.bam(w, "Tắt trạm");
        mc.pause().resume();
        assertNotNull(Tim.chu(mc.get(), "Tài khoản A — trạm đang tắt"));

        Tim.bam(w, "Bật trạm");
        Tim.bam(w, "Gỡ liên kết");
        assertFalse(TramService.bat(w));
        assertEquals(TramService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(cookie());
        assertTrue(Tim.tatCa(w.getWindow().getDecorView(), "Bật trạm").isEmpty());
    }

    /**
     * A one-slot array lets the server's handler, which runs on the server's own thread, hand the
     * Cookie header it received back to the test; null means no request has arrived yet.
     */
    private final String[] nhan = new String[1];

    private void lamMoiCho() throws Exception {
        nhan[0] = null;
        TramService.lamMoi(app);
        // Polls for up to 400 × 25 ms = 10 s until the server has seen the request.
        for (int i = 0; i < 400 && nhan[0] == null; i++) Thread.sleep(25);
        // Then gives 20 rounds of 25 ms, idling the main looper each round (about 0.5 s), so that
        // response handling posted to the main thread can finish before the asserts.
        for (int i = 0; i < 20; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void tram_lamMoiPhienLuuCookieMoi_loiThiGiuCu() throws Exception {
        // Port 0 makes the system pick a free port, which is read back through getAddress below.
        HttpServer may = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        may.createContext("/", t -> {
            nhan[0] = t.getRequestHeaders().getFirst("Cookie");
            // Only a request carrying A1 gets a 200 with A2. Any other request gets a 500 with A3,
            // so the second refresh, which sends A2, fails.
            boolean dung = nhan[0].contains("A1");
            t.getResponseHeaders().add("Set-Cookie", (dung ? "phien=A2" : "phien=A3") + "; Path=/; HttpOnly");
            t.sendResponseHeaders(dung ? 200 : 500, -1);
            t.close();
        });
        may.start();
        try {
            // Sends the service's refresh request to the local server instead of its normal
            // address.
            TramService.diaChi = "http://127.0.0.1:" + may.getAddress().getPort() + "/";
            Willport.napCookie("phien=A1");
            Willport.luu(app, "A");
            // A cookie for another domain that the refresh must leave alone; the check after the
            // first refresh confirms it survives.
            CookieManager.getInstance().setCookie("https://giao-hang.example/", "app=1");
            lamMoiCho();
            assertEquals("phien=A1", nhan[0]);
            assertEquals("phien=A2", new JSONObject(Willport.ds(app).getString(0)).getString("cookie"));
            assertEquals("phien=A2", cookie());
            assertEquals("app=1", CookieManager.getInstance().getCookie("https://giao-hang.example/"));

            lamMoiCho();   // máy chủ trả lỗi 500 với phiên A2: giữ nguyên
            assertEquals("phien=A2", nhan[0]);
            // The A3 cookie that came with the 500 response is not saved.
            assertEquals("phien=A2", new JSONObject(Willport.ds(app).getString(0)).getString("cookie"));
        } finally {
            // stop(0) shuts the server down at once, including when an assertion has failed.
            may.stop(0);
        }
    }
}
