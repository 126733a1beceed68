// Stand-in for the error type of the HTTP client library called as c.b.* (not served): what the
// listener's a() receives when the POST fails or the server answers with an error status.
package c.b.e;

public class a_2 extends Exception {
    private final String detail;

    public a_2(String detail, String message, Throwable cause) {
        super(message, cause);
        this.detail = detail;
    }

    /** The error detail: "connectionError" when no reply came, "responseFromServerError" otherwise. */
    public String c() {
        return detail;
    }
}
