package app.channels.ui;

import static app.channels.ui.CatalogueTest.browse;
import static app.channels.ui.CatalogueTest.category;
import static app.channels.ui.CatalogueTest.home;
import static app.channels.ui.CatalogueTest.titles;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.parser.AppSettings;

/** The premium tier, which only this test's own settings data turns on. */
public class BrandingTest extends AppTestBase {

    @BeforeClass
    public static void premiumSettings() throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/panel_data.json")));
        data.getJSONObject("settings").put("premium", "true").put("posterFontSize", 12)
                .put("logintextcolour", "#FFFFEB3B").put("loginbackgroundcolour", "#FF4A148C")
                .put("loginbackgroundhighlightcolour", "#FFFF6F00").put("refreshbackgroundcolour", "#FF2E7D32")
                .put("vodtitletextcolour", "#FFFFEB3B");
        File file = File.createTempFile("premium", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        serve(file.getPath());
    }

    @Test
    public void premiumBrandingReachesEveryScreen() throws Exception {
        CategoriesActivity home = home();
        assertEquals("http://127.0.0.1:18080/files/logo.png", AppSettings.LOGO);
        assertEquals(12, AppSettings.posterFontSize);

        CategoriesActivity2 grid = browse(home, R.id.amv_categories_head_vod);
        GradientDrawable refresh = (GradientDrawable) grid.findViewById(R.id.amv_categories_reload).getBackground();
        assertEquals(Color.parseColor("#FF2E7D32"), refresh.getColor().getDefaultColor());

        MediaItemListActivity list = category(home, "All");
        titles(list, R.id.media_item_list_recyclerview);
        TextView title = ((RecyclerView) list.findViewById(R.id.media_item_list_recyclerview)).getChildAt(0).findViewById(R.id.detailTitle);
        assertEquals(Color.parseColor("#FFFFEB3B"), title.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, title.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01f);

        LogonActivity logon = startApp();
        Button button = logon.findViewById(R.id.logon_logon);
        assertEquals(Color.parseColor("#FFFFEB3B"), button.getCurrentTextColor());
        button.getOnFocusChangeListener().onFocusChange(button, true);
        assertEquals(Color.parseColor("#FFFF6F00"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    }
}
