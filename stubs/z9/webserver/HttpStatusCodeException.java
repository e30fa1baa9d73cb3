// Stands in for the daemon's HttpStatusCodeException: an HTTP answer outside 2xx.
package z9.webserver;

public class HttpStatusCodeException extends RuntimeException {
    private final int statusCode;

    public HttpStatusCodeException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
