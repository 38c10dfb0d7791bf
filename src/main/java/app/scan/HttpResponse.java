package app.scan;

/** Status code and body of a request to the recognition service. */
public final class HttpResponse {
    public int statusCode;
    public Object body;

    /** The flag is not stored. */
    public HttpResponse(int statusCode, boolean flag) {
        this.statusCode = statusCode;
    }
}
