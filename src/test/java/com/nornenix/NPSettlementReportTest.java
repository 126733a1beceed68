package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPSettlementReportTest extends BackEndTest {
    @Test
    public void settlementReportListsTheSettlementMadeOnTheServer() {
        // A settlement through the Fund Settlement screen: bank, IMPS, amount, account, Yes on the charge.
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Fund Settlement");
        NPAepsFundsettlemnt settle = TestHost.next(home, NPAepsFundsettlemnt.class);
        Spinner banks = settle.findViewById(R.id.sp_npbanklist);
        TestHost.waitFor(() -> banks.getAdapter() != null);
        banks.setSelection(1);
        ((Spinner) settle.findViewById(R.id.sp_nppaymentmode)).setSelection(1);
        ((EditText) settle.findViewById(R.id.edt_npsettamt)).setText("1200");
        ((EditText) settle.findViewById(R.id.edt_npaccountno)).setText("30211456789");
        TestHost.layout(settle.getWindow().getDecorView());
        settle.findViewById(R.id.btn_fundnpsettsumbit).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !server.records("SETTLEMENT").isEmpty());
        Map<String, String> done = server.records("SETTLEMENT").get(0);

        NPSettlementReport report = NPWalletReportTest.openReport(server, "Settlement Report", NPSettlementReport.class);
        assertEquals(View.GONE, report.findViewById(R.id.mobileno).getVisibility());
        ((Spinner) report.findViewById(R.id.wallet_status)).setSelection(1);
        report.findViewById(R.id.btn_walletreport).performClick();
        TestHost.waitFor(report::isFinishing);

        NPSettlementrptlist list = TestHost.next(report, NPSettlementrptlist.class);
        RecyclerView rows = list.findViewById(R.id.list_walletReport);
        TestHost.layout(rows);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals(done.get("STLID"), NPWalletReportTest.text(row, R.id.txt_npsettid));
        assertEquals(done.get("TRNDATE"), NPWalletReportTest.text(row, R.id.o_date));
        assertEquals("1200.00", NPWalletReportTest.text(row, R.id.o_amount));
        assertEquals("30211456789", NPWalletReportTest.text(row, R.id.txt_npacno));
        assertEquals("Success", NPWalletReportTest.text(row, R.id.tstatus));
        assertEquals(done.get("BRNO"), NPWalletReportTest.text(row, R.id.txt_npbrefno));
        assertEquals("5.00", NPWalletReportTest.text(row, R.id.txt_npcharge));
        assertEquals("IMPS", NPWalletReportTest.text(row, R.id.txt_nptrnmode));
        assertEquals("SBIN0001234", NPWalletReportTest.text(row, R.id.txt_npifsce));
        assertEquals("Settled to bank account", NPWalletReportTest.text(row, R.id.tstmsg));
    }

    @Test
    public void noSettlementInTheRangeShowsTheServersMessage() {
        NPSettlementReport report = NPWalletReportTest.openReport(server, "Settlement Report", NPSettlementReport.class);
        Dialog before = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.btn_walletreport).performClick();

        assertEquals("No record found", NPWalletTest.alertAfter(before));
        assertFalse(report.isFinishing());
    }
}
