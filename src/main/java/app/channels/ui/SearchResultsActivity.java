package app.channels.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.LinkedList;

import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;
import app.ui.widgets.UiHelper;

/**
 * Search results: the movies and series of the given accounts whose name holds the query, only of
 * one type when a "type" extra is given, in a grid of poster tiles as a category shows them.
 */
public class SearchResultsActivity extends AppCompatActivity implements TaskCallback {
    private String query;
    private LinkedList<String> domainsToUse;
    private int type = -1;
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        UiHelper.setBackground((ConstraintLayout) findViewById(R.id.rootactivity));

        Intent intent = getIntent();
        query = intent.getStringExtra("query");
        domainsToUse = new LinkedList<>(Arrays.asList(intent.getStringExtra("domains").split(",")));
        if (intent.hasExtra("type")) {
            type = intent.getIntExtra("type", -1);
        }
    }

    /** Searches again on every resume, so the watched ticks follow what was played meanwhile. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(), false);
        ContentLoaderTask task = new ContentLoaderTask(this, ContentLoaderTask.DATA_SEARCH, getFilesDir().getAbsolutePath(), this);
        task.setDomains(domainsToUse);
        task.setQuery(query);
        task.setType(type);
        task.execute();
    }

    @Override
    public void processFinish(LinkedList results) {
        if (results == null)
            return;
        RecyclerView recyclerView = findViewById(R.id.search_results_recyclerview);
        MediaItemAdapter adapter = new MediaItemAdapter(results);
        adapter.setContext(this);
        adapter.setParentRecyclerview(recyclerView);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setGridLayoutManager(layoutManager);
        recyclerView.requestFocus();
        if (position != 0) {
            adapter.scrollToOriginalPosition(position);
            position = 0;
        }
    }

    @Override
    public void updateStatus(String status) {
    }

    /** The tile to come back to after the next search result. */
    public void setPosition(int position) {
        this.position = position;
    }
}
