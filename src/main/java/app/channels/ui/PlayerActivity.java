package app.channels.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;

import app.parser.AppSettings;
import app.parser.ConfigStore;
import app.parser.Domain;
import app.parser.MediaItem;
import app.ui.widgets.UiHelper;

/**
 * The EXO player: plays the stream address that it is started with inside the app. play() starts
 * a movie or an episode on the player chosen on the Players screen.
 */
public class PlayerActivity extends AppCompatActivity {
    private ExoPlayer player;

    /**
     * Plays root + kind/user/password/id.extension of the account, kind being "movie" or "series",
     * and records the item as watched. VLC (the default) and MX Player are other apps; MX Player
     * also gets the HW acceleration switch as its decode mode (1 hardware, 2 software). Returns
     * whether a player started.
     */
    public static boolean play(Activity activity, Domain domain, MediaItem item, String kind) {
        // The same root as ContentLoaderTask.retrieveRootURL.
        String root = domain.getProtocol().equalsIgnoreCase("http")
                ? String.format("http://%1$s:%2$s/", domain.getReturnedURL(), domain.getPort())
                : String.format("https://%1$s:%2$s/", domain.getReturnedURL(), domain.getHttpsPort());
        Uri stream = Uri.parse(String.format("%s%s/%s/%s/%s.%s", root, kind, domain.getUserName(),
                domain.getPassword(), item.getIdStr(), item.getExtension()));

        ConfigStore store = new ConfigStore();
        store.setThePath(activity.getFilesDir().getAbsolutePath());
        String chosen = store.retrieveConfigItem(AppSettings.CONFIG_KEY_DEFAULTPLAYER, null);
        Intent intent;
        if (AppSettings.CONFIG_PREFERRED_PLAYER_EXO.equals(chosen)) {
            intent = new Intent(activity, PlayerActivity.class).setData(stream);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(stream, "video/*");
            if (AppSettings.CONFIG_PREFERRED_PLAYER_MX.equals(chosen)) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                boolean hw = "on".equals(store.retrieveConfigItem(AppSettings.CONFIG_KEY_HWACCELLERATION, null));
                intent.putExtra("decode_mode", (byte) (hw ? 1 : 2));
            } else {
                intent.setPackage("org.videolan.vlc");
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiHelper.cToast("The chosen player is not installed.", activity, activity, Toast.LENGTH_SHORT);
            return false;
        }
        store.storeWatched(item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(findViewById(R.id.player_surface));
        player.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(getIntent().getData()));
        player.prepare();
        player.play();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(), true);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
