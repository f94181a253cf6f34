// Stand-in for the SDK's cloud server: ticket routes (for now the requester's ticket lists).
package standin;

import standin.TenantState.Ticket;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsFirst;

/** Routes behind the SDK's TicketHttp. */
final class TicketRoutes {
    private TicketRoutes() {
    }

    static void register(Router r, TenantState s) {
        // {page:{page, pageSize, order}, queryType: mine | group | cc | waitEvaluate}
        r.user("POST", "/api2/OpenHelpCenterTicketApi.queryTickets", c -> {
            String queryType = c.str("queryType");
            List<Ticket> found = s.queryTickets(c.user, queryType == null ? "mine" : queryType);
            Paging paging = Paging.from(c, 10, "updated_at DESC");
            found.sort(order(paging.order));
            return paging.apply(found);
        });
    }

    /** "updated_at DESC", "created_at", "id ASC" …; ties go to the higher id. */
    static Comparator<Ticket> order(String order) throws ApiError {
        String[] words = order.trim().split("\\s+");
        Comparator<Ticket> byKey;
        switch (words[0]) {
            case "updated_at":
                byKey = Comparator.comparing((Ticket t) -> t.updatedAt, nullsFirst(naturalOrder()));
                break;
            case "created_at":
                byKey = Comparator.comparing((Ticket t) -> t.createdAt, nullsFirst(naturalOrder()));
                break;
            case "id":
                byKey = Comparator.comparing((Ticket t) -> t.id);
                break;
            default:
                throw ApiError.business("cannot order tickets by " + words[0]);
        }
        String direction = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "ASC";
        if (words.length > 2 || !(direction.equals("ASC") || direction.equals("DESC"))) {
            throw ApiError.business("cannot read the order \"" + order + "\"");
        }
        return (direction.equals("DESC") ? byKey.reversed() : byKey)
                .thenComparing(Comparator.comparing((Ticket t) -> t.id).reversed());
    }
}
