/*
 * Shows the file name in a text view and gives the file path to a VideoView. Playback starts as
 * soon as the activity is created.
 */
package com.lansanix.tools.screcord;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the recording named by the extras "fileName" and "filePath", with the system's media
 * controls.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        TextView nameTv = findViewById(R.id.video_name_tv);
        nameTv.setText(getIntent().getStringExtra("fileName"));
        VideoView videoView = findViewById(R.id.video_vv);
        MediaController mediaController = new MediaController(this);
        // The controller places its play, pause and seek controls over its anchor view when it is
        // shown.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("filePath"));
        videoView.start();
    }
}
