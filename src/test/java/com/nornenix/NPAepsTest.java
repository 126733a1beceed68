/*
 * Drives NPAeps and the AEPS report against BackendServer, with the tests taking the RD device
 * app's part. Each request the screen starts for a result is popped from Robolectric's queue, its
 * request code and action are checked, and it is answered with RdServiceActivity.info() or
 * capture(). PrintShadows keep the printed HTML and the job names so the tests can read the
 * receipt. Dialog text, from local checks and server replies alike, is read through
 * TestHost.dialogMessage.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import rdservice.RdServiceActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintShadows.LoadingWebView.class, PrintShadows.PrintService.class})
public class NPAepsTest extends BackEndTest {
    // Twelve digits, which the server records masked to the last four as XXXXXXXX9012.
    private static final String UID = "123456789012";
    private NPHomePage home;

    @Before
    public void openHome() {
        // The print shadows keep what was printed in static state, which is cleared here so that
        // every receipt checked came from this test.
        PrintShadows.reset();
        home = TestHost.launchHome(server);
    }

    @Test
    public void cashWithdrawalPrintsTheServersReceiptAndTheAepsReportListsIt() {
        NPAeps aeps = openWithForm();
        pickBank(aeps, "HDF");
        aeps.findViewById(R.id.thousand).performClick();
        capture(aeps);
        // (?s) lets . match line breaks, so the type, bank and amount may sit on separate lines
        // but must appear in this order.
        assertTrue(TestHost.dialogMessage(), TestHost.dialogMessage().matches("(?s).*Cash Withdraw.*HDFC Bank.*Amount : 1500"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming sends the withdrawal, and the next dialog asks whether to print a receipt.
        TestHost.waitFor(() -> TestHost.dialogMessage().endsWith("reciept ?"));

        Map<String, String> done = server.records("AEPS").get(0);
        // The five values are joined into one string so that a failure shows them all at once: a
        // successful 1500.00 withdrawal with the Aadhaar masked.
        assertEquals("Success 1500.00 HDFC Bank 9876543210 XXXXXXXX9012", done.get("STATUS") + " " + done.get("AMT")
                + " " + done.get("BKNM") + " " + done.get("CMOBNO") + " " + done.get("UIDVID"));
        assertTrue(TestHost.dialogMessage().startsWith("Cash Withdrawal of Rs 1500.00 successful. Available balance Rs " + done.get("ABL")));
        // Answering yes to the receipt question prints it, and exactly one job named Document
        // reaches the print service.
        press(DialogInterface.BUTTON_POSITIVE);
        String html = PrintShadows.printedHtml();
        assertTrue(html.contains("<td id=\"txtTrnID\" colspan=\"1\">" + done.get("TRNID") + "</td>"));
        assertTrue(html.contains("<td id=\"txtAmount\">1500.00</td>"));
        assertEquals(List.of("Document"), PrintShadows.PrintService.jobs);
        // After printing the form resets: the Aadhaar field is empty and the first button shows
        // again.
        assertEquals("", TestHost.text(aeps.findViewById(R.id.npet_uid)));
        assertEquals(View.VISIBLE, aeps.findViewById(R.id.npaepsaddmoney_btn).getVisibility());

        // The report filters (status 1, type 1 and this Aadhaar) narrow the list to the one
        // withdrawal made above.
        NPAEPSReport form = TestHost.openReport(home, "AEPS Report", NPAEPSReport.class);
        ((Spinner) form.findViewById(R.id.wallet_status)).setSelection(1);
        ((Spinner) form.findViewById(R.id.sp_trntype)).setSelection(1);
        ((EditText) form.findViewById(R.id.txt_uid)).setText(UID);
        RecyclerView rows = TestHost.reportRows(form, NPAepsrptlist.class, R.id.list_walletReport);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals(done.get("TRNID") + " Cash Withdrawal 1500.00 Success", TestHost.text(row.findViewById(R.id.tranid))
                + " " + TestHost.text(row.findViewById(R.id.ttrntype)) + " " + TestHost.text(row.findViewById(R.id.o_amount))
                + " " + TestHost.text(row.findViewById(R.id.tstatus)));
    }

    @Test
    public void aepsReportShowsTheServersMessageWhenNothingMatches() {
        NPAEPSReport form = TestHost.openReport(home, "AEPS Report", NPAEPSReport.class);
        ((Spinner) form.findViewById(R.id.sp_trntype)).setSelection(2);
        form.findViewById(R.id.btn_walletreport).performClick();
        TestHost.waitFor(() -> "No record found".equals(TestHost.dialogMessage()));
        // No list screen starts and the form stays open.
        assertTrue(shadowOf(form).getNextStartedActivity() == null && !form.isFinishing());
    }

    @Test
    public void miniStatementHtmlGoesStraightToPrinting() {
        NPAeps aeps = openWithForm();
        pickBank(aeps, "State");
        ((Spinner) aeps.findViewById(R.id.sp_trntype)).setSelection(2);
        TestHost.layout(aeps.getWindow().getDecorView());
        capture(aeps);
        // Type index 2 is Mini Statement, as the recorded TRNTYP confirms. Its HTML goes to
        // printing right after the confirmation with no receipt question, so no alert remains up.
        press(DialogInterface.BUTTON_POSITIVE);
        String html = PrintShadows.printedHtml();
        assertTrue(html.contains("<h3>Mini Statement</h3><p>State Bank of India, Aadhaar XXXXXXXX9012</p>"));
        assertEquals("Mini Statement", server.records("AEPS").get(0).get("TRNTYP"));
        assertFalse("no alert up", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("Document"), PrintShadows.PrintService.jobs);
    }

    @Test
    public void savedDeviceTypeIsRestoredOnTheNextVisit() {
        openWithForm().finish();
        // A fresh NPAeps restores the device type saved when the form was last used: index 2 in
        // openWithForm, shown here as Mantra.
        NPAeps again = open();
        assertEquals("Mantra", ((Spinner) again.findViewById(R.id.npserviceOption)).getSelectedItem());
        ((EditText) again.findViewById(R.id.npet_uid)).setText(UID);
        ((EditText) again.findViewById(R.id.npet_mobile)).setText("9876543210");
        again.findViewById(R.id.npaepsaddmoney_btn).performClick();
        Intent started = shadowOf(again).getNextStartedActivityForResult().intent;
        // The started intent wraps the real request in EXTRA_INTENT, and that request is addressed
        // to the Mantra RD service package.
        assertEquals("com.mantra.rdservice", ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void checksStopThePressWithTheirMessages() {
        NPAeps aeps = open();
        View first = aeps.findViewById(R.id.npaepsaddmoney_btn);
        // Each of these checks fires before any RD service request: an empty Aadhaar, a five-digit
        // mobile, then no device type.
        refused(aeps, first, "Please enter the Aadhaar number");
        ((EditText) aeps.findViewById(R.id.npet_uid)).setText(UID);
        ((EditText) aeps.findViewById(R.id.npet_mobile)).setText("98765");
        refused(aeps, first, "Please enter a 10 digit mobile number");
        ((EditText) aeps.findViewById(R.id.npet_mobile)).setText("9876543210");
        refused(aeps, first, "Please Select Device Type");
        ((Spinner) aeps.findViewById(R.id.npserviceOption)).setSelection(2);
        first.performClick();
        // Once those three pass, the first press asks the RD service for device info under request
        // code 7006.
        answer(aeps, RdServiceActivity.ACTION_INFO, 7006);

        View confirm = aeps.findViewById(R.id.buttonConfirm);
        ((CheckBox) aeps.findViewById(R.id.chkAgentConsent)).setChecked(false);
        refused(aeps, confirm, "Please Accept Agent Consent.");
        ((CheckBox) aeps.findViewById(R.id.chkAgentConsent)).setChecked(true);
        ((CheckBox) aeps.findViewById(R.id.chkCustomerConsent)).setChecked(false);
        refused(aeps, confirm, "Please Accept Customer Consent.");
        ((CheckBox) aeps.findViewById(R.id.chkCustomerConsent)).setChecked(true);
        // The amount checks refuse an empty amount, 0 and a fraction such as 12.5. The five
        // hundred button then fills a valid amount, which leaves only the bank check.
        refused(aeps, confirm, "Please enter the amount");
        ((EditText) aeps.findViewById(R.id.npet_walletamount)).setText("0");
        refused(aeps, confirm, "Please enter a correct amount");
        ((EditText) aeps.findViewById(R.id.npet_walletamount)).setText("12.5");
        refused(aeps, confirm, "Please enter a correct amount");
        aeps.findViewById(R.id.fivehundred).performClick();
        refused(aeps, confirm, "Please Select Bank");
    }

    @Test
    public void refusedCapturesAndTheServersErrorAreShown() {
        NPAeps aeps = openWithForm();
        pickBank(aeps, "ICICI");
        ((EditText) aeps.findViewById(R.id.npet_walletamount)).setText("20000");
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answer(aeps, RdServiceActivity.ACTION_INFO, 7006);
        ShadowActivity.IntentForResult capture = shadowOf(aeps).getNextStartedActivityForResult();
        // A RESULT_OK capture built with empty PID options still counts as failed, and a cancelled
        // capture gives its own message. The same request intent is answered both times.
        shadowOf(aeps).receiveResult(capture.intent, Activity.RESULT_OK, RdServiceActivity.capture(""));
        assertEquals("Capture Failed", TestHost.dialogMessage());
        shadowOf(aeps).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Fingerprint capture failed! , please try again", TestHost.dialogMessage());

        capture(aeps);
        press(DialogInterface.BUTTON_POSITIVE);
        // 20000 passes the screen's own checks, but the server allows only 1 to 10000.00, so it
        // refuses the withdrawal and records nothing.
        TestHost.waitFor(() -> "Withdrawal amount must be from 1 to 10000.00".equals(TestHost.dialogMessage()));
        assertTrue(server.records("AEPS").isEmpty());
        press(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error resets the form: the Aadhaar and amount are emptied, so their
        // joined text is empty, and the bank section is hidden.
        assertEquals("", TestHost.text(aeps.findViewById(R.id.npet_uid)) + TestHost.text(aeps.findViewById(R.id.npet_walletamount)));
        assertEquals(View.GONE, aeps.findViewById(R.id.llbank).getVisibility());
    }

    private NPAeps open() {
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "AEPS");
        NPAeps aeps = TestHost.next(home, NPAeps.class);
        // The four banks arrive from the server after the screen opens, and both the checks and
        // the autocomplete need them loaded.
        TestHost.waitFor(() -> aeps.getBanks().size() == 4);
        return aeps;
    }

    /** Device type, Aadhaar and mobile filled in, the first press answered by the RD service: the transaction form. */
    private NPAeps openWithForm() {
        NPAeps aeps = open();
        ((Spinner) aeps.findViewById(R.id.npserviceOption)).setSelection(2);
        TestHost.layout(aeps.getWindow().getDecorView());
        ((EditText) aeps.findViewById(R.id.npet_uid)).setText(UID);
        ((EditText) aeps.findViewById(R.id.npet_mobile)).setText("9876543210");
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        answer(aeps, RdServiceActivity.ACTION_INFO, 7006);
        assertEquals(View.VISIBLE, aeps.findViewById(R.id.llbank).getVisibility());
        return aeps;
    }

    /** Types into the bank field and taps the one bank the list then offers. */
    private static void pickBank(NPAeps aeps, String typed) {
        AutoCompleteTextView bank = aeps.findViewById(R.id.bankList);
        bank.setText(typed);
        // ArrayAdapter filters off the main thread and publishes the result later, so the test
        // waits until exactly one bank matches.
        TestHost.waitFor(() -> bank.getAdapter().getCount() == 1);
        // The listener is called directly with position 0, the sole match, skipping the popup;
        // parent and view are passed as null.
        bank.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Confirm pressed, the RD service's device info and fingerprint fed back: the confirmation dialog. */
    private static void capture(NPAeps aeps) {
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answer(aeps, RdServiceActivity.ACTION_INFO, 7006);
        // Two requests come in turn: device info under code 7006, then the fingerprint capture
        // under 7000.
        answer(aeps, RdServiceActivity.ACTION_CAPTURE, 7000);
    }

    /** Answers the RD service request the screen started last, as the device app does. */
    private static void answer(Activity screen, String action, int requestCode) {
        // getNext removes the request from the queue, so each answer consumes it and the next call
        // sees the request after it.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Intent request = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, request.getAction());
        // A capture answer is built from the PID_OPTIONS the screen sent in its request.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, action.equals(RdServiceActivity.ACTION_INFO)
                ? RdServiceActivity.info() : RdServiceActivity.capture(request.getStringExtra("PID_OPTIONS")));
    }

    private static void refused(Activity screen, View button, String shown) {
        // peek leaves the queue untouched, so getting the same object (or null twice) before and
        // after the click shows the refused press started no RD request.
        ShadowActivity.IntentForResult before = shadowOf(screen).peekNextStartedActivityForResult();
        button.performClick();
        assertEquals(shown, TestHost.dialogMessage());
        assertTrue("the RD service was asked", before == shadowOf(screen).peekNextStartedActivityForResult());
    }


    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AppCompat or a framework AlertDialog; the two classes are
        // unrelated, so each needs its own cast.
        Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        // Idling the main looper runs what the click posted, such as the next dialog or request,
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
