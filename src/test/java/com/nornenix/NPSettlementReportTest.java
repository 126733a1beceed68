/*
 * Checks the Settlement Report against a settlement made first through the Fund Settlement screen,
 * and checks the message shown when nothing is found. The first test fills and submits a
 * settlement with the NPAepsFundsettlemntTest helpers and reads the record the server stored under
 * SETTLEMENT. It then opens the report from home and compares each field of the single listed row
 * with that record. Values the server generates, such as ids, dates and references, are compared
 * with the stored record; the test's own inputs are compared as literals.
 */
package com.nornenix;

import static com.nornenix.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPSettlementReportTest extends BackEndTest {
    @Test
    public void settlementReportListsTheSettlementMadeOnTheServer() {
        // A settlement through the Fund Settlement screen: bank, IMPS, amount, account, Yes on the charge.
        NPAepsFundsettlemnt settle = NPAepsFundsettlemntTest.open(TestHost.launchHome(server));
        NPAepsFundsettlemntTest.fill(settle, 1, 1, "1200", "30211456789");
        // press returns the charge confirmation dialog; button1 is its positive button, so the
        // settlement is sent only after Yes is tapped.
        NPAepsFundsettlemntTest.press(settle, "Charge : 5.00").findViewById(android.R.id.button1).performClick();
        // The settlement reaches the server some time after Yes, so the test waits for it to be
        // stored before reading record 0.
        TestHost.waitFor(() -> !server.records("SETTLEMENT").isEmpty());
        Map<String, String> done = server.records("SETTLEMENT").get(0);

        NPSettlementReport report = TestHost.openReport(TestHost.launchHome(server), "Settlement Report", NPSettlementReport.class);
        // The settlement report hides the mobile number box that the wallet report uses for
        // filtering.
        assertEquals(View.GONE, report.findViewById(R.id.mobileno).getVisibility());
        ((Spinner) report.findViewById(R.id.wallet_status)).setSelection(1);
        RecyclerView rows = TestHost.reportRows(report, NPSettlementrptlist.class, R.id.list_walletReport);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals(done.get("STLID"), text(row.findViewById(R.id.txt_npsettid)));
        assertEquals(done.get("TRNDATE"), text(row.findViewById(R.id.o_date)));
        // The typed amount 1200 comes back formatted with two decimals.
        assertEquals("1200.00", text(row.findViewById(R.id.o_amount)));
        assertEquals("30211456789", text(row.findViewById(R.id.txt_npacno)));
        assertEquals("Success", text(row.findViewById(R.id.tstatus)));
        assertEquals(done.get("BRNO"), text(row.findViewById(R.id.txt_npbrefno)));
        assertEquals("5.00", text(row.findViewById(R.id.txt_npcharge)));
        assertEquals("IMPS", text(row.findViewById(R.id.txt_nptrnmode)));
        assertEquals("SBIN0001234", text(row.findViewById(R.id.txt_npifsce)));
        assertEquals("Settled to bank account", text(row.findViewById(R.id.tstmsg)));
    }

    @Test
    public void noSettlementInTheRangeShowsTheServersMessage() {
        NPSettlementReport report = TestHost.openReport(TestHost.launchHome(server), "Settlement Report", NPSettlementReport.class);

        // With no settlement on the server, the search shows the server's no-record message as an
        // alert, and the report stays open instead of finishing.
        assertEquals("No record found", TestHost.alertAfter(() -> report.findViewById(R.id.btn_walletreport).performClick()));
        assertFalse(report.isFinishing());
    }
}
