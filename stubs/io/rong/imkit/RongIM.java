// Stand-in for the Rong IM kit: there is no IM cloud, so a non-empty token always connects, no message
// ever arrives (the unread count stays 0) and a private chat only shows its title in a Toast.
package io.rong.imkit;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class RongIM {
    private static final RongIM instance = new RongIM();
    private OnReceiveUnreadCountChangedListener unreadListener;
    private int unreadCount;

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }

    public static RongIM getInstance() {
        return instance;
    }

    /** The token can't be resolved to a user here, so onSuccess is given the token itself. */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (TextUtils.isEmpty(token)) callback.onTokenIncorrect();
        else callback.onSuccess(token);
    }

    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
                                                       Conversation.ConversationType... types) {
        unreadListener = listener;
        unreadListener.onMessageIncreased(unreadCount);
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
    }
}
