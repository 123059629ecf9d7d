/*
 * Drives the catalogue screens end to end. The helpers sign in both test accounts, log on, open
 * each started activity under Robolectric and wait until grids have laid out. The tests check that
 * a first load shows progress and records itself, that categories of one type from both accounts
 * are listed together, and that category lists filter, sort and search. Two tests change the
 * server's data or block the background executor, to check the busy-panel path and sorts or
 * searches asked for before a list has loaded. BrandingTest shares the static helpers.
 */
package app.channels.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import app.parser.AppSettings;
import app.parser.ConfigStore;
import app.parser.MediaItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class CatalogueTest extends AppTestBase {

    /** Starts the activity of an intent that the app started, and lets its loader finish. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so the cast is unchecked; a
        // wrong class name throws ClassNotFoundException.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity from) {
        // Takes the oldest recorded start off the activity's queue. With no start recorded it is
        // null, and open then fails.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The texts of a grid's shown items, once the grid has laid them out. */
    static List<String> texts(RecyclerView rv, int textId) {
        // Holds only once every item has a child view, so a list too long to lay out in full would
        // time out here.
        waitFor(() -> rv.getAdapter() != null && !rv.isLayoutRequested() && !rv.hasPendingAdapterUpdates()
                && rv.getChildCount() == rv.getAdapter().getItemCount());
        List<String> result = new ArrayList<>();
        // Children are read in layout order, which is the order shown.
        for (int i = 0; i < rv.getChildCount(); i++)
            result.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
        return result;
    }

    /** Signs in, logs on and waits for the first load of the catalogues to end. */
    static CategoriesActivity home() throws Exception {
        LogonActivity logon = signedIn();
        logon.findViewById(R.id.logon_logon).performClick();
        CategoriesActivity home = open(next(logon));
        // Waits for the home screen's dataSource to be 8 and for the progress label added by
        // UiHelper.addProgressBar to be gone.
        waitFor(() -> home.dataSource == 8 && home.findViewById(R.id.rootactivity).findViewWithTag("progressBarText") == null);
        return home;
    }

    @Test
    public void firstLogonLoadsTheCataloguesWithProgress() throws Exception {
        LogonActivity logon = signedIn();
        logon.findViewById(R.id.logon_logon).performClick();
        // Only create runs here, so the hierarchy listener below is attached before the later
        // lifecycle steps.
        ActivityController<CategoriesActivity> controller = Robolectric.buildActivity(CategoriesActivity.class, next(logon)).create();
        CategoriesActivity home = controller.get();
        ViewGroup root = home.findViewById(R.id.rootactivity);
        List<String> seen = new ArrayList<>();
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Each text set on the progress label is recorded, in order.
                if ("progressBarText".equals(child.getTag()))
                    ((TextView) child).addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s) {
                            seen.add(s.toString());
                        }
                    });
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {}
        });
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> home.dataSource == 8 && root.findViewWithTag("progressBarText") == null);
        // The last recorded text must be digits then a percent sign, such as "100%"; the failure
        // message lists every text seen.
        assertTrue(seen.toString(), seen.size() > 0 && seen.get(seen.size() - 1).matches("\\d+%"));
        // The bar goes with its label, so neither tag is left.
        assertEquals(null, root.findViewWithTag("progressBar"));
        // No background image in the remote settings: the screen takes their background colour.
        assertEquals(Color.parseColor("#FF1B2631"), ((ColorDrawable) root.getBackground()).getColor());
        // A completed load writes the last-data-load entry into the app's store.
        assertNotNull(store(home).retrieveConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, null));
    }

    static CategoriesActivity2 browse(CategoriesActivity home, int tile) throws Exception {
        home.findViewById(tile).performClick();
        CategoriesActivity2 grid = open(next(home));
        // The grid is usable once its RecyclerView has an adapter.
        waitFor(() -> ((RecyclerView) grid.findViewById(R.id.categories_recyclerview)).getAdapter() != null);
        return grid;
    }

    static List<String> categories(CategoriesActivity2 grid) {
        return texts(grid.findViewById(R.id.categories_recyclerview), R.id.media_item_name);
    }

    @Test
    public void categoriesOfOneTypeAreMergedByNameAcrossAccounts() throws Exception {
        CategoriesActivity home = home();
        assertEquals(List.of("ACTION", "All", "Comedy", "Documentary"),
                categories(browse(home, R.id.amv_categories_head_vod)));
        assertEquals(List.of("All", "Drama", "Mystery"), categories(browse(home, R.id.amv_categories_head_series)));
    }

    @Test
    public void countsShowOnlyWhenCountsOnMenuIsOn() throws Exception {
        CategoriesActivity home = home();
        // The setting is written after home is open, and the grid opened next reads it, adding
        // each category's item count in brackets, as in "All (5)".
        store(home).storeConfigItem(AppSettings.CONFIG_KEY_COUNTONMENU, "on", null);
        assertEquals(List.of("ACTION (3)", "All (5)", "Comedy (1)", "Documentary (1)"),
                categories(browse(home, R.id.amv_categories_head_vod)));
    }

    @Test
    public void aReloadFromTheMovieScreenStillListsMovieCategoriesOnly() throws Exception {
        CategoriesActivity2 grid = browse(home(), R.id.amv_categories_head_vod);
        RecyclerView rv = grid.findViewById(R.id.categories_recyclerview);
        // A new adapter instance shows that the reload has rebuilt the grid.
        RecyclerView.Adapter before = rv.getAdapter();
        grid.findViewById(R.id.amv_categories_reload).performClick();
        waitFor(() -> rv.getAdapter() != before && grid.findViewById(R.id.rootactivity).findViewWithTag("progressBarText") == null);
        assertEquals(List.of("ACTION", "All", "Comedy", "Documentary"), categories(grid));
    }

    /** Opens the category of that name on the movie screen, as a click on its tile does. */
    static MediaItemListActivity category(CategoriesActivity home, String name) throws Exception {
        return category(home, R.id.amv_categories_head_vod, name);
    }

    static MediaItemListActivity category(CategoriesActivity home, int tile, String name) throws Exception {
        CategoriesActivity2 grid = browse(home, tile);
        RecyclerView rv = grid.findViewById(R.id.categories_recyclerview);
        // indexOf gives -1 for a name not shown, and getChildAt(-1) then yields null, so the click
        // fails.
        int position = categories(grid).indexOf(name);
        rv.getChildAt(position).findViewById(R.id.media_item_name).performClick();
        // The grid records which position was clicked.
        assertEquals(position, grid.position);
        return open(next(grid));
    }

    static List<String> titles(Activity list, int recyclerId) {
        return texts(list.findViewById(recyclerId), R.id.detailTitle);
    }

    @Test
    public void aCategoryListsItsMoviesOfBothAccountsAndFilters() throws Exception {
        MediaItemListActivity list = category(home(), "ACTION");
        assertEquals(List.of("The Long Road", "Night Chase", "Desert Run"), titles(list, R.id.media_item_list_recyclerview));
        // PREMIUM is false after freshSettings, so the sort control stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.sortOrder).getVisibility());

        ((SearchView) list.findViewById(R.id.mediaitem_list_listsearch)).setQuery("NIGHT", true);
        // A submitted query filters the list; upper-case "NIGHT" still matches "Night Chase".
        assertEquals(List.of("Night Chase"), titles(list, R.id.media_item_list_recyclerview));
    }

    @Test
    public void premiumChangesTheOrderOfACategory() throws Exception {
        CategoriesActivity home = home();
        // PREMIUM is turned on after the load but before the list opens.
        AppSettings.PREMIUM = true;
        MediaItemListActivity list = category(home, "All");
        assertEquals(5, titles(list, R.id.media_item_list_recyclerview).size());
        View sortOrder = list.findViewById(R.id.sortOrder);
        // One click gives the titles in alphabetical order.
        sortOrder.performClick();
        assertEquals(List.of("Desert Run", "Laugh Lines", "Night Chase", "Ocean Deep", "The Long Road"),
                titles(list, R.id.media_item_list_recyclerview));
        // Two more clicks reach the most-recent-first order, announced by a toast.
        sortOrder.performClick();
        sortOrder.performClick();
        assertEquals("Order most recent first", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ocean Deep", "Desert Run", "Night Chase", "Laugh Lines", "The Long Road"),
                titles(list, R.id.media_item_list_recyclerview));
    }

    @Test
    public void searchFindsItemsOfBothAccountsAndOfOneTypeFromATypedScreen() throws Exception {
        CategoriesActivity home = home();
        ((SearchView) home.findViewById(R.id.mediaitem_list_listsearch)).setQuery("night", true);
        // From home both titles match, and from the series screen only Night Shift does, so search
        // there keeps to that screen's type.
        assertEquals(List.of("Night Chase", "Night Shift"), titles(open(next(home)), R.id.search_results_recyclerview));

        CategoriesActivity2 series = browse(home, R.id.amv_categories_head_series);
        ((SearchView) series.findViewById(R.id.mediaitem_list_listsearch)).setQuery("night", true);
        assertEquals(List.of("Night Shift"), titles(open(next(series)), R.id.search_results_recyclerview));
    }

    @Test
    public void aPanelBusyOnceIsAskedAgainAndOneThatStaysBusyLeavesTheLoadUnrecorded() throws Exception {
        serve(data -> {
            // Sets a busy value on each of the two panels in the data the server reads.
            data.getJSONArray("panels").getJSONObject(0).put("busy", 1);
            data.getJSONArray("panels").getJSONObject(1).put("busy", 100);
        });
        try {
            LogonActivity logon = signedIn();
            logon.findViewById(R.id.logon_logon).performClick();
            CategoriesActivity home = open(next(logon));
            // The loader tasks run one after another, so this one runs once the load has ended.
            AtomicBoolean ended = new AtomicBoolean();
            // waitFor keeps idling the main looper while this marker task waits its turn.
            AsyncTask.execute(() -> ended.set(true));
            waitFor(ended::get);
            // One more idle handles what the last loader posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> stored = new ArrayList<>();
            for (MediaItem c : store(home).retrieveCategoriesAll())
                stored.add(c.getName());
            // Sorted so the check does not hang on the order the store returns; both All entries
            // are kept.
            Collections.sort(stored);
            assertEquals(List.of("Action", "All", "All", "Comedy", "Drama"), stored);
            // With a panel still busy, the load is not recorded as done.
            assertNull(store(home).retrieveConfigItem(AppSettings.CONFIG_KEY_LASTDATALOAD, null));
        } finally {
            // Restores the default data so later tests in this class start from it, even if an
            // assertion failed.
            serve("stubs/panel_data.json");
        }
    }

    @Test
    public void sortAndSearchBeforeAListHasLoadedApplyOnceItHas() throws Exception {
        CategoriesActivity home = home();
        AppSettings.PREMIUM = true;
        CategoriesActivity2 grid = browse(home, R.id.amv_categories_head_vod);
        RecyclerView rv = grid.findViewById(R.id.categories_recyclerview);
        int all = categories(grid).indexOf("All");
        // The latch holds a task on the serial AsyncTask executor. With the loader tasks running
        // one after another, the list's loader waits until countDown, so the sort click and query
        // below come before any items exist.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MediaItemListActivity list;
        try {
            rv.getChildAt(all).findViewById(R.id.media_item_name).performClick();
            list = open(next(grid));
            list.findViewById(R.id.sortOrder).performClick();
            ((SearchView) list.findViewById(R.id.mediaitem_list_listsearch)).setQuery("a", true);
        } finally {
            // Released in finally so a failure above still frees the executor for later tests.
            hold.countDown();
        }
        // Sort and filter both took effect: alphabetical order with the query "a", which drops
        // Desert Run as the only title without that letter.
        assertEquals(List.of("Laugh Lines", "Night Chase", "Ocean Deep", "The Long Road"),
                titles(list, R.id.media_item_list_recyclerview));
    }
}
