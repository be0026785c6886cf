package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.data.PushEntity;

/**
 * Lists received messages (the list its intent holds); a tap on one opens it.
 */
public class ListViewActivity extends Activity {
	// the intent extra that holds the messages (an ArrayList of RichPushEntity)
	public static final String EXTRA_MESSAGES = "messages";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<PushEntity> items = (List<PushEntity>) getIntent().getSerializableExtra(EXTRA_MESSAGES);
		if (items == null)
			items = new ArrayList<PushEntity>();
		ListView listView = new ListView(this);
		listView.setAdapter(new NotificationListAdapter(this, 0, items));
		listView.setOnItemClickListener(new ItemClickListener(this, items));
		setContentView(listView);
	}
}
