package cn.jpush.android.data;

// An entry of the message list: the message with its rich content (icon downloaded to iconPath)
public class RichPushEntity extends PushEntity {
    private static final long serialVersionUID = 1L;

    public PushEntity richContent;
}
