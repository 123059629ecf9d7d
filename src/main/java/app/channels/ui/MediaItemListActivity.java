/*
 * Lists the media items of one category, loaded by a ContentLoaderTask that starts again on every
 * resume. The category name, item type and comma-separated domain list arrive as intent extras,
 * and an optional "query" extra pre-fills the search box. When loading finishes, processFinish
 * builds a new MediaItemAdapter and re-applies the last submitted query, the chosen sort order and
 * any saved scroll position. The SearchView filters only on submit, and a premium-only sort button
 * cycles through five orders. Premium colour settings from AppSettings restyle the sort button and
 * search box on focus changes.
 */
package app.channels.ui;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import app.parser.AppSettings;
import app.ui.widgets.UiHelper;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;

public class MediaItemListActivity extends AppCompatActivity implements TaskCallback {

    /**
     * Defaults to 2 when the intent carries none; 2 and 4 also pick the search hint.
     */
    private int mediaItemType;
    private LinkedList<String> domainsToUse;
    private String categoryname = null;
    private MediaItemAdapter adapter;
    /**
     * Last submitted search, kept so each reload in processFinish can filter again.
     */
    private String actionedQuery = null;
    /**
     * Scroll target set through setPosition; 0 means there is nothing to restore.
     */
    private int position = 0;
    /**
     * 0 until the sort button is first pressed, then cycles 1 to 5; processFinish re-applies it
     * only when above 0.
     */
    int toggleOrder = 0;
    private Context context = null;


    /**
     * Depth-first search of the view tree that returns the first EditText found, which gets at the
     * text field inside the SearchView.
     */
    private EditText getEditText(Context c, View view)
    {

        try {
        if (view instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup)view;
            EditText ret;

            for (int i=0;i<g.getChildCount();i++)
            {
                ret = getEditText(c, g.getChildAt(i));

                // A child without an EditText returns null, so the search moves on to the next
                // child.
                if (ret instanceof EditText)
                    return ret;
            }
        }
        else if (view instanceof EditText)
        {
            Log.d("TAG", "found edit text");
            return (EditText)view;
        }

        return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_item_list);
        context = this;
        ConstraintLayout baselayout = findViewById(R.id.rootactivity);
        UiHelper.setBackground(baselayout);
        View v = findViewById(R.id.media_item_list_recyclerview);
        // The list takes focus first so D-pad navigation starts in the grid, not the search box.
        v.requestFocus();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);



        if (AppSettings.PREMIUM) {
            ImageView sortOrder = findViewById(R.id.sortOrder);
            if (AppSettings.loginbackgroundcolour != null) {
                GradientDrawable bottomBorder = (GradientDrawable) getResources().getDrawable(R.drawable.button_view_display, null);
                bottomBorder.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                sortOrder.setBackground(bottomBorder);
            }


            sortOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.button_view_display_highlighted, null);
                        if (AppSettings.PREMIUM && AppSettings.loginbackgroundhighlightcolour != null) {
                            bottomBorder.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));
                        }
                        sortOrder.setBackground(bottomBorder);
                    } else {
                        GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.button_view_display, null);
                        if (AppSettings.PREMIUM && AppSettings.loginbackgroundcolour != null) {
                            bottomBorder.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                        }
                        sortOrder.setBackground(bottomBorder);

                    }
                }

            });



        sortOrder.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                // The adapter is given the button before order() runs. processFinish uses the same
                // sequence when it re-applies the order, which is how a press before the first
                // load takes effect.
                if (adapter != null)
                    adapter.setOrderChannels(sortOrder);
                // The counter wraps from 5 back to 1, so after the first press it never returns to
                // 0: 5 then press gives 6, which becomes 1.
                toggleOrder++;
                if (toggleOrder > 5)
                    toggleOrder = 1;

                if (adapter != null)
                    adapter.order(toggleOrder);

                // Each value gets its own icon and toast, naming the order the adapter applied.
                if (toggleOrder == 1) {

                    sortOrder.setImageResource(R.drawable.atoz);
                    UiHelper.cToast("Order A-Z", MediaItemListActivity.this, context, Toast.LENGTH_SHORT);
                } else if (toggleOrder == 2) {
                    sortOrder.setImageResource(R.drawable.ztoa);
                    UiHelper.cToast("Order Z-A", MediaItemListActivity.this, context, Toast.LENGTH_SHORT);
                } else if (toggleOrder == 3) {
                    sortOrder.setImageResource(R.drawable.recentlyaddeddown);
                    UiHelper.cToast("Order most recent first", MediaItemListActivity.this, context, Toast.LENGTH_SHORT);
                } else if (toggleOrder == 4) {
                    sortOrder.setImageResource(R.drawable.recentlyaddedup);
                    UiHelper.cToast("Order oldest first", MediaItemListActivity.this, context, Toast.LENGTH_SHORT);
                } else if (toggleOrder == 5)
                {

                    sortOrder.setImageResource(R.mipmap.watched);
                    UiHelper.cToast("Order watched first", MediaItemListActivity.this, context, Toast.LENGTH_SHORT);
                }
            }
        });
        }
        else
        {
            // Without premium the sort button is removed from the layout, and toggleOrder stays 0.
            ImageView sortOrder = findViewById(R.id.sortOrder);
            sortOrder.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        categoryname = intent.getStringExtra("categoryname");
        mediaItemType = intent.getIntExtra("mediaitemtype", 2);
        String domainString = intent.getStringExtra("domains");
        // Splits the string built with String.join in MediaItemAdapter2, so "a,b" becomes two
        // domains; a domain that itself contains a comma would come back as two.
        String[] domains = domainString.split(",");

        domainsToUse = new LinkedList<>();
        for (String domain : domains) {
            domainsToUse.add(domain);
        }

        SearchView svSearch = findViewById(R.id.mediaitem_list_listsearch);
        final EditText searcheditText = getEditText(this, svSearch);
        if (intent.hasExtra("query"))
        {
            String restoreQuery = intent.getStringExtra("query");

            // A blank or whitespace-only query is ignored, so no filter is applied on load.
            if (restoreQuery != null && restoreQuery.trim().length() > 0) {

                searcheditText.setText(restoreQuery);
                actionedQuery = restoreQuery;
            }
        }

        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (adapter != null)
                    adapter.filter(s);
                actionedQuery = s;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing; the list filters only on submit.
                return false;
            }
        };

        svSearch.setOnQueryTextListener(listener);

        if (searcheditText != null) {
            if (AppSettings.PREMIUM && AppSettings.searchboxtextcolour != null) {
                searcheditText.setTextColor(Color.parseColor(AppSettings.searchboxtextcolour));
            }
            else
            {
                searcheditText.setTextColor(Color.WHITE);
            }
            searcheditText.setHintTextColor(Color.parseColor("#FF808080"));
            if (mediaItemType == 2) {
                searcheditText.setHint("Search Movies");
            } else if (mediaItemType == 4) {
                searcheditText.setHint("Search Series");
            } else
                searcheditText.setHint("Search");
            // The keyboard's action key submits the current SearchView text through the same
            // listener, hides the keyboard and puts focus back on the field.
            searcheditText.setOnEditorActionListener((v1, actionId, event) ->
            {
                listener.onQueryTextSubmit(svSearch.getQuery().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                searcheditText.requestFocus();
                return false;
            });

            searcheditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // D-pad centre opens the keyboard and clears the query
                    if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searcheditText, InputMethodManager.SHOW_FORCED);
                        searcheditText.setText("");
                        return true;
                    }
                    return false;
                }
            });



            // The SearchView background is replaced only when a highlight colour is set, and
            // recoloured only when a base colour is also set.
            if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundhighlightcolour != null) {
                GradientDrawable bottomBorder = (GradientDrawable)  getResources().getDrawable(R.drawable.searchbox, null);
                if ( AppSettings.PREMIUM && AppSettings.searchboxbackgroundcolour != null)
                {
                    bottomBorder.setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                }
                svSearch.setBackground(bottomBorder);
            }

            // On focus the highlighted search box drawable is shown, and the unfocused one is
            // restored when focus leaves; the colours come from the premium settings when present.
            searcheditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.searchbox_highlighted, null);
                        if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundhighlightcolour != null) {
                            bottomBorder.setColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));
                            searcheditText.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundhighlightcolour));

                        }
                        svSearch.setBackground(bottomBorder);
                    } else {
                        GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.searchbox, null);
                        if (AppSettings.PREMIUM && AppSettings.searchboxbackgroundcolour != null) {
                            bottomBorder.setColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                            searcheditText.setBackgroundColor(Color.parseColor(AppSettings.searchboxbackgroundcolour));
                        }
                        svSearch.setBackground(bottomBorder);
                    }
                }
            });
            // Sets the field's resting look before any focus change happens.
            searcheditText.setBackground(searcheditText.getResources().getDrawable(R.drawable.searchbox, null));
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(), false);
        try {

            // A new task runs on every resume, so returning from another screen reloads the list;
            // its result comes back through processFinish.
            ContentLoaderTask task = new ContentLoaderTask(this, ContentLoaderTask.DATA_MEDIA_ITEMS, getFilesDir().getAbsolutePath(), this);

            task.setMediaItemType(mediaItemType);
            task.setDomains(domainsToUse);
            task.setCategory(categoryname);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        View v = findViewById(R.id.media_item_list_recyclerview);
        // Focus moves to the list only if it does not already hold it, so a resume does not steal
        // focus from a list item.
        if (!v.hasFocus())
            v.requestFocus();

    }


    @Override
    public void updateStatus(String status) {

    }

    @Override
    public void processFinish(LinkedList menuitems) {
        if (menuitems != null) {
            RecyclerView recyclerView = findViewById(R.id.media_item_list_recyclerview);

            // A new adapter replaces the old one on each load, so the query, order and scroll
            // position are copied onto it again here.
            adapter = new MediaItemAdapter(menuitems);
            if (actionedQuery != null && actionedQuery.trim().length() > 0) {

                adapter.filter(actionedQuery);
            }
            adapter.setContext(this);

            // This is the same sequence the sort button uses, so an order chosen before or between
            // loads carries over.
            if (toggleOrder > 0) {
                ImageView sortOrder = findViewById(R.id.sortOrder);
                adapter.setOrderChannels(sortOrder);
                adapter.order(toggleOrder);
            }

            adapter.setParentRecyclerview(recyclerView);

            recyclerView.setAdapter(adapter);


            // Five fixed columns; the adapter needs the manager for scrollToOriginalPosition.
            GridLayoutManager layoutManager = new GridLayoutManager(MediaItemListActivity.this, 5);
            recyclerView.setLayoutManager(layoutManager);
            adapter.setGridLayoutManager(layoutManager);

            recyclerView.setHasFixedSize(true);


            recyclerView.setItemViewCacheSize(20);
            recyclerView.requestFocus();


            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // The decor view's token hides the keyboard whatever view holds focus after the
            // reload.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);


            // The saved position is applied once and cleared, so a later reload starts at the top
            // unless setPosition is called again.
            if (position != 0) {


                adapter.scrollToOriginalPosition(position);
                position = 0;
            }

        }
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
