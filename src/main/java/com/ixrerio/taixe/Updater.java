/*
 * Downloads a newer APK from a fixed URL on a background thread and then hands the file to the
 * system installer. While it runs, a dialog that can't be dismissed shows the percent done, MB
 * counts, speed and time left. A static busy flag blocks a second download while one is running,
 * and the dialog's Huỷ button sets a cancel flag that the read loop checks. The worker never
 * touches views; every view update, dismissal, toast and the install intent is posted to a
 * main-looper handler. currentVersion is a separate helper that reads the app's own version.
 */
package com.ixrerio.taixe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Tự tải APK mới và mở trình cài đặt (không cần Google Play Store).
final class Updater {

    // URL APK bản mới nhất; lần chạy thử trỏ nó về máy chủ giả trên máy này.
    static String URL_APK =
        "https://downloads.example/v1/giaohang-taixe.apk";

    /**
     * Every helper posts through this main-thread handler, so the worker thread never touches
     * views directly.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private Updater() {}

    // Phiên bản đang chạy, dạng "versionName (versionCode)".
    static String currentVersion(Activity a) {
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 21 gives "2.1 (21)".
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Set on the UI thread when a download starts and cleared in the worker's finally block;
     * volatile so both threads see the change.
     */
    private static volatile boolean dangTai = false;
    /**
     * Written by the dialog's cancel button on the main thread and read by the worker between
     * reads.
     */
    private static volatile boolean huy = false;

    private static String mb(long bytes) {
        // Divides by 2^20, so 5242880 bytes gives "5.0 MB".
        return String.format(Locale.US, "%.1f MB", bytes / 1048576d);
    }

    private static String conLai(long giay) {
        // Estimates that are negative or over 36000 s (ten hours) show a dash instead of a time.
        if (giay < 0 || giay > 36000) return "—";
        if (giay < 60) return giay + " giây";
        // For example, 125 s gives "2 phút 05 giây".
        return (giay / 60) + " phút " + String.format(Locale.US, "%02d", giay % 60) + " giây";
    }

    static void downloadAndInstall(Activity host) {
        // A second call while a download is running only shows a toast.
        if (dangTai) { toast(host, "Đang tải rồi — chờ chút"); return; }
        dangTai = true;
        huy = false;

        int pad = Ui.dp(host, 18);
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, Ui.dp(host, 12), pad, 0);
        TextView pct = Ui.chu(host, "0%", 30, Ui.CHU);
        box.addView(pct);
        final ProgressBar bar = new ProgressBar(host, null,
                android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives tenth-of-a-percent steps; the bar stays indeterminate until a total
        // size is known.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(host, 10));
        barLp.topMargin = Ui.dp(host, 10);
        barLp.bottomMargin = Ui.dp(host, 12);
        box.addView(bar, barLp);
        TextView line = Ui.chu(host, "Đang kết nối…", 14, Ui.CHU);
        TextView tocDo = Ui.chu(host, "", 13, Ui.CHU_MO);
        box.addView(line);
        box.addView(tocDo);

        // Only the Huỷ button closes this dialog, and it only sets the cancel flag; the worker
        // dismisses the dialog and cleans up.
        AlertDialog dlg = new AlertDialog.Builder(host)
                .setTitle("Đang tải bản mới")
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Huỷ", (d, w) -> huy = true)
                .create();
        dlg.show();

        new Thread(() -> {
            HttpURLConnection c = null;                       // cache trước try để finally đóng
            // The fixed name means each download overwrites the previous file.
            File apk = new File(host.getExternalFilesDir(null), "update.apk");
            try {
                c = (HttpURLConnection) new URL(URL_APK).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                c.setInstanceFollowRedirects(true);
                c.connect();
                // Any status other than 200 ends the download before a file is written.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    dong(dlg);
                    toast(host, "Máy chủ trả lỗi " + c.getResponseCode());
                    return;
                }
                final long tong = c.getContentLengthLong();   // tổng byte (-1 nếu server không báo)
                long daTai = 0;
                long moc = System.nanoTime();
                long truocT = 0, truocByte = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] b = new byte[16384];
                    int n;
                    // Stops at end of stream or on cancel; a read already waiting completes before
                    // the flag is seen.
                    while ((n = in.read(b)) > 0 && !huy) {
                        out.write(b, 0, n);
                        daTai += n;
                        long now = System.nanoTime();
                        // Skips the UI update if under 125 ms have passed since the last one,
                        // except when the last byte of a known total arrives, so the bar still
                        // reaches 100%.
                        if (now - truocT < 125_000_000L && daTai != tong) continue; // ~8 lần/giây
                        double s = (now - moc) / 1e9;
                        // tốc độ byte/giây, -1 khi khoảng đo còn quá ngắn
                        double toc = s > 0.25 ? (daTai - truocByte) / s : -1.0;
                        if (s > 0.25) {
                            truocByte = daTai;
                            moc = now;
                        }
                        // The lambda needs an effectively final copy of the running count.
                        final long fDa = daTai;
                        UI.post(() -> {
                            if (tong > 0) {
                                // For example, 3000000 of 12000000 bytes gives p = 250, shown as
                                // 25%.
                                int p = (int) (1000L * fDa / tong);
                                bar.setIndeterminate(false);
                                bar.setProgress(p);
                                pct.setText(p / 10 + "%");
                                line.setText(mb(fDa) + " / " + mb(tong)
                                        + "   ·   còn " + mb(tong - fDa));
                            } else {
                                pct.setText(mb(fDa));
                                line.setText("Máy chủ không báo tổng dung lượng");
                            }
                            if (toc > 0) {
                                String t = String.format(Locale.US, "%.1f MB/giây", toc / 1048576d);
                                if (tong > 0) t += "   ·   còn khoảng "
                                        + conLai((long) ((tong - fDa) / toc));
                                tocDo.setText(t);
                            }
                        });
                        truocT = now;
                    }
                }
                // On cancel the partial file is removed, or marked for deletion at exit if delete
                // fails.
                if (huy) {
                    dong(dlg);
                    if (!apk.delete()) apk.deleteOnExit();
                    toast(host, "Đã huỷ tải");
                    return;
                }
                // When the server gave a length, a short file is rejected rather than installed.
                if (tong > 0 && daTai != tong) {
                    dong(dlg);
                    toast(host, "Tải thiếu (" + mb(daTai) + "/" + mb(tong) + "). Thử lại.");
                    return;
                }
                dong(dlg);
                // The dismissal and the install are both posted, so they run in that order on the
                // main thread.
                install(host, apk);
            } catch (Exception e) {
                dong(dlg);
                toast(host, "Tải thất bại: " + e.getMessage());
            } finally {
                // Runs on every path, early returns included, so a later download can start.
                dangTai = false;
                if (c != null) c.disconnect();
            }
        }).start();
    }

    private static void dong(AlertDialog d) {
        // A failure to dismiss, for example when the window is already gone, is ignored.
        UI.post(() -> { try { d.dismiss(); } catch (Exception ignore) {} });
    }

    private static void install(Activity host, File apk) {
        UI.post(() -> {
            try {
                Uri uri = FileProvider.getUriForFile(host,
                        host.getPackageName() + ".fileprovider", apk);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                host.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(host, "Không mở được trình cài đặt: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void toast(Activity host, String msg) {
        UI.post(() -> Toast.makeText(host, msg, Toast.LENGTH_LONG).show());
    }
}
