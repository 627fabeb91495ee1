import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.jalrorel.game.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
