/*
 * Drives the About me list of ProfileActivity under Robolectric: after logging in through
 * ProfileActivityTest helpers, the test edits the nickname, gender, current city, hometown and
 * birthday rows in turn through each row's dialog. Each edit goes click, then that row's dialog
 * steps, then edited, which waits for the field's success toast and reads the row back. The
 * profile and rows fields are set at the start of the test and every helper reads them, so they
 * must be assigned before any helper runs.
 */
package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.webctl.UserProfileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each About me row edits one field through User.svc/Update and shows the new value. */
@RunWith(RobolectricTestRunner.class)
public class AboutMeFragmentTest {
    /**
     * Set once by the test; click, content and edited read it for strings, settling and the stored
     * profile.
     */
    private ProfileActivity profile;
    private RecyclerView rows;

    @Test
    public void rowsEditNicknameGenderCitiesAndBirthday() throws Exception {
        FragmentMainActivity main = ProfileActivityTest.mainScreen();
        profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivityTest.logIn(main, "cy@example.test", "Cy")).setup().get();
        rows = (RecyclerView) profile.findViewById(R.id.about_me_recyclerview);
        assertEquals("Cy", content(0));

        // an empty nickname is refused: nothing is sent, nothing waits
        nickname("");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cy", content(0));

        nickname("Cy Wanderer");
        edited(R.string.update_nickname_success, 0, "Cy Wanderer");

        click(1);
        // Confirming without picking keeps the preselected choice, which the checks below expect
        // to show as Male and be stored as M.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edited(R.string.update_sex_success, 1, "Male");

        click(2);
        choosePlace("kyot", "Kyoto, Japan");
        edited(R.string.update_cur_city_success, 2, "Kyoto, Japan");

        click(3);
        choosePlace("taip", "Taipei, Taiwan");
        edited(R.string.update_hometown_success, 3, "Taipei, Taiwan");

        click(4);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the row shows 1990/5/17.
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edited(R.string.update_birthday_success, 4, "1990/5/17");

        // The stored user object is read back so each edit is shown to have been saved, not only
        // drawn in its row.
        JSONObject user = UserProfileManager.getInstance(profile).read().getJSONObject("user");
        assertEquals("Cy Wanderer", user.getString("nick_name"));
        assertEquals("M", user.getString("gender"));
        assertEquals("Kyoto, Japan", user.getString("current_city"));
        assertEquals("Taipei, Taiwan", user.getString("hometown"));
        assertEquals("1990/5/17", user.getString("birthday"));
    }

    private void nickname(String text) {
        click(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted on the main thread, so dialog and row state can be
        // checked straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the place chooser, waits for the Places suggestions and taps the expected one. */
    private void choosePlace(String typed, String suggestion) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChoosePlaceDialog);
        final AutoCompleteTextView box = (AutoCompleteTextView) dialog.findViewById(R.id.settings_autoCompleteTextView);
        box.requestFocus();
        box.setText(typed);
        // Suggestions are compared only once the adapter holds at least one; item 0 must be the
        // expected place.
        Jobs.waitFor("place suggestions", () -> box.getAdapter().getCount() > 0);
        assertEquals(suggestion, box.getAdapter().getItem(0));
        box.showDropDown();
        // The popup's ListView exists only after showDropDown, and AutoCompleteTextView keeps that
        // popup in its private mPopup field, hence the reflection.
        ListView list = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        // Clicking item 0 through the list, as a tap would, lets the dialog take the choice and
        // close, which the next lines check.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private void edited(int toast, int row, String shown) throws Exception {
        // The success toast marks the finished update; only then are the row text and the dialog's
        // closing checked.
        Jobs.waitFor("toast " + profile.getString(toast),
                () -> profile.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, content(row));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int row) {
        ProfileActivityTest.settle(profile);
        // findViewHolderForAdapterPosition gives null for a row with no bound holder, so the
        // activity is settled first; idling afterwards lets the row's dialog open.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String content(int row) {
        ProfileActivityTest.settle(profile);
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.base_info_content))
                .getText().toString();
    }
}
