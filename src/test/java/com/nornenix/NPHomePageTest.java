/*
 * Checks the home activity's start-up contract with its host: the launch extras it stores in
 * AppConfig, the menu built from the agent's rights, and every way it ends. Each ending is seen as
 * RESULT_OK with a "msg" extra in the result intent, whether the user leaves, an extra is missing
 * or empty, the session is refused or the device looks rooted. TestHost.launchHome does a normal
 * launch from the server fixture. Tests that expect a failure build the activity themselves from a
 * changed host intent.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.nornenix.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class NPHomePageTest extends BackEndTest {
    @Test
    public void launchStoresTheHostExtrasAndPaintsTheContainer() {
        NPHomePage home = TestHost.launchHome(server);

        // Every value checked here comes from the launch extras. Location values are kept as
        // strings, so the accuracy reads back as "12.0".
        assertEquals(server.sessionId(), AppConfig.getSessionId());
        assertEquals(server.accessKey(), AppConfig.getAccessKey());
        assertEquals("AgentPay", AppConfig.getAppName());
        assertEquals("18.5204", AppConfig.getLatitude());
        assertEquals("73.8567", AppConfig.getLongitude());
        assertEquals("12.0", AppConfig.getGeoLocation());
        assertEquals(server.baseUrl(), AppConfig.getBaseUrl());
        LinearLayout container = home.findViewById(R.id.npllcontainer);
        // The container is painted from the Colour extra, and the colour is compared as an ARGB
        // int.
        assertEquals(0xFF1565C0, ((ColorDrawable) container.getBackground()).getColor());
    }

    @Test
    public void menuShowsTheTilesTheRightsAllowPlusSettings() {
        NPHomePage home = TestHost.launchHome(server);

        // the stand-in grants 101,111,121,141,501,502,503,901 (no 161 Mini ATM, no 181 CMS)
        assertEquals("Utility\nOther Utility\nWallet\nAEPS\nReport\nKYC\nMy Bank\nFund Settlement\nSettings\n",
                TestHost.texts(home.findViewById(R.id.other_recycler_view)));
    }

    @Test
    public void backYesClosesTheSessionAndTheServerThenRefusesIt() {
        NPHomePage home = TestHost.launchHome(server);

        // Back doesn't leave at once. It opens a confirmation, and only the positive button closes
        // the session.
        home.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor polls until the screen is finishing instead of asserting right after the click.
        TestHost.waitFor(home::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertTrue(shadowOf(home).getResultIntent().hasExtra("msg"));

        // the closed session is unknown now: the next launch ends with the server's message
        AppConfig.setMenuPending(true);
        // The same host intent is reused, so the relaunch presents the session that was just
        // closed.
        NPHomePage again = Robolectric.buildActivity(NPHomePage.class, TestHost.hostIntent(server)).setup().get();
        TestHost.waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("Session expired or invalid. Please sign in again.",
                shadowOf(again).getResultIntent().getStringExtra("msg"));
    }

    @Test
    public void aMissingOrEmptyExtraEndsTheScreenWithItsMessage() {
        Intent noColour = TestHost.hostIntent(server);
        noColour.removeExtra("Colour");
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class, noColour).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        // A missing extra ends the screen during setup with a message naming that extra.
        assertEquals("Please provide Colour", shadowOf(home).getResultIntent().getStringExtra("msg"));

        // an empty Colour ends the screen too, before Color.parseColor could throw on it
        home = Robolectric.buildActivity(NPHomePage.class, TestHost.hostIntent(server).putExtra("Colour", "")).setup().get();
        assertTrue(home.isFinishing());
        assertEquals("Please provide Colour", shadowOf(home).getResultIntent().getStringExtra("msg"));

        // no extras and no colour stored before: the screen ends as an exit, before Color.parseColor
        AppConfig.setColour("");
        // The finished activity only serves as the Context for an intent that carries no extras at
        // all.
        home = Robolectric.buildActivity(NPHomePage.class, new Intent(home, NPHomePage.class)).setup().get();
        assertTrue(home.isFinishing());
        assertEquals("User exit from services", shadowOf(home).getResultIntent().getStringExtra("msg"));
    }

    @Test
    public void aRootedDeviceEndsTheScreenOnResume() {
        ShadowBuild.setTags("test-keys"); // Robolectric resets Build after each test
        NPHomePage home = TestHost.launchHome(server);

        // setup() drives the activity through resume, where the check runs, so the screen is
        // already finishing when launch returns.
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertEquals("This device is rooted. You can't use this app.", shadowOf(home).getResultIntent().getStringExtra("msg"));
        // The same text goes both into the result intent and into a toast.
        assertEquals("This device is rooted. You can't use this app.", ShadowToast.getTextOfLatestToast());
    }
}
