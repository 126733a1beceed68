// Stand-in for the string-reply listener of the HTTP client library called as c.b.* (not served).
package c.b.g;

public interface p {
    /** The request failed. */
    void a(c.b.e.a_2 error);

    /** The reply body. */
    void b(String response);
}
