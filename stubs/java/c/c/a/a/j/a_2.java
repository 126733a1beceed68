// Stand-in for the button-click callback of the dialog library called as c.c.a.a.* (not served).
package c.c.a.a.j;

public interface a_2 {
    /** The button was clicked. */
    void a();
}
