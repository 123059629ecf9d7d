/*
 * Shows a movie passed in the starting intent and lets it be played at once, then fills in the
 * full details when a ContentLoaderTask returns them. The Play button works from the start with
 * whatever the passed item holds. processFinish copies the loaded extension into that same item,
 * so plays after the details arrive use the details' extension.
 */
package app.channels.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.LinkedList;

import app.parser.Domain;
import app.parser.MediaItem;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.FocusHelper;
import app.ui.widgets.TaskCallback;
import app.ui.widgets.UiHelper;

/** A movie's details, as the panel gives them, and its Play button. */
public class VodDetailActivity extends AppCompatActivity implements TaskCallback {
    private MediaItem mediaItem;
    private Domain domain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        UiHelper.setBackground((ConstraintLayout) findViewById(R.id.rootactivity));

        mediaItem = (MediaItem) getIntent().getSerializableExtra("mediaitem");
        domain = (Domain) getIntent().getSerializableExtra("domain");
        ((TextView) findViewById(R.id.detail_name)).setText(mediaItem.getSanitizedName());

        Button play = findViewById(R.id.detail_play);
        play.setOnFocusChangeListener(FocusHelper.ImageCmdButtonsHandler);
        // The lambda reads mediaItem at click time, so it picks up an extension set later in
        // processFinish.
        play.setOnClickListener(v -> PlayerActivity.play(this, domain, mediaItem, "movie"));
        play.requestFocus();

        ContentLoaderTask task = new ContentLoaderTask(this, ContentLoaderTask.DATA_MEDIA_INFO, getFilesDir().getAbsolutePath(), this);
        task.setMediaItem(mediaItem);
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
        // With no details the screen keeps only what onCreate set.
        if (result == null || result.isEmpty())
            return;
        // Only the first element is used; its genres are joined with a comma and a space, so Drama
        // and Crime read as Drama, Crime, and no genres give an empty Genre line.
        MediaItem detail = (MediaItem) result.getFirst();
        // A null extension in the details leaves the item's own in place; an item with mp4 keeps
        // it when the details carry none.
        if (detail.getExtension() != null)
            mediaItem.setExtension(detail.getExtension());
        if (detail.getName() != null)
            ((TextView) findViewById(R.id.detail_name)).setText(detail.getSanitizedName());
        ((TextView) findViewById(R.id.detail_plot)).setText(detail.getDescription());
        ((TextView) findViewById(R.id.detail_info)).setText(String.format(
                "Director: %s\nActors: %s\nGenre: %s\nRating: %s\nDuration: %s\nReleased: %s",
                detail.getDirector(), detail.getActors(),
                detail.getGenres() == null ? "" : String.join(", ", detail.getGenres()),
                detail.getRating(), detail.getLength(), detail.getStartDateTime()));
        // The poster is set only for a non-blank image; a blank one keeps what the layout shows.
        if (detail.getSmallImage() != null && detail.getSmallImage().trim().length() > 0)
            UiHelper.loadImage((ImageView) findViewById(R.id.detail_poster), detail.getSmallImage());
    }

    @Override
    public void updateStatus(String status) {
    }
}
