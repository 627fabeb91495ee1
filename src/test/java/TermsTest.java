/*
 * Tests the terms dialog that messageBox_terms shows while blocking its caller, which here is an
 * engine thread created in start(). The test thread finds the dialog with Dialogs.awaitNew and
 * presses buttons through the dialog's own looper. It then checks whether the engine thread was
 * released and whether consent was stored as terms_of_use_read in the s4ePrivacyGDPR preferences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalrorel.game.Application;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: the terms-of-use consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    private final Locale locale = Locale.getDefault();
    private Application activity;
    private SharedPreferences prefs;
    private Thread engine;

    @Before
    public void start() {
        // ok_go, terms_of_use_go and bMessageBoxWait_terms are static and keep values from earlier
        // tests, so each test sets them back before the activity starts.
        ReflectionHelpers.setStaticField(Application.class, "ok_go", false);
        ReflectionHelpers.setStaticField(Application.class, "terms_of_use_go", false);
        ReflectionHelpers.setStaticField(Application.class, "bMessageBoxWait_terms", true);
        activity = Robolectric.buildActivity(Application.class).setup().get();
        prefs = activity.getSharedPreferences("s4ePrivacyGDPR", Context.MODE_PRIVATE);
        // Created but not started, so a test can prepare state such as stored consent before it
        // runs.
        engine = new Thread(Application::messageBox_terms);
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    @Test
    public void okStoresConsentAndReleasesTheEngine() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        engine.start();
        AlertDialog dialog = Dialogs.awaitNew(null);
        assertEquals("Jalrorel Game", shadowOf(dialog).getTitle().toString());
        // The message language follows the default locale at the time the dialog is built.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Bitte lies vor dem Spielen"));
        // The thread is still alive because messageBox_terms does not return before a button is
        // pressed.
        assertTrue(engine.isAlive());
        okStoresConsentAndReleases(dialog);
    }

    private void okStoresConsentAndReleases(AlertDialog dialog) throws InterruptedException {
        Dialogs.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Bounded join, after which isAlive shows whether OK released the caller within five
        // seconds.
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertTrue(prefs.getBoolean("terms_of_use_read", false));
    }

    @Test
    public void textsFallBackFromTheDeviceLanguageToEnglishToTheBareKey() throws Exception {
        engine.start();
        okStoresConsentAndReleases(Dialogs.awaitNew(null));

        // getStringByParam uses the default locale's text, falls back to English when that
        // language has none, and returns an empty string for an unknown key.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Nutzungsbedingungen", Application.getStringByParam("header"));
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("Terms of use", Application.getStringByParam("header"));
        assertEquals("https://example.com/terms-of-use", Application.getStringByParam("terms_url"));
        assertEquals("", Application.getStringByParam("no_such_key"));
    }

    @Test
    public void storedConsentReturnsAtOnce() {
        // commit() writes synchronously, so the flag is stored before messageBox_terms reads it.
        prefs.edit().putBoolean("terms_of_use_read", true).commit();
        // Called on the test thread: with consent stored it returns without a dialog, so it cannot
        // block here.
        Application.messageBox_terms();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void termsOpensThePageAndTheDialogComesBackUntilOk() throws Exception {
        engine.start();
        AlertDialog first = Dialogs.awaitNew(null);
        // The negative button opens the terms page, and the dialog comes back as a new instance
        // while the caller stays blocked.
        Dialogs.press(first, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog again = Dialogs.awaitNew(first);
        assertNotSame(first, again);
        // The page is started as an ACTION_VIEW intent whose data is the terms_url text.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/terms-of-use", page.getDataString());
        assertTrue(engine.isAlive());
        okStoresConsentAndReleases(again);
    }

    @Test
    public void termsWithNoBrowserKeepsTheDialogUntilOk() throws Exception {
        // checkActivities(true) makes startActivity throw when no activity handles the intent, as
        // on a device without a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        engine.start();
        AlertDialog dialog = Dialogs.awaitNew(null);
        // The dialog runs on the looper of the static handlerMessageBox_terms, and idling that
        // looper lets the click handler finish before isShowing is checked.
        Looper dialogThread = ReflectionHelpers.<Handler>getStaticField(Application.class, "handlerMessageBox_terms").getLooper();
        Dialogs.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(dialogThread).idle();
        // A failed page launch leaves the same dialog open.
        assertTrue(dialog.isShowing());
        okStoresConsentAndReleases(dialog);
    }

    @Test
    public void closeMessageBoxTermsClosesTheOpenDialog() throws Exception {
        engine.start();
        AlertDialog dialog = Dialogs.awaitNew(null);
        // Closing from outside dismisses the dialog and releases the caller without storing
        // consent.
        Application.closeMessageBox_terms();
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("terms_of_use_read", false));
    }
}
