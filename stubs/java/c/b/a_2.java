// Stand-in for the HTTP client library the app calls as c.b.* (not served by any reachable
// registry). This class is its entry point: b(url) starts a POST request.
package c.b;

public final class a_2 {
    private a_2() {
    }

    /** Starts building a POST to url. */
    public static c.b.c.a_2.j b(String url) {
        return new c.b.c.a_2.j(url);
    }
}
