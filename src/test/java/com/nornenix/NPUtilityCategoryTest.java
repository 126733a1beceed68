/*
 * Exercises the utility bill flow from the home tiles: service types, billers, the bill form,
 * verify and pay, plus caching and searching of the type and biller lists. Its static helpers are
 * shared by other test classes. billers walks home, tile, then type; openForm goes one step
 * further and waits for the form's buttons; field finds a form box by its FIELD tag; searchView
 * locates the search box. Each step waits for the next screen's list to fill, and payments are
 * checked against server.records("UB") and the wallet balance.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NPUtilityCategoryTest extends BackEndTest {
    /** Waits for the screen's list to fill and gives it. */
    static RecyclerView filled(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.categorylistrv);
        // An adapter alone is not enough; the wait also needs at least one row, so that tapRow has
        // something to match.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Waits for the screen's list to fill, then taps the row with that title. */
    static void pick(Activity screen, String title) {
        TestHost.tapRow(filled(screen), title);
    }

    /** Home → tile → service type: the billers screen. */
    static Activity billers(BackendServer server, String tile, String type) {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), tile);
        NPUtilityCategory category = TestHost.next(home, NPUtilityCategory.class);
        pick(category, type);
        // Only the tile titled Utility leads to NPUtilityService; any other tile title is expected
        // to lead to NPOtherUtilityService.
        Class<? extends Activity> screen = tile.equals("Utility") ? NPUtilityService.class : NPOtherUtilityService.class;
        return TestHost.next(category, screen);
    }

    /** Home → tile → service type → biller: the bill form, once its fields are built. */
    static NPUtilityDetails openForm(BackendServer server, String tile, String type, String biller) {
        Activity billers = billers(server, tile, type);
        pick(billers, biller);
        NPUtilityDetails form = TestHost.next(billers, NPUtilityDetails.class);
        // Whichever of the two buttons becomes visible shows that the fields are built; a biller
        // with a verify step shows verify, and one without it shows the pay button.
        TestHost.waitFor(() -> form.findViewById(R.id.npverify_btn).getVisibility() == View.VISIBLE
                || form.findViewById(R.id.nprecharge_btn).getVisibility() == View.VISIBLE);
        return form;
    }

    static EditText field(Activity form, String id) {
        // Form boxes carry the tag FIELD plus the field id, so id 1011 looks up FIELD1011; an id
        // that already has the prefix, such as FIELDPIN, looks up FIELDFIELDPIN.
        return form.findViewById(R.id.detail_container).findViewWithTag("FIELD" + id);
    }

    static SearchView searchView(Activity screen) {
        // The whole window is searched from the decor view, so the SearchView is found wherever it
        // sits in the hierarchy.
        return find(screen.getWindow().getDecorView(), SearchView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is tested before its children, children are tried in order,
        // the first match wins, and null comes back when no view of that type exists.
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test in the loop condition ends the loop at leaf views before any cast is
        // made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void utilityBillIsVerifiedThenPaid() {
        NPUtilityDetails form = openForm(server, "Utility", "Electricity", "State Electricity Board");
        assertEquals(View.GONE, form.findViewById(R.id.nprecharge_btn).getVisibility());
        Spinner unit = form.findViewById(R.id.detail_container).findViewWithTag("spinner1012");
        // The unit choices arrive after the form is built; position 0 is where the spinner returns
        // after payment.
        TestHost.waitFor(() -> unit.getAdapter().getCount() == 4);
        field(form, "1011").setText("2300145678");
        unit.setSelection(2);

        form.findViewById(R.id.npverify_btn).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog bill = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) bill.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.startsWith("Biller Name : State Electricity Board\nCustomer Name : "));
        // The due amount is cut from the dialog text after "BAMT : ". For a message ending "BAMT :
        // 842.50", the group gives 842.50, which must then appear in field 1013.
        String due = shown.replaceAll("(?s).*BAMT : ([0-9.]+).*", "$1");
        bill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(due, field(form, "1013").getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.nprecharge_btn).getVisibility());

        String result = TestHost.alertAfter(() -> form.findViewById(R.id.nprecharge_btn).performClick());
        // The UB list starts empty in each test and gains one entry per payment, so index 0 is
        // this payment.
        Map<String, String> paid = server.records("UB").get(0);
        assertEquals("Payment of Rs " + due + " to State Electricity Board for 2300145678 successful. Txn No "
                + paid.get("TRNNO"), result);
        assertEquals("101", paid.get("SERID"));
        assertEquals(due, paid.get("AMT"));
        assertEquals("Success", paid.get("STTDSC"));
        // A successful payment clears the form: the number box empties and the unit spinner goes
        // back to position 0.
        assertEquals("", field(form, "1011").getText().toString());
        assertEquals(0, unit.getSelectedItemPosition());
    }

    @Test
    public void otherUtilityBillIsPaidWithoutVerify() {
        NPUtilityDetails form = openForm(server, "Other Utility", "Loan Repayment", "Micro Finance Loan EMI");
        assertEquals(View.GONE, form.findViewById(R.id.npverify_btn).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.bbpslogo).getVisibility());
        field(form, "2021").setText("MF00123456");
        // With no verify step, the amount is typed straight into field 2022, and the server echoes
        // it back as 1250.00.
        field(form, "2022").setText("1250");

        String result = TestHost.alertAfter(() -> form.findViewById(R.id.nprecharge_btn).performClick());
        Map<String, String> paid = server.records("UB").get(0);
        assertEquals("Payment of Rs 1250.00 to Micro Finance Loan EMI for MF00123456 successful. Txn No "
                + paid.get("TRNNO"), result);
        assertEquals("202", paid.get("SERID"));
        assertEquals("1250.00", paid.get("AMT"));
        assertEquals("Success", paid.get("STTDSC"));
        // The payment is taken from the server's wallet balance, which is compared as a double
        // within 0.001; 23750 plus the 1250 paid makes 25000.
        assertEquals(23750, server.walletBalance(), 0.001);
    }

    /** Home → Utility → Electricity: fills the cache with the types, the billers and their logo files. */
    private NPUtilityService firstVisit() {
        // The logo files are named 101.jpg and 102.jpg, matching the SERID values the payments
        // record, and the wait ensures both are fully written before the cache is relied on.
        NPUtilityService billers = (NPUtilityService) billers(server, "Utility", "Electricity");
        pick(billers, "City Power Distribution");
        File logos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AgentPay");
        TestHost.waitFor(() -> new File(logos, "101.jpg").length() > 0 && new File(logos, "102.jpg").length() > 0);
        return billers;
    }

    @Test
    public void theSecondVisitIsServedFromTheCache() {
        NPUtilityService billers = firstVisit();
        // With the server stopped, any request would fail, so a list that still fills must have
        // come from the cache.
        server.stop();
        // The latest dialog is remembered, because a request would show a new dialog and replace
        // it.
        Dialog before = ShadowDialog.getLatestDialog();

        billers.onBackPressed();
        NPUtilityCategory category = TestHost.next(billers, NPUtilityCategory.class);
        pick(category, "Electricity");
        NPUtilityService again = TestHost.next(category, NPUtilityService.class);
        RecyclerView list = again.findViewById(R.id.categorylistrv);
        TestHost.layout(list);
        // Idling the main looper runs any posted work, so a late request would have shown its
        // dialog before the check below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("State Electricity Board\nCity Power Distribution\n", TestHost.texts(list));
        assertEquals(View.GONE, again.findViewById(R.id.service_not_found).getVisibility());
        assertTrue("no request was tried", ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        NPUtilityService billers = firstVisit();
        billers.onBackPressed();
        NPUtilityCategory category = TestHost.next(billers, NPUtilityCategory.class);
        RecyclerView types = category.findViewById(R.id.categorylistrv);

        assertEquals("Service Type Not Found,Please try after sometime or Invalid Operator Character",
                TestHost.alertAfter(() -> searchView(category).setQuery("Telephone", true)));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(3, types.getAdapter().getItemCount());
        searchView(category).setQuery("wat", true);
        assertEquals(1, types.getAdapter().getItemCount());
        searchView(category).setQuery("", false); // clearing the box brings the whole list back
        assertEquals(3, types.getAdapter().getItemCount());
        // The filter is applied again so that Water is the only row when it is picked.
        searchView(category).setQuery("wat", true);

        pick(category, "Water");
        NPUtilityService again = TestHost.next(category, NPUtilityService.class);
        assertEquals("Operator Not Found,Please try after sometime or Invalid Operator Character", // Metro: a gas biller
                TestHost.alertAfter(() -> searchView(again).setQuery("Metro", true)));
        // The unmatched biller query leaves the billers list as it was, with the single Water
        // biller.
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.categorylistrv)).getAdapter().getItemCount());
    }
}
