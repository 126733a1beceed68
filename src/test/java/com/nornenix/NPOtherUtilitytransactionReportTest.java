/*
 * Drives the utility and other-utility reports, opened from the home page, against the server
 * fixture. The fixture is first filled with bill payments posted over HTTP in the same SOAP
 * envelope the app builds. The shadows from PrintShadows replace WebView loading and the print
 * service, recording each print job and the HTML handed to it. Receipts are checked by searching
 * that HTML for values enclosed as >value<. Rows come from TestHost.reportRows and operators from
 * the screen's own picker dialog.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;


/** The utility and other-utility transaction reports, down to the receipt handed to printing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintShadows.LoadingWebView.class, PrintShadows.PrintService.class})
public class NPOtherUtilitytransactionReportTest extends BackEndTest {
    // Recorded jobs live in static state, so they are cleared before each test; printedHtml
    // expects exactly one job.
    @Before
    public void resetPrinting() {
        PrintShadows.reset();
    }

    /** A bill payment on the stand-in, sent as NPUtilityDetails sends it, in the app's own SOAP envelope. */
    private void pay(String serviceId, String data) throws Exception {
        // DATA holds id|value pairs separated by "$", and the whole request is wrapped in WAREQ as
        // the payment screen wraps it.
        String req = "<WAREQ><REQTYPE>NPWAUBP</REQTYPE><SID>" + serviceId + "</SID><DATA>" + data + "</DATA></WAREQ>";
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "AppService.asmx").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/soap+xml");
        try (OutputStream out = http.getOutputStream()) {
            // The envelope comes from MainActivity's own builder, so the request matches what the
            // app sends; only the method name is supplied here.
            out.write(new MainActivity().buildSoapEnvelope(req, "NPWA_UBBillPayment").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response waits until the payment is recorded before the test
        // continues. getInputStream throws on an HTTP error status, so a refused request fails the
        // test.
        http.getInputStream().readAllBytes();
    }

    /** Waits for the print job and gives the HTML of the page handed to the print service. */
    private static String printedHtml() {
        String html = PrintShadows.printedHtml();
        // Exactly one job named Document must exist, so a missing print or a second one fails
        // here.
        assertEquals(java.util.List.of("Document"), PrintShadows.PrintService.jobs);
        return html;
    }

    private static void pickDate(NPOtherUtilitytransactionReport form, int view, LocalDate day) {
        form.findViewById(view).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, hence getMonthValue() - 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date listener's work is drained from the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows day/month/year with no zero padding.
        assertEquals(day.getDayOfMonth() + "/" + day.getMonthValue() + "/" + day.getYear(),
                ((TextView) form.findViewById(view)).getText().toString());
    }

    @Test
    public void utilityReportPrintsTheBbpsReceiptWithAmountPlusFee() throws Exception {
        NPOtherUtilitytransactionReport form = TestHost.openReport(TestHost.launchHome(server), "Utility Report",
                NPOtherUtilitytransactionReport.class);
        pay("103", "1031|BP778899$1032|250");
        // Index 0 is the payment just made; its TRNNO and OPRID must appear on the receipt.
        Map<String, String> paid = server.records("UB").get(0);

        RecyclerView rows = TestHost.reportRows(form, NPSerreport.class, R.id.list_serReport);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(TestHost.texts(rows).contains(paid.get("TRNNO")));
        // In this report, Show opens a fee dialog instead of printing at once.
        rows.getChildAt(0).findViewById(R.id.npbtn_show).performClick();
        Dialog fee = ShadowDialog.getLatestDialog();
        assertEquals(paid.get("TRNNO"), ((TextView) fee.findViewById(R.id.txttrnid)).getText().toString());
        assertEquals("250.00", ((TextView) fee.findViewById(R.id.txtamt)).getText().toString());
        ((EditText) fee.findViewById(R.id.et_amt)).setText("."); // not a number: no fee
        fee.findViewById(R.id.downlaod_btn).performClick();
        assertTrue(printedHtml().contains(">250.00<"));
        // Cleared between the two prints because printedHtml accepts only one job.
        PrintShadows.reset();
        ((EditText) fee.findViewById(R.id.et_amt)).setText("10");
        fee.findViewById(R.id.downlaod_btn).performClick();

        String html = printedHtml();
        assertTrue(html.contains(">" + paid.get("TRNNO") + "<"));
        assertTrue(html.contains(">" + paid.get("OPRID") + "<"));
        assertTrue(html.contains(">260.00<")); // 250.00 plus the fee of 10
        // The receipt also carries the agent's FRNM from the server record.
        assertTrue(html.contains(">" + server.agent().get("FRNM") + "<"));
    }

    @Test
    public void otherUtilityReportFiltersByOperatorAndPrintsTheLocalReceipt() throws Exception {
        NPOtherUtilitytransactionReport form = TestHost.openReport(TestHost.launchHome(server), "Other Utility Report",
                NPOtherUtilitytransactionReport.class);
        pay("202", "2021|LN12345$2022|1200");
        pay("201", "2011|99887766$2012|500");
        pay("103", "1031|BP778899$1032|250");
        // Records keep payment order, so index 0 is the first payment. The receipt's LN12345 and
        // 1200.00 show it is the one the filter should keep.
        Map<String, String> paid = server.records("UB").get(0);

        TestHost.waitFor(() -> !form.getPleaseWaitDialog().isShowing()); // the operators fetched on opening
        form.findViewById(R.id.txt_oprlist).performClick();
        Dialog operators = ShadowDialog.getLatestDialog();
        RecyclerView list = operators.findViewById(R.id.dialog_operator);
        // The operator list fills asynchronously and offers two entries before any filtering.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ((EditText) operators.findViewById(R.id.dialog_et_operator)).setText("Micro");
        // Typing filters the list by its text, leaving a single match.
        assertEquals(1, list.getAdapter().getItemCount());
        TestHost.tapRow(list, "Micro Finance Loan EMI");
        // Tapping the row closes the picker and puts the chosen name on the form.
        assertFalse(operators.isShowing());
        assertEquals("Micro Finance Loan EMI", ((TextView) form.findViewById(R.id.txt_oprlist)).getText().toString());

        RecyclerView rows = TestHost.reportRows(form, NPOtherSerreport.class, R.id.list_serReport);
        // Only the chosen operator's payment is listed, although three payments were made.
        assertEquals(1, rows.getAdapter().getItemCount());
        // Here Show prints the receipt directly, with no fee dialog, and the amount appears as
        // 1200.00.
        rows.getChildAt(0).findViewById(R.id.npbtn_show).performClick();

        String html = printedHtml();
        assertTrue(html.contains(">" + paid.get("TRNNO") + "<"));
        assertTrue(html.contains(">1200.00<"));
        assertTrue(html.contains(">LN12345<"));
    }

    @Test
    public void eachReportKindOffersItsOwnOperators() {
        NPOtherUtilitytransactionReport utility = TestHost.openReport(TestHost.launchHome(server), "Utility Report",
                NPOtherUtilitytransactionReport.class);
        TestHost.waitFor(() -> !utility.getPleaseWaitDialog().isShowing()); // the utility billers fetched and cached
        NPOtherUtilitytransactionReport other = TestHost.openReport(TestHost.launchHome(server), "Other Utility Report",
                NPOtherUtilitytransactionReport.class);
        // Waits until no progress dialog is showing, meaning the second screen's own operator
        // fetch has finished.
        TestHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        other.findViewById(R.id.txt_oprlist).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_operator);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Laying out the list makes its rows exist as child views before tapRow searches them.
        TestHost.layout(list);
        // The count matches the other-utility operators, so the utility billers cached by the
        // first screen aren't offered here.
        assertEquals(2, list.getAdapter().getItemCount());
        TestHost.tapRow(list, "Micro Finance Loan EMI");
    }

    @Test
    public void aStatusOrDateRangeMatchingNothingShowsTheServersMessage() throws Exception {
        NPOtherUtilitytransactionReport form = TestHost.openReport(TestHost.launchHome(server), "Utility Report",
                NPOtherUtilitytransactionReport.class);
        pay("103", "1031|BP778899$1032|250");

        ((Spinner) form.findViewById(R.id.wallet_status)).setSelection(3); // Failed
        // The only payment succeeded, so a Failed filter matches nothing and the server's message
        // comes back as an alert.
        assertEquals("No record found", TestHost.alertAfter(() -> form.findViewById(R.id.btn_walletreport).performClick()));

        ((Spinner) form.findViewById(R.id.wallet_status)).setSelection(1); // Success
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // A range covering only yesterday excludes today's payment, so even the Success filter
        // finds nothing.
        pickDate(form, R.id.setwalletFromdate, yesterday);
        pickDate(form, R.id.setwalletTodate, yesterday);
        assertEquals("No record found", TestHost.alertAfter(() -> form.findViewById(R.id.btn_walletreport).performClick()));
        // The empty result stays on the form and starts no result screen.
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aRowThatIsNoSuccessHasNoShowButton() throws Exception {
        NPOtherUtilitytransactionReport form = TestHost.openReport(TestHost.launchHome(server), "Utility Report",
                NPOtherUtilitytransactionReport.class);
        pay("103", "1031|BP778899$1032|30000"); // more than the wallet holds: recorded as failed
        pay("103", "1031|BP778899$1032|250");
        // Records keep payment order, so index 0 is the payment refused for lack of funds.
        assertEquals("Failed", server.records("UB").get(0).get("STTDSC"));

        RecyclerView rows = TestHost.reportRows(form, NPSerreport.class, R.id.list_serReport);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The rows keep the same order: the failed row hides Show, while the successful one keeps
        // it.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.npbtn_show).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.npbtn_show).getVisibility());
    }
}
