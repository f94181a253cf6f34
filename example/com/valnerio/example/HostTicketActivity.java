package com.valnerio.example;

import com.valnerio.sdk.chat.ChatUtils;
import com.valnerio.sdk.ticket.BaseTicketActivity;

/** The host's ticket screen: the SDK's ticket view; a chat link opens the chat's history. */
public class HostTicketActivity extends BaseTicketActivity {

    @Override
    protected void onClickMap(String lat, String lng, String address) {
    }

    @Override
    protected void onClickChat(int chatId) {
        ChatUtils.startChatLogActivity(this, chatId, HostChatLogActivity.class);
    }

    @Override
    protected void onClickTicket(int ticketId) {
        HostScreens.openTicket(this, ticketId);
    }

    @Override
    protected Boolean isOpenLocation() {
        return false;
    }

    @Override
    protected void clickMapLocation() {
    }
}
