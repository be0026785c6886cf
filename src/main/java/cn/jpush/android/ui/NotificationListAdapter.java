/*
 * Builds each row of a notification list entirely in code: a framed card with a nine-patch asset
 * background, an icon loaded from the entity's rich-content icon path, two text lines, and a
 * bottom strip of three small asset images. A recycled view is kept only when its tag is the very
 * same entity object; otherwise the whole tree is rebuilt and tagged with the entity. Asset names
 * and one error text come from a static string table that a class-load decoder fills by XOR-ing
 * each character with a five-step repeating mask.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<PushEntity> {

	private Context context = null;

	public NotificationListAdapter(Context context, int layoutId,
	        List<PushEntity> pushes) {
		super(context, Integer.MIN_VALUE, pushes);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PushEntity entity = this.getItem(position);
		// A recycled row that shows another message is built again
		if (null == view || view.getTag() != entity) {
			// All sizes are given in dp and converted to pixels for this context, so a 5 dp
			// padding scales with screen density.
			final int padding = AppUtil.dipToPx(context, 5);
			FrameLayout parentFrame = new FrameLayout(context);

			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(padding, padding, padding, padding);
			layout.setOrientation(LinearLayout.VERTICAL);
			InputStream inputStream = null;
			try {

				// If open fails, the IOException is swallowed and the card has no background; if
				// the stream decodes to null, the RuntimeException carrying strings[2] escapes
				// getView.
				inputStream = context.getResources().getAssets()
				        .open(strings[0]);
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				if (bmp == null) {
					throw new RuntimeException(strings[2]);
				}
				NinePatch np = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
				NinePatchDrawable bgNinePatchDrawable = new NinePatchDrawable(
				        context.getResources(), np);
				parentFrame.setBackgroundDrawable(bgNinePatchDrawable);

			} catch (IOException e) {

			} finally {
				// The stream is closed on every path, and an error while closing is ignored.
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
			}
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
			        LayoutParams.WRAP_CONTENT);

			LinearLayout topLayout = new LinearLayout(context);
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(topLayout, layoutParams);

			ImageView icon = new ImageView(context);
			icon.setBackgroundColor(Color.GREEN);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Every list entity must be a RichPushEntity or this cast throws; when the file cannot
			// be decoded, decodeFile gives null and the icon shows only its green background.
			Bitmap bitmap = BitmapFactory.decodeFile(((RichPushEntity) entity).richContent.iconPath);
			if (null != bitmap) {
				icon.setImageBitmap(bitmap);
			}
			// The icon is a fixed 45 dp square, with the image centre-cropped into it.
			int iconLength = AppUtil.dipToPx(context, 45);
			topLayout.addView(icon, new LayoutParams(iconLength, iconLength));

			LinearLayout titleDateLayout = new LinearLayout(context);
			titleDateLayout.setOrientation(LinearLayout.VERTICAL);

			TextView title = new TextView(context);
			title.setTextSize(22.0f);
			title.setSingleLine();
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setText(entity.messageId);
			titleDateLayout.addView(title);

			TextView createDate = new TextView(context);
			createDate.setSingleLine();
			createDate.setEllipsize(TextUtils.TruncateAt.END);
			createDate.setText(entity.messageId);
			titleDateLayout.addView(createDate);

			// The title and date column is centred vertically beside the icon, with 5 dp on each
			// side.
			LayoutParams linearLayoutParams = new LayoutParams(
			        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			linearLayoutParams.leftMargin = AppUtil.dipToPx(context, 5);
			linearLayoutParams.rightMargin = AppUtil.dipToPx(context, 5);
			topLayout.addView(titleDateLayout, linearLayoutParams);

			RelativeLayout bottomLayout = new RelativeLayout(context);

			// Each of the three points below is an 18 dp square.
			int pointLength = AppUtil.dipToPx(context, 18);
			LayoutParams pointLayoutParams = new LayoutParams(pointLength,
			        pointLength);

			LinearLayout pointLayout = new LinearLayout(context);
			pointLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Each point opens its own stream from asset strings[1]; on an IOException an error is
			// logged and that point is added with no image.
			for (int i = 0; i < 3; i++) {
				ImageView point = new ImageView(context);
				try {
					InputStream pointInputStream = context.getAssets().open(
					        strings[1]);
					Bitmap pointBitmap = BitmapFactory.decodeStream(pointInputStream);
					point.setImageBitmap(pointBitmap);
					pointInputStream.close();
				} catch (IOException e) {
					NotificationListAdapter.class.getSimpleName();
					e.getMessage();
					Logger.error();
				}
				pointLayout.addView(point, pointLayoutParams);
			}
			// The points are pinned to the left edge of the bottom strip and the system text to
			// the right, both centred vertically.
			RelativeLayout.LayoutParams pointRLayoutParams = new RelativeLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pointRLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			pointRLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			bottomLayout.addView(pointLayout, pointRLayoutParams);

			TextView system = new TextView(context);
			RelativeLayout.LayoutParams systemLayoutParams = new RelativeLayout.LayoutParams(
			        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			systemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			systemLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			bottomLayout.addView(system, systemLayoutParams);

			LayoutParams paramsBottom = new LayoutParams(
			        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			paramsBottom.topMargin = AppUtil.dipToPx(context, 5);
			layout.addView(bottomLayout, paramsBottom);

			// The same 2 dp margin is copied from topMargin to the other three sides, so the card
			// sits inset inside its frame.
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
			        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			frameLayoutParams.gravity = Gravity.CENTER;
			frameLayoutParams.topMargin = AppUtil.dipToPx(context, 2);
			frameLayoutParams.leftMargin = frameLayoutParams.topMargin;
			frameLayoutParams.bottomMargin = frameLayoutParams.topMargin;
			frameLayoutParams.rightMargin = frameLayoutParams.topMargin;
			parentFrame.addView(layout, frameLayoutParams);
			// The tag ties this row to its entity, so the identity check at the top reuses it when
			// the same entity is shown again.
			parentFrame.setTag(entity);
			view = parentFrame;

		}
		return view;
	}

	/**
	 * Filled once by the static initializer below: entry 0 names the background asset, entry 1 the
	 * point asset and entry 2 the decode error text.
	 */
	private static final String[] strings;

	// The strings are kept XOR-encoded and decoded when the class loads.
	static {
		String t[] = new String[3];
		t[0] = decode("");
		t[1] = decode("");
		t[2] = decode("");
		strings = t;
	}

	/**
	 * XORs each character with a mask picked by its index mod 5, cycling 40, 21, 36, 40, 77; for
	 * example index 6 gives 6 % 5 = 1, so mask 21. Because XOR undoes itself, applying decode
	 * twice returns the input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 40;
					break;
				case 1:
					mask = 21;
					break;
				case 2:
					mask = 36;
					break;
				case 3:
					mask = 40;
					break;
				default:
					mask = 77;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning makes each decoded value share one String instance with any equal interned
		// string.
		return new String(chars).intern();
	}
}
