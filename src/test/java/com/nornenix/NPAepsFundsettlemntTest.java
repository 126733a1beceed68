/*
 * Drives NPAepsFundsettlemnt from the home grid against BackendServer. open taps the tile and
 * waits for the bank spinner, fill sets the bank, mode, amount and account, and press clicks
 * Submit and waits for a dialog. The tests then read what the server recorded under SETTLEMENT and
 * its AEPS balance, which starts at 5000 in these runs.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.nornenix.model.AppConfig;
import com.nornenix.model.BankItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPAepsFundsettlemntTest extends BackEndTest {
    private NPHomePage home;

    @Before
    public void openHome() {
        home = TestHost.launchHome(server);
    }

    /** Taps the Fund Settlement tile and waits for the agent's banks in the spinner. */
    static NPAepsFundsettlemnt open(NPHomePage home) {
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Fund Settlement");
        NPAepsFundsettlemnt screen = TestHost.next(home, NPAepsFundsettlemnt.class);
        Spinner banks = screen.findViewById(R.id.sp_npbanklist);
        // The bank list arrives from the server after the screen opens, so the adapter stays
        // absent until that reply comes in.
        TestHost.waitFor(() -> banks.getAdapter() != null);
        return screen;
    }

    static void fill(NPAepsFundsettlemnt screen, int bank, int mode, String amount, String account) {
        ((Spinner) screen.findViewById(R.id.sp_npbanklist)).setSelection(bank, false);
        // A spinner reports its selection to its listener on a later pass of the main loop. The
        // test therefore waits until the screen's bank id equals that of the chosen BankItem
        // before filling the rest.
        TestHost.waitFor(() -> screen.getBankId() == ((BankItem)
                ((Spinner) screen.findViewById(R.id.sp_npbanklist)).getItemAtPosition(bank)).getBankId());
        ((Spinner) screen.findViewById(R.id.sp_nppaymentmode)).setSelection(mode, false);
        ((EditText) screen.findViewById(R.id.edt_npsettamt)).setText(amount);
        ((EditText) screen.findViewById(R.id.edt_npaccountno)).setText(account);
    }

    /** Presses Submit and waits for a dialog whose message holds the given text. */
    static Dialog press(NPAepsFundsettlemnt screen, String expected) {
        screen.findViewById(R.id.btn_fundnpsettsumbit).performClick();
        // Both local check messages and server replies end in a dialog, so one wait on the latest
        // dialog's text covers every case.
        TestHost.waitFor(() -> TestHost.dialogMessage().contains(expected));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settlementShowsTheChargeThenSettlesOnYes() {
        NPAepsFundsettlemnt screen = open(home);
        Spinner banks = screen.findViewById(R.id.sp_npbanklist);
        assertEquals("Select", banks.getItemAtPosition(0).toString());
        assertEquals("State Bank of India A/c XXXX6789", banks.getItemAtPosition(1).toString());

        fill(screen, 1, 2, "1000", "30211456789");
        // Mode 2 is NEFT, and for 1000 the charge shown is 2.50; Submit only shows the charge, as
        // the empty SETTLEMENT records below prove.
        Dialog confirm = press(screen, "Charge : 2.50");
        assertTrue(TestHost.dialogMessage(), TestHost.dialogMessage().contains("Transaction Mode : NEFT"));
        assertTrue(TestHost.dialogMessage(), TestHost.dialogMessage().contains("Bank Name : State Bank of India A/c XXXX6789"));
        assertTrue(server.records("SETTLEMENT").isEmpty());

        confirm.findViewById(android.R.id.button1).performClick();
        TestHost.waitFor(() -> !server.records("SETTLEMENT").isEmpty()
                && ((EditText) screen.findViewById(R.id.edt_npsettamt)).getText().length() == 0);
        Map<String, String> row = server.records("SETTLEMENT").get(0);
        assertEquals("1000.00", row.get("AMT"));
        assertEquals("NEFT", row.get("TRNMODE"));
        assertEquals("2.50", row.get("CHG"));
        assertEquals("Success", row.get("STATUS"));
        // Both the amount and the charge leave the balance: 5000 - (1000 + 2.50) = 3997.50.
        assertEquals(5000 - 1002.5, server.aepsBalance(), 0.001);
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_npaccountno)).getText().toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.sp_nppaymentmode)).getSelectedItemPosition());
    }

    @Test
    public void eachCheckStopsThePressAndTheServersErrorIsShown() {
        NPAepsFundsettlemnt screen = open(home);
        // The checks run in a fixed order and stop at the first failure: bank, amount, account,
        // payment mode, then balance. Each fill satisfies one more check.
        press(screen, "Please Select Bank");
        fill(screen, 1, 0, "", "");
        press(screen, "Please Enter Settlement Amount");
        fill(screen, 1, 0, "6000", "");
        press(screen, "Please Enter Account No");
        fill(screen, 1, 0, "6000", "30211456789");
        press(screen, "Please Select Payment Mode");
        fill(screen, 1, 3, "6000", "30211456789");
        // 6000 is above the 5000 balance, so even the fully filled form is refused and nothing is
        // recorded.
        press(screen, "Insufficient AEPS balance (Rs 5000.00)");
        assertTrue(server.records("SETTLEMENT").isEmpty());
    }

    @Test
    public void aFailedSettlementLeavesTheNextPressAskingForTheChargeAgain() {
        // Two settlement screens race for the same AEPS balance: the first confirms last.
        NPAepsFundsettlemnt first = open(home);
        fill(first, 1, 1, "4000", "30211456789");
        Dialog late = press(first, "Charge : 5.00");
        NPAepsFundsettlemnt second = open(home);
        fill(second, 1, 1, "4000", "30211456789");
        // Mode 1 charges 5.00 on 4000, so the second settlement takes 4005 and leaves 995.
        press(second, "Charge : 5.00").findViewById(android.R.id.button1).performClick();
        TestHost.waitFor(() -> server.records("SETTLEMENT").size() == 1);

        late.findViewById(android.R.id.button1).performClick();
        // The late confirm now asks for 4005 against 995, so the server refuses, records the
        // attempt as Failed and the message is shown.
        TestHost.waitFor(() -> TestHost.dialogMessage().contains("Settlement failed: insufficient AEPS balance (Rs 995.00)"));
        assertEquals("Failed", server.records("SETTLEMENT").get(1).get("STATUS"));

        fill(first, 1, 1, "500", "30211456789");
        // After the failure, the next press stops at the charge dialog again instead of settling,
        // so the record count and the 995 balance stay unchanged.
        press(first, "Charge : 5.00");
        assertEquals(2, server.records("SETTLEMENT").size());
        assertEquals(995, server.aepsBalance(), 0.001);
    }

    @Test
    public void aPlainTextReplyToTheChargeOrTheSettlementClosesTheWaitAndIsShown() throws Exception {
        NPAepsFundsettlemnt screen = open(home);
        fill(screen, 1, 2, "1000", "30211456789");
        Dialog confirm = press(screen, "Charge : 2.50");
        // This server answers every request with the same plain text. Pointing AppConfig's base
        // URL at it sends the screen's next requests there.
        HttpServer down = TestHost.plainTextServer("Service temporarily unavailable");
        try {
            AppConfig.setBaseUrl(TestHost.baseUrl(down));
            confirm.findViewById(android.R.id.button1).performClick();
            TestHost.waitFor(() -> TestHost.dialogMessage().equals("Service temporarily unavailable"));
            // The wait dialog must be closed even when the reply is plain text.
            assertFalse(screen.getPleaseWaitDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            // The charge request now goes to the same server, so pressing Submit shows the same
            // text.
            press(screen, "Service temporarily unavailable");
            assertFalse(screen.getPleaseWaitDialog().isShowing());
        } finally {
            down.stop(0);
        }
        assertTrue(server.records("SETTLEMENT").isEmpty());
    }
}
