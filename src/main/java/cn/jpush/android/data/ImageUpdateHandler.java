/*
 * Puts bitmaps staged on a WebContentView into its image views when a message is handled: what 0
 * sets the header icon and what 1 sets the body image.
 */
package cn.jpush.android.data;

import android.os.Handler;
import android.os.Message;

final class ImageUpdateHandler extends Handler {
    final WebContentView owner;

    ImageUpdateHandler(WebContentView view) {
        owner = view;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 0) {
            // The message is dropped silently unless both the target view and its staged bitmap
            // are set.
            if (owner.iconView != null && owner.pendingIconBitmap != null) {
                owner.iconView.setImageBitmap(owner.pendingIconBitmap);
            }
        } else {
            if (message.what == 1) {
                if (owner.bodyImage != null && owner.pendingBodyBitmap != null) {
                    owner.bodyImage.setImageBitmap(owner.pendingBodyBitmap);
                }
            }
        }
    }
}
