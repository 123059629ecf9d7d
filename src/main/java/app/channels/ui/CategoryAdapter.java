/*
 * Binds a list of media categories to RecyclerView rows. Each row shows a domain label, the
 * category name and an optional sub-count, and clicking a row flips the item's visible flag and
 * saves it through ConfigStore. Hidden items are drawn grey and visible ones use the theme
 * drawable, recoloured from AppSettings when PREMIUM is set. The parentalLock flag is shared by
 * the adapter and its holders and sends clicks to a password dialog instead of toggling. The
 * focused position is kept in lastfocused so that a rebind after a toggle can put focus back on
 * the same row.
 */
package app.channels.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import app.parser.ConfigStore;
import app.parser.MediaItem;
import app.parser.AppSettings;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * The list is held by reference, so the toggles in onClick change the caller's MediaItem
     * objects, and the row count follows the list's current size.
     */
    private LinkedList<MediaItem> mediaItems;
    private int pixelWidth = 0;
    private LinkedList<String> domainsToUse;
    /**
     * When true, a row click asks for the password instead of toggling. In the shown code only
     * setParentalLock and the holder's password dialog change it.
     */
    private Boolean parentalLock = false;
    /**
     * Only set through setContext. onBindViewHolder reads it for resources, so it must be set
     * before the first bind.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Adapter position of the row that last gained focus, or -1 when none has. onBindViewHolder
     * uses it to request focus again after notifyDataSetChanged rebuilds the rows.
     */
    public int lastfocused = -1;

    /**
     * Holds one row's label and acts as its click and focus listener. enabled mirrors the bound
     * item's visibility and chooses between the themed and grey backgrounds.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        public TextView label;
        public Boolean enabled = false;
        public Context context;

        public CategoryViewHolder(Context context, View v) {
            super(v);
            this.context = context;
            this.label = v.findViewById(R.id.media_item_name);
            label.setOnClickListener(this);
            // The label fills its row with a 5-pixel margin on each side; setMargins takes raw
            // pixels, not dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
            );

            lp.setMargins(5, 5, 5, 5);
            label.setLayoutParams(lp);
            label.setOnFocusChangeListener(this);


            // A new holder starts with enabled false, so it begins grey here. onBindViewHolder
            // sets the real background once the item is known.
            if (enabled) {
                if (AppSettings.PREMIUM) {
                    if (AppSettings.categoryfilterbackgroundcolour != null) {
                        GradientDrawable shape = (GradientDrawable) v.getResources().getDrawable(R.drawable.image_view_display, null);
                        if (AppSettings.categoryfilterbackgroundcolour != null) {
                            shape.setColor(Color.parseColor(AppSettings.categoryfilterbackgroundcolour));
                        }
                        label.setBackground(shape);
                    } else {
                        label.setBackground(context.getResources().getDrawable(R.drawable.image_view_display, null));
                    }

                } else {
                    label.setBackground(context.getResources().getDrawable(R.drawable.image_view_display, null));
                }
            } else {
                label.setBackgroundColor(Color.GRAY);
            }
        }

        /**
         * Shows a prompt that cannot be cancelled by tapping outside it. When OK is pressed, it
         * compares the typed text with thePassword: a match clears parentalLock, while a mismatch
         * or Cancel sets it. The dialog is asynchronous, so the click that opened it toggles
         * nothing, and the user clicks the row again once unlocked. A null thePassword never
         * matches, because String.equals(null) is false.
         */
        public void checkPassword(String thePassword) {


            LayoutInflater li = LayoutInflater.from(context);
            View promptsView = li.inflate(R.layout.parental_lock_pass, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptsView);

            final EditText userInput = promptsView
                    .findViewById(R.id.config_parent_pass3);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    String pass1 = userInput.getText().toString();
                                    if (pass1.equals(thePassword)) {
                                        parentalLock = false;
                                    } else {
                                        parentalLock = true;
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    parentalLock = true;
                                }
                            });


            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }



        @Override
        public void onClick(View view) {
            // While locked, the stored password is read from a ConfigStore rooted at the app's
            // files directory and passed to the prompt; this click changes no item.
            if (parentalLock) {
                ConfigStore store = new ConfigStore();
                store.setThePath(context.getFilesDir().getAbsolutePath());
                checkPassword(store.retrieveConfigItem(AppSettings.CONFIG_KEY_PARENTAL_CONTROL_PASSWORD, null));
            } else {
                int adapterPosition = getAdapterPosition();
                // NO_POSITION is returned when the holder is not currently tied to a row, for
                // example during a pending layout. The click is dropped rather than indexing the
                // list with -1.
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;
                MediaItem mi = mediaItems.get(adapterPosition);
                mi.setVisible(!mi.isVisible());
                // notifyDataSetChanged rebinds every row so the grey or themed background follows
                // the new visible flag. Focus is requested again so the clicked row keeps it, and
                // lastfocused lets the rebind restore it as well.
                notifyDataSetChanged();
                view.requestFocus();
                ConfigStore store = new ConfigStore();
                store.setThePath(context.getFilesDir().getAbsolutePath());
                store.updateCategory(mi);
            }

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The position is recorded only on gaining focus, so lastfocused follows the focused
            // row as the user moves through the list.
            int adapterPosition = getAdapterPosition();
            if (hasFocus) {
                lastfocused = adapterPosition;
                if (enabled) {
                    if (AppSettings.PREMIUM) {
                        if (AppSettings.categoryfilterbackgroundhighlightcolour != null) {
                            GradientDrawable shape = (GradientDrawable) v.getResources().getDrawable(R.drawable.image_view_display_highlighted, null);
                            shape.setColor(Color.parseColor(AppSettings.categoryfilterbackgroundhighlightcolour));
                            label.setBackground(shape);
                        } else {
                            label.setBackground(v.getResources().getDrawable(R.drawable.image_view_display_highlighted, null));
                        }
                    } else {
                        label.setBackground(v.getResources().getDrawable(R.drawable.image_view_display_highlighted, null));
                    }
                } else {
                    // Focused hidden rows keep their grey fill but gain a 2-pixel white border
                    // with 10-pixel rounded corners, so focus stays visible on them.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setStroke(2, Color.WHITE);
                    shape.setColor(Color.GRAY);
                    shape.setCornerRadius(10);
                    label.setBackground(shape);
                }

            } else {
                // Losing focus restores the background the row had before: themed for visible
                // items, plain grey for hidden ones.
                if (enabled) {
                    if (AppSettings.PREMIUM) {
                        if (AppSettings.categoryfilterbackgroundcolour != null) {
                            GradientDrawable shape = (GradientDrawable) v.getResources().getDrawable(R.drawable.image_view_display, null);
                            shape.setColor(Color.parseColor(AppSettings.categoryfilterbackgroundcolour));
                            label.setBackground(shape);
                        } else {
                            label.setBackground(v.getResources().getDrawable(R.drawable.image_view_display, null));
                        }
                    } else {
                        label.setBackground(v.getResources().getDrawable(R.drawable.image_view_display, null));
                    }
                } else {
                    label.setBackgroundColor(Color.GRAY);
                }
            }
        }
    }

    public CategoryAdapter(LinkedList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public Boolean getParentalLock() {
        return parentalLock;
    }

    public void setParentalLock(Boolean parentalLock) {
        this.parentalLock = parentalLock;
    }

    /**
     * Inflates one row. When PREMIUM is set, it applies the configured text colour and category
     * background colour. Color.parseColor throws IllegalArgumentException if a configured colour
     * string cannot be parsed.
     */
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.mediaitem_flow_view_parent_width, viewGroup, false);
        if (AppSettings.PREMIUM) {
            if (AppSettings.categoryfiltertextcolour != null) {
                ((TextView) rowView.findViewById(R.id.media_item_name)).setTextColor(Color.parseColor(AppSettings.categoryfiltertextcolour));
            }

            if (AppSettings.categoryfilterbackgroundcolour != null) {
                TextView label = rowView.findViewById(R.id.media_item_name);
                GradientDrawable shape = (GradientDrawable) rowView.getResources().getDrawable(R.drawable.mediaitemcategory_view_display, null);
                if (AppSettings.categoryfilterbackgroundcolour != null) {
                    shape.setColor(Color.parseColor(AppSettings.categoryfilterbackgroundcolour));
                }
                label.setBackground(shape);
            }

        }
        return new CategoryViewHolder(context, rowView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        MediaItem mi = mediaItems.get(position);
        // The label is the DOMAINSHASH entry for the item's domain in brackets, followed by the
        // name with each run of four single quotes turned into one. For a mapped value A and the
        // name News, it reads (A) News.
        String nonSubCount = String.format ("(%s) %s",AppSettings.DOMAINSHASH.get(mi.getDomain()), mi.getName().replace("''''","'"));

        if (mi.getSubCount() != null) {

            // With a sub-count of 12, the text becomes (A) News (12). nonSubCount is 8 characters
            // long, so the span runs from index 9 to the end and covers only (12), not the space
            // before it.
            String subCount =  String.format ("%1$s (%2$s)" ,nonSubCount, mi.getSubCount());

            SpannableString spannable = new SpannableString(subCount);
            spannable.setSpan(new RelativeSizeSpan(0.75f), nonSubCount.length()+1, spannable.length(), 0); // show the count at 0.75x text size


            holder.label.setText(spannable);
        } else {
            holder.label.setText(nonSubCount);
        }

        // enabled is set on every bind because holders are reused across positions. Without the
        // else branch, a recycled holder would keep the previous item's state and focus colours.
        if (mi.isVisible()) {
            holder.enabled = true;
            if (AppSettings.PREMIUM) {
                if (AppSettings.categoryfilterbackgroundcolour != null) {
                    // Uses the adapter's context field rather than the holder's, so setContext
                    // must have been called before this runs.
                    GradientDrawable shape = (GradientDrawable) context.getResources().getDrawable(R.drawable.image_view_display, null);
                    if (AppSettings.categoryfilterbackgroundcolour != null) {
                        shape.setColor(Color.parseColor(AppSettings.categoryfilterbackgroundcolour));
                    }
                    holder.label.setBackground(shape);
                } else {
                    holder.label.setBackground(context.getResources().getDrawable(R.drawable.image_view_display, null));
                }

            } else {
                holder.label.setBackground(context.getResources().getDrawable(R.drawable.image_view_display, null));
            }
        } else {
            holder.enabled = false;
            holder.label.setBackgroundColor(Color.GRAY);

        }
        // Only the row at the remembered position asks for focus, which puts focus back after the
        // full rebind that a toggle triggers.
        if (lastfocused > -1) {
            if (position == lastfocused) {
                holder.label.requestFocus();
            }
        }
    }

}
