/*
 * Checks TicketHttp's ticket list for the logged-in user: paging newest first, filtering by query
 * type, and that one user's cached list is not returned to another. The ids helper turns a page
 * into its ticket ids in server order, so order is part of each assertion.
 */
package com.valnerio.sdk.http;

import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.constants.TicketValue;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.TicketListResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class TicketHttpTest extends StandInTestSupport {

    @Test
    public void myTicketsComePagedNewestFirst() {
        login("demo-user");

        // Pages 1 and 2 of size 2 split four tickets newest first, and each query type gives one
        // ticket.
        assertEquals(asList(1004, 1001), ids(1, 2, null));
        assertEquals(asList(1002, 1003), ids(2, 2, null));
        assertEquals(asList(1002), ids(1, 10, TicketValue.TicketQueryType.WAITEVALUATE));
        assertEquals(asList(1005), ids(1, 10, TicketValue.TicketQueryType.CC));
    }

    @Test
    public void cachedListIsKeptPerUser() {
        login("demo-user");
        assertEquals(asList(1004, 1001), ids(1, 2, null));
        // Another user logs in and the server stops, so only a cached list could answer; none is
        // returned and an error is set instead.
        login("13900000003");
        server.shutdown();

        // Without the server, Kim gets no copy of Dana's list.
        Result<TicketListResult> offline = new Result<>();
        TicketHttp.getInstance().requestClientTicketList(1, 2, null, offline);
        assertNull(offline.get());
        assertNotNull(offline.error);
    }

    private List<Integer> ids(int page, int size, TicketValue.TicketQueryType type) {
        Result<TicketListResult> result = new Result<>();
        TicketHttp.getInstance().requestClientTicketList(page, size, type, result);
        List<Integer> ids = new ArrayList<>();
        for (Ticket ticket : result.get().list) {
            ids.add(ticket.id);
        }
        return ids;
    }
}
