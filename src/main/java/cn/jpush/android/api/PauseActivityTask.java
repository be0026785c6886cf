package cn.jpush.android.api;

import android.content.Context;

// Runs when an activity pauses: its ended page is saved to the session report as on a flush
final class PauseActivityTask implements Runnable {
    final Context context;
    final PageSessionTracker owner;

    PauseActivityTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        new SaveActivityTask(this.owner, this.context).run();
    }
}
