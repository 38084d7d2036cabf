/*
 * Drives MainActivity under Robolectric through its hidden settings panel: eight quick touches
 * open it, then the test checks the permission rows, the request for missing permissions and the
 * camera screen the panel links to. Notification permission is granted before the activity starts,
 * so fine location is the one missing permission, and the shadow grant has to come before the
 * simulated result so the screen's recheck sees it.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaiDatAnTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void caiDatAn_hangQuyenXinQuyenThieuVaMoDashcam() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        moBangAn(a);
        View bang = Tim.chu(a, "Cài đặt ẩn");
        assertTrue(bang.isShown());
        assertNotNull(Tim.chu(a, "Thông báo (chuông đơn mới)"));
        assertEquals(1, Tim.tatCa(a.getWindow().getDecorView(), "đã cấp").size());
        assertEquals(1, Tim.tatCa(a.getWindow().getDecorView(), "chưa cấp").size());

        Tim.bam(a, "Cấp các quyền còn thiếu");
        ShadowActivity.PermissionsRequest xin = shadowOf(a).getLastRequestedPermission();
        assertEquals(22, xin.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, xin.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The 0 in the results array is PackageManager.PERMISSION_GRANTED, so both rows now count
        // as granted.
        a.onRequestPermissionsResult(22, xin.requestedPermissions, new int[]{0});
        assertEquals(2, Tim.tatCa(a.getWindow().getDecorView(), "đã cấp").size());
        assertFalse(Tim.chu(a, "Đã cấp đủ quyền").isEnabled());

        Tim.bam(a, "Camera hành trình");
        assertTrue(Tim.chu(a, "Xem trực tiếp").isShown());
        a.onBackPressed();
        Tim.bam(a, "Đóng");
        assertFalse(bang.isShown());
    }

    /** Tám lần chạm nhanh gần một chỗ. */
    private static void moBangAn(MainActivity a) {
        for (int i = 0; i < 8; i++) {
            long t = android.os.SystemClock.uptimeMillis();
            // Action 0 is ACTION_DOWN; y moves one pixel per tap, so all eight land near (200,
            // 200).
            a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 200, 200 + i, 0));
            // Spaces the taps 50 ms apart on the clock that the next tap's timestamp reads.
            android.os.SystemClock.sleep(50);
        }
    }
}
