/*
 * Checks the startup permission request, the blocking denial warning, the network flag and the
 * exit path, with SDK_INT forced to 30 so the activity asks for storage permissions when it
 * starts. The denial path and destroy both end in System.exit, so for each test a SecurityManager
 * records the status and throws instead of stopping the JVM; the SecurityException is swallowed
 * wherever it would surface. The SDK level, default locale and security manager are put back after
 * each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.jalrorel.game.Application;

import java.security.Permission;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3 and 5: runtime permissions below SDK 33, the network check and exit. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The permissions the activity is expected to request, in request order.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * Only one of the two is denied, which is still expected to count as a denial.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    /** Catches System.exit, which would end the test JVM. */
    static class ExitTrap extends SecurityManager {
        /**
         * Volatile because checkExit may run on the engine thread while the test thread reads the
         * value; null means exit was never called.
         */
        volatile Integer status;

        /**
         * Every other permission check is allowed, so installing the manager changes only what
         * exit does.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing keeps System.exit from ending the JVM, and the exception propagates out of
            // the code that called exit.
            throw new SecurityException("exit " + status);
        }
    }

    private final ExitTrap exitTrap = new ExitTrap();
    private final Locale locale = Locale.getDefault();
    private ActivityController<Application> controller;

    @Before
    public void deviceBelow33() {
        // SDK_INT is a static field, so it is set before setup() so that the activity's startup
        // check sees 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // These static fields of Application keep their values between tests in the same JVM, so
        // each test sets them before starting.
        ReflectionHelpers.setStaticField(Application.class, "needWhile", 1);
        ReflectionHelpers.setStaticField(Application.class, "noPermissionDenied", true);
        ReflectionHelpers.setStaticField(Application.class, "bMessageBoxWait", true);
        // Installed before the activity starts, so any exit during the test is trapped.
        System.setSecurityManager(exitTrap);
        controller = Robolectric.buildActivity(Application.class).setup();
    }

    @After
    public void restore() {
        System.setSecurityManager(null);
        Locale.setDefault(locale);
        // Resets SDK_INT to 35, the level that StartTest expects by default.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void asksForTheManifestsPermissionsUntilAllAreGranted() {
        // Startup is expected to request both storage permissions with code 99, and needWhile
        // stays 1 while the answer is pending.
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(1, new Andr6Perm().getNeedWhile());

        // A result with request code 7 is ignored even though it contains a denial: no warning is
        // shown and needWhile stays 1.
        controller.get().onRequestPermissionsResult(7, STORAGE, DENIED);
        assertEquals(1, new Andr6Perm().getNeedWhile());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only request code 99 with every permission granted clears needWhile to 0, and no exit is
        // trapped.
        controller.get().onRequestPermissionsResult(99, STORAGE, GRANTED);
        assertEquals(0, new Andr6Perm().getNeedWhile());
        assertNull(exitTrap.status);
    }

    @Test
    public void denialWarnsInTheDeviceLanguageThenEnds() throws Exception {
        // German has its own warning text, while Japanese falls back to the English one.
        assertEquals("Bitte lass alle angeforderten Berechtigungen zu. Andernfalls funktioniert das Spiel nicht richtig.",
                warningAfterDenial(Locale.GERMAN));
        assertEquals("Please allow all requested permissions otherwise the game will not work properly.",
                warningAfterDenial(Locale.JAPANESE));
    }

    /** Denies from the engine's thread, presses OK on the warning and gives its message. */
    private String warningAfterDenial(Locale language) throws Exception {
        // The warning's language is taken from the default locale when the denial arrives.
        Locale.setDefault(language);
        // Set again before each denial because this helper runs twice within one test.
        ReflectionHelpers.setStaticField(Application.class, "bMessageBoxWait", true);
        exitTrap.status = null;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The denial runs on its own thread because it blocks until the warning is answered and
        // then calls System.exit. Its SecurityException is swallowed so the thread can end
        // normally.
        Thread engine = new Thread(() -> {
            try {
                controller.get().onRequestPermissionsResult(99, STORAGE, DENIED);
            } catch (SecurityException ended) {
            }
        });
        engine.start();
        AlertDialog dialog = Dialogs.awaitNew(before);
        assertEquals("Jalrorel Game", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No exit has happened yet, because the code waits for the player before ending.
        assertNull(exitTrap.status);

        Dialogs.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The join is bounded, so a caller that is never released fails the check below instead of
        // hanging the test.
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertEquals(Integer.valueOf(0), exitTrap.status);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void networkCheckFollowsTheConnection() {
        // Robolectric's default networks are connected, giving 1, and once every network is marked
        // DISCONNECTED the result is 0.
        assertEquals(1, new Andr6Perm().isConnectingToInternet());

        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity.getNetworkInfo(network)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals(0, new Andr6Perm().isConnectingToInternet());
    }

    @Test
    public void exitClearsThePermissionStateAndEndsTheProcess() {
        try {
            // Destroying the activity is expected to call System.exit(0), which is trapped here,
            // and to leave both static permission arrays null.
            controller.destroy();
        } catch (SecurityException ended) {
        }
        assertEquals(Integer.valueOf(0), exitTrap.status);
        assertNull(ReflectionHelpers.getStaticField(Application.class, "manifestPermissions"));
        assertNull(ReflectionHelpers.getStaticField(Application.class, "permissionGranted"));
    }
}
