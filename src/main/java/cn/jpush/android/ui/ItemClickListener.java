/*
 * Opens a push message when its row in the list activity is tapped: marks the entity read, builds
 * an intent for it and starts that intent from the activity.
 */
package cn.jpush.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.util.AppUtil;

import java.util.List;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final ListViewActivity activity;

	final List items;

	ItemClickListener(ListViewActivity activity, List items) {
		this.activity = activity;
		this.items = items;
	}

	public final void onItemClick(AdapterView<?> adapterView, View view,
	        int position, long id) {
		// The tapped position indexes items directly, so items must line up with the adapter's
		// rows and hold only PushEntity objects, or the cast throws.
		PushEntity pushEntity = (PushEntity) items.get(position);
		pushEntity.unread = false;
		Intent intent = AppUtil.buildPushIntent(activity, pushEntity, false);
		activity.startActivity(intent);
	}
}
