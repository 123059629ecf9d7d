/*
 * Shows a list of MediaItem entries as fixed-width text labels in a RecyclerView grid and routes a
 * click on a label to the next screen. Each label shows the item name with the four-quote sequence
 * "''''" collapsed to one quote, plus an optional smaller sub-count suffix. A click on "Players"
 * or "General Config" opens a settings activity; any other item opens MediaItemListActivity with
 * its name, type id and the comma-joined domain list. The host must call setPixelWidth before any
 * holder is created, setDomainsToUse before the first click, and setGridLayoutManager before
 * scrollToOriginalPosition.
 */
package app.channels.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import app.parser.MediaItem;
import app.parser.AppSettings;
import app.ui.widgets.FocusHelper;

public class MediaItemAdapter2 extends RecyclerView.Adapter<MediaItemAdapter2.ItemViewHolder> {
    private LinkedList<String> domainsToUse;
    private LinkedList<MediaItem> mediaItems;
    /**
     * Read only in the ItemViewHolder constructor, so changing it later does not resize holders
     * that already exist; a width of 0 holds until setPixelWidth is called.
     */
    private int pixelWidth = 0;
    private boolean showSubCount = true;
    private GridLayoutManager gridLayoutManager;
    /**
     * Position whose label takes focus on its next bind, reset to -1 once used; it starts at 0, so
     * the first bind of item 0 also requests focus.
     */
    private int originalPosition;

    public MediaItemAdapter2(LinkedList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;


    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Context context;
        public TextView label;

        public ItemViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            this.label = view.findViewById(R.id.media_item_name);
            label.setOnClickListener(this);

            // Every label gets the same fixed width and fills the row height, so the grid cells
            // stay aligned.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    pixelWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            label.setLayoutParams(lp);
            // The custom repaint applies only to premium with a box background colour; every other
            // case uses the shared categories focus handler.
            if (AppSettings.PREMIUM && AppSettings.categoriesboxbackgroundcolour != null) {
                label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        TextView textView = (TextView)v;
                        if (hasFocus) {
                            // A fresh drawable is loaded on every focus change; without a
                            // highlight colour the resource keeps its own fill.
                            GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display_highlighted, null);
                            if (AppSettings.categoriesboxbackgroundhighlightcolour != null) {
                                bottomBorder.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundhighlightcolour));
                            }

                            textView.setBackground(bottomBorder);
                        }
                        else
                        {
                            GradientDrawable bottomBorder = (GradientDrawable) v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display, null);
                            if (AppSettings.categoriesboxbackgroundcolour != null) {
                                bottomBorder.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundcolour));
                            }
                            textView.setBackground(bottomBorder);
                        }
                    }
                });
            }
            else
            {
                label.setOnFocusChangeListener(FocusHelper.TextViewHandlerCategories);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The exact display names "Players" and "General Config" open a settings screen. Any
            // other item is a category, whose items open in a list.
            MediaItem item = mediaItems.get(position);
            if (item.getName().equals("Players")) {
                Intent i = new Intent(context, PlayersConfigActivity.class);
                context.startActivity(i);
            } else if (item.getName().equals("General Config")) {
                Intent i = new Intent(context, SystemConfigActivity.class);
                context.startActivity(i);
            } else {
                // The position is stored on the host only when it is a CategoriesActivity2, so
                // that screen can restore focus when the user comes back.
                if (context instanceof CategoriesActivity2) {
                    ((CategoriesActivity2) context).setPosition(position);
                }
                Intent i = new Intent(context, MediaItemListActivity.class);
                i.putExtra("categoryname", item.getName());
                i.putExtra("mediaitemtype", item.getTypeId());
                // MediaItemListActivity splits this string on commas, so ["a","b"] travels as
                // "a,b" and comes back as two domains.
                i.putExtra("domains", String.join(",", domainsToUse));
                context.startActivity(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        MediaItem mediaitem = mediaItems.get(position);
        // A null sub-count, or setShowSubCount(false), shows the bare name.
        if (showSubCount && mediaitem.getSubCount() != null)
        {
            String titlename = mediaitem.getName().replace("''''", "'");
            SpannableString str = new SpannableString(String.format("%1$s (%2$s)", titlename, mediaitem.getSubCount()));
            // For name "News" and sub-count "12" the text is "News (12)"; the span runs from 5,
            // the "(" after the name and space, to 9, shrinking "(12)" to 75% size.
            str.setSpan(new RelativeSizeSpan(0.75f), titlename.length() + 1, str.length(), 0);
            holder.label.setText(str);
        }
        else {
            holder.label.setText(mediaitem.getName().replace("''''", "'"));
        }

        // One-shot focus for scrollToOriginalPosition, as in MediaItemAdapter.
        if (originalPosition == position) {
            holder.label.requestFocus();
            originalPosition = -1;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View mediaItemView = LayoutInflater.from(context)
                .inflate(R.layout.mediaitem_flow_view, parent, false);

        // Colours are applied once at inflation; holders are reused, so a settings change reaches
        // only views inflated afterwards.
        if (AppSettings.PREMIUM && AppSettings.categoriesboxtextcolour != null) {
            TextView tv = mediaItemView.findViewById(R.id.media_item_name);
            tv.setTextColor(Color.parseColor(AppSettings.categoriesboxtextcolour));
        }
        if (AppSettings.PREMIUM && AppSettings.categoriesboxbackgroundcolour != null) {
            TextView tv = mediaItemView.findViewById(R.id.media_item_name);

            // This is the same unfocused drawable and colour the focus listener restores, so a
            // label looks the same before and after its first focus change.
            GradientDrawable bottomBorder = (GradientDrawable)  mediaItemView.getResources().getDrawable(R.drawable.mediaitemcategory_view_display, null);
            if ( AppSettings.categoriesboxbackgroundcolour != null)
            {
                bottomBorder.setColor(Color.parseColor(AppSettings.categoriesboxbackgroundcolour));
            }
            tv.setBackground(bottomBorder);
        }
        return new ItemViewHolder(context, mediaItemView);
    }

    public void setDomainsToUse(LinkedList<String> domainsToUse) {
        this.domainsToUse = domainsToUse;
    }
    public void setPixelWidth(int px) {
        pixelWidth = px;
    }
    public void setShowSubCount(boolean showSubCount) {
        this.showSubCount = showSubCount;
    }
    public void setGridLayoutManager(GridLayoutManager gridLayoutManager) {
        this.gridLayoutManager = gridLayoutManager;
    }
    /**
     * The grid scrolls the item into view; focus follows in onBindViewHolder when that position is
     * bound.
     */
    public void scrollToOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
        gridLayoutManager.scrollToPosition(originalPosition);
    }
}
