package cn.jpush.android.api;

// One page's time on screen: the page name and its duration in seconds
final class SessionRecord {
    final String key;
    final long duration;

    SessionRecord(String key, long duration) {
        this.key = key;
        this.duration = duration;
    }
}
