/*
 * Checks the Wallet Report against a top-up made first through the wallet screen's OTP flow.
 * NPWalletTest helpers request an OTP for a mobile number and amount, then confirm it with the
 * code read back from the server. After that, server.records("WALLET") holds the sent transfer.
 * The report is then opened from home, and its one row, or its not-found alert, is compared with
 * that record.
 */
package com.nornenix;

import static com.nornenix.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NPWalletReportTest extends BackEndTest {
    @Test
    public void walletReportListsTheTopUpMadeOnTheServer() {
        NPWallet wallet = NPWalletTest.openWallet(server);
        // The OTP is read from the server for the same number, so confirm completes the top-up
        // before the record is read.
        NPWalletTest.confirm(NPWalletTest.requestOtp(wallet, "9123456780", "750"), server.otp("9123456780"));
        Map<String, String> sent = server.records("WALLET").get(0);

        NPWalletReport report = TestHost.openReport(TestHost.launchHome(server), "Wallet Report", NPWalletReport.class);
        ((EditText) report.findViewById(R.id.mobileno)).setText("9123456780");
        RecyclerView rows = TestHost.reportRows(report, NPWalletrptlist.class, R.id.list_walletReport);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        // 750 comes back with two decimals; the id, date and bank reference are made by the
        // server, so they are compared with the stored record.
        assertEquals("750.00", text(row.findViewById(R.id.o_amount)));
        assertEquals(sent.get("TRNID"), text(row.findViewById(R.id.tranid)));
        assertEquals(sent.get("TRNDATE"), text(row.findViewById(R.id.o_date)));
        assertEquals("9123456780", text(row.findViewById(R.id.tmobno)));
        assertEquals("Success", text(row.findViewById(R.id.tstatus)));
        assertEquals(sent.get("BRNO"), text(row.findViewById(R.id.tbrefno)));
    }

    @Test
    public void aFilterThatMatchesNothingShowsTheServersMessage() {
        NPWallet wallet = NPWalletTest.openWallet(server);
        NPWalletTest.confirm(NPWalletTest.requestOtp(wallet, "9123456780", "750"), server.otp("9123456780"));

        NPWalletReport report = TestHost.openReport(TestHost.launchHome(server), "Wallet Report", NPWalletReport.class);
        ((Spinner) report.findViewById(R.id.wallet_status)).setSelection(3);

        assertEquals("No record found", TestHost.alertAfter(() -> report.findViewById(R.id.btn_walletreport).performClick()));
        // When the server reports no records, no list screen is started and the report stays on
        // screen with the alert.
        assertNull(shadowOf(report).getNextStartedActivity());
    }
}
