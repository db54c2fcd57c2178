/*
 * Builds a VideoView in code as the whole screen, points it at the video_URL extra and starts
 * playback during onCreate.
 */
package com.pelverel.tv.views.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * Plays the stream at the video_URL extra.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The tests pass an rtmp stream URL here.
        videoView.setVideoPath(getIntent().getStringExtra("video_URL"));
        videoView.start();
    }
}
