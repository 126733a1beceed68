/*
 * Drives the My Bank screen, where an own bank account is added: a bank is picked from a filtered
 * dropdown, the account number and IFSC are typed, and the submit button sends them. The @Before
 * step opens the screen from home and waits for its bank adapter, because pickBank filters through
 * that adapter. Each test chains pickBank, type and press, and server.ownAccounts() shows what the
 * backend stored. The server starts with one account, so a count of 2 means one account was added.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.model.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPSelfBankTest extends BackEndTest {
    private NPSelfBank screen;

    @Before
    public void openMyBank() throws Exception {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "My Bank");
        screen = TestHost.next(home, NPSelfBank.class);
        // The bank adapter is set some time after the screen opens; waiting here keeps pickBank
        // from reading a null adapter.
        TestHost.waitFor(() -> screen.getBankAdapter() != null);
    }

    /** Types into the bank box and taps the only bank the dropdown then offers. */
    private void pickBank(String typed, String expected) {
        AutoCompleteTextView box = screen.findViewById(R.id.np_edtbankList);
        box.requestFocus();
        box.setText(typed);
        // The dropdown filters on the typed text, so the test waits until exactly one bank remains
        // before reading item 0.
        TestHost.waitFor(() -> screen.getBankAdapter().getCount() == 1);
        assertEquals(expected, screen.getBankAdapter().getItem(0).getBankName());
        // Robolectric's windows report GONE, so the filter cannot open the dropdown itself.
        box.showDropDown();
        // mPopup is the AutoCompleteTextView's private ListPopupWindow. Clicking its first row
        // goes through the view's own item-click path, so the screen records a real pick rather
        // than only typed text.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(expected, box.getText().toString());
    }

    private void press(String expected) {
        screen.findViewById(R.id.btn_npsumbit).performClick();
        // Every press ends in a dialog, whether it comes from a local check or from the server's
        // reply, so waiting for its exact text covers both cases.
        TestHost.waitFor(() -> TestHost.dialogMessage().equals(expected));
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void addingAnAccountSavesItOnTheServerAndClearsTheForm() {
        pickBank("HD", "HDFC Bank");
        type(R.id.edt_npaccountno, "50100234567");
        type(R.id.edt_npifsc, "HDFC0000123");
        press("Bank account XXXX4567 with HDFC Bank added successfully");

        // The account that already existed sits at index 0, so the new one is at 1; the message
        // masks 50100234567 down to its last four digits, XXXX4567.
        assertEquals(2, server.ownAccounts().size());
        Map<String, String> added = server.ownAccounts().get(1);
        // The saved record carries the picked bank's id, not its name.
        assertEquals("2", added.get("BANKID"));
        assertEquals("50100234567", added.get("ACNO"));
        assertEquals("HDFC0000123", added.get("IFSC"));
        for (int id : new int[]{R.id.np_edtbankList, R.id.edt_npaccountno, R.id.edt_npifsc}) {
            assertEquals("", ((TextView) screen.findViewById(id)).getText().toString());
        }

        // the picked bank is cleared with the form: a name typed but not picked is no pick
        type(R.id.np_edtbankList, "Axis Bank");
        type(R.id.edt_npaccountno, "91700123456");
        type(R.id.edt_npifsc, "UTIB0000456");
        press("Please Select Bank");
        assertEquals(2, server.ownAccounts().size());
    }

    @Test
    public void aPlainTextReplyClosesTheWaitAndIsShown() throws Exception {
        pickBank("HD", "HDFC Bank");
        type(R.id.edt_npaccountno, "50100234567");
        type(R.id.edt_npifsc, "HDFC0000123");
        // A second server answers with plain text, and the base URL points at it only for this
        // press.
        HttpServer down = TestHost.plainTextServer("Service temporarily unavailable");
        try {
            AppConfig.setBaseUrl(TestHost.baseUrl(down));
            press("Service temporarily unavailable");
            // The wait dialog must close even when the reply is plain text rather than the usual
            // answer.
            assertFalse(screen.getPleaseWaitDialog().isShowing());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            down.stop(0);
        }
    }

    @Test
    public void eachCheckStopsThePressAndTheServersErrorIsShown() {
        // The checks run in the order bank, account number, IFSC; each press fills in one more
        // field, so each message shows the next check in line.
        press("Please Select Bank");
        pickBank("IC", "ICICI Bank");
        press("Please Enter Account Number");
        type(R.id.edt_npaccountno, "50100234567");
        press("Please Enter IFSC Code");
        type(R.id.edt_npifsc, "ICIC123");
        // ICIC123 passes the local checks and reaches the server, whose error is shown; the count
        // stays at 1 because nothing was saved.
        press("Invalid IFSC code");
        assertEquals(1, server.ownAccounts().size());
    }
}
