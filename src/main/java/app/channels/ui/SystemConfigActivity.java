/*
 * Runs the system settings screen. Three switches, for parental control, hardware acceleration and
 * menu counts, are loaded from ConfigStore and written back as on or off. Two buttons start a
 * ContentLoaderTask, either to download and install a new app package or to reset the data. Both
 * tasks report back through TaskCallback: updateStatus feeds the progress text, and processFinish
 * uses rebuildDatabase to choose between launching the installer and restarting at LogonActivity.
 * Parental control changes go through password dialogs, and processingAClick keeps the switch
 * listener from reacting to the dialogs' own setChecked calls.
 */
package app.channels.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.LinkedList;

import app.parser.ConfigStore;
import app.parser.AppSettings;
import app.ui.widgets.UiHelper;
import app.ui.widgets.FocusHelper;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;

public class SystemConfigActivity extends AppCompatActivity implements TaskCallback {

    /**
     * Set by checkPassword before its dialog can move the switch. The next onCheckedChanged sees
     * it, clears it and does nothing else, so a switch reset by the dialog does not open another
     * dialog.
     */
    private boolean processingAClick = false;



    private ConfigStore database;
    /**
     * Hold the most recent dialog entries; pass2 is only the confirmation field of
     * showPasswordDialog.
     */
    private String pass1;
    private String pass2;

    /**
     * True while a rebuild task runs, so processFinish can tell its result from an app download.
     * It is set before the task starts and cleared when the task finishes.
     */
    private boolean rebuildDatabase = false;
    /**
     * Set to this in onCreate; the anonymous listeners use it both as a Context and cast to
     * SystemConfigActivity.
     */
    private Context context;
    private Switch parentalControlSwitch;



    /**
     * Asks for the stored password after the user switches parental control off. On a match the
     * switch is already unchecked, so setChecked(false) changes nothing and fires no listener;
     * that is why processingAClick is cleared by hand. On a mismatch or Cancel, setChecked(true)
     * does fire onCheckedChanged, which sees the flag, clears it and leaves the setting on.
     */
    public void checkPassword(String thePassword) {
        processingAClick = true;
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.parental_lock_pass, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView
                .findViewById(R.id.config_parent_pass3);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                pass1 = userInput.getText().toString();
                                if (pass1.equals(thePassword)) {
                                    parentalControlSwitch.setChecked(false);
                                    // A match records parental control as off and drops the stored
                                    // password, so turning it back on later asks for a new one
                                    // through showPasswordDialog.
                                    database.storeConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, "off", null);
                                    database.removeConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, null);
                                    processingAClick = false;
                                } else {
                                    UiHelper.cToast("Incorrect password", (SystemConfigActivity) context, context, Toast.LENGTH_SHORT);
                                    parentalControlSwitch.setChecked(true);
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                parentalControlSwitch.setChecked(true);
                            }
                        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_system);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        context = this;


        ConstraintLayout cl = findViewById(R.id.rootactivity);
        UiHelper.setBackground(cl);

        // One ConfigStore rooted at the app's files directory serves every read and write on this
        // screen.
        database = new ConfigStore();
        database.setThePath(getFilesDir().getAbsolutePath());

        // Both buttons get the same treatment. With PREMIUM set and a colour configured, their
        // text and background use AppSettings values; otherwise the shared FocusHelper handler
        // draws focus.
        int[] buttons = new int[2];
        buttons[0] = R.id.config_reloadapp_button;
        buttons[1] = R.id.config_rebuilddb_button;

        for (int i = 0; i < 2; i++) {
            int t = buttons[i];
            Button button = findViewById(t);
            if (AppSettings.PREMIUM) {
                if (AppSettings.categoriesboxtextcolour != null) {
                    button.setTextColor(Color.parseColor(AppSettings.categoriesboxtextcolour));
                }

                if (AppSettings.categoriesboxbackgroundcolour != null) {
                    GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.mediaitemcategory_view_display, null);
                    shape.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundcolour));
                    button.setBackground(shape);
                }


                // The custom focus listener is only installed when at least one box colour is set.
                // It swaps between the highlighted and normal drawables and recolours each one
                // when its colour exists.
                if (AppSettings.categoriesboxbackgroundcolour == null && AppSettings.categoriesboxbackgroundhighlightcolour == null) {
                    findViewById(t).setOnFocusChangeListener(FocusHelper.TextViewHandlerCategories);
                } else {
                    button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            TextView label = (TextView) v;
                            if (hasFocus) {
                                GradientDrawable shape = (GradientDrawable) v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display_highlighted, null);
                                if (AppSettings.categoriesboxbackgroundhighlightcolour != null) {
                                    shape.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundhighlightcolour));
                                }

                                label.setBackground(shape);
                            } else {
                                GradientDrawable shape = (GradientDrawable) v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display, null);
                                if (AppSettings.categoriesboxbackgroundcolour != null) {
                                    shape.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundcolour));
                                }
                                label.setBackground(shape);

                            }
                        }
                    });

                }
            } else {
                findViewById(t).setOnFocusChangeListener(FocusHelper.TextViewHandlerCategories);

            }
        }

        int[] switches = new int[3];
        switches[0] = R.id.configurationsystem_parentalcontrol;
        switches[1] = R.id.configurationsystem_hwonoff;
        switches[2] = R.id.configurationsystem_menucountsonoff;


        for (int i = 0; i < 3; i++) {
            int s = switches[i];
            findViewById(s).setOnFocusChangeListener(FocusHelper.SwitchHandler);

        }


        String hwstoreditem = database.retrieveConfigItem(AppSettings.CONFIG_KEY_HWACCELLERATION, null);
        final Switch hwonoffSwitch = findViewById(R.id.configurationsystem_hwonoff);

        // A missing value counts as off, and only the exact string on checks the switch. The
        // listener is attached after this initial setChecked, so loading the stored value does not
        // write it back.
        if (hwstoreditem == null) {
            hwonoffSwitch.setChecked(false);
        } else {
            hwonoffSwitch.setChecked(hwstoreditem.equals("on"));
        }
        hwonoffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes on or off on each change the user makes, keeping the stored value in step
                // with the switch.
                database.storeConfigItem(AppSettings.CONFIG_KEY_HWACCELLERATION, hwonoffSwitch.isChecked() ? "on" : "off", null);
            }
        });


        String pcstoreditem = database.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, null);
        parentalControlSwitch = findViewById(R.id.configurationsystem_parentalcontrol);

        if (pcstoreditem == null) {
            parentalControlSwitch.setChecked(false);
        } else {
            parentalControlSwitch.setChecked(pcstoreditem.equals("on"));
        }
        // Turning the switch on opens showPasswordDialog. Turning it off either records off
        // directly when no password is stored, or asks for the password through checkPassword.
        // Changes caused by checkPassword's own resets arrive with processingAClick set and are
        // only used to clear it.
        parentalControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!processingAClick) {
                    if (!isChecked) {
                        String thePassword = database.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, null);
                        if (thePassword == null) {
                            //no password stored so just switch parental control off
                            database.removeConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, null);
                            database.storeConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, "off", null);
                        } else {
                            //a password is stored so check it is the same
                            checkPassword(thePassword);
                        }
                    } else {

                        showPasswordDialog();

                    }
                } else {
                    processingAClick = false;
                }
            }
        });

        String countstoreditem = database.retrieveConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, null);
        final Switch countonMenusSwitch = findViewById(R.id.configurationsystem_menucountsonoff);

        if (countstoreditem == null) {
            countonMenusSwitch.setChecked(false);
        } else {
            countonMenusSwitch.setChecked(countstoreditem.equals("on"));
        }
        countonMenusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (countonMenusSwitch.isChecked()) {
                    database.storeConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, "on", null);
                } else {
                    database.storeConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, "off", null);
                }
            }
        });


        Button reloadAppButton = findViewById(R.id.config_reloadapp_button);
        reloadAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveApp(v);
            }
        });

        Button rebuildButton = findViewById(R.id.config_rebuilddb_button);
        rebuildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // rebuildDatabase is set before execute so that processFinish, called when the
                // task ends, takes the restart branch; the progress bar added here is removed
                // there. Exceptions while starting the task are only printed.
                try {
                    UiHelper.addProgressBar(((SystemConfigActivity) context), R.id.rootactivity);
                    rebuildDatabase = true;
                    ContentLoaderTask rebuildTask = new ContentLoaderTask(context, ContentLoaderTask.DATA_RESET_NO_FAVORITES, context.getFilesDir().getAbsolutePath(), ((SystemConfigActivity) context));
                    rebuildTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



    }
    @Override
    public void processFinish(LinkedList result) {

        // Runs for both tasks, so the progress bar is removed first, whichever branch follows.
        UiHelper.removeProgressBar(this, R.id.rootactivity);

        if (!rebuildDatabase) {
            Intent intent = null;
            try {
                // For a download, the first element of result is taken as the path of the fetched
                // package. A null or empty result removes the progress bar and does nothing else.
                if (result != null) {
                    if (result.size() > 0) {
                        intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        File file = new File((String) result.get(0));
                        // From Android N, passing a file URI to another app raises
                        // FileUriExposedException. The package is therefore shared through a
                        // FileProvider whose authority is the package name plus .fileprovider,
                        // with read permission granted to the installer. Older versions use the
                        // plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        startActivity(intent);
                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, leaving the installer in front.
                        finishAffinity();
                    }
                }
            } catch (Exception e) {
                // Any failure while building or starting the install intent ends in this toast,
                // including getUriForFile rejecting the path.
                UiHelper.cToast("An error occured downloading the file or installing it", (SystemConfigActivity) context, context, Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        } else {
            // The flag is cleared, the app restarts at LogonActivity, and this task's activities
            // with the same affinity are closed.
            rebuildDatabase = false;
            startActivity(new Intent(this, LogonActivity.class));
            finishAffinity();
        }


    }


    /**
     * Asks for confirmation before starting a DATA_REPLACE_APP task. rebuildDatabase stays false,
     * so processFinish treats the result as a package to install. Only Yes starts work; No just
     * closes the dialog.
     */
    public void retrieveApp(View view) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            UiHelper.addProgressBar(((SystemConfigActivity) context), R.id.rootactivity);
                            ContentLoaderTask replaceAppTask = new ContentLoaderTask(context, ContentLoaderTask.DATA_REPLACE_APP, context.getFilesDir().getAbsolutePath(), ((SystemConfigActivity) context));
                            replaceAppTask.execute();


                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Downloading may take a few minutes. Are you sure you wish to continue?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();

        } catch (Exception e) {
            UiHelper.removeProgressBar(this, R.id.rootactivity);
            e.printStackTrace();

        }

    }

    /**
     * Asks for a new password twice after the user switches parental control on. On a match the
     * switch is already checked, so setChecked(true) fires nothing, and the password and on are
     * stored. On a mismatch or Cancel, setChecked(false) fires onCheckedChanged with
     * processingAClick false, which takes the switch-off path; with no stored password, that path
     * just records off.
     */
    public void showPasswordDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.parental_lock, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView
                .findViewById(R.id.config_parent_pass1);
        final EditText userInput2 = promptsView
                .findViewById(R.id.config_parent_pass2);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // get text from dialog when ok clicked
                                // compare passwords
                                // if same switch the control on and save password to config_store

                                pass1 = userInput.getText().toString();
                                pass2 = userInput2.getText().toString();
                                if (!pass1.equals(pass2)) {
                                    UiHelper.cToast("Passwords did not match", (SystemConfigActivity) context, context, Toast.LENGTH_SHORT);
                                    parentalControlSwitch.setChecked(false);
                                } else {
                                    //set the parental control switch on and save the password
                                    parentalControlSwitch.setChecked(true);
                                    // The password is saved before the on flag, so whenever on is
                                    // stored, checkPassword has a password to compare against.
                                    database.storeConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, pass1, null);
                                    database.storeConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, "on", null);
                                }


                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                parentalControlSwitch.setChecked(false);
                            }
                        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * runOnUiThread runs the change on the UI thread, posting it when called from another thread,
     * because views may only be changed there. The TextView tagged progressBarText is looked up
     * inside the root layout on each call.
     */
    @Override
    public void updateStatus(String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout constraintLayout = findViewById(R.id.rootactivity);
                TextView textView = constraintLayout.findViewWithTag("progressBarText");
                textView.setText(status);
            }
        });
    }




}
