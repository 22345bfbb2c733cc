/*
 * Shows the help video layout and closes itself when the VideoView reports that playback is
 * complete.
 */
package com.lannezo.droid.core.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.lannezo.droid.core.R;

public class VideoHelpActivity extends CoreActivity {

	VideoView videoHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		this.setContentView(R.layout.video_help_activity);
		
		videoHelp = (VideoView) this.findViewById(R.id.videoHelp);
        // Finishing on completion returns the user to the activity that launched this one.
        videoHelp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				VideoHelpActivity.this.finish();
			}
		});
	}

}
