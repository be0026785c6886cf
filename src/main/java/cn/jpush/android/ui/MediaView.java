/*
 * Builds and runs a self-contained video player view. buildLayout creates a surface, a top hint
 * label, a close button, a bottom control bar and a centered spinner. surfaceCreated then opens
 * the URL from setUrl in a MediaPlayer and prepares it asynchronously. The view is its own
 * completion, buffering, prepared, error and info listener, so onPrepared starts playback, shows
 * the duration and launches a ProgressUpdater thread whose messages the handler turns into
 * position text and bar progress. Completion, errors and surface destruction all go through stop,
 * which releases the player, and then notify the optional MediaListener.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import cn.jpush.android.util.Logger;

public class MediaView extends RelativeLayout implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback {

	RelativeLayout.LayoutParams layoutParams;

	TextView messageView;
	ImageButton closeButton;
	ProgressBar loadingBar;
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;

	Context context;
	/**
	 * Stays 1.0 until buildLayout reads the display metrics; it converts dp sizes to pixels.
	 */
	float density = 1.0F;
	String url;

	LinearLayout controlBar;
	ImageButton playButton;
	TextView positionView;
	ProgressBar progressBar;
	TextView durationView;
	MediaPlayer player;

	MediaListener callback;
	/**
	 * Mirrors callback != null and is set only in setCallback, so every notification checks this
	 * flag instead of testing the field for null.
	 */
	boolean hasCallback;
	boolean playing;
	/**
	 * Set only in onPrepared, after the player has reported it is ready.
	 */
	boolean prepared = false;
	boolean started;
	int videoWidth; // 视频原始宽度
	int videoHeight; // 视频原始高度

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so the
	 * background ProgressUpdater can change widgets only by sending messages here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				int scale = msg.arg1;
				int onePercent = msg.arg2;
				// The player is null after stop, so messages that arrive after release are
				// ignored.
				if (player != null) {
					int position = player.getCurrentPosition();
					// A zero position leaves the label unchanged.
					if (positionView != null && position > 0) {
						positionView.setText(formatTime(position));
					}

					// The product is scaled by 100 on both sides, e.g. arg1 1, arg2 300 and
					// position 1500 give 1*100*1500/(300*100) = 5.
					progressBar.setProgress(scale * 100 * position / (onePercent * 100));

				}
				break;
			default:
				break;
			}
		}
	};

	public MediaView(Context context) {
		this(context, null);
	}

	public MediaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Passing null turns all notifications off.
	 */
	public final void setCallback(MediaListener callback) {
		this.callback = callback;
		hasCallback = callback != null;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Each call adds a new set of children, so it should run once, before the surface is created,
	 * since the surface callback is registered here.
	 */
	public final void buildLayout() {

		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		surfaceView = new SurfaceView(context);
		addView(surfaceView, lp);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are needed on older Android versions for MediaPlayer to draw into the
		// surface; newer versions set the type automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceView.setOnClickListener(new SurfaceClickListener(this));

		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		messageView = new TextView(context);
		messageView.setText(strings[1]);
		messageView.setVisibility(View.GONE);
		messageView.setPadding(20, 5, 20, 5);
		messageView.setGravity(Gravity.CENTER);
		messageView.setBackgroundColor(Color.argb(80, 255, 255, 255));
		messageView.setTextColor(Color.WHITE);
		addView(messageView, lp);

		// 30dp in pixels, e.g. a density of 2.0 gives a 60-pixel button.
		lp = new LayoutParams((int) (30 * density), (int) (30 * density));
		lp.addRule(ALIGN_PARENT_RIGHT);
		closeButton = new ImageButton(context);
		closeButton.setPadding(10, 15, 15, 10);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		// The icon is read from an asset; the system delete icon is used if the asset cannot be
		// opened or does not decode to a bitmap.
		try {
			InputStream ins = context.getAssets().open(strings[0]);
			Bitmap bmp = BitmapFactory.decodeStream(ins);
			ins.close();
			if (bmp != null)
				closeButton.setImageBitmap(bmp);
			else
				closeButton
						.setImageResource(android.R.drawable.ic_delete);
		} catch (IOException e) {
			closeButton
					.setImageResource(android.R.drawable.ic_delete);
		}
		closeButton.setOnClickListener(new CloseClickListener(this));
		addView(closeButton, lp);

		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		controlBar = new LinearLayout(context);
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setGravity(Gravity.CENTER_VERTICAL);
		controlBar.setBackgroundColor(Color.argb(55, 0, 0, 0));
		addView(controlBar, lp);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(10, 0, 10, 0);
		playButton = new ImageButton(context);
		// Stays disabled until onPrepared, so the user cannot press it before the player is ready.
		playButton.setEnabled(false);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		playButton
				.setImageResource(android.R.drawable.ic_media_play);
		playButton.setPadding(10, 0, 10, 0);
		playButton.setOnClickListener(new PlayClickListener(this));
		controlBar.addView(playButton, param);

		param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		positionView = new TextView(context);
		positionView.setTextColor(Color.WHITE);
		controlBar.addView(positionView, param);

		param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (11 * density));
		param.weight = 1;
		param.setMargins(10, 10, 10, 10);
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setBackgroundColor(Color.TRANSPARENT);
		progressBar.setMinimumHeight(20);
		// A maximum of 100 matches the 0 to 100 percentage that onBufferingUpdate writes as
		// secondary progress.
		progressBar.setMax(100);
		controlBar.addView(progressBar, param);

		param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 10, 0);
		durationView = new TextView(context);
		durationView.setTextColor(Color.WHITE);
		controlBar.addView(durationView, param);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT, TRUE);
		// Visible from the start, it is hidden in onPrepared and toggled by buffering info events.
		loadingBar = new ProgressBar(context);
		addView(loadingBar, lp);
	}

	public final void setHintVisible(boolean visible) {
		if (messageView != null)
			messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		progressBar.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releasing first means the listener never sees a live player.
		stop();
		if (hasCallback)
			callback.onMediaCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		if (hasCallback)
			callback.onMediaFailed();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// The buffering start and end info codes only exist after Froyo, so older devices never
		// toggle the spinner here.
		if (sdkVersion > android.os.Build.VERSION_CODES.FROYO)
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				loadingBar.setVisibility(View.VISIBLE);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				loadingBar.setVisibility(View.GONE);
			}
		// Returning false reports the info event as unhandled, which does not change the player's
		// behavior.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		playButton.setEnabled(true);
		loadingBar.setVisibility(View.GONE);
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		// Sizes the surface buffer to the video's native dimensions.
		surfaceHolder.setFixedSize(videoWidth, videoHeight);

		play();
		int duration = this.player.getDuration();
		durationView.setText(formatTime(duration));

		// A new updater thread starts on every prepare, driven by the duration just read.
		new Thread(new ProgressUpdater(this, duration)).start();
	}

	public final void pause() {
		// Does nothing unless the player exists and is playing, so the flags and icon follow the
		// real state.
		if (player != null && player.isPlaying()) {
			player.pause();
			playing = false;
			if (playButton != null)
				playButton
						.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	public final void play() {
		if (player != null && !player.isPlaying()) {
			player.start();
			playing = true;
			started = true;
			if (playButton != null)
				playButton
						.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	/**
	 * Repeated calls only reset the flags, because the player is nulled after its release.
	 */
	public final void stop() {
		started = false;
		playing = false;
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	private static String formatTime(int millSeconds) {
		// Hours are dropped: 3,725,000 ms leaves 125,000 after the hour modulo, giving minute 2
		// and second 5.
		int minute = millSeconds % (60 * 60 * 1000) / (60 * 1000);
		int second = (millSeconds % (60 * 60 * 1000)) % (60 * 1000) / 1000;
		String time = "";
		// A zero minute or second uses strings[4] instead of the number.
		if (minute == 0) {
			time = strings[4];
		} else if (minute > 0 && minute < 10) {
			time = "" + minute;
		} else {
			time = minute + "";
		}

		time += "";

		if (second == 0) {
			time += strings[4];
		} else if (second > 0 && second < 10) {
			time += "" + second;
		} else {
			time += second;
		}

		return time;
	}

	/**
	 * Sizing is handled in onPrepared, so size changes need no action here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (!TextUtils.isEmpty(url)) {
				// the message is built but not handed to the logger
				new StringBuilder(strings[2]).append(url).toString();
				Logger.log();

				// reset returns an existing player to the idle state, which setDataSource
				// requires.
				if (player == null) {
					player = new MediaPlayer();
				} else {
					player.reset();
				}
				player.setDataSource(url);
				player.setDisplay(surfaceHolder);
				player.setOnCompletionListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnPreparedListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnErrorListener(this);
				player.setOnInfoListener(this);

				// Returns at once; the player later calls onPrepared or onError on this view.
				player.prepareAsync();
				// The pause icon shows while preparing, because onPrepared starts playback
				// automatically.
				playButton
						.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				// Reached when url is null or empty; no player is created.
				new StringBuilder(strings[3]).append(url).toString();
				Logger.log();
				if (hasCallback)
					callback.onMediaFailed();
			}
		} catch (Exception e) {
			// setDataSource and the setters can throw; stop releases any player that was only
			// partly configured.
			Logger.log();
			stop();
			if (hasCallback)
				callback.onMediaFailed();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here keeps the player from drawing into a surface that no longer exists.
		stop();
	}

	// XORs each char with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with the index modulo 5, e.g. index 7 uses the key for remainder 2,
			// which is 47.
			switch (index % 5) {
			case 0:
				key = 36;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 46;
				break;
			default:
				key = 126;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the pooled canonical instance of the result.
		return new String(chars).intern();
	}

	/**
	 * Read once at class load and used to gate the buffering info codes.
	 */
	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Decoded once during class initialization: index 0 names the close-icon asset, 1 is the hint
	 * text, 2 and 3 start the messages built in surfaceCreated, and 4 replaces zero minutes or
	 * seconds in formatTime.
	 */
	private static final String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode("") };

}
