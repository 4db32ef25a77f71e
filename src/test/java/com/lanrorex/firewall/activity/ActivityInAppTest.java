/*
 * Starts the premium screen under Robolectric with no billing service to reach and checks that it
 * reports the failure: a dialog is showing and each of the four price fields holds the error
 * string.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.lanrorex.firewall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityInAppTest {

    @Test
    public void withoutBillingServiceShowsErrorDialogAndErrorPrices() {
        ActivityInApp activity = Robolectric.buildActivity(ActivityInApp.class).setup().get();
        // Runs the work the activity posted to the main looper, so the failed billing setup has
        // reached the dialog and the price fields before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String error = activity.getString(R.string.error);
        for (int id : new int[]{R.id.mLPrice, R.id.mYPrice, R.id.mM3Price, R.id.mMPrice})
            assertEquals(error, ((TextView) activity.findViewById(id)).getText().toString());
    }
}
