// Stand-in for the request priority of the HTTP client library called as c.b.* (not served).
package c.b.c;

public enum e_2 {
    MEDIUM,
    HIGH
}
