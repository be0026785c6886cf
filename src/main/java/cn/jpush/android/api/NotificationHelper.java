/*
 * Builds, posts and cancels Android status-bar notifications for pushed messages. A message enters
 * through dispatchNotification, which moves the work off the push service thread;
 * handleNotification then swaps in a cached copy, downloads an attached file (broadcasting it
 * instead of showing anything) or a big picture, and hands the message to showNotification.
 * showNotification takes one of two paths. The customized path uses a builder object, broadcasts
 * the message extras and records the posted ids in a shared queue capped by a stored preference.
 * The standard path uses buildNotification, optionally fetching a large icon before posting. Ids
 * are derived from the message id or override id by toNotificationId, so the cancel methods can
 * recompute them without stored state.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushConstants;
import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.FileHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.NetworkUtil;
import cn.jpush.android.util.PreferenceUtil;
import cn.jpush.android.util.StorageDirs;
import cn.jpush.android.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.Adler32;

public final class NotificationHelper
{
    /**
     * Read only by fixed index throughout the class, so the position of each entry in the masked
     * array below is part of the contract; reordering entries silently changes every lookup.
     */
    private static final String[] strings;

    // The string table is stored masked and unmasked once when the class loads
    static
    {
        // The highest index read anywhere is 40, so this array must keep at least 41 entries (21
        // on the first row plus 20 on the second).
        String[] masked = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

        strings = new String[masked.length];

        for (int i = 0; i < masked.length; i++)
        {
            strings[i] = unmask(masked[i]);
        }
    }

    /**
     * Ids posted on the customized path, oldest at the head, so a poll always removes the earliest
     * post. A concurrent queue is used because posts can arrive on threads started by
     * dispatchNotification while a cancel method drains the queue from another thread.
     */
    private static Queue<Integer/*id*/> pendingIds = new ConcurrentLinkedQueue<Integer>();

    /**
     * Each character is XORed with one of five keys picked by its position modulo 5; for example,
     * position 7 gives 7 % 5 = 2 and key 30. Since XOR with the same key is its own inverse,
     * applying this twice returns the input.
     */
    private static String unmask(String value)
    {
        char[] chars = value.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            switch (i % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 119;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning returns the pooled instance, so equal table entries share one String object.
        return new String(chars).intern();
    }

    
    /**
     * Polls until the queue is empty, so every recorded id is cancelled once and the queue is left
     * empty. Ids posted on the standard path, or with displayType 1, were never queued and stay
     * visible.
     */
    public static void cancelAll(Context context)
    {
        Integer id;

        while ((id = pendingIds.poll()) != null)
        {
            cancelNotification(context, id);
        }
    }

    /**
     * Trims the queue from the oldest end until at most limit ids remain; for example, 7 queued
     * with limit 5 gives count 2, so the two oldest are cancelled. A limit at or above the size
     * does nothing.
     */
    public static void cancelOverflow(Context context, int limit)
    {
        final int count = pendingIds.size() - limit;

        if (count <= 0)
        {
            return;
        }

        for (int i = 0; i < count; i++)
        {
            // The size was sampled before the loop, so another thread may empty the queue first; a
            // null poll is then skipped rather than unboxed.
            Integer id = pendingIds.poll();

            if (id != null)
            {
                cancelNotification(context, id);
            }
        }
    }
    
    public static void cancelNotification(Context context, int id)
    {
        (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[32])).append(id).toString();
        Logger.verbose();

        // A null context falls back to the shared application context, so callers without a
        // context of their own can still cancel.
        if (context == null)
        {
            context = PushConstants.applicationContext;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(cn.jpush.android.api.NotificationHelper.strings[0]);

        notificationManager.cancel(id);
    }

    /**
     * Recomputes the id the same way showNotification does; passing subId 0 matches the
     * notification it posted, because showNotification always uses mode 0.
     */
    public static void cancelNotificationForMessage(Context context, PushEntity msg, int subId)
    {
        (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[1])).append(msg.messageId).toString();
        Logger.verbose();

        if (context == null)
        {
            context = PushConstants.applicationContext;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(cn.jpush.android.api.NotificationHelper.strings[0]);

        notificationManager.cancel(getNotificationId(msg, subId));
    }

    /**
     * Cancels both mode 0 and mode 1 ids derived from the key. The key is hashed directly, so
     * unlike getNotificationId no override id is consulted.
     */
    public static void cancelByKey(Context context, String key)
    {
        (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[21])).append(key).toString();
        Logger.verbose();

        if (context == null)
        {
            context = PushConstants.applicationContext;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(cn.jpush.android.api.NotificationHelper.strings[0]);

        notificationManager.cancel(toNotificationId(key, 0));
        notificationManager.cancel(toNotificationId(key, 1));
    }
    
    /**
     * Returns null only when a picture path is set but the custom view cannot be built; callers
     * treat null as "post nothing". requestCode keys the PendingIntent, and broadcast selects
     * getBroadcast over getActivity.
     */
    public static Notification buildNotification(Context context, int requestCode, Intent contentIntent, PushEntity msg, boolean useAppIcon, boolean broadcast)
    {
        // -1 marks "no app icon found"; only a negative value falls back to the icon chosen by
        // msg.iconType.
        int icon = -1;

        if (useAppIcon)
        {
            Logger.verbose();

            try
            {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
                icon = packageInfo.applicationInfo.icon;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                Logger.warnException();
            }

        }

        if (icon < 0)
        {
            icon = getIconResId(msg.iconType);
        }

        Notification notification = new Notification();

        notification.when = System.currentTimeMillis();
        notification.icon = icon;
        notification.tickerText = msg.content;
        notification.flags = toNotificationFlags(msg.flagType);

        // An alertMode outside 0 to 3 keeps this lights-only value; for example, 2 gives vibrate
        // only, and 0 gives all defaults.
        int defaults = Notification.DEFAULT_LIGHTS;

        switch (msg.alertMode)
        {
            case 0:
                defaults = Notification.DEFAULT_ALL;
                break;
            case 1:
                defaults = Notification.DEFAULT_SOUND;
                break;
            case 2:
                defaults = Notification.DEFAULT_VIBRATE;
                break;
            case 3:
                defaults = Notification.DEFAULT_LIGHTS;
                break;
        }

        notification.defaults = defaults;

        // useDefaultAlert overrides whatever alertMode chose with sound plus vibrate, and a silent
        // period clears every default, so the notification arrives without sound, vibration or
        // lights.
        if (msg.useDefaultAlert)
        {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            if (AppUtil.isInSilentPeriod(context))
            {
                notification.defaults = 0;
            }
        }
    
        PendingIntent pendingIntent;
        if (broadcast)
        {
            // With FLAG_UPDATE_CURRENT, a later post using the same request code and an equal
            // intent replaces the extras of the existing PendingIntent instead of creating a
            // second one; showNotification passes the notification id as the request code.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Without a downloaded picture, the standard layout is used; otherwise the picture goes
        // into a custom RemoteViews whose layout and image view ids are resolved by reflection on
        // the app's R class.
        if (StringUtil.isEmpty(msg.picturePath))
        {
            notification.setLatestEventInfo(context, msg.title, msg.content, pendingIntent);
        }
        else
        {
            RemoteViews contentView = null;
            try
            {
                Bitmap bitmap = BitmapFactory.decodeFile(msg.picturePath);
                if (bitmap != null)
                {
                    HashMap<String, Integer> imageIds = getResourceIds(cn.jpush.android.api.NotificationHelper.strings[30], 
                            new String[] {cn.jpush.android.api.NotificationHelper.strings[31]});
                    Integer imageId = imageIds.get(cn.jpush.android.api.NotificationHelper.strings[31]);

                    HashMap<String, Integer> layoutIds = getResourceIds(cn.jpush.android.api.NotificationHelper.strings[29], 
                            new String[] { cn.jpush.android.api.NotificationHelper.strings[28]  });
                    Integer layoutId = layoutIds.get(cn.jpush.android.api.NotificationHelper.strings[28]);
                    
                    // getResourceIds returns an empty or partial map when a lookup fails, so
                    // either id can be null here; both must be present and positive, or no
                    // notification is built.
                    if (imageId != null && layoutId != null && imageId > 0 && layoutId > 0){
                        contentView = new RemoteViews(context.getPackageName(), layoutId);
                        contentView.setImageViewBitmap(imageId, bitmap);
                        notification.contentView = contentView;
                        notification.contentIntent = pendingIntent;
                    } else {
                        Logger.warn();
                        return null;
                    }

                    
                } else {
                    Logger.warn();
                    return null;
                }
            }
            catch (Exception ex)
            {
                Logger.errorException();
                return null;
            }
        }

        return notification;
    }

    /**
     * On the push service thread, the work runs on a new thread because handleNotification may
     * block on network downloads with retries; on any other thread it runs inline.
     */
    public static void dispatchNotification(Context context, PushEntity msg)
    {
        if (Thread.currentThread().getId() == PushService.serviceThreadId)
        {
            Logger.info();
            new Thread(new ShowNotificationTask(context, msg)).start();
        }
        else
        {
            handleNotification(context, msg);
        }
    }

    /**
     * The message is dropped without any notification if the cache lookup misses, the file
     * download fails or the picture download fails.
     */
    public static void handleNotification(Context context, PushEntity msg)
    {
        //查找是否下载过
        PushEntity cached_msg = msg;

        // Only messages with a cache key that were not already loaded from cache are looked up.
        // Marking the cached copy as loaded prevents a second lookup if it passes through here
        // again.
        if (!StringUtil.isEmpty(msg.cacheKey) && !msg.loadedFromCache)
        {
            PushEntity fromCache = PushEntity.fromCache(context, msg);

            if (null == fromCache)
            {
                Logger.error();
                cached_msg = null;
            }
            else
            {
                fromCache.loadedFromCache = true;
                msg = fromCache;
            }
        }
        
        if (null == cached_msg){
            return;}
        

        // A non-negative fileType marks a file message: once the file is saved, the message goes
        // out as a broadcast extra and no notification is shown.
        if (msg.fileType >= 0)
        {
            if (null == downloadFile(context, msg))
            {
                return;
            }

            Intent intent = new Intent();

            intent.setAction(cn.jpush.android.api.NotificationHelper.strings[33]);
            intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[9], msg);
            context.sendBroadcast(intent);
            return;
        }

        // A failed picture download suppresses the notification entirely instead of falling back
        // to a text-only one.
        if (null == downloadBigPicture(context, msg)){
            return;
        }

        showNotification(context, msg, false, false);
    }

    /**
     * Returns the message unchanged when there is no picture URL or it was already fetched.
     * Otherwise it returns the same message with picturePath set and pictureDownloaded true, so a
     * repeat call skips the network; any failure returns null.
     */
    private static PushEntity downloadBigPicture(Context context, PushEntity msg)
    {
        if (StringUtil.isEmpty(msg.pictureUrl) || msg.pictureDownloaded)
        {
            return msg;
        }

        Logger.info();

        byte[] data = NetworkUtil.getBytesWithRetry(msg.pictureUrl, 5, 5000L, 4);

        if (data != null)
        {
            try
            {
                int lastSlash = msg.pictureUrl.lastIndexOf("");
                String filename = msg.pictureUrl.substring(lastSlash + 1);
                // Files go into a per-message subdirectory. isInsideDir rejects a file name that
                // would resolve outside it, for example one containing ".." segments.
                String dir = StorageDirs.getFilesSubDir(context, msg.messageId);
                String path = dir + filename;

                if (!isInsideDir(dir, path))
                {
                    Logger.error();
                    return null;
                }

                if (FileHelper.writeBytesFile(path, data, context))
                {
                    msg.picturePath = path;
                    msg.pictureDownloaded = true;

                    (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[20])).append(path).toString();
                    Logger.debug();

                    return msg;
                }
                else
                {
                    Logger.error();
                    return null;
                }
            }
            catch (Exception ex)
            {
                Logger.warnException();
                return null;
            }
        }
        else
        {
            (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[19])).append(msg.pictureUrl).toString();
            Logger.warn();
            return null;
        }
    }

    /**
     * Mirrors downloadBigPicture for attached files, but sets no downloaded flag, so each call
     * with a non-empty fileUrl fetches the file again. Null means the download or the write
     * failed.
     */
    private static PushEntity downloadFile(Context context, PushEntity msg)
    {
        if (StringUtil.isEmpty(msg.fileUrl))
        {
            return msg;
        }

        Logger.info();

        byte[] data = NetworkUtil.getBytesWithRetry(msg.fileUrl, 5, 5000L, 4);
        if (data != null)
        {
            try
            {
                int lastSlash = msg.fileUrl.lastIndexOf("");
                String filename = msg.fileUrl.substring(lastSlash + 1);
                String dir = StorageDirs.getFilesSubDir(context, msg.messageId);
                String path = dir + filename;

                if (!isInsideDir(dir, path))
                {
                    Logger.error();
                    return null;
                }

                if (FileHelper.writeBytesFile(path, data, context))
                {
                    msg.filePath = path;

                    (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[20])).append(path).toString();
                    Logger.debug();

                    return msg;
                }
                else
                {
                    Logger.error();
                }
            }
            catch (Exception ex)
            {
                Logger.warnException();
            }
        }
        else
        {
            (new StringBuilder(cn.jpush.android.api.NotificationHelper.strings[22])).append(msg.filePath).toString();
            Logger.warn();
        }

        return null;
    }

    /**
     * The customized path runs only when useDefaultAlert and customized are both set, and only for
     * CustomPushMessage; any other type on that path returns without posting. Every other message
     * goes through buildNotification.
     */
    public static void showNotification(Context context, PushEntity msg, boolean useAppIcon, boolean newTask)
    {
        Logger.debug();

        // Mode 0 here is what cancelNotificationForMessage must be given to cancel this
        // notification.
        int id = getNotificationId(msg, 0);
        Notification notification;

        if (msg.useDefaultAlert && msg.customized)
        {
            int oldestId;

            //获取与通知（Notification）相关的服务接口
            NotificationManager manager = (NotificationManager) context.getSystemService(cn.jpush.android.api.NotificationHelper.strings[0]);

            //判断Message.Notification类型，此处为自定义类型
            if (msg instanceof CustomPushMessage)
            {
                String customMsg = msg.content;
                String noticeTitle = msg.title;
                String extra = msg.extra;
                // The category is the target package or this app's package. It is used both as the
                // intent category and as the prefix of the permission required to receive the
                // broadcast in sendNotificationBroadcast.
                String category = StringUtil.isEmpty(msg.targetPackage) ? context.getPackageName() : msg.targetPackage;

                //从消息实体中构建键值数据用于转发到方法
                Map<String, String> extras = new HashMap<String, String>();
                extras.put(cn.jpush.android.api.NotificationHelper.strings[12], msg.messageId);
                extras.put(cn.jpush.android.api.NotificationHelper.strings[18], msg.messageId);
                extras.put(cn.jpush.android.api.NotificationHelper.strings[6], customMsg);
                
                if (!TextUtils.isEmpty(noticeTitle))
                {
                    extras.put(cn.jpush.android.api.NotificationHelper.strings[5], noticeTitle);
                }

                if (!StringUtil.isEmpty(extra))
                {
                    extras.put(cn.jpush.android.api.NotificationHelper.strings[8], extra);
                }
                
                if (!StringUtil.isEmpty(extra))
                {
                    extras.put(cn.jpush.android.api.NotificationHelper.strings[8], extra);
                }

                // With empty content, only the broadcast is sent. Id 0 means putExtrasFromMap adds
                // no id extra, and no notification is posted or recorded.
                if (StringUtil.isEmpty(customMsg))
                {
                    sendNotificationBroadcast(context, extras, 0, "", category, msg);
                    return;
                }

                PushNotificationBuilder builder = JPushInterface.getNotificationBuilder(msg.builderId);
                // getBuilderId formats an int, so the value is never empty and the builder id
                // extra is always attached further on.
                String builderId = builder.getBuilderId();

                //构建自定义通知，直接构建出通知实体
                notification = builder.buildNotification(customMsg, extras);

                //消息不合法，中止后续流程
                if ((null == notification) || (StringUtil.isEmpty(customMsg)))
                {
                    Logger.info(cn.jpush.android.api.NotificationHelper.strings[3], cn.jpush.android.api.NotificationHelper.strings[14]);
                    return;
                }

                //构造打开通知后的意图
                PendingIntent contentIntent;

                //点击通知响应模式
                if (!msg.isRichMessage())
                {
                    Intent intent;

                    // The explicit intent to PushReceiver gets an action with a random UUID
                    // suffix. PendingIntents are matched by action, so each post gets its own
                    // PendingIntent even though the request code is always 0.
                    if (AppUtil.isReceiverRegistered(context, PushReceiver.class.getCanonicalName()))
                    {
                        intent = new Intent(cn.jpush.android.api.NotificationHelper.strings[7] + UUID.randomUUID().toString());
                        intent.setClass(context, PushReceiver.class);
                        intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[10], msg.displayType + "");
                    }
                    else
                    {
                        Logger.info();

                        intent = new Intent(cn.jpush.android.api.NotificationHelper.strings[16]);
                        intent.addCategory(category);
                    }

                    putExtrasFromMap(intent, extras, id);
                    intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[6], customMsg);
                    intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[15], category);

                    if (!StringUtil.isEmpty(builderId))
                    {
                        intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[11], builderId);
                    }

                    // FLAG_ONE_SHOT lets this click broadcast fire once; after that the
                    // PendingIntent is cancelled.
                    contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                }
                else
                {
                    Intent intent = AppUtil.createOpenIntent(context, msg, false);

                    // Rich messages open an activity instead. The notification id is the request
                    // code, and FLAG_UPDATE_CURRENT refreshes the extras when the same id is
                    // posted again.
                    contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                //把响应意图设置给Notification
                notification.contentIntent = contentIntent;

                // isCustomBuilder always returns false here, so this block always runs.
                // displayType 1 rewrites the message's own flagType to 1, which maps to
                // FLAG_AUTO_CANCEL.
                if (!JPushInterface.isCustomBuilder(msg.builderId))
                {
                    if (1 == msg.displayType)
                    {
                        msg.flagType = 1;
                    }

                    notification.flags = toNotificationFlags(msg.flagType);

                    // The default builder never sets defaults, so they start at 0 and become sound
                    // plus vibrate, unless the silent-period check below clears them again.
                    if (0 == notification.defaults)
                    {
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    }
                }

                if (AppUtil.isInSilentPeriod(context))
                {
                    notification.defaults = 0;
                }

                //发出通知
                manager.notify(id, notification);

                //做一个推过的通知的记录,移除溢出记录
                if (!pendingIds.contains(id))
                {
                    // displayType 1 ids are never queued, so cancelAll and cancelOverflow leave
                    // them alone. The contains check stops a reposted id from being queued twice.
                    if (1 != msg.displayType)
                    {
                        pendingIds.offer(id);
                    }
                }

                // The cap comes from a stored preference and defaults to Integer.MAX_VALUE, which
                // means no cap. Each post evicts at most one id; for example, with a cap of 3 and
                // a fourth id queued, the oldest is polled and cancelled.
                if (pendingIds.size() > PreferenceUtil.getInt(context, cn.jpush.android.api.NotificationHelper.strings[4], Integer.MAX_VALUE))
                {

                    try
                    {
                        // If another thread emptied the queue, poll returns null and unboxing it
                        // throws; the catch below absorbs that. An id of 0 is dequeued but not
                        // cancelled.
                        oldestId = pendingIds.poll().intValue();
                        if (0 != oldestId)
                        {
                            manager.cancel(oldestId);
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.error();
                    }
                }

                if (1 != msg.displayType)
                {
                    // The same status code is reported on the standard path when a notification is
                    // posted; here displayType 1 messages skip the report.
                    ServiceInterface.reportMessageStatus(msg.messageId, 1018, context);
                }

                // This broadcast carries the real id, so receivers get the id extra, unlike the
                // empty-content broadcast above.
                sendNotificationBroadcast(context, extras, id, builderId, category, msg);
            }

            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(cn.jpush.android.api.NotificationHelper.strings[0]);

        // Messages with actions route the click to a broadcast carrying the whole message, so a
        // receiver can handle the action; others open an activity directly.
        if ((null != msg.actions) && (msg.actions.size() > 0))
        {
            Intent intent = new Intent();

            intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[9], msg);
            intent.setAction(cn.jpush.android.api.NotificationHelper.strings[13]);
            intent.addCategory(cn.jpush.android.api.NotificationHelper.strings[17]);
            notification = buildNotification(context, id, intent, msg, useAppIcon, true);
        }
        else
        {
            Intent intent = AppUtil.createOpenIntent(context, msg, newTask);

            notification = buildNotification(context, id, intent, msg, useAppIcon, false);
        }

        if ((msg instanceof CustomPushMessage))
        {
            ((CustomPushMessage)msg).bannerMessage.length();
        }

        // Null means the picture or custom layout failed in buildNotification. Nothing is posted
        // and no status is reported.
        if (notification == null)
        {
            Logger.warn();

            return;
        }

        if ((!useAppIcon) && (!TextUtils.isEmpty(msg.iconUrl)))
        {
            // The icon is fetched first; the callback posts the notification afterwards
            NotificationHandler handler = new NotificationHandler(context.getMainLooper(), notification, manager);
            // The file name comes from a constant, so every icon download targets the same file
            // under the app's files directory.
            String filePath = context.getFilesDir().getAbsolutePath() + cn.jpush.android.api.NotificationHelper.strings[2];

            NetworkUtil.requestAsync(msg.iconUrl, filePath, new DownloadCallback(handler, id, msg));
        }
        else
        {
            // The status is reported before posting here; on the icon path, DownloadCallback
            // reports it just before the handler posts.
            ServiceInterface.reportMessageStatus(msg.messageId, 1018, context);
            manager.notify(id, notification);
        }
    }

    /**
     * Both paths are canonicalized, which resolves "." and ".." segments and symbolic links,
     * before the prefix test. Appending a separator to the base makes "/data/msg" reject
     * "/data/msg2/x". An IOException reaches the callers' catch blocks, which then return null.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException
    {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();

        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * A non-empty overrideId replaces the message id, so messages sharing an override id map to
     * the same notification id and replace each other.
     */
    public static int getNotificationId(PushEntity msg, int mode)
    {
        String msgKey = msg.messageId;
        
        if (!StringUtil.isEmpty(msg.overrideId))
        {
            msgKey = msg.overrideId;
        }

        return toNotificationId(msgKey, mode);
    }

    /**
     * The broadcast requires the permission formed from category plus a fixed suffix, so only
     * receivers holding it get the message extras.
     */
    private static void sendNotificationBroadcast(Context context, Map<String, String> extras, int id, String builderId, 
    		String category, PushEntity msg){

        Logger.debug(cn.jpush.android.api.NotificationHelper.strings[3], cn.jpush.android.api.NotificationHelper.strings[36]);

        Intent intent = new Intent(cn.jpush.android.api.NotificationHelper.strings[38]);
        putExtrasFromMap(intent, extras, id);

        if (!StringUtil.isEmpty(builderId))
        {
            intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[11], builderId);
        }

        if ((msg.isRichMessage()) && ((msg instanceof CustomPushMessage)))
        {
            CustomPushMessage custom = (CustomPushMessage)msg;

            // The prefix is stripped from the message's own showUrl, which changes the message for
            // any later use.
            if (custom.showUrl.startsWith(cn.jpush.android.api.NotificationHelper.strings[37]))
            {
                custom.showUrl = 
                	custom.showUrl.replaceFirst(cn.jpush.android.api.NotificationHelper.strings[37], "");
            }

            intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[35], custom.showUrl);

            if ((null != custom.resourceUrls) && (custom.resourceUrls.size() > 0))
            {
                StringBuilder fileUris = new StringBuilder();

                // Each resource entry starting with the prefix is reduced to its bare file name,
                // and every entry is prefixed with the message's package subdirectory before being
                // joined, in order, into one extra.
                String dir = StorageDirs.getPackageSubDir(context, msg.messageId);

                for (String fileUri : custom.resourceUrls)
                {
                    if (fileUri.startsWith(cn.jpush.android.api.NotificationHelper.strings[40]))
                    {
                        fileUri = FileHelper.getFileName(fileUri);
                    }

                    if (StringUtil.isEmpty(fileUris.toString()))
                    {
                        fileUris.append(dir).append(fileUri);
                    }
                    else
                    {
                        fileUris.append("").append(dir).append(fileUri);
                    }

                }

                intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[34], fileUris.toString());
            }

        }

        intent.addCategory(category);
        context.sendBroadcast(intent, category + cn.jpush.android.api.NotificationHelper.strings[39]);
    }

    /**
     * Id 0 means "no notification". toNotificationId returns 0 for an empty key, so the id extra
     * is left out rather than sent as 0.
     */
    private static void putExtrasFromMap(Intent intent, Map<String, String> map, int id){
        Set<String> keys = map.keySet();

        for (String key : keys)
        {
            intent.putExtra(key, map.get(key));
        }

        if (0 != id)
        {
            intent.putExtra(cn.jpush.android.api.NotificationHelper.strings[27], id);
        }
    }

    private static int toNotificationId(String str, int mode)
    {        
        // An empty key gives id 0; in the cancel methods this then cancels id 0.
        if (TextUtils.isEmpty(str)){
            Logger.verbose();
            return 0;
        }

        int notificationId = 0;
        
        //若存入为数字，直接返回数字做为ID
        try {
            // A numeric key becomes the id as is, so the mode offset is not applied and a negative
            // number stays negative; "12345" gives 12345 for both mode 0 and mode 1.
            notificationId = Integer.valueOf(str);
            return notificationId;
        } catch (Exception e){
            Logger.error();
        }
        
        // Otherwise derive a non-negative id from the Adler-32 checksum
        Adler32 adler32 = new Adler32();

        // getBytes uses the platform default charset, so the id depends on that encoding for
        // non-ASCII keys.
        adler32.update(str.getBytes());

        int checkSum = (int)adler32.getValue();

        notificationId = checkSum < 0 ? Math.abs(checkSum) : checkSum;

        // Worked example: for the key "a", Adler-32 gives a = 1 + 97 = 98 and b = 98, so the value
        // is 98 * 65536 + 98 = 6422626. Mode 0 keeps 6422626, and mode 1 adds 13889152 to give
        // 20311778, so the two modes of one key get different ids.
        notificationId += 13889152 * mode;

        // A large checksum plus the offset can overflow int into a negative value; taking the
        // absolute value brings the result back to non-negative.
        notificationId = notificationId < 0 ? Math.abs(notificationId) : notificationId;

        return notificationId;
    }

    /**
     * Type -1 looks up the app's own drawable by reflection and falls back to a star icon. Types 0
     * to 3 map to fixed system drawables, and any other value keeps the share icon set at the
     * start.
     */
    public static int getIconResId(int iconType){
        int resId = android.R.drawable.ic_menu_share;

        switch (iconType){
            case -1:
            {
                HashMap<String, Integer> resIds = getResourceIds(cn.jpush.android.api.NotificationHelper.strings[25], 
                        new String[] { cn.jpush.android.api.NotificationHelper.strings[26] });

                int iconId = 0;
                try{
                    // A missing entry makes the map return null; unboxing it throws, which the
                    // catch absorbs, leaving iconId at 0 and selecting the fallback.
                    iconId = resIds.get(cn.jpush.android.api.NotificationHelper.strings[26]);
                }catch (Exception ex){
                    Logger.error();
                }

                if (iconId > 0){
                    resId = iconId;
                }else{
                    resId = android.R.drawable.star_big_on;
                }
                break;
            }
            case 0:{
                resId = android.R.drawable.sym_action_email;
                break;
            }
            case 1:{
                resId = android.R.drawable.ic_menu_share;
                break;
            }
            case 2:{
                resId = android.R.drawable.star_big_on;
                break;
            }
            case 3:{
                resId = android.R.drawable.ic_menu_gallery;
                break;
            }
        }

        return resId;
    }

    // Looks up the given fields in the app's own R class through reflection
    public static HashMap<String, Integer> getResourceIds(String resourceType, String[] fieldNames){
        // Empty input fails fast with an exception instead of returning an empty map, unlike a
        // failed lookup.
        if (StringUtil.isEmpty(resourceType)){
            throw new NullPointerException(cn.jpush.android.api.NotificationHelper.strings[23]);
        }

        if ((null == fieldNames) || 
            (fieldNames.length == 0)){
            throw new NullPointerException(cn.jpush.android.api.NotificationHelper.strings[23]);
        }

        HashMap<String, Integer> ids = new HashMap<String, Integer>();

        try{
            // The R class name is built from the shared application context's package name, so
            // that context must be set before this is called.
            String rClassName = PushConstants.applicationContext.getPackageName() + cn.jpush.android.api.NotificationHelper.strings[24];

            Class clazz = Class.forName(rClassName);
            Class[] rClasses = clazz.getDeclaredClasses();

            for (Class innerClass : rClasses){
                // Matches the first nested R class whose name contains resourceType; a substring
                // test is used, not equality.
                if (innerClass.getName().contains(resourceType)){
                    for (String name : fieldNames){
                        Field field = innerClass.getDeclaredField(name);
                        // The fields are static, so the argument passed to getInt is ignored and
                        // the static value is read.
                        ids.put(name, field.getInt(name));
                    }
                    // Returns after the first matching class. A missing field throws, is caught
                    // below, and leaves only the names read before it in the map.
                    return ids;
                }
            }
        }catch (Exception ex){
            Logger.errorException();
        }

        return ids;
    }

    @SuppressWarnings("deprecation")
    private static int toNotificationFlags(int flagType){
        // Each flag type maps to exactly one flag, never a combination; for example, 2 gives
        // FLAG_NO_CLEAR alone, and an unknown type gives lights only.
        int resultFlags = Notification.FLAG_SHOW_LIGHTS;
        switch (flagType){
            case 0:{
                resultFlags = Notification.FLAG_SHOW_LIGHTS;
                break;
            }
            case 1:{
                resultFlags = Notification.FLAG_AUTO_CANCEL;
                break;
            }
            case 2:{
                resultFlags = Notification.FLAG_NO_CLEAR;
                break;
            }
        }
        return resultFlags;
    }

    // Shows a message off the service thread (see dispatchNotification)
    static final class ShowNotificationTask implements Runnable
    {
        /**
         * Holds the same context and message that dispatchNotification received, for use on the
         * new thread.
         */
        private final Context context;
        private final PushEntity msg;

        ShowNotificationTask(Context context, PushEntity msg)
        {
            this.context = context;
            this.msg = msg;
        }

        @Override
        public void run()
        {
            handleNotification(context, msg);
        }
    }

    // Posts the notification on the main looper once its icon is fetched (the icon as obj, the id as arg1)
    static final class NotificationHandler extends Handler
    {
        /**
         * The notification is prepared in full before the icon arrives; only its large icon is
         * filled in when the message is handled.
         */
        private final Notification notification;
        private final NotificationManager manager;

        NotificationHandler(Looper looper, Notification notification, NotificationManager manager)
        {
            super(looper);
            this.notification = notification;
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message message)
        {
            // A failed download sends a null icon, so the notification is posted without a large
            // icon.
            if (message.obj != null)
            {
                notification.largeIcon = (Bitmap) message.obj;
            }
            // arg1 carries the notification id computed in showNotification.
            manager.notify(message.arg1, notification);
        }
    }

    // Receives the downloaded icon of a message and hands it to the NotificationHandler; without the icon the notification is still posted
    static final class DownloadCallback implements cn.jpush.android.util.DownloadCallback
    {
        private final Handler handler;
        private final int id;
        private final PushEntity msg;

        DownloadCallback(Handler handler, int id, PushEntity msg)
        {
            this.handler = handler;
            this.id = id;
            this.msg = msg;
        }

        @Override
        public void onResult(boolean isSuccess, String localPath)
        {
            Bitmap icon = null;

            if (isSuccess)
            {
                // The local icon path is recorded on the message only when the download succeeded.
                msg.iconPath = localPath;
                icon = BitmapFactory.decodeFile(localPath);
            }

            // The status is reported whether or not the icon download worked, since the
            // notification is posted either way.
            ServiceInterface.reportMessageStatus(msg.messageId, 1018, PushConstants.applicationContext);
            // The arguments are what 0, arg1 as the id, arg2 0 and obj as the icon, matching what
            // NotificationHandler reads.
            handler.obtainMessage(0, id, 0, icon).sendToTarget();
        }
    }

    // The notification builders by id: only the default one is here, nothing in the library registers another
    static final class JPushInterface
    {
        static PushNotificationBuilder getNotificationBuilder(int builderId)
        {
            // A new builder is created on each call, and the builder id is only echoed back by
            // getBuilderId.
            return new PushNotificationBuilder(builderId);
        }

        static boolean isCustomBuilder(int builderId)
        {
            // Returning false makes showNotification always apply its own flags and default alerts
            // to built notifications.
            return false;
        }
    }

    // The default builder: the app's icon and label over the message text
    static final class PushNotificationBuilder
    {
        private final int builderId;

        PushNotificationBuilder(int builderId)
        {
            this.builderId = builderId;
        }

        String getBuilderId()
        {
            return String.valueOf(builderId);
        }

        /**
         * The extras are not used; the content intent is left null here and set afterwards by
         * showNotification.
         */
        Notification buildNotification(String content, Map<String, String> extras)
        {
            Context context = PushConstants.applicationContext;
            Notification notification = new Notification();

            notification.when = System.currentTimeMillis();
            // The app's own icon and label are read from the shared application context, not from
            // the context passed to showNotification.
            notification.icon = context.getApplicationInfo().icon;
            notification.tickerText = content;
            notification.setLatestEventInfo(context, context.getApplicationInfo().loadLabel(context.getPackageManager()), content, null);

            return notification;
        }
    }
}
