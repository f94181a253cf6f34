/*
 * Tests how SDK HTTP calls report back through a Result holder, which carries the data, an error
 * with error and error_description fields, and a fresh flag. One test uses initialize() alone,
 * without login(). A ticket-list call then fails with invalid_token, and the same description must
 * reach a host receiver's onTokenMessage. The other test logs in, reads provider info and makes a
 * write that returns no data while the server is up. It then shuts the server down: the provider
 * read must still answer with fresh false, and the write must fail with the SDK's network-error
 * text.
 */
package com.valnerio.sdk.http.base;

import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.NetWorkValue;
import com.valnerio.sdk.entity.ProviderInfo;
import com.valnerio.sdk.entity.TicketListResult;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.receiver.EweiReceiver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BaseServiceTest extends StandInTestSupport {

    @Test
    public void tokenErrorFailsTheCallAndReachesTheHostsReceiver() {
        initialize();
        final List<String> notices = new ArrayList<>();
        // The receiver is registered before the call so that a token broadcast sent during the
        // call is not missed.
        app.registerReceiver(new EweiReceiver() {
            @Override
            public void onTokenMessage(String messageInfo) {
                notices.add(messageInfo);
            }
        }, EweiReceiver.getIntentFilter());

        Result<TicketListResult> result = new Result<>();
        TicketHttp.getInstance().requestClientTicketList(1, 10, null, result);

        // A failed call leaves no data, only the error fields.
        assertNull(result.get());
        assertEquals("invalid_token", result.error.error);
        // The notice comes by broadcast, so it is awaited rather than checked at once.
        await(() -> notices.size() == 1);
        assertEquals(result.error.error_description, notices.get(0));
    }

    @Test
    public void freshAnswersAreTrueAndACachedCopyStandsInWhenTheServerIsGone() {
        login("demo-user");
        Result<ProviderInfo> fresh = new Result<>();
        ConfigHttp.getInstance().getProviderInfo(fresh);
        assertEquals("harbour", fresh.get().subDomain);
        assertTrue(fresh.fresh);

        Result<Object> write = new Result<>();
        ConfigHttp.getInstance().createLongConn("session-1", EweiDeskInfo.getUserId(), write);
        // get() is called only to wait for the answer; the write has no payload to return.
        write.get();
        // createLongConn returns nothing, so success shows only as null data together with fresh
        // true.
        assertNull("no-result calls deliver null", write.data);
        assertTrue(write.fresh);

        // With the server gone, the provider read can only be answered from a cached copy, and
        // fresh false marks it as such.
        server.shutdown();
        Result<ProviderInfo> cached = new Result<>();
        ConfigHttp.getInstance().getProviderInfo(cached);
        assertEquals("harbour", cached.get().subDomain);
        assertFalse(cached.fresh);

        Result<Object> uncached = new Result<>();
        // The write has no cached copy to fall back on, so it must fail with the network-error
        // description.
        ConfigHttp.getInstance().createLongConn("session-1", EweiDeskInfo.getUserId(), uncached);
        uncached.get();
        assertEquals(NetWorkValue.NETWORK_ERROR, uncached.error.error_description);
    }
}
