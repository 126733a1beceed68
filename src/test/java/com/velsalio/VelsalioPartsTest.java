/*
 * Checks two view parts on a plain Activity. The two description adapters fill a Spinner's closed
 * view and its drop-down rows from the same items: DescriptionAdapter shows each item's first
 * string, and AltDescriptionAdapter shows its second. SizeNotifierRelativeLayout calls its
 * listener with a height after each layout.
 */
package com.velsalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.allmodulelib.model.DescriptionItem;
import com.velsalio.adapters.AltDescriptionAdapter;
import com.velsalio.adapters.DescriptionAdapter;
import com.velsalio.widget.SizeNotifierRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelsalioPartsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(android.view.View row) {
        return ((TextView) row.findViewById(R.id.desc)).getText().toString();
    }

    @Test
    public void descriptionAdaptersShowTheirTextClosedAndInTheDropDown() {
        ArrayList<DescriptionItem> items = new ArrayList<>(Arrays.asList(
                new DescriptionItem("Savings account", "SB"), new DescriptionItem("Current account", "CA")));
        Spinner spinner = new Spinner(activity);
        activity.setContentView(spinner);

        spinner.setAdapter(new DescriptionAdapter(activity, R.layout.np_listview_raw, items));
        spinner.setSelection(1);
        // Idling lets the Spinner lay out, so getSelectedView returns the row for index 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current account", text(spinner.getSelectedView()));
        // getDropDownView with a null convertView builds a fresh row for index 0, so both the
        // closed path and the drop-down path are checked.
        assertEquals("Savings account", text(spinner.getAdapter().getDropDownView(0, null, spinner)));

        spinner.setAdapter(new AltDescriptionAdapter(activity, R.layout.np_listview_raw, items));
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CA", text(spinner.getSelectedView()));
        assertEquals("SB", text(spinner.getAdapter().getDropDownView(0, null, spinner)));
    }

    @Test
    public void sizeNotifierTellsTheHeightTheVisibleFrameLeavesUncovered() {
        SizeNotifierRelativeLayout layout = new SizeNotifierRelativeLayout(activity, null);
        List<Integer> heights = new ArrayList<>();
        layout.listener = heights::add;
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the reports after the first layout; the relayout below must add exactly one more.
        int reports = heights.size();

        // Robolectric's visible frame is the display's rect: a keyboard covering 300 px is a
        // display 300 px shorter than the window
        int display = activity.getWindowManager().getDefaultDisplay().getHeight();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(display - 300);
        layout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reports + 1, heights.size());
        // The newest value is 300 larger than the one before, matching the 300 px taken from the
        // display. This needs at least one earlier report, or get(reports - 1) throws.
        assertEquals(300, heights.get(reports) - heights.get(reports - 1));
    }
}
