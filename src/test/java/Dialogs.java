import android.app.AlertDialog;
import android.widget.Button;

import org.robolectric.shadows.ShadowAlertDialog;

/** The player's side of the dialogs that the code shows on threads of their own. */
public class Dialogs {
    /** Waits up to five seconds for a dialog other than before to show, and gives it. */
    public static AlertDialog awaitNew(AlertDialog before) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 250 && (dialog == null || dialog == before || !dialog.isShowing()); i++) {
            Thread.sleep(20);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        return dialog;
    }

    /** Presses a button on the dialog's own thread, as a tap would. */
    public static void press(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.post(button::performClick);
    }
}
