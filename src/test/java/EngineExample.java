import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.jalrorel.game.Application;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays the game engine's part. Android (here Robolectric) starts the activity, then
 * the engine calls the extension classes from its own thread and prints what each call returns.
 * Run with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        System.out.println("started: " + activity.getClass().getName() + " (" + activity.getPackageName() + ")");

        Thread engine = new Thread(() -> {
            Andr6Perm perm = new Andr6Perm();
            System.out.println("getNeedWhile: " + perm.getNeedWhile());
            System.out.println("isConnectingToInternet: " + perm.isConnectingToInternet());
        });
        engine.start();
        engine.join();

        Thread terms = new Thread(() -> {
            Application.messageBox_terms();
            System.out.println("messageBox_terms returned");
        });
        terms.start();
        AlertDialog dialog = Dialogs.awaitNew(null);
        show(dialog);
        System.out.println("player presses OK");
        Dialogs.press(dialog, AlertDialog.BUTTON_POSITIVE);
        terms.join();
        System.out.println("stored consent: "
                + activity.getSharedPreferences("s4ePrivacyGDPR", Context.MODE_PRIVATE).getBoolean("terms_of_use_read", false));
        Application.messageBox_terms();
        System.out.println("second messageBox_terms returned at once");

        // The host's part: Android's file systems report their real free space.
        File[][] storage = {{Environment.getDataDirectory(), activity.getFilesDir()},
                {Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory()}};
        for (File[] path : storage) {
            ShadowStatFs.registerStats(path[0], (int) (path[1].getTotalSpace() / 4096),
                    (int) (path[1].getFreeSpace() / 4096), (int) (path[1].getUsableSpace() / 4096));
        }
        Object info = deviceInfo();
        for (String query : new String[] {"s4eDeviceGetRealWidth", "s4eDeviceGetRealHeight", "s4eDeviceGetSdCardPath",
                "s4eDeviceExternalFilesDir", "s4eDeviceGetID", "s4eDeviceGetID", "s4eDeviceGetSMSC",
                "s4eDeviceGetPackageName", "s4eDeviceGetSysId", "s4eDeviceCheckInternetConnection",
                "s4eDeviceGetNetworkConnectionInfo", "s4eDeviceGetCRC"}) {
            System.out.println(query + ": " + call(info, query));
        }
        System.out.println("s4eDeviceGetFreeSpace(false): " + call(info, "s4eDeviceGetFreeSpace", false));
        System.out.println("s4eDeviceGetFreeSpace(true): " + call(info, "s4eDeviceGetFreeSpace", true));
    }

    /** Creates com.jalrorel.s4eDeviceInfo as the engine does through JNI, which ignores Java access. */
    private static Object deviceInfo() throws Exception {
        Constructor<?> create = Class.forName("com.jalrorel.s4eDeviceInfo").getDeclaredConstructor();
        create.setAccessible(true);
        return create.newInstance();
    }

    private static Object call(Object info, String query, Object... args) throws Exception {
        for (Method method : info.getClass().getDeclaredMethods()) {
            if (method.getName().equals(query) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(info, args);
            }
        }
        throw new NoSuchMethodException(query);
    }

    private static void show(AlertDialog dialog) {
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  text: " + shadowOf(dialog).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                System.out.println("  button: " + dialog.getButton(which).getText());
            }
        }
    }
}
