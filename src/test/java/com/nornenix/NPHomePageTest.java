package com.nornenix;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.nornenix.model.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NPHomePageTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launchStoresTheHostExtrasAndPaintsTheContainer() {
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class, TestHost.hostIntent(server)).setup().get();

        assertEquals(server.sessionId(), AppConfig.getSessionId());
        assertEquals(server.accessKey(), AppConfig.getAccessKey());
        assertEquals("AgentPay", AppConfig.getAppName());
        assertEquals("18.5204", AppConfig.getLatitude());
        assertEquals("73.8567", AppConfig.getLongitude());
        assertEquals("12.0", AppConfig.getGeoLocation());
        assertEquals(server.baseUrl(), AppConfig.getBaseUrl());
        LinearLayout container = home.findViewById(R.id.npllcontainer);
        assertEquals(0xFF1565C0, ((ColorDrawable) container.getBackground()).getColor());
    }
}
