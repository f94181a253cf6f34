// Stand-in for the SDK's cloud server: a failure that the router turns into an error envelope.
package standin;

/** A failed call: {@code code} goes to "error", the message to "error_description". */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;
    final int httpStatus;

    ApiError(String code, String description) {
        this(200, code, description);
    }

    ApiError(int httpStatus, String code, String description) {
        super(description);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    static ApiError business(String description) {
        return new ApiError("business_error", description);
    }

    static ApiError notFound(String description) {
        return new ApiError("not_found", description);
    }

    static ApiError badRequest(String description) {
        return new ApiError("bad_request", description);
    }
}
