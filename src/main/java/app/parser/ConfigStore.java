/*
 * Keeps the app's data in one SQLite file: account rows, the categories and catalogue items of
 * each account, watched marks and key/value settings. Each public call reaches the database
 * through use, which serialises every store instance on one class-wide lock and closes what it
 * opened; writes go through write, which wraps the work in one transaction. Items and categories
 * are tied to an account by its url in a domain column, and items to a category by parentid, and
 * the read queries join on these. Item reads add a watched flag worked out from the watched table
 * at query time.
 */
package app.parser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The local store: one SQLite file in the folder given by setThePath (AppSettings.DBPath when none
 * is given) that holds the accounts, the catalogues of every account, the watched marks and the
 * named settings. The last argument of the config item calls is an open database to work in, or
 * null for the store to open its own.
 */
public class ConfigStore {
    /**
     * Joined to thePath on every open, so stores with different paths use different files.
     */
    private static final String DB_NAME = "configstore.db";
    /**
     * Must name every table created in TABLES, as recreateAllTables(false) drops exactly these
     * before creating them again.
     */
    private static final String[] TABLE_NAMES = {"domains", "categories", "mediaitems", "watched", "config"};
    /**
     * Only config has a key; the other tables accept duplicate rows, so repeated store calls
     * append copies unless the rows are wiped or deleted first.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS domains (name TEXT, url TEXT, username TEXT, password TEXT, auth TEXT,"
                    + " validate INTEGER, m3u8 TEXT, maxconnections TEXT, expdate TEXT, status TEXT, activecons TEXT,"
                    + " outputformats TEXT, returnedurl TEXT, port TEXT, httpsport TEXT, protocol TEXT, rtmpport TEXT)",
            "CREATE TABLE IF NOT EXISTS categories (id INTEGER, idstr TEXT, name TEXT, parentid INTEGER,"
                    + " domain TEXT, visible INTEGER)",
            "CREATE TABLE IF NOT EXISTS mediaitems (id INTEGER, idstr TEXT, name TEXT, smallimage TEXT,"
                    + " largeimage TEXT, rating TEXT, extension TEXT, addeddate TEXT, description TEXT,"
                    + " parentid INTEGER, domain TEXT, typeid INTEGER)",
            "CREATE TABLE IF NOT EXISTS watched (domain TEXT, typeid INTEGER, idstr TEXT)",
            "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT)"};
    /**
     * readItems reads these columns by position, 0 to 10, so their order must match its getters;
     * the last is 1 when a watched row has the same domain, type and id, else 0. The text ends in
     * WHERE, so every caller appends a condition.
     */
    private static final String ITEM_COLUMNS = "SELECT m.idstr, m.name, m.smallimage, m.typeid, m.domain,"
            + " m.largeimage, m.rating, m.extension, m.addeddate, m.description,"
            + " EXISTS (SELECT 1 FROM watched w WHERE w.domain = m.domain AND w.typeid = m.typeid"
            + " AND w.idstr = m.idstr) FROM mediaitems m WHERE ";

    /**
     * Copied from AppSettings.DBPath when the store is built; a later change to DBPath does not
     * reach this instance.
     */
    private String thePath = AppSettings.DBPath;

    private interface Work<T> {
        T run(SQLiteDatabase db);
    }

    /** Runs one piece of work in the given database, or in the store's own, one at a time. */
    private <T> T use(SQLiteDatabase given, Work<T> work) {
        // The lock is on the class, so all stores in the process run their work one after another,
        // even on different files. Java locks are reentrant, so work running here may call another
        // store method on the same thread.
        synchronized (ConfigStore.class) {
            // A given database belongs to the caller and is left open; one opened here is closed
            // after the work, even when it throws.
            SQLiteDatabase db = given != null ? given
                    : SQLiteDatabase.openOrCreateDatabase(new File(thePath, DB_NAME), null);
            try {
                return work.run(db);
            } finally {
                if (given == null)
                    db.close();
            }
        }
    }

    /** Runs the work in one transaction of the store's own database. */
    private void write(Work<Void> work) {
        use(null, db -> {
            // If the work throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back every change of the call; in storeDomains that keeps the old accounts, as the
            // delete is undone too.
            db.beginTransaction();
            try {
                work.run(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        });
    }

    public void setThePath(String path) {
        thePath = path;
    }

    /** true creates the tables that are missing and keeps every row; false drops them all first. */
    public void recreateAllTables(boolean keepData) {
        write(db -> {
            // Dropping follows TABLE_NAMES and creating runs every statement in TABLES, both in
            // one transaction.
            if (!keepData)
                for (String table : TABLE_NAMES)
                    db.execSQL("DROP TABLE IF EXISTS " + table);
            for (String sql : TABLES)
                db.execSQL(sql);
            return null;
        });
    }

    public void storeDomains(LinkedList<Domain> domains) {
        write(db -> {
            // Replaces the whole account table: the old rows go and each given account becomes one
            // row, in list order.
            db.delete("domains", null, null);
            for (Domain d : domains) {
                ContentValues v = new ContentValues();
                v.put("name", d.getName());
                v.put("url", d.getUrl());
                v.put("username", d.getUserName());
                v.put("password", d.getPassword());
                v.put("auth", d.getAuth());
                // Stored as 1 or 0 and read back by getDomains as true only for 1.
                v.put("validate", d.isValidate() ? 1 : 0);
                v.put("m3u8", d.getM3u8());
                v.put("maxconnections", d.getMaxConnections());
                v.put("expdate", d.getExpDate());
                v.put("status", d.getStatus());
                v.put("activecons", d.getActiveConnections());
                v.put("outputformats", d.getAllowedOutputFormats());
                v.put("returnedurl", d.getReturnedURL());
                v.put("port", d.getPort());
                v.put("httpsport", d.getHttpsPort());
                v.put("protocol", d.getProtocol());
                v.put("rtmpport", d.getRtmpPort());
                db.insert("domains", null, v);
            }
            return null;
        });
    }

    public LinkedList<Domain> getDomains() {
        return use(null, db -> {
            LinkedList<Domain> result = new LinkedList<Domain>();
            // Column positions 0 to 16 must match the getString and getInt indexes below.
            try (Cursor c = db.rawQuery("SELECT name, url, username, password, auth, validate, m3u8,"
                    + " maxconnections, expdate, status, activecons, outputformats, returnedurl, port, httpsport,"
                    + " protocol, rtmpport FROM domains", null)) {
                while (c.moveToNext()) {
                    Domain d = new Domain();
                    d.setName(c.getString(0));
                    d.setUrl(c.getString(1));
                    d.setUserName(c.getString(2));
                    d.setPassword(c.getString(3));
                    d.setAuth(c.getString(4));
                    d.setValidate(c.getInt(5) == 1);
                    d.setM3u8(c.getString(6));
                    d.setMaxConnections(c.getString(7));
                    d.setExpDate(c.getString(8));
                    d.setStatus(c.getString(9));
                    d.setActiveConnections(c.getString(10));
                    d.setAllowedOutputFormats(c.getString(11));
                    d.setReturnedURL(c.getString(12));
                    d.setPort(c.getString(13));
                    d.setHttpsPort(c.getString(14));
                    d.setProtocol(c.getString(15));
                    d.setRtmpPort(c.getString(16));
                    result.addLast(d);
                }
            }
            return result;
        });
    }

    public void wipeCategories() {
        write(db -> {
            db.delete("categories", null, null);
            return null;
        });
    }

    public void wipeMediaItems() {
        write(db -> {
            db.delete("mediaitems", null, null);
            return null;
        });
    }

    public void storeCategories(LinkedList<MediaItem> categories, Domain domain) {
        write(db -> {
            // Rows are appended and tied to the account by its url, which retrieveCategories joins
            // on; nothing here removes older rows.
            for (MediaItem item : categories) {
                ContentValues v = new ContentValues();
                v.put("id", item.getId());
                v.put("idstr", item.getIdStr());
                v.put("name", item.getName());
                v.put("parentid", item.getParentId());
                v.put("domain", domain.getUrl());
                v.put("visible", item.isVisible() ? 1 : 0);
                db.insert("categories", null, v);
            }
            return null;
        });
    }

    public void storeMediaItems(LinkedList<MediaItem> items, Domain domain, int typeId) {
        write(db -> {
            for (MediaItem item : items) {
                ContentValues v = new ContentValues();
                v.put("id", item.getId());
                v.put("idstr", item.getIdStr());
                v.put("name", item.getName());
                v.put("smallimage", item.getSmallImage());
                v.put("largeimage", item.getLargeImage());
                v.put("rating", item.getRating());
                v.put("extension", item.getExtension());
                v.put("addeddate", item.getAddedDate());
                v.put("description", item.getDescription());
                v.put("parentid", item.getParentId());
                v.put("domain", domain.getUrl());
                // One type per call, given by the caller; retrieveCategories reads 2 as movies and
                // 4 as series.
                v.put("typeid", typeId);
                db.insert("mediaitems", null, v);
            }
            return null;
        });
    }

    /** Every stored category with its visibility, as a reload carries it over. */
    public LinkedList<MediaItem> retrieveCategoriesAll() {
        // The fifth column is NULL, so each sub count is null, and the type is recorded as 0.
        return readCategories("SELECT idstr, name, domain, visible, NULL FROM categories", null, 0);
    }

    /**
     * For 2 (movies) or 4 (series): the categories that hold items of that type, and each account's
     * "All" entry, each with the number of its items of that type. For any other type: every
     * category.
     */
    public LinkedList<MediaItem> retrieveCategories(int type) {
        // Grouping merges repeated rows of one category; MIN(visible) makes it hidden when any of
        // its rows is hidden. The sub count stays null.
        if (type != 2 && type != 4)
            return readCategories("SELECT idstr, name, domain, MIN(visible), NULL FROM categories"
                    + " GROUP BY domain, id, name", null, type);
        String t = String.valueOf(type);
        // The first part counts distinct item ids per category of this type and leaves out
        // categories with none, as the join is inner; the second gives each account's id -1 row
        // the count of all its items of the type. For an account with 3 movies in category 7 and 2
        // in category 9, type 2 gives 7 with 3, 9 with 2 and the -1 row with 5.
        return readCategories("SELECT c.idstr, c.name, c.domain, MIN(c.visible), COUNT(DISTINCT m.idstr)"
                + " FROM categories c JOIN mediaitems m ON m.domain = c.domain AND m.parentid = c.id"
                + " AND m.typeid = ? WHERE c.id <> -1 GROUP BY c.domain, c.id, c.name"
                + " UNION ALL SELECT c.idstr, c.name, c.domain, MIN(c.visible), (SELECT COUNT(*) FROM mediaitems m"
                + " WHERE m.domain = c.domain AND m.typeid = ?) FROM categories c WHERE c.id = -1 GROUP BY c.domain",
                new String[]{t, t}, type);
    }

    private LinkedList<MediaItem> readCategories(String sql, String[] args, int type) {
        return use(null, db -> {
            LinkedList<MediaItem> result = new LinkedList<MediaItem>();
            try (Cursor c = db.rawQuery(sql, args)) {
                while (c.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.setIdStr(c.getString(0));
                    item.setName(c.getString(1));
                    item.setDomain(c.getString(2));
                    item.setVisible(c.getInt(3) == 1);
                    // The count comes back as text, so 3 becomes the string 3; a NULL column gives
                    // null.
                    item.setSubCount(c.getString(4));
                    item.setTypeId(type);
                    result.addLast(item);
                }
            }
            return result;
        });
    }

    public void updateCategory(MediaItem category) {
        write(db -> {
            ContentValues v = new ContentValues();
            v.put("visible", category.isVisible() ? 1 : 0);
            // Only visibility changes; every row with that account url and id is updated,
            // duplicates included.
            db.update("categories", v, "domain = ? AND id = ?",
                    new String[]{category.getDomain(), String.valueOf(category.getId())});
            return null;
        });
    }

    /**
     * The items of that type in the visible categories of that name (in any case) of the listed
     * accounts; the name "All" gives all their items of that type.
     */
    public LinkedList<MediaItem> retrieveMediaItems(int type, String categoryName, LinkedList<String> domains) {
        return readCategoryItems(type, categoryName, domains, false);
    }

    /** The same selection as retrieveMediaItems, with only id, name, small image, type and domain. */
    public LinkedList<MediaItem> retrieveSmallMediaItems(int type, String categoryName, LinkedList<String> domains) {
        return readCategoryItems(type, categoryName, domains, true);
    }

    private LinkedList<MediaItem> readCategoryItems(int type, String categoryName, LinkedList<String> domains,
                                                    boolean small) {
        LinkedList<String> args = new LinkedList<String>();
        // Arguments go in the order of the placeholders: the type, then the accounts, then the
        // category name.
        args.add(String.valueOf(type));
        String where = "m.typeid = ?" + domainFilter(domains, args);
        // The All test is exact and case-sensitive, so all or ALL is matched as an ordinary
        // category name; other names match visible categories regardless of case.
        if (!"All".equals(categoryName)) {
            where += " AND EXISTS (SELECT 1 FROM categories c WHERE c.domain = m.domain AND c.id = m.parentid"
                    + " AND c.visible = 1 AND lower(c.name) = lower(?))";
            args.add(categoryName);
        }
        return readItems(where, args, small);
    }

    /** The items of those accounts whose name holds the query in any case; type -1 takes every type. */
    public LinkedList<MediaItem> retrieveMediaItemsSearch(LinkedList<String> domains, String query, int type) {
        LinkedList<String> args = new LinkedList<String>();
        // The query fills the first placeholder, ahead of the accounts and the type; a null query
        // is passed as an empty string.
        args.add(query == null ? "" : query);
        String where = "instr(lower(m.name), lower(?)) > 0" + domainFilter(domains, args);
        // With type 2 only movies are searched; -1 adds no type test.
        if (type != -1) {
            where += " AND m.typeid = ?";
            args.add(String.valueOf(type));
        }
        return readItems(where, args, false);
    }

    private String domainFilter(LinkedList<String> domains, LinkedList<String> args) {
        // A null list means every account. For the list a, b this appends both to args and returns
        // AND m.domain IN (?, ?).
        if (domains == null)
            return "";
        args.addAll(domains);
        return " AND m.domain IN (" + String.join(", ", Collections.nCopies(domains.size(), "?")) + ")";
    }

    private LinkedList<MediaItem> readItems(String where, LinkedList<String> args, boolean small) {
        return use(null, db -> {
            LinkedList<MediaItem> result = new LinkedList<MediaItem>();
            // Rows come back in insertion order, the order in which the store calls wrote them.
            try (Cursor c = db.rawQuery(ITEM_COLUMNS + where + " ORDER BY m.rowid", args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.setIdStr(c.getString(0));
                    item.setName(c.getString(1));
                    item.setSmallImage(c.getString(2));
                    item.setTypeId(c.getInt(3));
                    item.setDomain(c.getString(4));
                    // Small reads skip columns 5 to 10, so the watched flag and the details keep
                    // their defaults.
                    if (!small) {
                        item.setLargeImage(c.getString(5));
                        item.setRating(c.getString(6));
                        item.setExtension(c.getString(7));
                        item.setAddedDate(c.getString(8));
                        item.setDescription(c.getString(9));
                        item.setWatched(c.getInt(10) == 1);
                    }
                    result.addLast(item);
                }
            }
            return result;
        });
    }

    /** Records an item (a movie, a series or an episode) as played. */
    public void storeWatched(MediaItem item) {
        write(db -> {
            String[] key = {item.getDomain(), String.valueOf(item.getTypeId()), item.getIdStr()};
            // Deleting before inserting keeps at most one row per account, type and id, however
            // often an item is played.
            db.delete("watched", "domain = ? AND typeid = ? AND idstr = ?", key);
            db.execSQL("INSERT INTO watched (domain, typeid, idstr) VALUES (?, ?, ?)", key);
            return null;
        });
    }

    /** Marks as watched each episode of the given seasons that was played. */
    public void grabWatchedFlags(LinkedList<MediaItem> seasons) {
        // Reads only, so no transaction; one query per episode, all on one open database.
        use(null, db -> {
            for (MediaItem season : seasons) {
                if (season.getSubItems() == null)
                    continue;
                for (MediaItem episode : season.getSubItems()) {
                    try (Cursor c = db.rawQuery("SELECT 1 FROM watched WHERE domain = ? AND typeid = ? AND idstr = ?",
                            new String[]{episode.getDomain(), String.valueOf(episode.getTypeId()), episode.getIdStr()})) {
                        // Set both ways, so an episode whose row is gone loses an earlier tick.
                        episode.setWatched(c.moveToFirst());
                    }
                }
            }
            return null;
        });
    }

    public String retrieveConfigItem(String key, SQLiteDatabase database) {
        return use(database, db -> {
            try (Cursor c = db.rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key})) {
                // A missing key gives null; the null that callers such as PlayerActivity.play pass
                // is the database argument, not a fallback value.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        });
    }

    public void storeConfigItem(String key, String value, SQLiteDatabase database) {
        use(database, db -> {
            // The key column is the primary key, so storing an existing key replaces its value; no
            // transaction is opened here, so work on a given database runs within its caller's
            // transaction, if any.
            db.execSQL("INSERT OR REPLACE INTO config (key, value) VALUES (?, ?)", new Object[]{key, value});
            return null;
        });
    }

    public void removeConfigItem(String key, SQLiteDatabase database) {
        use(database, db -> {
            // Removing a key that is absent changes nothing.
            db.delete("config", "key = ?", new String[]{key});
            return null;
        });
    }
}
