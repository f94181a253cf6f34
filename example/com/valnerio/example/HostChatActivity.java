/*
 * Chat screen of the host. Every add*View hook returns the base class's default view for that
 * message kind and side. Location is switched off: isOpenLocation returns false and the map hooks
 * are empty. Article, attachment and ticket taps go through HostScreens, so the chat and
 * chat-history screens open the same viewers.
 */
package com.valnerio.example;

import android.view.View;

import com.valnerio.sdk.chat.BaseChatActivity;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.ChatLogMessage;

/** The host's chat screen: the SDK's default views, and the SDK's viewers on taps. */
public class HostChatActivity extends BaseChatActivity {

    /**
     * Returning false turns location off, which is why clickMapLocation and onClickMap do nothing.
     */
    @Override
    protected Boolean isOpenLocation() {
        return false;
    }

    @Override
    protected void clickMapLocation() {
    }

    /**
     * Each hook passes message and isLeft through unchanged to the matching default builder.
     */
    @Override
    protected View addUnknownView(ChatLogMessage message, boolean isLeft) {
        return getDefaultUnknownView(message, isLeft);
    }

    @Override
    protected View addFileView(ChatLogMessage message, boolean isLeft) {
        return getDefaultFileView(message, isLeft);
    }

    @Override
    protected View addAudioView(ChatLogMessage message, boolean isLeft) {
        return getDefaultAudioView(message, isLeft);
    }

    @Override
    protected View addVideoView(ChatLogMessage message, boolean isLeft) {
        return getDefaultVideoView(message, isLeft);
    }

    @Override
    protected View addImageView(ChatLogMessage message, boolean isLeft) {
        return getDefaultImageView(message, isLeft);
    }

    @Override
    protected View addLocationView(ChatLogMessage message, boolean isLeft) {
        return getDefaultLocationView(message, isLeft);
    }

    @Override
    protected View addKnowledgeView(ChatLogMessage message, boolean isLeft) {
        return getDefaultKnowledgeView(message, isLeft);
    }

    @Override
    protected View addTextView(ChatLogMessage message, boolean isLeft) {
        return getDefaultTextView(message, isLeft);
    }

    @Override
    protected void onClickArticle(Article article) {
        HostScreens.openArticle(this, article);
    }

    @Override
    protected void onClickMap(String latitude, String longitude, String address) {
    }

    /**
     * absPath is not passed on; only the attachment and its type decide which viewer opens.
     */
    @Override
    protected void onClickAttachment(Attachment attachment, String absPath, String type) {
        HostScreens.openAttachment(this, attachment, type);
    }

    /**
     * Opens HostTicketActivity with a Ticket that carries only this id.
     */
    @Override
    protected void onClickTicket(int ticketId) {
        HostScreens.openTicket(this, ticketId);
    }
}
