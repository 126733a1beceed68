package com.nornenix;

import static com.nornenix.NPUtilityCategoryTest.field;
import static com.nornenix.NPUtilityCategoryTest.openForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class NPUtilityDetailsTest extends BackEndTest {
    @Test
    public void anEmptyMandatoryFieldStopsThePaymentWithItsMessage() {
        NPUtilityDetails form = openForm(server, "Other Utility", "Loan Repayment", "Micro Finance Loan EMI");
        Dialog before = ShadowDialog.getLatestDialog();
        field(form, "2022").setText("1250");

        form.findViewById(R.id.nprecharge_btn).performClick();

        assertEquals("Enter Loan Account", field(form, "2021").getError().toString());
        assertNull(field(form, "2022").getError());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no request was sent", ShadowDialog.getLatestDialog() == before);
        assertTrue(server.records("UB").isEmpty());
    }

    @Test
    public void aTickedAmountOptionWithItsCcfIsSavedAndPaid() {
        NPUtilityDetails form = openForm(server, "Utility", "Electricity", "City Power Distribution");
        field(form, "1021").setText("CP7781");
        form.findViewById(R.id.npverify_btn).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvchekbox) != null);
        Dialog bill = ShadowDialog.getLatestDialog();
        RecyclerView options = bill.findViewById(R.id.rvchekbox);
        TestHost.layout(options);
        assertEquals("City Power Distribution", ((TextView) bill.findViewById(R.id.billername)).getText().toString());
        String due = ((TextView) bill.findViewById(R.id.tvtotalamount)).getText().toString();
        String minimum = TestHost.texts(options.getChildAt(1)).replaceAll("(?s).*Rs([0-9.]+)\\s*", "$1");
        assertEquals("Total Due\n Rs" + due + "\n", TestHost.texts(options.getChildAt(0)));

        ((CheckBox) options.getChildAt(1)).setChecked(true);
        ((EditText) bill.findViewById(R.id.etamountccf)).setText("12");
        double min = Double.parseDouble(minimum);
        assertEquals(String.valueOf(min), ((TextView) bill.findViewById(R.id.tvtotalamount)).getText().toString());
        assertEquals(String.valueOf(min + 12), ((TextView) bill.findViewById(R.id.tvamountafterccf)).getText().toString());

        bill.findViewById(R.id.button4).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please conform bill payment details\nAccount ID:CP7781\nAmount:" + min,
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        String result = TestHost.alertAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Map<String, String> paid = server.records("UB").get(0);
        assertEquals("Payment of Rs " + minimum + " to City Power Distribution for CP7781 successful. Txn No "
                + paid.get("TRNNO"), result);
        assertEquals("102", paid.get("SERID"));
        assertEquals(minimum, paid.get("AMT"));
    }
}
