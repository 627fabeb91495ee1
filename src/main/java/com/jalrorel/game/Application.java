/*
 * Runs the game's Android activity layer, which does two things. Below API 33 it requests, at
 * start, every runtime permission that is both declared in the manifest and in a fixed list, and
 * it shows a warning and exits the process if any is denied. needWhile stays 1 until every
 * requested permission is granted (it is 0 at once on API 33 and above), and getNeedWhile reports
 * it so callers can wait on it. The permission warning and a terms-of-use consent dialog each run
 * on a new thread with its own Looper, while the calling thread sleeps in 20 ms steps until that
 * thread clears a volatile flag. The consent dialog reads its texts from an asset into
 * translation_, which getStringByParam looks up per device language, and it stores acceptance in
 * shared preferences so the dialog is shown only until the user agrees.
 */
package com.jalrorel.game;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.HCApplication;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Application extends HCApplication implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set in onCreate; the static dialog methods use it as the context for their AlertDialog
     * builders, so onCreate must have run before they are called.
     */
    public static Application instance = null;

    /**
     * True once the terms page was opened from the consent dialog; while ok_go is still false, the
     * dialog handler then reopens the dialog.
     */
    private static boolean terms_of_use_go = false;
    /**
     * True once the user agreed; it stops the reopen and makes any later button press only close
     * the dialog.
     */
    private static boolean ok_go = false;
    /**
     * Filled by messageBox_terms from terms_cfg.dat and read by getStringByParam; keys are the
     * names found before the colon in each record.
     */
    private static Map<String, String> translation_ = new HashMap<String, String>();

    /**
     * Cleared on the first denied result and never set back.
     */
    private static boolean noPermissionDenied = true;
    /**
     * Parallel to manifestPermissions: entry j becomes true when permission j is reported granted.
     * Both stay null on API 33 and above, where no request is made.
     */
    private static boolean[] permissionGranted = null;
    private static String[] manifestPermissions = null;
    private int manifestPermissionsCount = 0;
    /**
     * 1 while permissions are pending, 0 once all are granted or on API 33 and above; read through
     * getNeedWhile.
     */
    private static int needWhile = 1;
    /**
     * Busy-wait flags: each starts true and is cleared by its dialog thread after that thread's
     * looper ends, which releases the caller of messageBox or messageBox_terms.
     */
    private static volatile boolean bMessageBoxWait = true;
    private static volatile boolean bMessageBoxWait_terms = true;
    /**
     * The dialog being shown, or null once its thread has left Looper.loop; closeMessageBox waits
     * on that null.
     */
    private static volatile AlertDialog adMessageBox = null;
    private static volatile AlertDialog adMessageBox_terms = null;
    /**
     * Created on each dialog thread and bound to its looper; sending MSG_EXIT to it ends that
     * loop.
     */
    private static volatile Handler handlerMessageBox = null;
    private static volatile Handler handlerMessageBox_terms = null;
    /**
     * Locks held while a dialog thread is created or started.
     */
    private static volatile Object oSynch = new Object();
    private static volatile Object oSynch_t = new Object();
    private static final int MSG_EXIT = 1;

    /**
     * Falls back from the device language to English, then to the bare name, then to an empty
     * string, so a missing key never yields null. With name "ok" on a German device it tries
     * "ok_de", then "ok_en", then "ok".
     */
    public static String getStringByParam(String name) {
        String language_now = Locale.getDefault().getLanguage();

        String retVal = translation_.get(name + "_" + language_now);
        if (retVal == null) {
            retVal = translation_.get(name + "_en");
        }
        if (retVal == null) {
            retVal = translation_.get(name);
        }
        if (retVal == null) {
            retVal = "";
        }
        return retVal;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first so that dialog threads started later can use this activity.
        instance = this;

        // Multiple permissions request if Android API version < 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needWhile = 0;
        } else {
            requestMultiplePermissions();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Drops the permission state, removes the task from recents and ends the whole process
        // with System.exit(0), so the app does not outlive this activity.
        manifestPermissions = null;
        permissionGranted = null;
        finishAndRemoveTask();
        System.exit(0);
        finish();
    }

    private void requestMultiplePermissions() {
        // Sizes permissionGranted to the list with every entry false, then asks for all
        // permissions at once under request code 99, the code onRequestPermissionsResult checks.
        manifestPermissions = getPermissionsList();
        permissionGranted = new boolean[manifestPermissionsCount = manifestPermissions.length];

        ActivityCompat.requestPermissions(this, manifestPermissions, 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only results for code 99 are handled; both request calls use that code.
        if (requestCode == 99) {
            // Each granted result is matched by name back to its index in manifestPermissions, so
            // the reported order may differ from the requested one. The first denial stops the
            // walk and leaves later entries unmarked.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    noPermissionDenied = false;
                    break;
                }

                for (int j = 0; j < manifestPermissions.length; j++) {
                    if (manifestPermissions[j].equalsIgnoreCase(permissions[i])) {
                        permissionGranted[j] = true;
                        Log.v("!!! Ya", "!!! " + manifestPermissions[j]);
                        break;
                    }
                }
            }

            // Any denial shows the warning, which blocks this thread until the user presses OK;
            // the process then exits, and exceptions from the dialog are ignored so the exit still
            // happens.
            if (!noPermissionDenied) {
                try {
                    messageBox();
                } catch (Exception e) {

                } finally {
                    SystemClock.sleep(10);
                    finishAndRemoveTask();
                    System.exit(0);
                    finish();
                }
            }

            // When everything is granted, needWhile drops to 0; otherwise the full list is
            // requested again and this callback runs once more.
            boolean permissionAllGranted = true;
            for (int u = 0; u < manifestPermissions.length; u++) {
                permissionAllGranted = permissionAllGranted && permissionGranted[u];
            }

            if (permissionAllGranted) {
                needWhile = 0;
            } else {
                ActivityCompat.requestPermissions(this, manifestPermissions, 99);
            }

        }
    }


    public final String[] getPermissionsList() {
        // Only permissions the manifest also requests are kept, matched ignoring case and kept in
        // manifest order. A manifest requesting INTERNET and CAMERA yields just CAMERA, since
        // INTERNET is not in this list.
        final String[] perms = {
                android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.WRITE_CALL_LOG,
                android.Manifest.permission.ADD_VOICEMAIL,
                android.Manifest.permission.USE_SIP,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS,
                android.Manifest.permission.BODY_SENSORS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_WAP_PUSH,
                android.Manifest.permission.RECEIVE_MMS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        List<String> res_ = new ArrayList<String>();

        final PackageInfo packageInfo;
        String[] requestedPermissions = null;
        try {
            // GET_PERMISSIONS is what makes requestedPermissions filled in.
            packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        for (int i = 0, rpLength = requestedPermissions.length; i < rpLength; i++) {
            String permission = requestedPermissions[i];
            for (int j = 0; j < perms.length; j++) {
                if (permission.equalsIgnoreCase(perms[j])) {
                    res_.add(perms[j]);
                    break;
                }
            }
        }

        return res_.toArray(new String[res_.size()]);
    }

    /* 
	 * Access to NeedWhile variable (int)
	 */

    public int getNeedWhile() {
        // Rechecks the grant flags on each call and latches needWhile to 0 once all are true. The
        // needWhile test comes first, so on API 33 and above, where needWhile is already 0 and
        // manifestPermissions is null, the array is not read. With an empty list this method
        // leaves needWhile as it is.
        if (needWhile != 0 && manifestPermissions.length > 0) {
            boolean permissionAllGranted = true;
            for (int u = 0; u < manifestPermissions.length; u++) {
                permissionAllGranted = permissionAllGranted && permissionGranted[u];
            }

            if (permissionAllGranted) {
                needWhile = 0;
            }
        }
        return needWhile;
    }

    /* 
     * Закрыть messageBox 
     */
    public static void closeMessageBox() {
        // Cancels the dialog, waits until it stops showing, quits its looper, then waits until the
        // dialog thread has left Looper.loop and nulled adMessageBox. A new dialog can start once
        // this returns. A dialog must be open, since adMessageBox is used without a null check.
        adMessageBox.cancel();

        while (adMessageBox.isShowing()) {
            SystemClock.sleep(20);
        }
        quitLooper(handlerMessageBox);
        while (adMessageBox != null) {
            SystemClock.sleep(20);
        }
    }

    public static void closeMessageBox_terms() {
        // Same steps as closeMessageBox, for the consent dialog and its handler.
        adMessageBox_terms.cancel();
        while (adMessageBox_terms.isShowing()) {
            SystemClock.sleep(20);
        }
        quitLooper(handlerMessageBox_terms);
        while (adMessageBox_terms != null) {
            SystemClock.sleep(20);
        }
    }

	/* Sends the exit message to the given handler so that its looper quits */
    private static void quitLooper(Handler handler) {
        // MSG_EXIT (1) is the only value the dialog handlers react to: they quit their own
        // looper. A RemoteException is ignored.
        Message msg = new Message();
        msg.what = MSG_EXIT;
        Messenger messenger = new Messenger(handler);
        try {
            messenger.send(msg);
        } catch (RemoteException e1) {
        }
    }

	/* Sending message to prompt user with permission rejection warning
	 */

    public static void messageBox() {

        // Trying to close defunct dialog
        if (adMessageBox != null)
            closeMessageBox();

        // Using sync load
        synchronized (oSynch) {

            // The dialog runs on its own thread with a private looper, so it can be shown and its
            // button handled while the calling thread stays blocked in the wait loop below.
            final Thread t_mb = new Thread() {
                @Override
                public void run() {

                    // Gives this thread the message queue that the Handler and the dialog need.
                    Looper.prepare();

                    if (Looper.myLooper() == null) {
                        return;
                    }

                    // Quits this thread's looper on MSG_EXIT, which lets run continue past
                    // Looper.loop.
                    handlerMessageBox = new Handler() {
                        public void handleMessage(Message msg) {
                            if (msg.what == MSG_EXIT) {
                                getLooper().quit();
                            }
                        }
                    };

                    AlertDialog.Builder dlg = new AlertDialog.Builder(instance, android.R.style.Theme_Material_Light_Dialog_Alert);

                    // Consumes every key, Back included, so the dialog can only be closed with its
                    // button.
                    dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            return true;
                        }
                    });

                    // The message is picked from the device language: German, French, Spanish,
                    // Italian or Russian, with English for any other.
                    String language = Locale.getDefault().getLanguage();

                    // This fixed title is replaced by the app label when that label can be loaded
                    // below.
                    dlg.setTitle("PlanCon");
                    if (language.equalsIgnoreCase("de")) {
                        dlg.setMessage(Html.fromHtml("Bitte lass alle angeforderten Berechtigungen zu. Andernfalls funktioniert das Spiel nicht richtig."));
                    } else if (language.equalsIgnoreCase("fr")) {
                        dlg.setMessage(Html.fromHtml("Veuillez autoriser toutes les permissions requises pour que le jeu fonctionne normalement."));
                    } else if (language.equalsIgnoreCase("es")) {
                        dlg.setMessage(Html.fromHtml("Acepta todos los permisos solicitados, de lo contrario el juego no funcionará correctamente."));
                    } else if (language.equalsIgnoreCase("it")) {
                        dlg.setMessage(Html.fromHtml("Consenti tutti i permessi richiesti, altrimenti il gioco non funzionerà correttamente."));
                    } else if (language.equalsIgnoreCase("ru")) {
                        dlg.setMessage(Html.fromHtml("Пожалуйста, дайте все необходимые разрешения, в противном случае игра не будет работать должным образом."));
                    } else {
                        dlg.setMessage(Html.fromHtml("Please allow all requested permissions otherwise the game will not work properly."));
                    }

                    Drawable icon = null;
                    CharSequence label = null;
                    // Icon and label are optional: any failure is printed and the dialog is shown
                    // without them.
                    try {
                        PackageManager packagemanager = LoaderActivity.m_Activity.getPackageManager();
                        PackageInfo packageinfo = packagemanager.getPackageInfo(LoaderActivity.m_Activity.getApplicationContext().getPackageName(), 0);
                        icon = packageinfo.applicationInfo.loadIcon(packagemanager);
                        label = packageinfo.applicationInfo.loadLabel(packagemanager);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    if (icon != null) {
                        dlg.setIcon(icon);
                    }

                    if (label != null) {
                        dlg.setTitle(label);
                    }

                    // OK closes the dialog and quits this thread's looper, which ends the wait in
                    // messageBox.
                    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            adMessageBox.cancel();
                            while (adMessageBox.isShowing()) {
                                SystemClock.sleep(20);
                            }
                            // Terminate handler
                            quitLooper(handlerMessageBox);
                        }
                    });

                    adMessageBox = dlg.create();
                    // Together with the key listener, this keeps Back and outside touches from
                    // dismissing the dialog.
                    adMessageBox.setCancelable(false);
                    adMessageBox.show();
                    // Blocks until MSG_EXIT quits the looper.
                    Looper.loop();
                    // closeMessageBox waits for these fields to be cleared after the loop.
                    adMessageBox = null;
                    handlerMessageBox = null;

                    // Releases the caller spinning in messageBox.
                    bMessageBoxWait = false;
                }
            };

            t_mb.start();

        }
        // Polls every 20 ms until the dialog thread has finished.
        while (bMessageBoxWait) {
            SystemClock.sleep(20);
        }
    }

    /*
     * Check that user is connected to a valid network
     */

    public int isConnectingToInternet() {
        // Returns 1 as soon as any network reports CONNECTED, and 0 otherwise, including when
        // there are no networks at all.
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks;
        allNetworks = connectivity.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkInfo info = connectivity.getNetworkInfo(network);
            if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                return 1;
            }
        }
        return 0;
    }

    /* 
     * Terms of use consent dialog
     */

    public static void messageBox_terms() {

        // Consent is stored in this private preferences file under the key terms_of_use_read.
        final SharedPreferences preferences = LoaderActivity.m_Activity.getSharedPreferences("s4ePrivacyGDPR", Context.MODE_PRIVATE);

        // Built here but started only when consent is still missing.
        final Thread t_mb = new Thread() {
            @Override
            public void run() {

                Looper.prepare();

                if (Looper.myLooper() == null) {
                    return;
                }

                // If the looper quits after the terms page was opened but before consent, this
                // calls messageBox_terms again from this thread. That shows a fresh dialog and
                // blocks here until that one ends.
                handlerMessageBox_terms = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what == MSG_EXIT) {
                            getLooper().quit();
                            if (terms_of_use_go)
                                if (!ok_go) {
                                    messageBox_terms();
                                }
                        }
                    }
                };

                AlertDialog.Builder dlg = new AlertDialog.Builder(instance, android.R.style.Theme_Material_Light_Dialog_Alert);

                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        return true;
                    }
                });

                // Texts come from translation_, so they are empty strings if the asset could not
                // be read.
                dlg.setTitle(getStringByParam("header"));
                dlg.setMessage(getStringByParam("body"));

                Drawable icon = null;
                CharSequence label = null;
                try {
                    PackageManager packagemanager = LoaderActivity.m_Activity.getPackageManager();
                    PackageInfo packageinfo = packagemanager.getPackageInfo(LoaderActivity.m_Activity.getApplicationContext().getPackageName(), 0);
                    icon = packageinfo.applicationInfo.loadIcon(packagemanager);
                    label = packageinfo.applicationInfo.loadLabel(packagemanager);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (icon != null) {
                    dlg.setIcon(icon);
                }

                if (label != null) {
                    dlg.setTitle(label);
                }

                // Terms button: opens the terms of use page
                dlg.setNegativeButton(getStringByParam("terms"), new DialogInterface.OnClickListener() {

                    // Closes the dialog and arms the reopen only if the page could be started.
                    // With no activity to handle the URL, the dialog is shown again after the
                    // button has dismissed it.
                    public void onClick(DialogInterface dialog, int which) {
                        // After consent (ok_go) the button only closes the dialog and does not
                        // open the page.
                        if (!ok_go) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getStringByParam("terms_url")));
                                LoaderActivity.m_Activity.startActivity(i);
                                adMessageBox_terms.cancel();
                                while (adMessageBox_terms.isShowing()) {
                                    SystemClock.sleep(20);
                                }
                                // Terminate handler
                                quitLooper(handlerMessageBox_terms);
                                // onClick runs on the dialog thread, so the queued MSG_EXIT is
                                // handled only after this returns, and the handler already sees
                                // the flag as true.
                                terms_of_use_go = true;
                            } catch (ActivityNotFoundException e) {
                                // The show call is posted to the dialog thread, the thread that
                                // created the dialog.
                                handlerMessageBox_terms.post(new Runnable() {
                                    public void run() {
                                        adMessageBox_terms.show();
                                    }
                                });
                            }
                        } else {
                            adMessageBox_terms.cancel();
                            quitLooper(handlerMessageBox_terms);
                        }
                    }
                });

                // Agree button: stores the consent
                dlg.setPositiveButton(getStringByParam("ok"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (!ok_go) {
                            // Stores consent so that later calls return at once; apply writes to
                            // disk in the background.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("terms_of_use_read", true);
                            editor.apply();

                            // ok_go stops the handler from reopening the dialog; terms_of_use_go
                            // is cleared for the same reason.
                            terms_of_use_go = false;
                            ok_go = true;
                            adMessageBox_terms.cancel();
                            while (adMessageBox_terms.isShowing()) {
                                SystemClock.sleep(20);
                            }
                            // Terminate handler
                            quitLooper(handlerMessageBox_terms);
                        } else {
                            adMessageBox_terms.cancel();
                            quitLooper(handlerMessageBox_terms);
                        }
                    }
                });

                adMessageBox_terms = dlg.create();
                adMessageBox_terms.setCancelable(false);
                // Together with the key listener, this keeps Back and outside touches from
                // dismissing the dialog.
                adMessageBox_terms.show();
                // Blocks until MSG_EXIT quits the looper.
                Looper.loop();
                // closeMessageBox_terms waits for these fields to be cleared after the loop.
                adMessageBox_terms = null;
                handlerMessageBox_terms = null;

                // Releases the caller spinning in messageBox_terms.
                bMessageBoxWait_terms = false;
            }
        };
        // End of thread

        DataInputStream dis = null;

        // If consent was already given, the flag is cleared so the wait below returns at once and
        // no dialog is shown.
        boolean terms_of_use_read = preferences.getBoolean("terms_of_use_read", false);

        if (terms_of_use_read) {
            bMessageBoxWait_terms = false;
        } else {
            // Parsing terms consent window text (including all languages)
            try {
                InputStream is = LoaderActivity.m_Activity.getAssets().open("terms_cfg.dat");

                dis = new DataInputStream(is);

                // Records are strings in writeUTF form, read until no bytes remain, each holding
                // "name: value". For example, "ok: Agree" gives key "ok" and value "Agree", since
                // the value starts two characters after the first colon.
                while (dis.available() > 0) {
                    String newLine = dis.readUTF();
                    // A record without a colon makes substring throw. The catch below then ends
                    // parsing and keeps the entries read so far, as it also does if the asset is
                    // missing.
                    String name = newLine.substring(0, newLine.indexOf(':'));
                    String value = newLine.substring(newLine.indexOf(':') + 2);// skip the colon and the following space
                    translation_.put(name, value);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (dis != null)
                        dis.close();
                } catch (Exception e) {
                }
            }

            // An open consent dialog is closed first unless the terms page was opened. In that
            // case this call comes from that dialog's own handler, whose dialog is already
            // cancelled and whose looper is quitting.
            if (adMessageBox_terms != null) {
                if (!terms_of_use_go)
                    closeMessageBox_terms();
            }

            // Using sync start
            synchronized (oSynch_t) {
                t_mb.start();
            }

        }

        // Blocks the caller, polling every 20 ms, until a dialog thread clears the flag after its
        // looper ends.
        while (bMessageBoxWait_terms) {
            SystemClock.sleep(20);
        }
    }

}
