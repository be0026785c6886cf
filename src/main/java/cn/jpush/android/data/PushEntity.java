package cn.jpush.android.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

// A pushed message as the notification code, the screens and the receiver read it;
// Serializable because it travels in an Intent
public class PushEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String messageId;
    public String overrideId;
    public String title;
    public String content;
    public String extra;
    public String targetPackage;
    public String cacheKey;
    public boolean loadedFromCache;

    public int displayType;
    public int builderId;
    public int iconType;
    public int flagType;
    public int alertMode;
    public boolean useDefaultAlert;
    public boolean customized;
    public boolean openExternally;
    public boolean unread = true;

    public String iconUrl;
    public String iconPath;
    public String pictureUrl;
    public String picturePath;
    public boolean pictureDownloaded;
    public int fileType = -1;
    public String fileUrl;
    public String filePath;

    public ArrayList<String> actions;

    public boolean isRichMessage() {
        return false;
    }

    // The copy of a message kept earlier under its cacheKey in the app's files dir; null when there is none
    public static PushEntity fromCache(Context context, PushEntity msg) {
        File file = new File(context.getFilesDir(), msg.cacheKey);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (PushEntity) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
