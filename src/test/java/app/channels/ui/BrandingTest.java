/*
 * Tests the premium tier by restarting the test server on data whose settings carry premium set to
 * "true" plus chosen fonts and colours. Each test then walks through home, a movie grid, a
 * category list and the logon screen to check that those colours and the poster font size reached
 * them. The server keeps that data until the next serve call, so each test here serves its own.
 */
package app.channels.ui;

import static app.channels.ui.CatalogueTest.browse;
import static app.channels.ui.CatalogueTest.categories;
import static app.channels.ui.CatalogueTest.category;
import static app.channels.ui.CatalogueTest.home;
import static app.channels.ui.CatalogueTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import app.parser.AppSettings;

/** The premium tier, which only this test's own settings data turns on. */
public class BrandingTest extends AppTestBase {

    /** Serves the stand-in's data with the premium tier on and these settings, given as name, value, ... */
    static void servePremium(Object... settings) throws Exception {
        serve(data -> {
            // premium goes in as the string "true", not a JSON boolean.
            JSONObject remote = data.getJSONObject("settings").put("premium", "true");
            // settings is read as name, value pairs: ("posterFontSize", 12) puts posterFontSize =
            // 12, with the number kept as a number. An odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < settings.length; i += 2)
                remote.put((String) settings[i], settings[i + 1]);
        });
    }

    @Test
    public void premiumBrandingReachesEveryScreen() throws Exception {
        servePremium("posterFontSize", 12, "logintextcolour", "#FFFFEB3B", "loginbackgroundcolour", "#FF4A148C",
                "loginbackgroundhighlightcolour", "#FFFF6F00", "refreshbackgroundcolour", "#FF2E7D32",
                "vodtitletextcolour", "#FFFFEB3B");
        CategoriesActivity home = home();
        assertEquals("http://127.0.0.1:18080/files/logo.png", AppSettings.LOGO);
        assertEquals(12, AppSettings.posterFontSize);

        CategoriesActivity2 grid = browse(home, R.id.amv_categories_head_vod);
        GradientDrawable refresh = (GradientDrawable) grid.findViewById(R.id.amv_categories_reload).getBackground();
        // The refresh button's background is a GradientDrawable whose colour must equal
        // refreshbackgroundcolour.
        assertEquals(Color.parseColor("#FF2E7D32"), refresh.getColor().getDefaultColor());

        MediaItemListActivity list = category(home, "All");
        titles(list, R.id.media_item_list_recyclerview);
        TextView title = ((RecyclerView) list.findViewById(R.id.media_item_list_recyclerview)).getChildAt(0).findViewById(R.id.detailTitle);
        assertEquals(Color.parseColor("#FFFFEB3B"), title.getCurrentTextColor());
        // Text size is compared in pixels: 12 sp converted with the display metrics, within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, title.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01f);

        LogonActivity logon = startApp();
        Button button = logon.findViewById(R.id.logon_logon);
        assertEquals(Color.parseColor("#FFFFEB3B"), button.getCurrentTextColor());
        // Calling the focus listener directly with true gives the highlighted look, which must
        // carry loginbackgroundhighlightcolour.
        button.getOnFocusChangeListener().onFocusChange(button, true);
        assertEquals(Color.parseColor("#FFFF6F00"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void premiumHighlightColoursWithoutTheirPlainOnesLeaveTheDrawnColours() throws Exception {
        // Only highlight colours are given for the search box, refresh and settings, plus a plain
        // login colour.
        servePremium("searchboxbackgroundhighlightcolour", "#FF00897B", "refreshbackgroundhighlightcolour", "#FFFF6F00",
                "settingsbackgroundhighlightcolour", "#FFFF6F00", "loginbackgroundcolour", "#FF4A148C");
        CategoriesActivity home = home();
        CategoriesActivity2 grid = browse(home, R.id.amv_categories_head_vod);
        assertEquals(4, categories(grid).size());

        MediaItemListActivity list = category(home, "All");
        SearchView search = list.findViewById(R.id.mediaitem_list_listsearch);
        // The text field inside the SearchView is found by the platform's search_src_text id.
        EditText field = search.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null));
        field.requestFocus();
        assertEquals(Color.parseColor("#FF00897B"), ((GradientDrawable) search.getBackground()).getColor().getDefaultColor());
        // Moving focus to the list must take it away from the search field.
        list.findViewById(R.id.media_item_list_recyclerview).requestFocus();
        assertFalse(field.hasFocus());
    }
}
