/*
 * A RecyclerView adapter that shows MediaItem posters with titles and watched ticks in a grid. It
 * works on the list passed in and also keeps a copy made at construction; filter rebuilds the
 * shown list from that copy, and order sorts the shown list in place. setContext and
 * setGridLayoutManager must be called before binding, focus changes or scrollToOriginalPosition,
 * because those use both fields directly. A click opens a series or VOD detail screen chosen by
 * the item's type id, and focus highlights the poster and smooth-scrolls its row to the top.
 */
package app.channels.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import app.parser.MediaItem;
import app.parser.AppSettings;
import app.parser.Domain;

public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaItemViewHolder> {

    /**
     * Starts at 0, so unless scrollToOriginalPosition is called first, the item at position 0
     * requests focus the first time it is bound.
     */
    private int originalPosition;
    private LinkedList<MediaItem> mediaItems = null;
    private Context context = null;
    private ImageView orderChannels = null;
    private GridLayoutManager gridLayoutManager = null;
    private RecyclerView parentRecyclerview = null;
    private boolean favourites = false;

    /**
     * Copy of the items present at construction; filter always rebuilds from this and never
     * changes it.
     */
    private LinkedList<MediaItem> mediaItemsCopy = null;

    /**
     * Keeps the caller's list itself rather than a copy, so filter and order change the caller's
     * list as well.
     */
    public MediaItemAdapter(LinkedList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;

        mediaItemsCopy = new LinkedList<>();
        mediaItemsCopy.addAll(mediaItems);
    }

    // Method to filter the media items that appear based on a search string...
    public void filter(String filterString) {
        mediaItems.clear();

        // Null, empty or whitespace-only text brings back every item from the copy in its
        // construction order, which undoes any earlier sort.
        if (filterString == null || filterString.trim().length() == 0 || filterString.isEmpty()) {
            mediaItems.addAll(mediaItemsCopy);
        } else {
            // Matching is a case-insensitive substring test: "mAtRix" lowercases to "matrix" and
            // matches an item named "The Matrix".
            String fs = filterString.toLowerCase();

            for (MediaItem item : mediaItemsCopy) {
                if (item.getName().toLowerCase().contains(fs)) {
                    mediaItems.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public GridLayoutManager getGridLayoutManager() {
        return gridLayoutManager;
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public ImageView getOrderChannels() {
        return orderChannels;
    }

    public boolean isFavourites() {
        return favourites;
    }

    @Override
    public void onBindViewHolder(MediaItemViewHolder holder, int i) {
        MediaItem mediaItem = mediaItems.get(i);

        // Set on every bind, both ways, because recycled holders keep the visibility from the item
        // they showed before.
        if(mediaItem.isWatched()) {
            holder.tickImage.setVisibility(View.VISIBLE);
        } else {
            holder.tickImage.setVisibility(View.INVISIBLE);
        }

        ImageView mediaImage = holder.movieImage;

        try {
            Log.d("IMAGELOAD", mediaItem.getSmallImage());
            // fit() scales the image to the view's bounds and the blank drawable shows while it
            // loads; any exception here is printed, and the title is still set below.
            AppSettings.picasso.load(Uri.parse(mediaItem.getSmallImage())).fit()
                    .placeholder(context.getDrawable(R.drawable.blank)).into(mediaImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView textView = holder.textView;
        if (mediaItem.getName() != null) {
            // The text is set from getSanitizedName, but only when getName is non-null.
            textView.setText(mediaItem.getSanitizedName());
        }

        // One-shot focus for scrollToOriginalPosition: the item at that position takes focus when
        // it is bound, then the marker resets to -1, a position that no item has.
        if (originalPosition == i) {
            holder.movieImage.requestFocus();
            originalPosition = -1;
        }
    }

    @Override
    public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the parent's context for inflation and for the holder, not the context set through
        // setContext.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mediaitemslistview, parent, false);

        // Premium title styling is applied once per created holder, not on each bind.
        if (AppSettings.PREMIUM) {
            TextView textView = view.findViewById(R.id.detailTitle);
            GradientDrawable drawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.image_view_text_display, null);
            if (AppSettings.vodtitlebackgroundcolour != null) {
                drawable.setColor(Color.parseColor(AppSettings.vodtitlebackgroundcolour));
            }
            textView.setBackground(drawable);

            if (AppSettings.vodtitletextcolour != null) {
                textView.setTextColor(Color.parseColor(AppSettings.vodtitletextcolour));
            }
        }

        return new MediaItemViewHolder(context, view);
    }

    /**
     * Sorts in place: 1 name A to Z, 2 name Z to A, 3 newest getAddedDate first, 4 oldest first, 5
     * watched before unwatched. Name order comes from String.compareTo, so it is case-sensitive
     * ("Zebra" comes before "apple"). Collections.sort is stable, so in mode 5 items keep their
     * previous order inside each group. Any other value changes no order but still refreshes and
     * refocuses.
     */
    public void order(int value) {
        if (value == 1) {
            Collections.sort(mediaItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem mediaItem, MediaItem t1) {
                    return mediaItem.getName().compareTo(t1.getName());
                }
            });
        } else if (value == 2) {
            Collections.sort(mediaItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem mediaItem, MediaItem t1) {
                    return t1.getName().compareTo(mediaItem.getName());
                }
            });
        } else if (value == 3) {
            Collections.sort(mediaItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem mediaItem, MediaItem t1) {
                    return t1.getAddedDate().compareTo(mediaItem.getAddedDate());
                }
            });
        } else if (value == 4) {
            Collections.sort(mediaItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem mediaItem, MediaItem t1) {
                    return mediaItem.getAddedDate().compareTo(t1.getAddedDate());
                }
            });
        } else if (value == 5) {
            Collections.sort(mediaItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem mediaItem, MediaItem t1) {
                    if (!mediaItem.isWatched() && t1.isWatched())
                        return 1;
                    else if(mediaItem.isWatched() == t1.isWatched())
                        return 0;
                    else
                        return -1;
                }
            });
        }

        notifyDataSetChanged();

        // set focus back to the sort button after reordering
        if (orderChannels != null) {
            // The focus request is posted rather than run at once, so it runs after the current
            // call returns, following the refresh just requested.
            orderChannels.post(new Runnable() {
                @Override
                public void run() {
                    orderChannels.requestFocus();
                }
            });
        }
    }

    /**
     * Sets the one-shot focus marker and then jumps to the item; onBindViewHolder focuses it when
     * that position is bound.
     */
    public void scrollToOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
        gridLayoutManager.scrollToPosition(originalPosition);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFavourites(boolean favourites) {
        this.favourites = favourites;
    }

    public void setGridLayoutManager(GridLayoutManager gridLayoutManager) {
        this.gridLayoutManager = gridLayoutManager;
    }

    public void setOrderChannels(ImageView orderChannels) {
        this.orderChannels = orderChannels;
    }

    public void setParentRecyclerview(RecyclerView parentRecyclerview) {
        this.parentRecyclerview = parentRecyclerview;
    }

    public class MediaItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        private Context context;
        public ImageView movieImage;
        public TextView textView;
        public ImageView tickImage;

        /**
         * SNAP_TO_START lines up the target item's row with the top of the list when it is
         * scrolled to.
         */
        RecyclerView.SmoothScroller smoothScroller = null;

        public MediaItemViewHolder(Context context, View view) {
            super(view);

            this.context = context;
            movieImage = view.findViewById(R.id.moviesImageView);
            movieImage.setOnClickListener(this);
            movieImage.setOnFocusChangeListener(this);
            movieImage.setOnLongClickListener(this);

            textView = view.findViewById(R.id.detailTitle);
            textView.setTextSize(AppSettings.posterFontSize);

            tickImage = view.findViewById(R.id.greentick);

            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
        }

        @Override
        public void onClick(View view) {
            // Records the clicked position on the hosting activity, for MediaItemListActivity or
            // SearchResultsActivity only, before opening the detail screen.
            int position = getAdapterPosition();
            MediaItem mediaItem = mediaItems.get(position);
            Domain domainToUse = null;
            // Finds the first domain whose URL equals the item's domain string; with no match,
            // null is put as the domain extra.
            for (Domain d : AppSettings.DOMAINS) {
                if (d.getUrl().equals(mediaItem.getDomain())) {
                    domainToUse = d;
                    break;
                }
            }

            if (context instanceof MediaItemListActivity) {
                ((MediaItemListActivity) context).setPosition(position);
            } else if (context instanceof SearchResultsActivity) {
                ((SearchResultsActivity) context).setPosition(position);
            }

            Intent in = null;
            // Type 4 opens the series detail screen and type 2 the VOD detail screen; any other
            // type id opens nothing.
            if (mediaItem.getTypeId() == 4) {
                in = new Intent(this.context, SeriesDetailActivity.class);
                in.putExtra("mediaitem", mediaItem);
                in.putExtra("domain", domainToUse);
            } else if (mediaItem.getTypeId() == 2) {
                in = new Intent(this.context, VodDetailActivity.class);
                in.putExtra("mediaitem", mediaItem);
                in.putExtra("domain", domainToUse);
            }

            if (in != null) {
                context.startActivity(in);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int position = this.getAdapterPosition();

            if (hasFocus) {
                movieImage.setBackground(v.getResources().getDrawable(R.drawable.mediaitem_view_display_highlighted, null));

                smoothScroller.setTargetPosition(position);
                // Smooth-scrolls so the focused item's row moves to the top, which keeps the
                // focused poster in view while moving with the remote.
                gridLayoutManager.startSmoothScroll(smoothScroller);
            } else {
                movieImage.setBackground(v.getResources().getDrawable(R.drawable.mediaitem_view_display, null));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long click unconsumed, so it has no effect of its own.
            return false;
        }
    }
}
