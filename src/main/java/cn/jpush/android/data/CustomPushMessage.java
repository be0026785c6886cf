package cn.jpush.android.data;

import android.text.TextUtils;

import java.util.ArrayList;

// A message the app shows through its own notification builder; with a showUrl it is a rich page
// whose resources (resourceUrls) are stored beside it
public class CustomPushMessage extends PushEntity {
    private static final long serialVersionUID = 1L;

    public String bannerMessage = "";
    public String showUrl;
    public ArrayList<String> resourceUrls;

    @Override
    public boolean isRichMessage() {
        return !TextUtils.isEmpty(showUrl);
    }
}
