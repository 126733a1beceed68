package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NPWalletReportTest extends BackEndTest {
    /** Home → Report tile → report list → the named report's filter screen. */
    static <T extends MainActivity> T openReport(BackendServer server, String tile, Class<T> screen) {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        NPReportList list = TestHost.next(home, NPReportList.class);
        TestHost.tapRow(list.findViewById(R.id.other_recycler_view), tile);
        return TestHost.next(list, screen);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void walletReportListsTheTopUpMadeOnTheServer() {
        NPWallet wallet = NPWalletTest.openWallet(server);
        NPWalletTest.confirm(NPWalletTest.requestOtp(wallet, "9123456780", "750"), server.otp("9123456780"));
        Map<String, String> sent = server.records("WALLET").get(0);

        NPWalletReport report = openReport(server, "Wallet Report", NPWalletReport.class);
        ((EditText) report.findViewById(R.id.mobileno)).setText("9123456780");
        report.findViewById(R.id.btn_walletreport).performClick();
        TestHost.waitFor(report::isFinishing);

        NPWalletrptlist list = TestHost.next(report, NPWalletrptlist.class);
        RecyclerView rows = list.findViewById(R.id.list_walletReport);
        TestHost.layout(rows);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("750.00", text(row, R.id.o_amount));
        assertEquals(sent.get("TRNID"), text(row, R.id.tranid));
        assertEquals(sent.get("TRNDATE"), text(row, R.id.o_date));
        assertEquals("9123456780", text(row, R.id.tmobno));
        assertEquals("Success", text(row, R.id.tstatus));
        assertEquals(sent.get("BRNO"), text(row, R.id.tbrefno));
    }

    @Test
    public void aFilterThatMatchesNothingShowsTheServersMessage() {
        NPWallet wallet = NPWalletTest.openWallet(server);
        NPWalletTest.confirm(NPWalletTest.requestOtp(wallet, "9123456780", "750"), server.otp("9123456780"));

        NPWalletReport report = openReport(server, "Wallet Report", NPWalletReport.class);
        ((Spinner) report.findViewById(R.id.wallet_status)).setSelection(3);
        Dialog before = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.btn_walletreport).performClick();

        assertEquals("No record found", NPWalletTest.alertAfter(before));
        assertNull(shadowOf(report).getNextStartedActivity());
    }
}
