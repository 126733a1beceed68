/*
 * Each test gets a fresh server, so no records carry over between tests. JUnit runs these methods
 * before and after a subclass's own @Before and @After, so a subclass can use server in its setup.
 */
package com.nornenix;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/** A test against the back-end stand-in, started on 127.0.0.1 before each test and stopped after it. */
public abstract class BackEndTest {
    protected BackendServer server;

    @Before
    public void startBackEnd() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void stopBackEnd() {
        server.stop();
    }
}
