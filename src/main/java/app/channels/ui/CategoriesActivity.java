/*
 * Runs a landscape home screen with two poster buttons, a search box, and refresh and settings
 * buttons. The posters open CategoriesActivity2 with type 2 or 4, and a submitted search opens
 * SearchResultsActivity with the query and a comma-joined list of usable domain URLs. On every
 * resume it reads the last data-load timestamp from ConfigStore and calls loadData when none is
 * stored or at least a day has passed. loadData starts a DATA_RELOAD ContentLoaderTask;
 * processFinish then saves the timestamp and chains a DATA_CATEGORIES task, and the second result
 * calls UiHelper.removeProgressBar, with dataSource telling processFinish which pass has returned.
 */
package app.channels.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.LinkedList;

import app.parser.ConfigStore;
import app.parser.MediaItem;
import app.parser.AppSettings;
import app.parser.Domain;
import app.ui.widgets.UiHelper;
import app.ui.widgets.FocusHelper;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;

/**
 * Implements TaskCallback so each ContentLoaderTask it creates, given this activity as its
 * callback, can report back through processFinish and updateStatus.
 */
public class CategoriesActivity extends AppCompatActivity implements TaskCallback {

    /**
     * Assigned to this activity in onCreate so the anonymous listeners can start other activities
     * with it.
     */
    Context context = null;
    int position = 0;
    /**
     * Records which loader pass is running, DATA_RELOAD or DATA_CATEGORIES. processFinish reads
     * it to decide whether to start the DATA_CATEGORIES pass or to finish.
     */
    int dataSource = 0;
    /**
     * Filled once in onCreate with the URLs of the domains that pass the check there, and read
     * when a search is submitted.
     */
    LinkedList<String> domainsToUse = null;
    LinkedList<MediaItem> fullList = null;
    LinkedList<MediaItem> filteredList = null;

    // Finds the first EditText inside the given view hierarchy
    private EditText getEditText(Context context, View v) {
        try {
            EditText editText = null;
            // Searches depth first in child order and returns the first EditText it meets, so only
            // the first text field in the hierarchy is ever found.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;

                for (int i = 0; i < g.getChildCount(); ++i) {
                    editText = getEditText(context, g.getChildAt(i));

                    // A null result also fails this instanceof test, so a child subtree with no
                    // EditText lets the loop go on to the next child.
                    if (editText instanceof EditText)
                        return editText;
                }
            } else if (v instanceof EditText) {
                Log.d("TAG", "found edit text");
                editText = (EditText) v;
                return editText;
            }

            // Reached for a plain view that is not an EditText and for a group with no EditText
            // anywhere below it, so callers must handle null.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the progress bar and a toast, then starts the first of two loader passes and returns
     * at once; the results arrive later through processFinish.
     */
    private void loadData() {
        try {
            UiHelper.addProgressBar(this, R.id.rootactivity);

            UiHelper.cToast("Loading data", this, this, Toast.LENGTH_SHORT);
            // Must be set before execute so that processFinish recognises the result as the
            // DATA_RELOAD pass and chains the DATA_CATEGORIES pass.
            dataSource = ContentLoaderTask.DATA_RELOAD;
            // The loader gets the app's internal files directory, the same path ConfigStore uses
            // below for the timestamp.
            ContentLoaderTask contentLoaderTask = new ContentLoaderTask(this, ContentLoaderTask.DATA_RELOAD, this.getFilesDir().getAbsolutePath(), this);
            contentLoaderTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_m_v_categories_head);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        context = this;

        ConstraintLayout rootActivity = findViewById(R.id.rootactivity);
        UiHelper.setBackground(rootActivity, true);

        // The premium logos replace the poster images only when PREMIUM is set and the logo value
        // is non-null; otherwise the layout's own images stay.
        if (AppSettings.PREMIUM && AppSettings.tvlogo != null) {
            ImageView im = findViewById(R.id.amv_categories_head_vod);
            UiHelper.loadImage(im, AppSettings.tvlogo);
        }
        if (AppSettings.PREMIUM && AppSettings.serieslogo != null) {
            ImageView im = findViewById(R.id.amv_categories_head_series);
            UiHelper.loadImage(im, AppSettings.serieslogo);
        }


        ImageView imageView = findViewById(R.id.amv_categories_reload);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual reload runs the same two-pass chain without checking the stored
                // timestamp.
                loadData();
            }
        });

        // Custom colours apply only in PREMIUM mode with at least one refresh colour set;
        // otherwise FocusHelper.ImageCmdButtonsHandler handles focus. Colour strings must be in a
        // form Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        if (AppSettings.PREMIUM && (AppSettings.refreshbackgroundcolour != null || AppSettings.refreshbackgroundhighlightcolour != null)) {
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons, null);
            if (AppSettings.refreshbackgroundcolour != null) {
                drawable.setColor(Color.parseColor(AppSettings.refreshbackgroundcolour));
            }
            imageView.setBackground(drawable);

            // Each focus change loads a fresh copy of the plain or highlighted shape and tints it
            // only when that state's own colour is set, so a missing colour leaves the resource's
            // default.
            imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageView oview = (ImageView) v;

                    if (hasFocus) {
                        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons_highlighted, null);

                        if (AppSettings.refreshbackgroundhighlightcolour != null) {
                            gradientDrawable.setColor(Color.parseColor(AppSettings.refreshbackgroundhighlightcolour));
                        }
                        oview.setBackground(gradientDrawable);
                    } else {
                        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons, null);

                        if (AppSettings.refreshbackgroundcolour != null) {
                            gradientDrawable.setColor(Color.parseColor(AppSettings.refreshbackgroundcolour));
                        }
                        oview.setBackground(gradientDrawable);
                    }
                }
            });
        } else {
            imageView.setOnFocusChangeListener(FocusHelper.ImageCmdButtonsHandler);
        }

        // Reuses the imageView variable for the settings button, which follows the same colour and
        // focus scheme with the settings colours.
        imageView = findViewById(R.id.amv_categories_settings);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(context, SettingsActivity.class);
                context.startActivity(in);
            }
        });

        if (AppSettings.PREMIUM && (AppSettings.settingsbackgroundcolour != null || AppSettings.settingsbackgroundhighlightcolour != null)) {
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons, null);
            if (AppSettings.settingsbackgroundcolour != null) {
                drawable.setColor(Color.parseColor(AppSettings.settingsbackgroundcolour));
            }
            imageView.setBackground(drawable);

            imageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageView oview = (ImageView) v;

                    if (hasFocus) {
                        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons_highlighted, null);

                        if (AppSettings.settingsbackgroundhighlightcolour != null) {
                            gradientDrawable.setColor(Color.parseColor(AppSettings.settingsbackgroundhighlightcolour));
                        }
                        oview.setBackground(gradientDrawable);
                    } else {
                        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.commandbuttons, null);

                        if (AppSettings.settingsbackgroundcolour != null) {
                            gradientDrawable.setColor(Color.parseColor(AppSettings.settingsbackgroundcolour));
                        }
                        oview.setBackground(gradientDrawable);
                    }
                }
            });
        } else {
            imageView.setOnFocusChangeListener(FocusHelper.ImageCmdButtonsHandler);
        }

        domainsToUse = new LinkedList<>();

        // A domain is kept only if isValidate() is true and getAuth() is exactly "1"; the null
        // check comes first so equals is never called on null. Example: three validated domains
        // with auth "1", "0" and null give a list holding only the first URL.
        for (Domain d : AppSettings.DOMAINS) {
            if (d.isValidate() && d.getAuth() != null && d.getAuth().equals("1")) {
                domainsToUse.add(d.getUrl());
            }
        }

        // Reaches into the SearchView to get its text field, so text colour, key handling and
        // backgrounds can be set on it directly.
        SearchView sv = findViewById(R.id.mediaitem_list_listsearch);
        EditText editText = getEditText(this, sv);

        // Listener stuff
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent in = new Intent(context, SearchResultsActivity.class);
                in.putExtra("query", query);

                // Joins the URLs with a comma before every entry but the first: domains a and b
                // give "a,b", one domain gives just its URL, and no domains give an empty string.
                StringBuffer sb = new StringBuffer();
                for (String d : domainsToUse) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(d);
                }
                in.putExtra("domains", sb.toString());// query all usable accounts

                // Moves focus off the search box onto the VOD poster before the results activity
                // starts.
                AppCompatImageView aim = findViewById(R.id.amv_categories_head_vod);
                aim.requestFocus();

                context.startActivity(in);
                // Returning false leaves the submit unconsumed, so the SearchView still runs its
                // own default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing here; a search starts only on submit.
                return false;
            }
        };

        sv.setOnQueryTextListener(listener);

        // Without a text field all colouring, key handling and background styling below is
        // skipped.
        if (editText != null) {
            if (AppSettings.PREMIUM && AppSettings.searchboxtextcolour != null) {
                editText.setTextColor(Color.parseColor(AppSettings.searchboxtextcolour));
            } else {
                // The default is opaque white text, and the hint is always grey whatever the
                // premium settings are.
                editText.setTextColor(Color.parseColor("#ffffffff"));
            }
            editText.setHintTextColor(Color.parseColor("#ff808080"));

            // - submitting the search from the keyboard action
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // - calling listener
                listener.onQueryTextSubmit(sv.getQuery().toString());

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the window token of whichever view has focus at
                // the moment.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // requesting focus back to the search text
                editText.requestFocus();

                return false;
            });

            // Centre key opens the keyboard and clears the search text
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The centre key is consumed by returning true, so it is not handled further;
                    // every other key returns false and keeps its normal behaviour.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                        editText.setText("");  // Clear the search text
                        return true;
                    }
                    return false;
                }
            });

            // The searchbox shape is put on the SearchView here only when a highlight colour is
            // set; the base tint is added when a base colour is set as well.
            if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundhighlightcolour != null) {
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.searchbox, null);
                if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundcolour != null)
                    drawable.setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                sv.setBackground(drawable);
            }

            // Shows the highlighted shape while focused and the plain shape otherwise. Premium
            // tints apply only when their colour is configured.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    GradientDrawable drawable = null;

                    if (hasFocus) {
                        drawable = (GradientDrawable) v.getResources().getDrawable(R.drawable.searchbox_highlighted, null);
                        if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundhighlightcolour != null) {
                            drawable.setColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));
                            editText.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));
                        }
                        sv.setBackground(drawable);
                    } else {
                        drawable = (GradientDrawable) v.getResources().getDrawable(R.drawable.searchbox, null);
                        if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundcolour != null) {
                            drawable.setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                            editText.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                        }
                        sv.setBackground(drawable);
                    }
                }
            });

            // Sets the plain searchbox shape on the text field once at setup; focus changes later
            // swap the SearchView's background and, with premium colours, give the text field a
            // flat colour.
            editText.setBackground(editText.getResources().getDrawable(R.drawable.searchbox, null));
        }

        AppCompatImageView series = findViewById(R.id.amv_categories_head_series);
        AppCompatImageView vod = findViewById(R.id.amv_categories_head_vod);

        // Type 4 here and type 2 below are the same type ids MediaItemAdapter uses to choose
        // between series and VOD detail screens.
        series.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CategoriesActivity2.class);
                i.putExtra("type", 4);
                startActivity(i);
            }
        });


        vod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CategoriesActivity2.class);
                i.putExtra("type", 2);
                startActivity(i);
            }
        });

        // A focused poster grows to 1.2 times its size in both directions and returns to 1.0 when
        // it loses focus; the VOD poster below does the same.
        series.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    series.setScaleX(1.2f);
                    series.setScaleY(1.2f);
                } else {
                    series.setScaleX(1.0f);
                    series.setScaleY(1.0f);
                }
            }
        });

        vod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    vod.setScaleX(1.2f);
                    vod.setScaleY(1.2f);
                } else {
                    vod.setScaleX(1.0f);
                    vod.setScaleY(1.0f);
                }
            }
        });
    }

    /**
     * Runs on every resume, including a return from the settings, search or category screens, so
     * the staleness check is repeated each time.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        ConfigStore store = new ConfigStore();
        store.setThePath(this.getFilesDir().getAbsolutePath());
        String s = store.retrieveConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, null);
        // A missing or blank timestamp means no load has finished before, so data loads at once.
        if (s == null || s.trim().length() == 0) {
            UiHelper.cToast("Loading data", this, this, Toast.LENGTH_SHORT);
            loadData();
        } else {
            Long now = System.currentTimeMillis();
            Long then = 0L;
            try {
                then = Long.parseLong(s);
                // reload once a day
                if ((now - then) >= 1000l * 60 * 60 * 24) {
                    loadData();
                }
            } catch (Exception e) {
                // A stored value that Long.parseLong cannot read is printed, and no reload starts
                // from here.
                e.printStackTrace();
            }
        }

        // The VOD poster takes focus after every resume, so remote navigation always starts there.
        AppCompatImageView aim = findViewById(R.id.amv_categories_head_vod);
        aim.requestFocus();
    }

    @Override
    public void processFinish(LinkedList results) {
        if (results != null) {
            if (dataSource == ContentLoaderTask.DATA_RELOAD) {
                ConfigStore store = new ConfigStore();
                store.setThePath(this.getFilesDir().getAbsolutePath());
                // The timestamp is written only after the DATA_RELOAD pass returns, before the
                // DATA_CATEGORIES pass starts, as a decimal millisecond string that onPostResume
                // parses back with Long.parseLong.
                store.storeConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, String.format("%s", System.currentTimeMillis()), null);

                try {
                    UiHelper.addProgressBar(this, R.id.rootactivity);

                    // Switched before the second task starts, so its result takes the else branch
                    // and ends the chain instead of looping.
                    dataSource = ContentLoaderTask.DATA_CATEGORIES;
                    ContentLoaderTask contentLoaderTask = new ContentLoaderTask(this, ContentLoaderTask.DATA_CATEGORIES, this.getFilesDir().getAbsolutePath(), this);
                    contentLoaderTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any non-null result from a pass other than DATA_RELOAD ends the chain.
                UiHelper.removeProgressBar(this, R.id.rootactivity);
            }
        }
    }

    public void setPosition(int p) {
        position = p;
    }

    /**
     * Wrapped in runOnUiThread so the text changes on the UI thread whichever thread calls it. It
     * finds the view tagged progressBarText under the root layout.
     */
    @Override
    public void updateStatus(String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout rootActivity = findViewById(R.id.rootactivity);
                TextView textView = rootActivity.findViewWithTag("progressBarText");
                textView.setText(value);
            }
        });
    }
}
