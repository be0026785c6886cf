package cn.jpush.android.ui;

import android.view.View;

// The play button toggles between playing and paused.
final class PlayClickListener implements View.OnClickListener {
	final MediaView view;

	PlayClickListener(MediaView view) {
		this.view = view;
	}

	public final void onClick(View v) {
		if (view.playing)
			view.pause();
		else
			view.play();
	}
}
