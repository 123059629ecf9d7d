/*
 * Shows one series passed in the starting intent, asks a ContentLoaderTask for its seasons, and
 * lists them beside the episodes of the chosen season. processFinish receives the seasons, each
 * carrying its episodes as sub items, and opens the first one. showEpisodes rebuilds the episode
 * list and its click handler for one season. Playing an episode goes through PlayerActivity.play,
 * which records the episode as watched; the series is then recorded as well.
 */
package app.channels.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.LinkedList;

import app.parser.ConfigStore;
import app.parser.Domain;
import app.parser.MediaItem;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.TaskCallback;
import app.ui.widgets.UiHelper;

/**
 * A series: its name, cover and plot, its seasons, and the episodes of the chosen season with a
 * tick on those that were played. Choosing an episode plays it.
 */
public class SeriesDetailActivity extends AppCompatActivity implements TaskCallback {
    private MediaItem series;
    private Domain domain;
    private LinkedList<MediaItem> seasons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        UiHelper.setBackground((ConstraintLayout) findViewById(R.id.rootactivity));

        // Both extras must be present: name, plot and image are read from series at once, and
        // domain goes to the loader and later to every play call.
        series = (MediaItem) getIntent().getSerializableExtra("mediaitem");
        domain = (Domain) getIntent().getSerializableExtra("domain");
        ((TextView) findViewById(R.id.detail_name)).setText(series.getSanitizedName());
        ((TextView) findViewById(R.id.detail_plot)).setText(series.getDescription());
        if (series.getSmallImage() != null && series.getSmallImage().trim().length() > 0)
            UiHelper.loadImage((ImageView) findViewById(R.id.detail_poster), series.getSmallImage());

        // The loader hands its result to processFinish on this activity; the series item and its
        // account tell it what to fetch.
        ContentLoaderTask task = new ContentLoaderTask(this, ContentLoaderTask.DATA_SERIES_INFO, getFilesDir().getAbsolutePath(), this);
        task.setId(series.getIdStr());
        task.setMediaItem(series);
        task.setDomain(domain);
        task.execute();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(), false);
    }

    @Override
    public void processFinish(LinkedList result) {
        // With no seasons both lists stay empty and seasons stays null, so showEpisodes is never
        // reached.
        if (result == null || result.isEmpty())
            return;
        seasons = result;
        LinkedList<String> names = new LinkedList<>();
        for (MediaItem season : seasons)
            names.add(season.getName());
        ListView seasonList = findViewById(R.id.detail_seasons);
        seasonList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        seasonList.setOnItemClickListener((parent, view, position, id) -> showEpisodes(position));
        // The first season's episodes are shown without a click; a later click on position n shows
        // seasons.get(n), as both lists keep the same order.
        showEpisodes(0);
        seasonList.requestFocus();
    }

    private void showEpisodes(int season) {
        LinkedList<MediaItem> episodes = seasons.get(season).getSubItems();
        LinkedList<String> titles = new LinkedList<>();
        for (MediaItem episode : episodes)
            titles.add(episode.getTitle());
        ListView episodeList = findViewById(R.id.detail_episodes);
        episodeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // Ticks come from each episode's watched flag, index for index with the titles.
        for (int i = 0; i < episodes.size(); i++)
            episodeList.setItemChecked(i, episodes.get(i).isWatched());
        episodeList.setOnItemClickListener((parent, view, position, id) -> {
            MediaItem episode = episodes.get(position);
            if (PlayerActivity.play(this, domain, episode, "series")) {
                episode.setWatched(true);
                // The series itself shows the watched tick in the lists too.
                ConfigStore store = new ConfigStore();
                store.setThePath(getFilesDir().getAbsolutePath());
                store.storeWatched(series);
            }
            // Runs whether or not the play started, so the tick shows the watched flag again:
            // ticked after a successful play, unchanged after a failed one.
            episodeList.setItemChecked(position, episode.isWatched());
        });
    }

    @Override
    public void updateStatus(String status) {
    }
}
