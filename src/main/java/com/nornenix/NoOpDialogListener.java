/*
 * Listener whose a() does nothing; it is passed to the settlement dialog's p().
 */
package com.nornenix;

public final class NoOpDialogListener implements c.c.a.a.j.a_2 {
    NoOpDialogListener() {
    }

    @Override
    public void a() {
    }
}
