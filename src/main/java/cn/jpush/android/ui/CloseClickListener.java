package cn.jpush.android.ui;

import android.view.View;

// The close button stops the media and ends it for the listener.
final class CloseClickListener implements View.OnClickListener {
	final MediaView view;

	CloseClickListener(MediaView view) {
		this.view = view;
	}

	public final void onClick(View v) {
		view.stop();
		if (view.hasCallback)
			view.callback.onMediaCompleted();
	}
}
