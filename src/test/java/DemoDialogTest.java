/*
 * Drives the demo dialog on the main looper and checks its title, body text, button labels and the
 * button code sent to the native completion method, which the EngineExample.NativeSide shadow
 * records in a shared list. show() opens a dialog, idles the main looper so the queued dialog
 * appears and checks that it is a new one. press() clicks a button, idles again and pops the
 * oldest recorded code, so codes are read in the order the buttons were pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorel.game.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the demo dialog and the button codes it reports to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineExample.NativeSide.class)
public class DemoDialogTest {
    @Before
    public void start() {
        // The recorded codes live in a static list that outlives a test, so it is emptied first;
        // otherwise press() could pop a code left over from an earlier test.
        EngineExample.NativeSide.received.clear();
        // locale and imageDrawable are static fields of s4eDemoDialog, so they are reset to keep
        // an earlier test's language or banner from carrying over.
        ReflectionHelpers.setStaticField(s4eDemoDialog.class, "locale", "en");
        ReflectionHelpers.setStaticField(s4eDemoDialog.class, "imageDrawable", null);
        Robolectric.buildActivity(Application.class).setup();
    }

    /**
     * rus picks the Russian texts, and type picks the button set, as the tests below show for
     * types 0, 1 and 2.
     */
    private static AlertDialog show(boolean rus, int type) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new s4eDemoDialog().s4eDemoDialogShow(rus, type);
        // The dialog is built through the main looper, so it exists only after the queued work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when no new dialog was created, which stops a test from checking the dialog an
        // earlier call left behind.
        assertNotSame(before, dialog);
        return dialog;
    }

    private static int press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // remove(0) takes the oldest code and throws IndexOutOfBoundsException if the click
        // reported nothing.
        return EngineExample.NativeSide.received.remove(0);
    }

    private static String text(AlertDialog dialog) {
        // Child 0 of the custom view is the banner image and child 1 is the body text, the same
        // layout that bannerWidth reads.
        return ((TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getText().toString();
    }

    @Test
    public void purchaseIsReportedToTheEngine() {
        AlertDialog dialog = show(false, 0);
        assertEquals("Demo version", shadowOf(dialog).getTitle().toString());
        assertEquals("You are playing the demo. Buy the full game to play every level.", text(dialog));
        assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // On type 0 the positive Buy button is expected to report 3.
        assertEquals(3, press(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void buttonCodesFollowTheType() {
        // Expected codes: type 0's negative Exit button gives 1; type 2 has only a negative OK
        // button giving 0, with the positive button hidden as GONE; type 1's negative Play button
        // gives 0 and its positive button gives 2.
        AlertDialog exit = show(false, 0);
        assertEquals("Exit", exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(1, press(exit, AlertDialog.BUTTON_NEGATIVE));

        AlertDialog unlocked = show(false, 2);
        assertEquals("Thank you! The full game is unlocked.", text(unlocked));
        assertEquals("OK", unlocked.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, unlocked.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(0, press(unlocked, AlertDialog.BUTTON_NEGATIVE));

        AlertDialog other = show(false, 1);
        assertEquals("Play", other.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(0, press(other, AlertDialog.BUTTON_NEGATIVE));
        // A new type 1 dialog is shown for the positive press, so each dialog gets exactly one
        // press.
        assertEquals(2, press(show(false, 1), AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void rusGivesTheRussianTexts() {
        // The rus flag alone switches to the Russian texts, even though start() set the static
        // locale to en.
        AlertDialog dialog = show(true, 0);
        assertEquals("Демоверсия", shadowOf(dialog).getTitle().toString());
        assertEquals("Купить", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void bannerFollowsTheScreenWidth() {
        // With the default qualifiers the banner bitmap is 400 pixels wide, and on a 1100dp-wide
        // mdpi landscape screen it is 800.
        assertEquals(400, bannerWidth(show(false, 0)));

        RuntimeEnvironment.setQualifiers("w1100dp-h700dp-land-mdpi");
        // The cached static drawable is cleared so the banner is built again for the new screen
        // size.
        ReflectionHelpers.setStaticField(s4eDemoDialog.class, "imageDrawable", null);
        assertEquals(800, bannerWidth(show(false, 0)));
    }

    private static int bannerWidth(AlertDialog dialog) {
        ImageView banner = (ImageView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        // Reads the bitmap's own pixel width rather than the view's, so the result does not depend
        // on a layout pass.
        return ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth();
    }
}
