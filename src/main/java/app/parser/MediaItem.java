/*
 * A serializable node for catalogue entries that can form a tree: addSubItem hangs children under
 * a parent in insertion order, creating the child list only on first use. Beyond the plain fields,
 * two methods hold logic. setIdStr keeps the text id and a numeric id together, falling back to 0,
 * and getSanitizedName folds quadrupled single quotes in the name back to one for display.
 */
package app.parser;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A category, a movie, a series, a season or an episode, as the parsers, the local store and the
 * screens pass them around. The domain is the url of the account that the item came from.
 */
public class MediaItem implements Serializable {
    /**
     * setIdStr sets both id and idStr, but setId changes only id, so after a setId the two can
     * disagree.
     */
    private int id;
    private String idStr;
    private int parentId;
    private int typeId;
    private String name;
    private String title;
    private String description;
    private String smallImage;
    private String largeImage;
    private String rating;
    private String extension;
    private String addedDate;
    private String startDateTime;
    private String length;
    private String director;
    private String actors;
    private String seriesName;
    private String subCount;
    private String domain;
    /**
     * Items start visible and unwatched.
     */
    private boolean visible = true;
    private boolean watched = false;
    /**
     * setGenres stores the caller's list itself, so later changes to that list show up here.
     */
    private LinkedList<String> genres;
    /**
     * Null until the first addSubItem, so getSubItems returns null, not an empty list, for an item
     * without children.
     */
    private LinkedList<MediaItem> subItems;

    public void addSubItem(MediaItem item) {
        if (subItems == null)
            subItems = new LinkedList<MediaItem>();
        // addLast keeps children in the order they were added; the same item can be added twice,
        // and a null is accepted.
        subItems.addLast(item);
    }

    /** The name as the adapters show it, with the quadrupled quotes folded back. */
    public String getSanitizedName() {
        // replace works left to right on non-overlapping matches: "Rock''''n" becomes "Rock'n",
        // and five quotes in a row become two, since only the first four match.
        return name == null ? null : name.replace("''''", "'");
    }

    /** Sets the id text and its number; a text that is no number gives 0. */
    public void setIdStr(String idStr) {
        this.idStr = idStr;
        try {
            // trim lets " 42 " give 42. A null text fails in trim, and text such as "4x" or a
            // value beyond int range like "3000000000" fails in parseInt; each of these lands in
            // the catch. idStr still keeps the text exactly as given.
            id = Integer.parseInt(idStr.trim());
        } catch (Exception e) {
            id = 0;
        }
    }

    public String getIdStr() { return idStr; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public int getTypeId() { return typeId; }
    public void setTypeId(int typeId) { this.typeId = typeId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSmallImage() { return smallImage; }
    public void setSmallImage(String smallImage) { this.smallImage = smallImage; }
    public String getLargeImage() { return largeImage; }
    public void setLargeImage(String largeImage) { this.largeImage = largeImage; }
    public String getRating() { return rating; }
    public void setRating(String rating) { this.rating = rating; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getAddedDate() { return addedDate; }
    public void setAddedDate(String addedDate) { this.addedDate = addedDate; }
    public String getStartDateTime() { return startDateTime; }
    public void setStartDateTime(String startDateTime) { this.startDateTime = startDateTime; }
    public String getLength() { return length; }
    public void setLength(String length) { this.length = length; }
    public String getDirector() { return director; }
    public void setDirector(String director) { this.director = director; }
    public String getActors() { return actors; }
    public void setActors(String actors) { this.actors = actors; }
    public String getSeriesName() { return seriesName; }
    public void setSeriesName(String seriesName) { this.seriesName = seriesName; }
    public String getSubCount() { return subCount; }
    public void setSubCount(String subCount) { this.subCount = subCount; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isWatched() { return watched; }
    public void setWatched(boolean watched) { this.watched = watched; }
    public LinkedList<String> getGenres() { return genres; }
    public void setGenres(LinkedList<String> genres) { this.genres = genres; }
    /**
     * Hands out the live list, so a caller's changes alter this item's children.
     */
    public LinkedList<MediaItem> getSubItems() { return subItems; }
}
