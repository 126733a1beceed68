/*
 * Drives a wallet top-up under Robolectric, from the home screen to the server's final answer,
 * against the BackendServer in the inherited server field. openWallet, requestOtp and confirm are
 * called in that order, because each needs the screen or dialog the one before it produced. Each
 * of them waits on the main looper through TestHost, since replies arrive asynchronously. The
 * tests then check what the screens show against what the server recorded: its WALLET records, the
 * OTPs it issued and its wallet balance.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NPWalletTest extends BackEndTest {
    /** Home → Wallet tile → the top-up screen. */
    static NPWallet openWallet(BackendServer server) {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Wallet");
        return TestHost.next(home, NPWallet.class);
    }

    /** Fills mobile and amount, presses Add Money and waits for the OTP dialog. */
    static Dialog requestOtp(NPWallet wallet, String mobile, String amount) {
        ((EditText) wallet.findViewById(R.id.npet_walletmobile)).setText(mobile);
        ((EditText) wallet.findViewById(R.id.npet_walletamount)).setText(amount);
        wallet.findViewById(R.id.npaddmoney_btn).performClick();
        // The OTP dialog exists only after the server's reply has run on the main looper, so the
        // click alone is not enough; if the dialog never appears, waitFor fails after ten seconds.
        TestHost.waitFor(() -> wallet.getOtpDialog() != null);
        return wallet.getOtpDialog();
    }

    /** Types the OTP, presses Submit, answers Yes on the confirmation; gives the server's answer shown. */
    static String confirm(Dialog otpDialog, String otp) {
        ((EditText) otpDialog.findViewById(R.id.npet_wallotp)).setText(otp);
        otpDialog.findViewById(R.id.npbtn_submit).performClick();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertAfter notes the confirmation as the latest dialog and presses Yes. It then returns
        // the message of the next showing dialog that is not a progress dialog, which is the
        // server's answer.
        return TestHost.alertAfter(() -> confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void topUpSendsTheMoneyWithTheOtpAndClearsTheForm() {
        NPWallet wallet = openWallet(server);
        Dialog otpDialog = requestOtp(wallet, "9123456780", "500");
        // The toast masks all but the last four digits, so 9123456780 becomes XXXX6780.
        assertEquals("OTP sent to XXXX6780", ShadowToast.getTextOfLatestToast());
        assertTrue(otpDialog.isShowing());

        EditText otp = otpDialog.findViewById(R.id.npet_wallotp);
        // Submit with the OTP still empty sets an error on the field and opens no confirmation,
        // which the assertSame below checks.
        otpDialog.findViewById(R.id.npbtn_submit).performClick();
        assertEquals(wallet.getString(R.string.nppls_otp), otp.getError().toString());
        assertSame(otpDialog, ShadowDialog.getLatestDialog());

        otp.setText(server.otp("9123456780"));
        otpDialog.findViewById(R.id.npbtn_submit).performClick();
        assertEquals("Transaction Confirmation\nMobile No. : 9123456780\nAmount : 500",
                TestHost.dialogMessage());
        // confirm types the code again and presses Submit a second time, so the confirmation it
        // answers is the one that second press opens.
        String result = confirm(otpDialog, server.otp("9123456780"));

        Map<String, String> sent = server.records("WALLET").get(0);
        assertEquals("Rs 500.00 sent to XXXX6780. Txn ID " + sent.get("TRNID"), result);
        assertEquals("Success", sent.get("STATUS"));
        assertEquals("9123456780", sent.get("CMOBNO"));
        // The balance starts at 25000, as the refused-OTP test shows, and drops by the amount:
        // 25000 - 500 = 24500.
        assertEquals(24500, server.walletBalance(), 0.001);
        assertFalse(otpDialog.isShowing());
        assertEquals("", ((EditText) wallet.findViewById(R.id.npet_walletmobile)).getText().toString());
        assertEquals("", ((EditText) wallet.findViewById(R.id.npet_walletamount)).getText().toString());
    }

    @Test
    public void checksRunInOrderAndStopBeforeAnyRequest() {
        NPWallet wallet = openWallet(server);
        EditText mobile = wallet.findViewById(R.id.npet_walletmobile);
        EditText amount = wallet.findViewById(R.id.npet_walletamount);
        Dialog before = ShadowDialog.getLatestDialog();
        // Each row holds the mobile, the amount, the field that must carry the error and the
        // string resource name of that error. Rows one and two pin the order of the checks: an
        // empty mobile is reported even with amount 0, and amount 0 is reported before a
        // five-digit mobile.
        String[][] cases = {
                {"", "0", "mobile", "nppls_mobileno"},
                {"98765", "0", "amount", "nppls_validamt"},
                {"98765", "100", "mobile", "nppls_validmobileno"},
                {"9876543210", "", "amount", "nppls_amt"},
        };
        for (String[] c : cases) {
            mobile.setText(c[0]);
            amount.setText(c[1]);
            // Errors are cleared first, so the assertNull below sees only what this click set and
            // not an error left from the previous row.
            mobile.setError(null);
            amount.setError(null);
            wallet.findViewById(R.id.npaddmoney_btn).performClick();
            EditText flagged = c[2].equals("mobile") ? mobile : amount;
            int id = wallet.getResources().getIdentifier(c[3], "string", wallet.getPackageName());
            assertEquals(wallet.getString(id), flagged.getError().toString());
            // Only one field is flagged per click, so checking stops at the first failure.
            assertNull((flagged == mobile ? amount : mobile).getError());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // callWebService shows its progress dialog before it sends: no new dialog, no request
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(wallet.getOtpDialog());
        assertNull(server.otp("9876543210"));
    }

    @Test
    public void aWrongOtpGetsTheServersRefusalAndSendsNothing() {
        NPWallet wallet = openWallet(server);
        Dialog otpDialog = requestOtp(wallet, "9123456780", "500");
        // Picks a code that cannot match the issued one: if the server issued 111111 the test
        // sends 222222, and otherwise it sends 111111.
        String wrong = server.otp("9123456780").equals("111111") ? "222222" : "111111";

        String result = confirm(otpDialog, wrong);

        // A refusal leaves the OTP dialog open and the form filled, adds no WALLET record and
        // leaves the balance at 25000.
        assertEquals("Invalid OTP", result);
        assertTrue(otpDialog.isShowing());
        assertEquals("9123456780", ((EditText) wallet.findViewById(R.id.npet_walletmobile)).getText().toString());
        assertTrue(server.records("WALLET").isEmpty());
        assertEquals(25000, server.walletBalance(), 0.001);
    }
}
