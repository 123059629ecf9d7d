/*
 * Drives the catalogue from the home screen into a movie or series detail screen and checks what
 * that screen shows and what a play click starts. The helpers tile and choose act as a user's
 * clicks, and the CatalogueTest helpers carry each started intent into the next activity. The
 * movie test plays the same title with each of the three player settings, changing the stored
 * choice between clicks. It then reopens the list to see the watched marker. The series tests
 * check the season list, the episode list under the chosen season, and the check mark a played
 * episode keeps when the screen is opened again.
 */
package app.channels.ui;

import static app.channels.ui.CatalogueTest.category;
import static app.channels.ui.CatalogueTest.home;
import static app.channels.ui.CatalogueTest.next;
import static app.channels.ui.CatalogueTest.open;
import static app.channels.ui.CatalogueTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import app.parser.AppSettings;

public class DetailTest extends AppTestBase {

    /** Opens the tile of that title in a list, as a click on its poster does. */
    static <T extends Activity> T tile(MediaItemListActivity list, String title) throws Exception {
        // The title's place in the shown titles is used as a child index of the recycler view.
        // This only holds while the rows are laid out from the first item and the title is among
        // them.
        int position = titles(list, R.id.media_item_list_recyclerview).indexOf(title);
        RecyclerView rv = list.findViewById(R.id.media_item_list_recyclerview);
        rv.getChildAt(position).findViewById(R.id.moviesImageView).performClick();
        // The intent started by the poster click is taken by next and launched by open. The
        // generic return lets each caller bind a VodDetailActivity or a SeriesDetailActivity
        // without a cast.
        return open(next(list));
    }

    /**
     * The view of that id must be a TextView, or the cast throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aMovieShowsItsDetailsAndPlaysOnTheChosenPlayer() throws Exception {
        CategoriesActivity home = home();
        MediaItemListActivity list = category(home, "ACTION");
        VodDetailActivity movie = tile(list, "Night Chase");
        // The plot arrives after the screen opens, so the test waits for non-empty text before
        // comparing it.
        waitFor(() -> text(movie, R.id.detail_plot).length() > 0);
        assertEquals("A courier is followed through a city at night.", text(movie, R.id.detail_plot));
        // contains is used rather than equals, so the info text may hold more than these three
        // lines.
        assertTrue(text(movie, R.id.detail_info).contains("Director: Bo Kent\nActors: Ida Rowe\nGenre: Action, Thriller"));

        movie.findViewById(R.id.detail_play).performClick();
        Intent vlc = next(movie);
        assertEquals(Intent.ACTION_VIEW, vlc.getAction());
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals("http://127.0.0.1:18081/movie/alice/secret1/102.mkv", vlc.getDataString());

        // The player choice is read again on each play click, so storing a new value switches the
        // target without reopening the detail screen.
        store(movie).storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_MX, null);
        movie.findViewById(R.id.detail_play).performClick();
        Intent mx = next(movie);
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        // The getter's default of 0 means a missing decode_mode extra fails this check instead of
        // passing silently.
        assertEquals(2, mx.getByteExtra("decode_mode", (byte) 0));

        store(movie).storeConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, AppSettings.CONFIG_PREFERRED_PLAYER_EXO, null);
        movie.findViewById(R.id.detail_play).performClick();
        Intent exo = next(movie);
        assertEquals(PlayerActivity.class.getName(), exo.getComponent().getClassName());
        // The in-app player gets the same stream URI as the VLC intent, so only the target differs
        // between players.
        assertEquals(vlc.getData(), exo.getData());
        PlayerActivity player = open(exo);
        // Launching the player with this URI must not make it finish at once.
        assertFalse(player.isFinishing());

        // Reopening from the list's own intent rebuilds the rows, so the tick reflects what was
        // recorded when the movie was played.
        MediaItemListActivity again = open(list.getIntent());
        RecyclerView rv = again.findViewById(R.id.media_item_list_recyclerview);
        List<String> shown = titles(again, R.id.media_item_list_recyclerview);
        assertEquals(View.VISIBLE, rv.getChildAt(shown.indexOf("Night Chase")).findViewById(R.id.greentick).getVisibility());
        // An unplayed title's tick is INVISIBLE rather than GONE, so the comparison is exact.
        assertEquals(View.INVISIBLE, rv.getChildAt(shown.indexOf("Desert Run")).findViewById(R.id.greentick).getVisibility());
    }

    static void choose(ListView listView, int position) {
        // The row view is built through the adapter, and the position doubles as the id.
        // performItemClick runs the list's item click listener and, in a choice mode, updates the
        // checked item as a real tap would.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    @Test
    public void aSeriesShowsItsSeasonsAndAPlayedEpisodeIsWatched() throws Exception {
        CategoriesActivity home = home();
        // This category overload takes the section header to open first, here the series section,
        // before picking the category by name.
        MediaItemListActivity list = category(home, R.id.amv_categories_head_series, "Drama");
        SeriesDetailActivity series = tile(list, "River Town");
        ListView seasons = series.findViewById(R.id.detail_seasons);
        ListView episodes = series.findViewById(R.id.detail_episodes);
        // Seasons load after the screen opens, and a null adapter marks that they are not loaded
        // yet.
        waitFor(() -> seasons.getAdapter() != null);
        assertEquals("A town on a river.", text(series, R.id.detail_plot));
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals("Season 2", seasons.getAdapter().getItem(1));
        // Before any choice, the episode list holds the first season, whose second entry is
        // S01E02.
        assertEquals("River Town S01E02", episodes.getAdapter().getItem(1));

        choose(seasons, 1);
        // Choosing the second season replaces the episodes with that season's single episode.
        assertEquals(1, episodes.getAdapter().getCount());
        choose(episodes, 0);
        assertEquals("http://127.0.0.1:18081/series/alice/secret1/5003.mp4", next(series).getDataString());
        // Playing an episode checks its row at once, with no reload needed.
        assertTrue(episodes.isItemChecked(0));

        SeriesDetailActivity again = open(series.getIntent());
        ListView seasons2 = again.findViewById(R.id.detail_seasons);
        ListView episodes2 = again.findViewById(R.id.detail_episodes);
        waitFor(() -> seasons2.getAdapter() != null);
        // On a fresh screen the first season is shown and nothing in it is checked. The mark of
        // the played episode comes back only once its own season, the second, is chosen.
        assertFalse(episodes2.isItemChecked(0));
        choose(seasons2, 1);
        assertTrue(episodes2.isItemChecked(0));
    }

    @Test
    public void aSeriesSentWithoutASeasonListIsSplitIntoItsSeasons() throws Exception {
        // Night Shift is listed without a season list, so the detail screen builds its seasons
        // from the episodes themselves.
        MediaItemListActivity list = category(home(), R.id.amv_categories_head_series, "Mystery");
        SeriesDetailActivity series = tile(list, "Night Shift");
        ListView seasons = series.findViewById(R.id.detail_seasons);
        waitFor(() -> seasons.getAdapter() != null);
        assertEquals(1, seasons.getAdapter().getCount());
        // Only the start of the label is fixed, so the season label may carry extra text after
        // "Season 1".
        assertTrue(seasons.getAdapter().getItem(0).toString().startsWith("Season 1"));
        assertEquals(2, ((ListView) series.findViewById(R.id.detail_episodes)).getAdapter().getCount());
    }
}
