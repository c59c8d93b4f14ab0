/*
 * Drives CreateOpenChatActivity's form directly through its views and toolbar menu: name,
 * description, a category chosen from a dialog and the agreement, then submit. Submission is
 * refused until a category and the agreement are set. Once accepted, the activity finishes with
 * RESULT_OK and returns the fields as intent extras.
 */
package openchat.ui;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.linecorp.linesdk.openchat.ui.CreateOpenChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import common.CategoryItem;
import openchat.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S17: the LINE open chat creation form, filled and submitted to its host activity. */
@RunWith(RobolectricTestRunner.class)
public class CreateOpenChatFragmentTest {
    private CreateOpenChatActivity activity;
    private EditText name;
    private Menu menu;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CreateOpenChatActivity.class).setup().get();
        name = activity.findViewById(R.id.nameEditText);
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Clicking the category label opens an AlertDialog whose list is clicked at the given
     * position; the agreement container is then clicked once.
     */
    private void pickCategoryAndAgree(int index) {
        activity.findViewById(R.id.categoryLabelTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        activity.findViewById(R.id.agreementContainer).performClick();
    }

    @Test
    public void formIsFilledAndSubmitted() {
        name.setText("Squad night");
        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText("Ranked games");
        // "Squad night" is 11 characters, so the counter reads 11/50.
        assertEquals("11/50", ((TextView) activity.findViewById(R.id.nameCounterTextView)).getText().toString());
        // performIdentifierAction returns false when the submit item does nothing, here because no
        // category or agreement is set.
        assertFalse("no category, no agreement", menu.performIdentifierAction(R.id.actionSubmit, 0));

        pickCategoryAndAgree(1);
        assertEquals("Sports", ((TextView) activity.findViewById(R.id.categoryLabelTextView)).getText().toString());
        assertTrue(menu.performIdentifierAction(R.id.actionSubmit, 0));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Squad night", shadowOf(activity).getResultIntent().getStringExtra("name"));
        assertEquals("Ranked games", shadowOf(activity).getResultIntent().getStringExtra("description"));
        // Position 1 in the dialog maps to CategoryItem.SPORTS, shown as Sports.
        assertEquals(CategoryItem.SPORTS, shadowOf(activity).getResultIntent().getSerializableExtra("category"));
    }

    @Test
    public void nameIsCappedAndMustNotBeBlank() {
        pickCategoryAndAgree(0);
        // Three spaces count as blank, so submit is disabled even with a category and the
        // agreement set.
        name.setText("   ");
        assertFalse(menu.findItem(R.id.actionSubmit).isEnabled());

        // Sixty characters are cut to the 50 allowed, and the full counter still leaves submit
        // enabled.
        name.setText("x".repeat(60));
        assertEquals(50, name.length());
        assertEquals("50/50", ((TextView) activity.findViewById(R.id.nameCounterTextView)).getText().toString());
        assertTrue(menu.findItem(R.id.actionSubmit).isEnabled());
    }
}
