/*
 * Maps taps from the host's screens to the SDK's viewers: attachments by type, articles to the web
 * article view, and ticket ids to HostTicketActivity.
 */
package com.valnerio.example;

import android.app.Activity;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.other.ArticleDetailWebBrowserActivity;
import com.valnerio.sdk.other.AttachmentActivity;
import com.valnerio.sdk.other.PlayVideoActivity;
import com.valnerio.sdk.other.SinglePreviewActivity;
import com.valnerio.sdk.ticket.BaseTicketActivity;

/** Where the host's screens send a tap: the SDK's own viewers and screens. */
final class HostScreens {
    private HostScreens() {
    }

    static void openAttachment(BaseActivity activity, Attachment attachment, String type) {
        // The constant's equals is called, so a null type goes to the generic attachment viewer
        // without failing.
        if (ChatValue.TYPE_CHATLOG_IMAGE.equals(type)) {
            SinglePreviewActivity.startActivity(activity, attachment);
        } else if (ChatValue.TYPE_CHATLOG_VIDEO.equals(type)) {
            PlayVideoActivity.startActivity(activity, attachment);
        } else {
            AttachmentActivity.startAttachment(activity, attachment);
        }
    }

    static void openArticle(Activity activity, Article article) {
        // article.topic is dereferenced, so the article must carry a topic.
        ArticleDetailWebBrowserActivity.startActivity(activity, article.title, article.topic.type, article.id);
    }

    static void openTicket(Activity activity, int ticketId) {
        // Only the id is set on this Ticket; HostTicketActivity is passed as the screen class,
        // with 0 as the last argument.
        Ticket ticket = new Ticket();
        ticket.id = ticketId;
        BaseTicketActivity.startTicketActivity(activity, ticket, HostTicketActivity.class, 0);
    }
}
