/*
 * Tests Updater.downloadAndInstall against a JDK HttpServer on a free local port. The "/apk"
 * handler declares CO bytes, sends half, then blocks on choGui for up to 10 seconds before sending
 * the rest, so a test can inspect or cancel the progress dialog mid-download; "/loi" answers 500
 * with no body. taiTu points the static Updater.URL_APK at the server before each call, and cho
 * polls a condition while pumping the main looper. The teardown releases the latch and stops the
 * server.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * 300,000 bytes; the pause point is after 150,000.
     */
    private static final int CO = 300_000;
    private HttpServer may;
    private final CountDownLatch choGui = new CountDownLatch(1);
    private MainActivity a;

    @Before
    public void truoc() throws Exception {
        Tim.xoaCacheFileProvider();
        // Port 0 lets the system pick a free port, read back through getAddress.
        may = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        may.createContext("/apk", t -> {
            // The full length is declared up front, so the client knows the total before the
            // second half arrives.
            t.sendResponseHeaders(200, CO);
            try (OutputStream o = t.getResponseBody()) {
                o.write(new byte[CO / 2]);
                o.flush();
                // Released by the test or by sau; any exception from the later write is swallowed
                // by the catch below.
                choGui.await(10, TimeUnit.SECONDS);
                o.write(new byte[CO / 2]);
            } catch (Exception ignored) { }
        });
        // Length -1 sends the headers with no body.
        may.createContext("/loi", t -> { t.sendResponseHeaders(500, -1); t.close(); });
        may.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void sau() {
        // Releasing the latch first keeps a blocked handler from outliving the test.
        choGui.countDown();
        may.stop(0);
    }

    private void taiTu(String duong) {
        // URL_APK is static, so it must be set before every download.
        Updater.URL_APK = "http://127.0.0.1:" + may.getAddress().getPort() + duong;
        Updater.downloadAndInstall(a);
    }

    private static void cho(BooleanSupplier xong) throws Exception {
        // Gives up after 200 rounds of 25 ms real time, about five seconds, failing the test.
        for (int i = 0; !xong.getAsBoolean(); i++) {
            assertTrue(i < 200);
            // Sleeps in real time so other threads can progress, then idles the main looper so
            // anything they posted runs.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void capNhat_hienTienDoRoiMoTrinhCai() throws Exception {
        taiTu("/apk");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = Tim.loai(d.getWindow().getDecorView(), ProgressBar.class);
        // The bar leaves indeterminate mode once progress is known; the label must equal
        // progress/10 followed by "%", e.g. 500 shows as "50%".
        cho(() -> !bar.isIndeterminate());
        assertNotNull(Tim.chu(d.getWindow().getDecorView(), bar.getProgress() / 10 + "%"));
        choGui.countDown();

        Intent[] cai = new Intent[1];
        cho(() -> (cai[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", cai[0].getType());
        // The installer intent carries the package-archive type and a FileProvider content Uri for
        // update.apk.
        assertEquals("content://com.ixrerio.taixe.fileprovider/capnhat/update.apk", cai[0].getDataString());
        // All CO bytes must be on disk once the installer starts, and the dialog must be closed.
        assertEquals(CO, new File(a.getExternalFilesDir(null), "update.apk").length());
        assertFalse(d.isShowing());
    }

    @Test
    public void capNhat_baoLoiMayChuVaHuyGiuaChung() throws Exception {
        taiTu("/loi");
        // A 500 response ends in a toast naming the status.
        cho(() -> "Máy chủ trả lỗi 500".equals(ShadowToast.getTextOfLatestToast()));

        taiTu("/apk");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = Tim.loai(d.getWindow().getDecorView(), ProgressBar.class);
        cho(() -> !bar.isIndeterminate());
        // Cancels while the server is blocked mid-body; the latch is released afterwards so the
        // handler can finish.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        choGui.countDown();
        cho(() -> "Đã huỷ tải".equals(ShadowToast.getTextOfLatestToast()));
        // A cancelled download leaves no file and starts no installer.
        assertFalse(new File(a.getExternalFilesDir(null), "update.apk").exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
