package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// Hands each activity's resume and pause to the page session tracker
final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        PageSessionTracker.getInstance().onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageSessionTracker.getInstance().onActivityPause(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // One instance stands for all, so that registering again replaces the earlier one
    @Override
    public boolean equals(Object other) {
        return other instanceof LifecycleCallbacks;
    }

    @Override
    public int hashCode() {
        return LifecycleCallbacks.class.hashCode();
    }
}
