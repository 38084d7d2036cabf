/*
 * Builds in code a full-screen black overlay: a title row with a Close button above a VideoView
 * with media controls. Its layout params are for a FrameLayout parent. mo sets the title, shows
 * the overlay and plays a local file, while dong stops playback and hides it. Visibility is the
 * only state kept, and isShowing reads it.
 */
package com.ixrerio.taixe;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/** Lớp phủ toàn màn phát một đoạn dashcam, ẩn cho tới khi mo(). */
class DashcamPlayer {

    private final LinearLayout root;
    private final TextView tieuDe;
    private final VideoView video;

    DashcamPlayer(Activity act) {
        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.setVisibility(View.GONE);
        // Being clickable, the overlay consumes touches instead of letting them reach views
        // underneath.
        root.setClickable(true);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout tren = new LinearLayout(act);
        tren.setGravity(Gravity.CENTER_VERTICAL);
        tren.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 8));
        tieuDe = Ui.chu(act, "", 15, Color.WHITE);
        // Zero width with weight 1 gives the title all the row width left of the Close button.
        tren.addView(tieuDe, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button dong = Ui.nut(act, "Đóng", Ui.XANH_DAM, Color.WHITE);
        dong.setOnClickListener(v -> dong());
        tren.addView(dong, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(act, 40)));
        root.addView(tren, Ui.rong(act, 0, 0));

        FrameLayout khung = new FrameLayout(act);
        video = new VideoView(act);
        MediaController dk = new MediaController(act);
        dk.setAnchorView(video);
        video.setMediaController(dk);
        // Wrap-content height with centre gravity keeps the video centred inside a frame that
        // takes the remaining height.
        khung.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the frame all the height below the title row.
        root.addView(khung, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    View view() { return root; }

    boolean isShowing() { return root.getVisibility() == View.VISIBLE; }

    void mo(File f, String tieu) {
        tieuDe.setText(tieu);
        root.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.fromFile(f));
        video.start();
    }

    void dong() {
        // stopPlayback drops the current source, which is why mo sets the URI again before every
        // start.
        video.stopPlayback();
        root.setVisibility(View.GONE);
    }
}
