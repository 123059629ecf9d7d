/*
 * Lets the user pick the default player and shows the categories with their parental lock state.
 * onCreate reads the parental control and default player settings from ConfigStore, checks the
 * matching radio button and stores any later choice, then starts one DATA_CATEGORIES load.
 * processFinish drops items named "All", sorts the rest by name and shows them in a single-column
 * CategoryAdapter that is given the lock state.
 */
package app.channels.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.LinkedList;

import app.parser.ConfigStore;
import app.parser.MediaItem;
import app.parser.AppSettings;
import app.ui.widgets.UiHelper;
import app.ui.widgets.FocusHelper;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;

/**
 * Settings screen for the default player and the category list with its parental lock state. It
 * loads DATA_CATEGORIES once, on create.
 */
public class PlayersConfigActivity extends AppCompatActivity implements TaskCallback {
    /**
     * Set to DATA_CATEGORIES before the single load starts. processFinish here does not read it.
     */
    int dataSource = 0;
    LinkedList<MediaItem> fullList;
    private Context context;
    /**
     * True whenever a parental control value is stored and differs from "off".
     */
    boolean parentalControl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_players_config);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        context = this;
        ConstraintLayout rootActivity = findViewById(R.id.rootactivity);
        UiHelper.setBackground(rootActivity);

        ConfigStore config = new ConfigStore();
        String configPath = this.getFilesDir().getAbsolutePath();
        config.setThePath(configPath);

        String iStatus = config.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTALCONTROL, null);
        if (iStatus != null && !iStatus.equals("off")) {
            parentalControl = true;
        } else {
            parentalControl = false;
        }

        Button fcat = findViewById(R.id.btn_config_filter_vod_categories);
        // Each category filter button colour applies only on premium, and only when that colour is
        // set.
        if (AppSettings.PREMIUM  && AppSettings.categoryfilterbackgroundcolour != null){
            fcat.setBackgroundColor(Color.parseColor(AppSettings.categoryfilterbackgroundcolour));
        }
        if (AppSettings.PREMIUM  && AppSettings.categoryfiltertextcolour != null){
            fcat.setTextColor(Color.parseColor(AppSettings.categoryfiltertextcolour));
        }

        String defaultPlayer = config.retrieveConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, null);

        //Default is to always use VLC
        if (defaultPlayer == null) {
            defaultPlayer = AppSettings.CONFIG_PREFERRED_PLAYER_VLC;
        }
        // Set when the stored value matches any of the three known players.
        boolean knownPlayerSet = false;

        // Each radio button is checked before its listener is attached, so restoring the stored
        // choice does not write it back.
        RadioButton vlcFP = findViewById(R.id.config_dp_vlc);
        if (defaultPlayer.equals(AppSettings.CONFIG_PREFERRED_PLAYER_VLC)) {
            vlcFP.setChecked(true);
            knownPlayerSet = true;
        }

        // Only a check stores a choice and unchecking writes nothing, so the player checked last
        // is the one stored.
        vlcFP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    config.storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_VLC, null);
                }

            }
        });

        vlcFP.setOnFocusChangeListener(FocusHelper.RadioButtonHandler);

        RadioButton exoFP = findViewById(R.id.config_dp_exo);
        if (defaultPlayer.equals(AppSettings.CONFIG_PREFERRED_PLAYER_EXO)) {
            knownPlayerSet = true;
            exoFP.setChecked(true);
        }
        exoFP.setOnFocusChangeListener(FocusHelper.RadioButtonHandler);

        exoFP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    config.storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_EXO, null);
                }

            }
        });



        RadioButton mxFP = findViewById(R.id.mxDefaultPlayer);
        if (defaultPlayer.equals(AppSettings.CONFIG_PREFERRED_PLAYER_MX)) {
            knownPlayerSet = true;
            mxFP.setChecked(true);
        }
        mxFP.setOnFocusChangeListener(FocusHelper.RadioButtonHandler);

        mxFP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    config.storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_MX, null);
                }

            }
        });

        // A stored value that matches none of the three players is replaced. VLC is checked, which
        // now fires its listener, and VLC is also stored directly.
        if (!knownPlayerSet) {
            vlcFP.setChecked(true);
            config.storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_VLC, null);
        }

        try{
            // The progress bar is removed at the start of processFinish, whatever the result.
            UiHelper.addProgressBar(this, R.id.rootactivity);
            dataSource = ContentLoaderTask.DATA_CATEGORIES;
            new ContentLoaderTask(this, ContentLoaderTask.DATA_CATEGORIES, this.getFilesDir().getAbsolutePath(), this).execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called with the category load result. A null result only removes the progress bar and leaves
     * the list empty.
     */
    @Override
    public void processFinish(LinkedList data) {
        UiHelper.removeProgressBar(this, R.id.rootactivity);
        if (data != null) {
            this.fullList = data;

            LinkedList<MediaItem> allfiltered = new LinkedList<MediaItem>();

            // Only names exactly equal to "All", case-sensitive, are removed. They are collected
            // first and removed in a second pass so the list is not changed while it is iterated.
            for (final MediaItem item : fullList) {

                if (item.getName().equals("All")) {
                    allfiltered.add(item);
                }
            }

            for (final MediaItem item : allfiltered) {
                fullList.remove(item);
            }
            // The sort uses case-sensitive name order, so names starting with uppercase letters
            // sort before lowercase ones.
            fullList.sort(new Comparator<MediaItem>() {

                @Override
                public int compare(final MediaItem lhs,
                                   final MediaItem rhs) {
                    return lhs.getName().compareTo(rhs.getName());

                }
            });
            RecyclerView rv = findViewById(R.id.playersconfig_recyclerview);
            CategoryAdapter adapter = new CategoryAdapter(fullList);
            adapter.setContext(this);
            rv.setAdapter(adapter);
            // The adapter gets the lock state read once in onCreate, not a fresh read from the
            // store.
            adapter.setParentalLock(parentalControl);
            GridLayoutManager glm = new GridLayoutManager(this, 1);
            rv.setLayoutManager(glm);
            rv.setPadding(5, 5, 5, 5);

            rv.setHasFixedSize(true);
            rv.requestFocus();
        }

    }

    /**
     * Updates the view tagged progressBarText in the root layout directly, on whichever thread
     * calls it.
     */
    @Override
    public void updateStatus(String status) {
        ConstraintLayout ll = findViewById(R.id.rootactivity);
        TextView progressBarText = ll.findViewWithTag("progressBarText");
        progressBarText.setText(status);
    }
}
