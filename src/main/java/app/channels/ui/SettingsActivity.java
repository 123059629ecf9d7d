package app.channels.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import app.parser.MediaItem;
import app.ui.widgets.UiHelper;

/**
 * Settings menu: "Players" and "General Config", shown through MediaItemAdapter2, whose click opens
 * the screen of that name.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        UiHelper.setBackground((ConstraintLayout) findViewById(R.id.rootactivity));

        LinkedList<MediaItem> menu = new LinkedList<>();
        for (String name : new String[]{"Players", "General Config"}) {
            MediaItem item = new MediaItem();
            item.setName(name);
            menu.add(item);
        }
        RecyclerView rv = findViewById(R.id.settings_recyclerview);
        MediaItemAdapter2 adapter = new MediaItemAdapter2(menu);
        // The width is set before the adapter builds its views, as MediaItemAdapter2 reads it then.
        adapter.setPixelWidth(getResources().getDisplayMetrics().widthPixels / 2);
        rv.setLayoutManager(new GridLayoutManager(this, 1));
        rv.setAdapter(adapter);
        rv.requestFocus();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(), false);
    }
}
