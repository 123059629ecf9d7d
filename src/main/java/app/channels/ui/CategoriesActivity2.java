/*
 * Shows media categories in a two-column grid, with search, refresh and settings buttons. onCreate
 * wires the buttons, the search box and the premium colours, and builds the domain list that both
 * the search intent and the grid adapter receive. onPostResume uses the stored last-load time to
 * choose between a full reload and the category load alone. Either result arrives in
 * processFinish, where the dataSource field decides whether to chain the category stage or to
 * filter, merge duplicates by case-insensitive name and show the list. updateStatus writes loader
 * progress text into the progress bar view.
 */
package app.channels.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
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
 * Category grid screen. Data arrives from ContentLoaderTask in two stages. DATA_RELOAD loads
 * everything and records the load time, and its completion starts a DATA_CATEGORIES load. That
 * second result is filtered, merged by name and shown. dataSource tells processFinish which stage
 * just finished.
 */
public class CategoriesActivity2 extends AppCompatActivity implements TaskCallback {
    /**
     * Stage of the load in flight. It is set before each ContentLoaderTask starts and read by
     * processFinish, and stays 0 until the first load begins.
     */
    int dataSource = 0;
    /**
     * URLs of the domains that pass validation with auth "1", built in onCreate and passed to both
     * the search intent and the grid adapter.
     */
    LinkedList<String> domainsToUse = null;
    /**
     * List from the last DATA_CATEGORIES result, reduced in place to visible items and sorted by
     * name.
     */
    LinkedList<MediaItem> fullList;
    Context context;
    /**
     * Adapter position to restore after the next display. processFinish scrolls to it and then
     * resets it to 0, so 0 means no scroll.
     */
    int position = 0;
    /**
     * Media type from the starting intent, -1 when absent. 4 and 2 pick the series and movie
     * search hints and are forwarded to search, and the value is set on every category load.
     */
    int type = -1;
    /**
     * fullList without its later case-insensitive name duplicates, carrying the merged sub counts.
     * This is the list the grid shows.
     */
    LinkedList<MediaItem> filteredList;


    /**
     * Depth-first search of the view tree for the first EditText, used to reach the text field
     * inside the SearchView. A child's whole subtree is searched before its next sibling. Returns
     * null when no EditText exists or an exception is thrown.
     */
    private EditText getEditText(Context context, View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View c = vg.getChildAt(i);
                    // Each recursive call returns an EditText from inside that child or null, so
                    // the first non-null hit ends the loop.
                    c = getEditText(context, c);
                    if (c instanceof EditText) {
                        return (EditText) c;
                    }
                }
            }
            else if (view instanceof EditText) {
                Log.d("TAG", "found edit text");
                return (EditText) view;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a full DATA_RELOAD load. dataSource must be set before execute so processFinish takes
     * the store-timestamp-and-chain branch. A failure to start is only logged.
     */
    private void loadData() {
        try{
            // The progress bar is removed only when the later category stage reaches
            // processFinish.
            UiHelper.addProgressBar(this, R.id.rootactivity);
            UiHelper.cToast("Loading data", this, this, Toast.LENGTH_SHORT);
            dataSource = ContentLoaderTask.DATA_RELOAD;
            new ContentLoaderTask(this, ContentLoaderTask.DATA_RELOAD, this.getFilesDir().getAbsolutePath(), this).execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Builds the screen once. Data loading is left to onPostResume, which runs after this and
     * again on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_m_v_categories);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        RecyclerView rv = findViewById(R.id.categories_recyclerview);
        // Initial focus goes to the grid, so D-pad navigation starts there.
        rv.requestFocus();
        context = this;
        Intent startingIntent = getIntent();

        // Only an explicit "type" extra changes type from -1.
        if (startingIntent.hasExtra("type")) {
            type = startingIntent.getIntExtra("type", -1);
        }

        ConstraintLayout rootActivity = findViewById(R.id.rootactivity);
        UiHelper.setBackground(rootActivity);

        ImageView refresh = findViewById(R.id.amv_categories_reload);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        // Custom colours apply only on premium with at least one refresh colour set. After that,
        // each focus change builds a fresh highlighted or normal drawable and tints it when its
        // colour exists. Otherwise the shared FocusHelper handler manages focus.
        if (AppSettings.PREMIUM && (AppSettings.refreshbackgroundcolour != null || AppSettings.refreshbackgroundhighlightcolour != null)){
            // The drawable is cast to GradientDrawable for tinting, so the commandbuttons resource
            // must be a shape drawable.
            Drawable drawable = this.getResources().getDrawable(R.drawable.commandbuttons, null);
            if (AppSettings.refreshbackgroundcolour != null)
                ((GradientDrawable)drawable).setColor(Color.parseColor(AppSettings.refreshbackgroundcolour));
            refresh.setBackground(drawable);
            refresh.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageView iv = (ImageView)v;
                    if (hasFocus){
                        Drawable drawable2 = getResources().getDrawable(R.drawable.commandbuttons_highlighted, null);
                        if (AppSettings.refreshbackgroundhighlightcolour != null){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.refreshbackgroundhighlightcolour));
                        }
                        iv.setBackground(drawable2);
                    }
                    else {
                        Drawable drawable2 = getResources().getDrawable(R.drawable.commandbuttons, null);
                        if (AppSettings.refreshbackgroundcolour != null){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.refreshbackgroundcolour));
                        }
                        iv.setBackground(drawable2);
                    }
                }
            });

        }
        else {
            refresh.setOnFocusChangeListener(FocusHelper.ImageCmdButtonsHandler);
        }

        ImageView settings = findViewById(R.id.amv_categories_settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SettingsActivity.class);
                context.startActivity(i);
            }
        });

        // Same premium colour scheme as the refresh button, driven by the settings colour keys.
        if (AppSettings.PREMIUM && (AppSettings.settingsbackgroundcolour != null || AppSettings.settingsbackgroundhighlightcolour != null)){
            Drawable drawable = this.getResources().getDrawable(R.drawable.commandbuttons, null);
            if (AppSettings.settingsbackgroundcolour != null)
                ((GradientDrawable)drawable).setColor(Color.parseColor(AppSettings.settingsbackgroundcolour));
            settings.setBackground(drawable);
            settings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageView iv = (ImageView)v;
                    if (hasFocus){
                        Drawable drawable2 = getResources().getDrawable(R.drawable.commandbuttons_highlighted, null);
                        if (AppSettings.settingsbackgroundhighlightcolour != null){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.settingsbackgroundhighlightcolour));
                        }
                        iv.setBackground(drawable2);
                    }
                    else {
                        Drawable drawable2 = getResources().getDrawable(R.drawable.commandbuttons, null);
                        if (AppSettings.settingsbackgroundcolour != null){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.settingsbackgroundcolour));
                        }
                        iv.setBackground(drawable2);
                    }
                }
            });

        }
        else {
            settings.setOnFocusChangeListener(FocusHelper.ImageCmdButtonsHandler);
        }

        domainsToUse = new LinkedList<>();
        // A domain is kept only when isValidate is true and auth is exactly "1". With no matches
        // the list is empty, not null.
        for (Domain dc : AppSettings.DOMAINS) {
            if (dc.isValidate() && dc.getAuth() != null && dc.getAuth().equals("1")) {
                domainsToUse.add(dc.getUrl());
            }
        }

        //Setup search view
        SearchView msearch = findViewById(R.id.mediaitem_list_listsearch);
        // Any type other than 4 or 2 keeps the layout's default hint.
        if (type == 4) {
            msearch.setQueryHint("Search All Series");
        } else if (type == 2) {
            msearch.setQueryHint("Search All Movies");
        }

        // The inner EditText is needed for text colour, key and focus handling. When it is null,
        // all of that is skipped and only the query listener applies.
        EditText et = getEditText(this, msearch);

        // Typing does nothing. Submitting opens SearchResultsActivity with the query, the allowed
        // domains joined by commas and, for types 4 and 2 only, the type.
        final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                Intent i = new Intent(context, SearchResultsActivity.class);
                i.putExtra("query", query);
                StringBuffer domStr = new StringBuffer();
                for (String s : domainsToUse) {
                    // A comma goes before every domain except the first: domains a and b give
                    // "a,b", and no domains give "".
                    if (domStr.length() > 0) {
                        domStr.append(",");
                    }
                    domStr.append(s);
                }
                if (type == 4) {
                    i.putExtra("type", 4);
                } else if (type == 2) {
                    i.putExtra("type", 2);
                }
                i.putExtra("domains", domStr.toString());

                // Focus returns to the grid before the results screen opens, so the grid has focus
                // when the user comes back.
                RecyclerView rv = findViewById(R.id.categories_recyclerview);
                rv.requestFocus();
                context.startActivity(i);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
        };

        msearch.setOnQueryTextListener(listener);

        if (et != null) {
            if (AppSettings.PREMIUM && (AppSettings.searchboxtextcolour != null)){
                et.setTextColor(Color.parseColor(AppSettings.searchboxtextcolour));
            }
            else {
                et.setTextColor(Color.WHITE);
            }
            et.setHintTextColor(Color.parseColor("#FF808080"));
            et.setOnEditorActionListener(
                    (v, actionId, event) -> {
                        // An editor action resubmits the current query through the same listener.
                        // It then hides the keyboard using the focused view's window and puts
                        // focus back on the field.
                        listener.onQueryTextSubmit(msearch.getQuery().toString());
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        et.requestFocus();
                        return false;
                    });

            // The centre key is consumed: it forces the soft keyboard open and clears the field.
            // Every other key falls through to default handling.
            et.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
                        et.setText("");
                        return true;
                    }
                    return false;
                }
            });
            // The SearchView frame takes the search box shape only on premium with a highlight
            // colour configured, tinted with the normal search box colour when that is set.
            if (AppSettings.PREMIUM && (AppSettings.searchboxbackgroundhighlightcolour != null)){
                Drawable drawable2 = this.getResources().getDrawable(R.drawable.searchbox, null);

                if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundcolour != null){
                    ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                }
                msearch.setBackground(drawable2);
            }

            // On focus, both the SearchView frame and the inner field take the highlight colour,
            // and on blur both return to the normal search box colour. Without the premium colour
            // for a state, only the resource drawables are swapped.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        Drawable drawable2 = v.getResources().getDrawable(R.drawable.searchbox_highlighted, null);
                        if (AppSettings.PREMIUM && (AppSettings.searchboxbackgroundhighlightcolour != null)){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));
                            et.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));
                        }
                        msearch.setBackground(drawable2);
                    }
                    else {
                        Drawable drawable2 = v.getResources().getDrawable(R.drawable.searchbox, null);
                        if (AppSettings.PREMIUM && (AppSettings.searchboxbackgroundcolour != null)){
                            ((GradientDrawable)drawable2).setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                            et.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                        }
                        msearch.setBackground(drawable2);
                    }
                }
            });
            // The field starts with the normal searchbox drawable. The focus listener replaces it
            // with a plain colour only on premium with the matching colour set.
            et.setBackground(et.getResources().getDrawable(R.drawable.searchbox, null));
        }
    }

    /**
     * Runs on every resume, so each return to this screen starts a new load.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        ConfigStore config = new ConfigStore();
        String configPath = this.getFilesDir().getAbsolutePath();
        config.setThePath(configPath);

        String lastLoad = config.retrieveConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, null);
        // A missing or blank timestamp means no load has been recorded, so the full reload runs.
        if (lastLoad == null || lastLoad.trim().length() == 0){
            UiHelper.cToast("Loading data", this, this, Toast.LENGTH_SHORT);
            loadData();
        }
        else {
            Long now = System.currentTimeMillis();
            Long last = 0l;
            try{
                // A stored value that does not parse as a long is caught below and only logged,
                // and no load starts.
                last = Long.parseLong(lastLoad);
                // 86400000 ms is 24 h. A load recorded within the last day reruns only the
                // DATA_CATEGORIES stage, filtered by type, and older data triggers a full reload. A
                // stored time in the future gives a negative difference and counts as recent.
                if ((now - last) < 86400000){
                    try{
                        UiHelper.addProgressBar(this, R.id.rootactivity);
                        dataSource = ContentLoaderTask.DATA_CATEGORIES;
                        ContentLoaderTask contentLoaderTask = new ContentLoaderTask(this, ContentLoaderTask.DATA_CATEGORIES, this.getFilesDir().getAbsolutePath(), this);
                        contentLoaderTask.setMediaItemType(type);
                        contentLoaderTask.execute();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    loadData();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        // Focus goes back to the grid on every resume, after the load has been started.
        RecyclerView rv = findViewById(R.id.categories_recyclerview);
        rv.requestFocus();
    }

    /**
     * Callback for both load stages. The dataSource value set before execute identifies the stage,
     * and a null result changes nothing on screen.
     */
    @Override
    public void processFinish(LinkedList data) {
        if (data != null) {
            if (dataSource == ContentLoaderTask.DATA_RELOAD){
                ConfigStore config = new ConfigStore();
                String configPath = this.getFilesDir().getAbsolutePath();
                config.setThePath(configPath);
                // The load time is stored as decimal epoch milliseconds, the form onPostResume
                // reads with Long.parseLong.
                config.storeConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, String.format("%s",System.currentTimeMillis()), null);

                try{
                    UiHelper.addProgressBar(this, R.id.rootactivity);
                    // dataSource switches to DATA_CATEGORIES before execute so the chained result
                    // takes the display branch.
                    dataSource = ContentLoaderTask.DATA_CATEGORIES;
                    ContentLoaderTask contentLoaderTask = new ContentLoaderTask(this, ContentLoaderTask.DATA_CATEGORIES, this.getFilesDir().getAbsolutePath(), this);
                    contentLoaderTask.setMediaItemType(type);
                    contentLoaderTask.execute();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                UiHelper.removeProgressBar(this, R.id.rootactivity);

                //Drop categories that are not visible
                this.fullList = data;

                // fullList is the same list object that was passed in, so removing items from it
                // changes the caller's list too. Hidden items are collected first and removed in a
                // second pass, because removing inside a for-each over a LinkedList would throw
                // ConcurrentModificationException.
                LinkedList<MediaItem> datatoRemove = new LinkedList<>();
                for (final MediaItem item : fullList) {
                       if (!item.isVisible()){
                           datatoRemove.add(item);
                       }
                }
                for (final MediaItem item : datatoRemove) {
                    fullList.remove(item);
                }

                // The sort uses case-sensitive String order, so uppercase variants come first:
                // "NEWS" sorts before "News", which sorts before "news".
                Collections.sort(fullList, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        return (o1.getName().compareTo(o2.getName()));
                    }
                });

                // check maps each upper-cased name to the summed sub counts of its later
                // duplicates. The first item seen with a name stays and starts at 0, and each
                // later one goes into dupes and adds its own count. Example: NEWS 5, News 3 and
                // news 2 give check NEWS = 0 + 3 + 2 = 5, with News and news in dupes.
                Hashtable<String, Integer> check = new Hashtable<String, Integer>();
                LinkedList<MediaItem> dupes = new LinkedList<MediaItem>();

                for (final MediaItem item : fullList) {
                    Log.d("KEY", String.format("[%1$s]", item.getName().toUpperCase()));
                    if (check.containsKey(item.getName().toUpperCase())) {
                        dupes.add(item);
                        int subCount = check.get(item.getName().toUpperCase());

                        int ownCount = 0;
                        try{
                            // A sub count that is null or not an integer counts as 0.
                            ownCount = Integer.parseInt(item.getSubCount());
                        }
                        catch (Exception e){
                            ownCount = 0;
                        }

                        check.put(item.getName().toUpperCase(), subCount + ownCount);
                    } else {
                        check.put(item.getName().toUpperCase(), 0);
                    }
                }

                // filteredList is a separate list, so fullList keeps every visible item,
                // duplicates included.
                filteredList = new LinkedList<>();
                filteredList.addAll(fullList);
                for (MediaItem i : dupes) {
                    filteredList.remove(i);
                }

                // Every kept item has an entry in check, so each one gets its own count plus its
                // duplicates' total. In the example, NEWS becomes "10", and a name with no
                // duplicates keeps its own count, rewritten as a string.
                for (final MediaItem item : filteredList) {
                    if (check.containsKey(item.getName().toUpperCase())) {
                        int subCount = check.get(item.getName().toUpperCase());

                        int ownCount = 0;
                        try{
                            ownCount = Integer.parseInt(item.getSubCount());
                        }
                        catch (Exception e){
                            ownCount = 0;
                        }
                        item.setSubCount(String.format("%s",subCount + ownCount));
                    }
                }

                ConfigStore config = new ConfigStore();
                String configPath = this.getFilesDir().getAbsolutePath();
                config.setThePath(configPath);
                // Sub counts show only when the stored value is exactly "on". A missing value
                // counts as off.
                String showCountOnMenu = config.retrieveConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, null);
                if (showCountOnMenu == null){
                    showCountOnMenu = "off";
                }

                RecyclerView rv = findViewById(R.id.categories_recyclerview);
                MediaItemAdapter2 adapter = new MediaItemAdapter2(filteredList);
                rv.setAdapter(adapter);
                adapter.setDomainsToUse(domainsToUse);
                adapter.setShowSubCount(showCountOnMenu.equals("on"));

                // Item width in whole pixels: 80% of screen width, halved for two columns, then
                // 95% of that. Each percentage divides by 100 first, which rounds down. For 1920
                // px: 1920/100*80 = 1520, then /2 = 760, then 760/100*95 = 665.
                int pixelWidth = (getApplicationContext().getResources().getDisplayMetrics().widthPixels / 100) * 80;

                pixelWidth = pixelWidth / 2;
                pixelWidth = (pixelWidth / 100) * 95;
                adapter.setPixelWidth(pixelWidth);

                // Two columns, matching the halving in the width calculation above.
                GridLayoutManager glm = new GridLayoutManager(this, 2);
                rv.setLayoutManager(glm);
                adapter.setGridLayoutManager(glm);
                rv.setPadding(5, 5, 5, 5);

                // Clones the root layout's constraints, attaches media_item_name's right and end
                // sides to the parent, and applies the result back to the root layout.
                ConstraintSet constraintSet = new ConstraintSet();
            /*Getting a reference to the parent view*/
                ConstraintLayout ll = findViewById(R.id.rootactivity);
            /*setting that as our base ConstraintLayout*/
                constraintSet.clone(ll);
                constraintSet.connect(R.id.media_item_name,                      // View to be constrained
                        ConstraintSet.RIGHT,                         // Right side of our view
                        ConstraintSet.PARENT_ID,                   // id of the parent view
                        ConstraintSet.RIGHT);                        // Right side of the parent view
                constraintSet.connect(R.id.media_item_name,
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END);
                constraintSet.applyTo(ll);
                rv.setHasFixedSize(true);
                // The scroll waits until the adapter and layout manager are in place.
                if (position != 0) {
                    adapter.scrollToOriginalPosition(position);
                    position = 0;
                }
            }
        }
    }

    /**
     * Stores a position for processFinish to restore after the next category display.
     */
    public void setPosition(int pos) {
        this.position = pos;
    }


    @Override
    public void updateStatus(String status) {

        // Status text can come from the loader off the UI thread, so the update is posted to it.
        // The view tagged progressBarText is looked up in the root layout on every call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout ll = findViewById(R.id.rootactivity);
                TextView progressBarText = ll.findViewWithTag("progressBarText");
                progressBarText.setText(status);
            }
        });
    }
}
