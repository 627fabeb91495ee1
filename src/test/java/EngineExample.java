/*
 * Runs one whole session as the engine would and prints each result instead of asserting it. It
 * starts the activity and runs the permission and network checks on a separate thread. It then
 * answers the terms dialog from the test thread while another thread is blocked in
 * messageBox_terms, feeds real host free-space figures to the StatFs shadow, calls the device
 * queries by reflection, and finally shows the demo dialog and presses Buy. NativeSide, installed
 * through @Config here and in DemoDialogTest, replaces the native completion method with one that
 * records the button codes.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorel.game.Application;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays the game engine's part. Android (here Robolectric) starts the activity, then
 * the engine calls the extension classes from its own thread and prints what each call returns.
 * Run with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineExample.NativeSide.class)
public class EngineExample {
    /** The engine's native side of s4eDemoDialog: receives the code of the pressed button. */
    @Implements(className = "s4eDemoDialog")
    public static class NativeSide {
        /**
         * Static so that the shadow method, which has no instance, and the tests share one list. A
         * thread-safe list is used because codes may be added on a different thread from the one
         * that reads them.
         */
        public static final List<Integer> received = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void s4eDemoDialog_Complete(int btnResult) {
            received.add(btnResult);
        }
    }

    @Test
    public void run() throws Exception {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        System.out.println("started: " + activity.getClass().getName() + " (" + activity.getPackageName() + ")");

        // The queries run off the main thread, as calls from the engine's own thread would. join()
        // waits for them, so their output comes before the dialog steps.
        Thread engine = new Thread(() -> {
            Andr6Perm perm = new Andr6Perm();
            System.out.println("getNeedWhile: " + perm.getNeedWhile());
            System.out.println("isConnectingToInternet: " + perm.isConnectingToInternet());
        });
        engine.start();
        engine.join();

        // messageBox_terms blocks its caller until the dialog is answered, so it runs on its own
        // thread while this thread finds the dialog and presses OK.
        Thread terms = new Thread(() -> {
            Application.messageBox_terms();
            System.out.println("messageBox_terms returned");
        });
        terms.start();
        // null is passed as before because no dialog has been shown yet in this run, so any
        // showing dialog counts.
        AlertDialog dialog = Dialogs.awaitNew(null);
        show(dialog);
        System.out.println("player presses OK");
        Dialogs.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // join() returns only after the OK press has released messageBox_terms.
        terms.join();
        System.out.println("stored consent: "
                + activity.getSharedPreferences("s4ePrivacyGDPR", Context.MODE_PRIVATE).getBoolean("terms_of_use_read", false));
        // Consent is now stored under terms_of_use_read, so this call on the test thread returns
        // without showing a dialog.
        Application.messageBox_terms();
        System.out.println("second messageBox_terms returned at once");

        // The host's part: Android's file systems report their real free space.
        File[][] storage = {{Environment.getDataDirectory(), activity.getFilesDir()},
                {Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory()}};
        // registerStats takes block counts, so each pair names the path the code will query and a
        // host directory whose total, free and usable bytes are divided by 4096. For example, 100
        // GiB free is 107,374,182,400 / 4096 = 26,214,400 blocks. External storage serves as both
        // the queried path and the measured one.
        for (File[] path : storage) {
            ShadowStatFs.registerStats(path[0], (int) (path[1].getTotalSpace() / 4096),
                    (int) (path[1].getFreeSpace() / 4096), (int) (path[1].getUsableSpace() / 4096));
        }
        // Each query is looked up by name on this reflectively created object, so the test needs
        // no compile-time access to the class.
        Object info = deviceInfo();
        // s4eDeviceGetID is listed twice, so the second line shows whether the same id comes back.
        for (String query : new String[] {"s4eDeviceGetRealWidth", "s4eDeviceGetRealHeight", "s4eDeviceGetSdCardPath",
                "s4eDeviceExternalFilesDir", "s4eDeviceGetID", "s4eDeviceGetID", "s4eDeviceGetSMSC",
                "s4eDeviceGetPackageName", "s4eDeviceGetSysId", "s4eDeviceCheckInternetConnection",
                "s4eDeviceGetNetworkConnectionInfo", "s4eDeviceGetCRC"}) {
            System.out.println(query + ": " + call(info, query));
        }
        // The free-space query takes one boolean and is matched by name and argument count. true
        // is expected to report external storage and false the data directory, as
        // s4eDeviceInfoTest checks.
        System.out.println("s4eDeviceGetFreeSpace(false): " + call(info, "s4eDeviceGetFreeSpace", false));
        System.out.println("s4eDeviceGetFreeSpace(true): " + call(info, "s4eDeviceGetFreeSpace", true));

        // Show is called off the main thread, and the dialog appears only after the main looper is
        // idled below.
        Thread demo = new Thread(() -> new s4eDemoDialog().s4eDemoDialogShow(false, 0));
        demo.start();
        demo.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        show(banner);
        System.out.println("player presses " + banner.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The click is made directly because the Robolectric test thread is the main looper
        // thread, unlike the terms dialog, whose press is posted.
        banner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Expected to print [3], the Buy code that DemoDialogTest checks.
        System.out.println("s4eDemoDialog_Complete received: " + NativeSide.received);
    }

    /** Creates com.jalrorel.s4eDeviceInfo as the engine does through JNI, which ignores Java access. */
    private static Object deviceInfo() throws Exception {
        // getDeclaredConstructor also finds a non-public no-arg constructor, and setAccessible
        // lets this default-package test call it.
        Constructor<?> create = Class.forName("com.jalrorel.s4eDeviceInfo").getDeclaredConstructor();
        create.setAccessible(true);
        return create.newInstance();
    }

    /**
     * Matches on name and argument count only. The arguments are passed as given, so a boolean
     * arrives boxed and invoke unboxes it.
     */
    private static Object call(Object info, String query, Object... args) throws Exception {
        for (Method method : info.getClass().getDeclaredMethods()) {
            if (method.getName().equals(query) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(info, args);
            }
        }
        // Reached only when no method matched, so a misspelled query fails the run.
        throw new NoSuchMethodException(query);
    }

    private static void show(AlertDialog dialog) {
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        // A dialog with a LinearLayout view, such as the demo dialog, has its banner at child 0
        // and its text at child 1. Other dialogs, such as the terms dialog, carry a plain message.
        if (shadowOf(dialog).getView() instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
            Bitmap image = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
            System.out.println("  banner: " + image.getWidth() + "x" + image.getHeight());
            System.out.println("  text: " + ((TextView) layout.getChildAt(1)).getText());
        } else {
            System.out.println("  text: " + shadowOf(dialog).getMessage());
        }
        // Only visible buttons are printed, so a button hidden with GONE, as on the type 2 demo
        // dialog, is left out.
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                System.out.println("  button: " + dialog.getButton(which).getText());
            }
        }
    }
}
