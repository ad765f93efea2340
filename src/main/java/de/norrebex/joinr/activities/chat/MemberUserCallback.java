/*
 * Completes a user lookup started by ChatChangedListener: the fetched user is stored under the
 * requested id and the whole chat list is redrawn on the UI thread so the sender details appear. A
 * failure leaves the id unresolved, so the next chat change fetches it again.
 */
package de.norrebex.joinr.activities.chat;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;

class MemberUserCallback implements API.UserCallback {
    final ChatChangedListener listener;
    final String userId;

    MemberUserCallback(ChatChangedListener listener, String userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    public void onSuccess(User user) {
        // The cache write happens on the calling thread, before the redraw is posted.
        listener.chatActivity.mChatMembers.put(userId, user);
        listener.chatActivity.runOnUiThread(() -> {
            if (listener.chatActivity.mAdapter != null)
                listener.chatActivity.mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onFailure(ApiErrorType errorType) {
    }
}
