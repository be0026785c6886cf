package cn.jpush.android.ui;

// Asks the view's handler once a second to show the position while the media
// is started; message 1 gets arg1 * 100 * position / (arg2 * 100) percent.
final class ProgressUpdater implements Runnable {
	final MediaView view;
	final int duration;

	ProgressUpdater(MediaView view, int duration) {
		this.view = view;
		this.duration = duration;
	}

	public final void run() {
		// a stream without a known duration has no progress to show
		while (view.started && duration >= 100) {
			view.handler.obtainMessage(1, 1, duration / 100).sendToTarget();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
