/*
 * Shows a full-screen VideoView for the URL passed in the intent and closes the activity as soon
 * as playback completes.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Toca o video do extra VIDEO_URL (plugin PlayVR360Video) e fecha ao terminar.
 */
public class VideoPlayerActivity extends Activity {

    public static final String VIDEO_URL = "VIDEO_URL";

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);

        videoView = (VideoView) findViewById(R.id.videoView);
        // The listener is registered before playback starts, so even a short video closes the
        // activity when it ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoPlayerActivity.this.finish();
            }
        });

        // The extra is read only once, in onCreate.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(VIDEO_URL)));
        videoView.start();
    }
}
