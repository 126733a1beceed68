/*
 * Tests the bill form's checks and its bill-choice dialog: a mandatory text box, a ticked amount
 * option with a CCF added, and choice spinners that keep separate lists. Each test opens the form
 * through openForm and reads boxes with field, both from NPUtilityCategoryTest. It watches
 * ShadowDialog and server.records("UB") to tell whether a request was sent.
 */
package com.nornenix;

import static com.nornenix.NPUtilityCategoryTest.field;
import static com.nornenix.NPUtilityCategoryTest.openForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.adapter.CheckedBillAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPUtilityDetailsTest extends BackEndTest {
    @Test
    public void anEmptyMandatoryFieldStopsThePaymentWithItsMessage() {
        NPUtilityDetails form = openForm(server, "Other Utility", "Loan Repayment", "Micro Finance Loan EMI");
        // Remembered so the test can show that the press raised no new dialog and therefore sent
        // no request.
        Dialog before = ShadowDialog.getLatestDialog();
        field(form, "2022").setText("1250");

        form.findViewById(R.id.nprecharge_btn).performClick();

        // The empty mandatory box gets its own message as an error, while the filled amount box
        // gets none.
        assertEquals("Enter Loan Account", field(form, "2021").getError().toString());
        assertNull(field(form, "2022").getError());
        // Idling runs any work the click posted before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no request was sent", ShadowDialog.getLatestDialog() == before);
        assertTrue(server.records("UB").isEmpty());
    }

    @Test
    public void aTickedAmountOptionWithItsCcfIsSavedAndPaid() {
        NPUtilityDetails form = openForm(server, "Utility", "Electricity", "City Power Distribution");
        field(form, "1021").setText("CP7781");
        form.findViewById(R.id.npverify_btn).performClick();
        // This biller's verify answers with a custom dialog holding a checkbox list rather than an
        // AlertDialog, so the wait looks for rvchekbox.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvchekbox) != null);
        Dialog bill = ShadowDialog.getLatestDialog();
        RecyclerView options = bill.findViewById(R.id.rvchekbox);
        TestHost.layout(options);
        assertEquals("City Power Distribution", ((TextView) bill.findViewById(R.id.billername)).getText().toString());
        String due = ((TextView) bill.findViewById(R.id.tvtotalamount)).getText().toString();
        // Row 1 holds the second option; its amount follows "Rs", so row text ending "Rs300.00"
        // and a newline yields 300.00, with the trailing whitespace dropped.
        String minimum = TestHost.texts(options.getChildAt(1)).replaceAll("(?s).*Rs([0-9.]+)\\s*", "$1");
        // Row 0 shows the total due with the same figure as the dialog's total box.
        assertEquals("Total Due\n Rs" + due + "\n", TestHost.texts(options.getChildAt(0)));

        ((CheckBox) options.getChildAt(1)).setChecked(true);
        // the ticked row recycled for the other option shows that option's own (unticked) state
        CheckedBillAdapter adapter = (CheckedBillAdapter) options.getAdapter();
        CheckedBillAdapter.CheckBoxViewHolder row = (CheckedBillAdapter.CheckBoxViewHolder) options.getChildViewHolder(options.getChildAt(1));
        adapter.onBindViewHolder(row, 0);
        assertFalse(row.getCheckBox().isChecked());
        adapter.onBindViewHolder(row, 1);
        assertTrue(row.getCheckBox().isChecked());
        // getSelectedItems returns the amounts of the ticked options as strings, so ticking only
        // row 1 yields just that amount.
        assertEquals(List.of(minimum), adapter.getSelectedItems());
        ((EditText) bill.findViewById(R.id.etamountccf)).setText("12");
        // With 12 typed as CCF, the total stays at the ticked amount while the after-CCF figure
        // adds 12; for 300.00 these print as 300.0 and 312.0 through String.valueOf of a double.
        double min = Double.parseDouble(minimum);
        assertEquals(String.valueOf(min), ((TextView) bill.findViewById(R.id.tvtotalamount)).getText().toString());
        assertEquals(String.valueOf(min + 12), ((TextView) bill.findViewById(R.id.tvamountafterccf)).getText().toString());

        // button4 opens a confirmation AlertDialog that shows the account and the ticked amount
        // without the CCF.
        bill.findViewById(R.id.button4).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please conform bill payment details\nAccount ID:CP7781\nAmount:" + min,
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        String result = TestHost.alertAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Map<String, String> paid = server.records("UB").get(0);
        assertEquals("Payment of Rs " + minimum + " to City Power Distribution for CP7781 successful. Txn No "
                + paid.get("TRNNO"), result);
        assertEquals("102", paid.get("SERID"));
        // The server records the ticked amount, neither the total due nor the figure with CCF
        // added.
        assertEquals(minimum, paid.get("AMT"));
    }

    @Test
    public void eachChoiceFieldKeepsItsOwnListAndAMandatoryOneStopsVerify() {
        NPUtilityDetails form = openForm(server, "Utility", "Piped Gas", "Township Gas Agency");
        // Choice spinners are tagged spinner plus the field id, and each keeps its own adapter,
        // with 3 and 4 entries here.
        Spinner zone = form.findViewById(R.id.detail_container).findViewWithTag("spinner1051");
        Spinner type = form.findViewById(R.id.detail_container).findViewWithTag("spinner1052");
        TestHost.waitFor(() -> zone.getAdapter().getCount() == 3 && type.getAdapter().getCount() == 4);
        // Because field adds the FIELD prefix itself, passing FIELDPIN looks up the tag
        // FIELDFIELDPIN.
        field(form, "FIELDPIN").setText("411001");
        // Laying out the window creates the spinners' shown item views, which the error check
        // below reads.
        TestHost.layout(form.getWindow().getDecorView());
        Dialog before = ShadowDialog.getLatestDialog();

        form.findViewById(R.id.npverify_btn).performClick(); // Zone still on "--- Select ---"
        shadowOf(Looper.getMainLooper()).idle();
        // The unselected choice is flagged on the spinner's displayed item view, not on the
        // spinner itself.
        assertEquals("Please Select Zone", ((TextView) zone.getChildAt(0)).getError().toString());
        assertTrue("no request was sent", ShadowDialog.getLatestDialog() == before);

        // The account paid for below, S2-411001, is built by the form from these choices and the
        // PIN 411001.
        zone.setSelection(2);
        type.setSelection(1);
        form.findViewById(R.id.npverify_btn).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String due = field(form, "1054").getText().toString();
        String result = TestHost.alertAfter(() -> form.findViewById(R.id.nprecharge_btn).performClick());
        assertEquals("Payment of Rs " + due + " to Township Gas Agency for S2-411001 successful. Txn No "
                + server.records("UB").get(0).get("TRNNO"), result);
    }
}
