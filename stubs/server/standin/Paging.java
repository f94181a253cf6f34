// Stand-in for the SDK's cloud server: the page requested by a list call, and the page answered.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The body's "page" object {page (1-based), pageSize, order}, as the SDK's Page is written by Gson.
 * A missing object or field takes the route's default.
 */
final class Paging {
    final int page;
    final int pageSize;
    /** E.g. "updated_at DESC"; null when neither the call nor the route gives one. */
    final String order;

    private Paging(int page, int pageSize, String order) {
        this.page = page;
        this.pageSize = pageSize;
        this.order = order;
    }

    static Paging from(Call call, int defaultSize, String defaultOrder) throws ApiError {
        JsonObject p = call.obj("page");
        int page = number(p, "page", 1);
        int size = number(p, "pageSize", defaultSize);
        if (page < 1 || size < 1) {
            throw ApiError.business("page must be 1 or more and pageSize 1 or more (got "
                    + page + ", " + size + ")");
        }
        String order = p != null && p.has("order") && !p.get("order").isJsonNull()
                ? p.get("order").getAsString() : defaultOrder;
        return new Paging(page, size, order);
    }

    private static int number(JsonObject p, String key, int fallback) throws ApiError {
        if (p == null || !p.has(key) || p.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return p.get(key).getAsInt();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("page." + key + " is not a whole number");
        }
    }

    /** Cuts one page out of an already filtered and ordered list. */
    <T> Result<T> apply(List<T> all) {
        long from = (long) (page - 1) * pageSize; // pageSize may be Integer.MAX_VALUE
        int start = (int) Math.min(from, all.size());
        int end = (int) Math.min(from + pageSize, all.size());
        return new Result<>(new ArrayList<>(all.subList(start, end)), all.size(), page, pageSize);
    }

    /** The whole list as one page (routes without paging). */
    static <T> Result<T> whole(List<T> all) {
        return new Result<>(new ArrayList<>(all), all.size(), 1, Math.max(1, all.size()));
    }

    /** The answer of a list route: TicketListResult, ArticlePageModel, TopicPageModel … */
    static final class Result<T> {
        final List<T> list;
        /** True when this page holds nothing. */
        final boolean empty;
        final int total;
        final int page;
        final int pageSize;
        final int totalPages;

        Result(List<T> list, int total, int page, int pageSize) {
            this.list = list;
            this.empty = list.isEmpty();
            this.total = total;
            this.page = page;
            this.pageSize = pageSize;
            this.totalPages = (int) ((total + (long) pageSize - 1) / pageSize);
        }
    }
}
