package com.nornenix;

// negative button action of the confirmation dialog: does nothing
public final class NPWalletNoopCallback implements c.c.a.a.j.a_2 {
    /**
     * The constructor is package-private, so only classes in this package create it.
     */
    NPWalletNoopCallback() {
    }

    @Override
    public void a() {
    }
}
