package app.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.channels.ui.R;
import app.parser.AppSettings;

/** Small screen helpers that every screen shares: toasts, full screen, progress, backgrounds. */
public class UiHelper {
    private static final String PROGRESS_BAR = "progressBar";
    private static final String PROGRESS_TEXT = "progressBarText";

    /** Shows the message as a toast of that length, on the UI thread. */
    public static void cToast(String message, Activity activity, Context context, int length) {
        activity.runOnUiThread(() -> Toast.makeText(context, message, length).show());
    }

    /** Hides the status and navigation bars; sticky keeps them hidden after a swipe shows them. */
    public static void HideBars(Window window, boolean sticky) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE));
    }

    /**
     * Puts a progress bar and, tagged "progressBarText", its label in the middle of the root
     * layout. A screen that shows them already keeps the ones it has.
     */
    public static void addProgressBar(Activity activity, int rootId) {
        ConstraintLayout root = activity.findViewById(rootId);
        if (root.findViewWithTag(PROGRESS_TEXT) != null)
            return;
        ProgressBar bar = new ProgressBar(activity);
        bar.setTag(PROGRESS_BAR);
        TextView label = new TextView(activity);
        label.setTag(PROGRESS_TEXT);
        label.setTextColor(Color.WHITE);
        for (View v : new View[]{bar, label}) {
            // ConstraintSet.clone wants every child of the root to have an id.
            v.setId(View.generateViewId());
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.startToStart = lp.endToEnd = lp.topToTop = lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            root.addView(v, lp);
        }
    }

    public static void removeProgressBar(Activity activity, int rootId) {
        ConstraintLayout root = activity.findViewById(rootId);
        for (String tag : new String[]{PROGRESS_BAR, PROGRESS_TEXT}) {
            View v;
            while ((v = root.findViewWithTag(tag)) != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    public static void setBackground(ConstraintLayout layout) {
        setBackground(layout, false);
    }

    /**
     * The background image of the remote settings (on the home screen its own one when set), or
     * else the background colour.
     */
    public static void setBackground(ConstraintLayout layout, boolean mainPage) {
        String image = mainPage && AppSettings.BACKGROUNDIMAGEMAINPAGE != null
                ? AppSettings.BACKGROUNDIMAGEMAINPAGE : AppSettings.BACKGROUNDIMAGE;
        if (image == null || image.trim().length() == 0) {
            layout.setBackgroundColor(Color.parseColor(AppSettings.BACKGROUNDCOLOR));
        } else if (image.endsWith("gif")) {
            Glide.with(layout.getContext()).load(image).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    layout.setBackground(resource);
                }
            });
        } else {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    layout.setBackground(new BitmapDrawable(layout.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    layout.setBackgroundColor(Color.parseColor(AppSettings.BACKGROUNDCOLOR));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso keeps only a weak reference to its target: the layout holds this one.
            layout.setTag(R.id.rootactivity, target);
            AppSettings.picasso.load(image).into(target);
        }
    }

    /** The image into the view: a gif through Glide, any other through the shared Picasso. */
    public static void loadImage(ImageView view, String url) {
        if (url.endsWith("gif"))
            Glide.with(view.getContext()).load(url).into(view);
        else
            AppSettings.picasso.load(url).into(view);
    }
}
