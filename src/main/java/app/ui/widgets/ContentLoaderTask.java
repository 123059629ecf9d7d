/*
 * Runs one data command per instance on a background thread for a media player app: fetching a
 * remote settings file and merging it with stored server entries, downloading category, VOD and
 * series listings from each configured server's player_api.php endpoint into a local ConfigStore,
 * querying stored items, fetching single-item or series detail, or downloading an update package.
 * The command code given to the constructor picks the branch in doInBackground, and the same code
 * picks in onPostExecute what to hand to the delegate's processFinish. Results pass between the
 * two phases through the shared returnData field, which holds different element types per command,
 * since doInBackground itself always returns null. Setters for domain, media item, id, category,
 * domains, query and type must be called before execute for the commands that read them, and
 * progress text goes out through the delegate's updateStatus.
 */
package app.ui.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import app.channels.ui.R;
import app.parser.ConfigStore;
import app.parser.MediaParser;
import app.parser.MediaItem;
import app.parser.AppSettings;
import app.parser.Domain;

import security.strings.StringCrypto;

/**
 * The AsyncTask type parameters carry nothing: the strings passed to execute are ignored by
 * doInBackground and its String result is always null, so every input comes from fields and every
 * output goes through returnData.
 */
public class ContentLoaderTask extends AsyncTask<String, String, String> {
    /**
     * Receives updateStatus progress strings during reloads and downloads and at most one
     * processFinish call per command; any command that reaches those calls needs it non-null.
     */
    public TaskCallback delegate = null;
    private Context context = null;
    /**
     * Selects the branch in both doInBackground and onPostExecute; it stays NO_COMMAND with the
     * first two constructors, which runs the remote-config merge.
     */
    private int dataCommand = NO_COMMAND;
    /**
     * Only read by searchAllContent, which passes it as the last argument to
     * retrieveMediaItemsSearch.
     */
    private int type =-1;
    private int mediaItemType = 0;
    /**
     * Raw list shared between the background and UI phases: parsed MediaItem entries for detail,
     * reload and series commands, whatever ConfigStore returns for stored-data queries, and a
     * single path String for DATA_REPLACE_APP. It is null when a command fails, so the delegate
     * receives null.
     */
    private LinkedList returnData;
    private String category;
    private String filePath = null;
    /**
     * Server whose address and credentials build every request; set by setDomain, reassigned per
     * entry in reloadData, or looked up in getData from the media item's domain URL when still
     * null.
     */
    private Domain domain = null;
    /**
     * Kept as text and parsed with Integer.parseInt in retrieveSeriesInfo, so a non-numeric value
     * leaves that command with no result.
     */
    private String id;
    private String query = null;
    private MediaItem mediaItem = null;
    /**
     * Domain URL strings handed to ConfigStore to limit stored-item and search queries.
     */
    private LinkedList<String> domains;

    /**
     * Leaves context, delegate and filePath null, so setContext is needed before any command that
     * opens files, resources or toasts, and the default NO_COMMAND also calls the delegate in
     * onPostExecute.
     */
    public ContentLoaderTask() {
        returnData = null;
    }
    /**
     * dataCommand stays NO_COMMAND and filePath null with this constructor.
     */
    public ContentLoaderTask(Context _context) {
        returnData = null;
        context = _context;
    }

    /**
     * filePath is handed to each ConfigStore through setThePath before the store is used.
     */
    public ContentLoaderTask(Context _context, int _dataCommand, String _filePath, TaskCallback _delegate) {
        returnData = null;
        context = _context;
        dataCommand = _dataCommand;
        filePath = _filePath;
        delegate = _delegate;
    }

    /**
     * Builds the action query for the request type, resolves the server, then fetches the body,
     * returning it as text or throwing once every attempt fails. Example: dataType with itemId 7
     * yields get_vod_streams&category_id=7, and with NO_CATEGORY it stays get_vod_streams. Unknown
     * types get an empty action, and -1 leaves the action parameter out entirely.
     */
    private String getData(int requestType, int itemId) throws Exception {
        StringBuffer buffer = new StringBuffer();
        String action;
        switch (requestType) {
            case categoryDataType:
                action = "get_vod_categories";
                break;
            case dataType:
                action = "get_vod_streams";
                if (itemId != NO_CATEGORY) {
                    action = String.format("%1$s&category_id=%2$s", "get_vod_streams", itemId);
                }
                break;
            case mediaItemDataType:
                action = String.format("get_vod_info&vod_id=%1$s", itemId);
                break;
            case seriesDataType:
                action = "get_series";
                break;
            case seriesCategoryDataType:
                action = "get_series_categories";
                break;
            case seriesInfoDataType:
                action = String.format("get_series_info&series_id=%1$s", itemId);
                break;
            default:
                action = "";
                break;
        }
        // Only runs when no domain was set; it then needs mediaItem non-null and takes the first
        // configured domain whose URL equals the item's domain string, leaving domain null if none
        // matches.
        if (domain == null) {
            for (Domain d : AppSettings.DOMAINS) {
                if (d.getUrl().equals(mediaItem.getDomain())) {
                    domain = d;
                    break;
                }
            }
        }
        URL url = null;
        HttpURLConnection httpConn = null;
        HttpsURLConnection httpsConn = null;
        // attempts starts at 1 and grows only when a round throws; the check after each failure
        // fires at 5, so four failed rounds end the method, with no pause between them.
        int attempts = 1;
        boolean done = false;
        // each attempt tries the configured protocol first; plain http falls back to https, never the other way
        while (true) {
            int responseCode = 0;
            // urlIndex 0 means the configured root, 1 the swapped one, and 99 marks success. A
            // failed https root adds 2 and ends the inner loop, while a failed http root adds 1 so
            // the https swap is tried. Example: protocol http, primary answers 404 (index 1), swap
            // answers 500 (index 3), and the loop ends holding 500.
            int urlIndex = 0;
            try {
                while (urlIndex < 2) {
                    String rootURL;
                    if (urlIndex == 0) {
                        rootURL = retrieveRootURL();
                    } else {
                        rootURL = retrieveRootURLSwap();
                    }
                    if (requestType == -1) {
                        // Request type -1 asks the endpoint with credentials only, without an
                        // action.
                        url = new URL(String.format("%splayer_api.php?username=%s&password=%s", rootURL,
                                domain.getUserName(), domain.getPassword()));
                    } else {
                        url = new URL(String.format("%splayer_api.php?username=%s&password=%s&action=%s", rootURL,
                                domain.getUserName(), domain.getPassword(), action));
                    }
                    // Logs scheme, host, port and path only, leaving out the query string that
                    // holds the credentials.
                    Log.d("Connecting", url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                    // An exception while connecting skips the protocol swap and goes straight to
                    // the outer catch, using up one round.
                    if (rootURL.startsWith("https")) {
                        httpsConn = (HttpsURLConnection) url.openConnection();
                        httpsConn.setReadTimeout(60000);
                        httpsConn.setConnectTimeout(60000);
                        httpsConn.setRequestMethod("GET");
                        responseCode = httpsConn.getResponseCode();
                    } else {
                        httpConn = (HttpURLConnection) url.openConnection();
                        httpConn.setReadTimeout(60000);
                        httpConn.setConnectTimeout(60000);
                        httpConn.setRequestMethod("GET");
                        responseCode = httpConn.getResponseCode();
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        urlIndex = 99;
                    } else {
                        urlIndex += rootURL.startsWith("https") ? 2 : 1;
                    }
                }
                Log.d("RESPONSECODE", "" + responseCode);
                // After the inner loop this holds the last server's reply; anything but 200 is
                // turned into an IOException so the outer catch counts it as a failed round.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Non-VOD replies, and every reply on API level 23 or lower, are read line by
                    // line into memory; line breaks are dropped, which JSON bodies do not need.
                    if (Build.VERSION.SDK_INT <= 23 || requestType != dataType) {
                        BufferedReader bufReader;
                        if (url.getProtocol().equals("https")) {
                            bufReader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                        } else {
                            bufReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        }
                        String line;
                        while ((line = bufReader.readLine()) != null) {
                            buffer.append(line);
                        }
                        bufReader.close();
                    } else {
                        // the VOD list is saved to a temp file and parsed from there
                        long startTime = System.currentTimeMillis();
                        // url.openStream makes a new request, separate from the connection whose
                        // status was just checked.
                        ReadableByteChannel sourceChannel = Channels.newChannel(url.openStream());
                        // MODE_PRIVATE overwrites the file in app storage, and parseStreamsData
                        // reads the same name back.
                        FileChannel fileChannel = context.openFileOutput("tmpdata.txt", Context.MODE_PRIVATE).getChannel();
                        long transferred = fileChannel.transferFrom(sourceChannel, 0L, Long.MAX_VALUE);
                        while (transferred > 0L) {
                            transferred = fileChannel.transferFrom(sourceChannel, 0L, Long.MAX_VALUE);
                        }
                        fileChannel.close();
                        sourceChannel.close();
                        // Elapsed time is split for the log, so 125 seconds logs min [2] secs [5].
                        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
                        Log.d("TMPData", String.format("min [%s] secs [%s] ", elapsedSeconds / 60L, elapsedSeconds % 60L));
                        Log.d("TestRoutine", "Start");
                        // The buffer receives the reduced JSON from parseStreamsData rather than
                        // the raw download.
                        buffer.append(parseStreamsData());
                        Log.d("TestRoutine", "End");
                    }
                } else {
                    throw new IOException("HTTP " + responseCode);
                }
                // Reached only when no step above threw, so a returned body always comes from a
                // 200 reply.
                done = true;
            } catch (Exception e) {
                attempts++;
                e.printStackTrace();
            }
            if (done) {
                return buffer.toString();
            }
            if (attempts >= 5) {
                throw new Exception("Failed to retrieve data.");
            }
        }
    }

    /**
     * Reads the next value as text and maps JSON null to an empty string: nextString throws on a
     * null token, and the catch then consumes it with nextNull. Numbers come back as their text,
     * so stream_id 123 gives "123". If nextNull also fails, that error is ignored and the empty
     * string returned.
     */
    private String getString(JsonReader reader) throws IOException {
        String str = "";
        try {
            str = reader.nextString();
            if (str == null) {
                str = "";
            }
        } catch (Exception e) {
            try {
                reader.nextNull();
            } catch (Exception e2) {
            }
            str = "";
        }
        return str;
    }

    /**
     * Gives no data when the domain list has not been loaded, otherwise the stored categories for
     * the current mediaItemType.
     */
    private void loadCategories() {
        returnData = null;
        if (AppSettings.DOMAINS == null) {
            return;
        }
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(this.filePath);
        returnData = configStore.retrieveCategories(this.mediaItemType);
    }

    /**
     * Reads stored items for mediaItemType filtered by category and the domains list; unlike
     * loadCategories it does not first check AppSettings.DOMAINS.
     */
    private void loadDataItems() {
        returnData = null;
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(this.filePath);
        returnData = configStore.retrieveMediaItems(mediaItemType, category, domains);
    }

    /**
     * Same query inputs as loadDataItems, passed to retrieveSmallMediaItems instead.
     */
    private void loadSmallDataItems() {
        returnData = null;
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(this.filePath);
        returnData = configStore.retrieveSmallMediaItems(mediaItemType, category, domains);
    }

    /**
     * Reduces the temp file written by getData; the finally block closes the reader, and through
     * it the file stream, whether parsing succeeds or throws, and errors are rethrown so getData
     * counts a failed round.
     */
    private String parseStreamsData() throws Exception {
        String parsedString = null;
        JsonReader reader = null;
        InputStreamReader inputStreamReader = new InputStreamReader(context.openFileInput("tmpdata.txt"));
        reader = new JsonReader(inputStreamReader);
        try {
            parsedString = parseVODData(reader);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            reader.close();
        }
        return parsedString;
    }

    /**
     * Rewrites the VOD array as a smaller JSON array keeping seven fields under numeric string
     * keys: name as "2", stream_id "4", stream_icon "5", rating "6", added "8", category_id "10",
     * container_extension "12"; every other field is skipped. Example: {"name":"A:
     * B","stream_id":9,"plot":"x"} becomes {"2": "A  B","4": "9"}.
     */
    private String parseVODData(JsonReader vodinfo) throws Exception {
        vodinfo.beginArray();
        StringBuilder sortedOutputString = new StringBuilder();
        // These two flags decide when to write a separating comma, so no leading or trailing comma
        // appears between objects or fields.
        boolean priorObject = false;
        boolean priorPropertyExists = false;
        sortedOutputString.append("[");
        while(vodinfo.hasNext()) {
            vodinfo.beginObject();
            if(priorObject) {
                sortedOutputString.append(",{");
            } else {
                sortedOutputString.append("{");
            }
            while (vodinfo.hasNext()) {
                String name = vodinfo.nextName();
                if(name.equals("name")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"2\": \"");
                    String data = getString(vodinfo);
                    if(data != null && data.contains("\"")) {
                        data = data.replaceAll("\"", "'");
                    }
                    if(data.contains(":")) {
                        data = data.replaceAll(":", " ");
                    }
                    if(data.contains("\\")) {
                        // The regex pattern written as four backslashes in source matches a single
                        // backslash.
                        data = data.replaceAll("\\\\", "/");
                    }
                    sortedOutputString.append(data);
                    sortedOutputString.append("\"");
                } else if(name.equals("stream_id")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"4\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else if(name.equals("stream_icon")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"5\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else if(name.equals("rating")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"6\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else if(name.equals("added")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"8\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else if(name.equals("category_id")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"10\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else if(name.equals("container_extension")) {
                    if(priorPropertyExists) {
                        sortedOutputString.append(",");
                    }
                    sortedOutputString.append("\"12\": \"");
                    sortedOutputString.append(getString(vodinfo));
                    sortedOutputString.append("\"");
                } else {
                    // The continue skips setting priorPropertyExists, so an ignored field never
                    // causes a comma.
                    vodinfo.skipValue();
                    continue;
                }
                priorPropertyExists = true;
            }
            vodinfo.endObject();
            sortedOutputString.append("}");
            priorObject = true;
            // Reset per object so the first kept field of the next object has no comma before it.
            priorPropertyExists = false;
        }
        vodinfo.endArray();
        sortedOutputString.append("]");
        return sortedOutputString.toString();
    }

    /**
     * Rebuilds the store from the servers: recreates the tables, snapshots the old categories so
     * their visibility can be carried over, wipes categories and items, then for each validated,
     * authorised domain downloads movie categories, the movie list, series categories and series
     * headers, storing each under that domain.
     */
    private void reloadData() {
        if (AppSettings.DOMAINS == null) {
            return;
        }
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(this.filePath);
        configStore.recreateAllTables(true);
        LinkedList<MediaItem> oldCats = configStore.retrieveCategoriesAll();
        configStore.wipeCategories();
        configStore.wipeMediaItems();
        // A domain counts only when isValidate is true and getAuth is the string "1"; the same
        // test gates the download loop below.
        int numValidDomains = 0;
        for (Domain d : AppSettings.DOMAINS) {
            if (d.isValidate() && d.getAuth()!=null && d.getAuth().equals("1")) {
                numValidDomains++;
            }
        }
        // Each domain gets six progress steps of 100/(6 × valid domains), rounded down, and
        // Math.max keeps the divisor at least 1. Example: two valid domains give step 8, so the
        // first domain reports 8% through 40% and the second 48% through 80%.
        int percentageIterationValue = 100 / Math.max(1, numValidDomains * 6);
        int percentAmount = percentageIterationValue;
        LinkedList<MediaItem> combinedData = new LinkedList<MediaItem>();
        boolean failed = false;
        // Assigned to the field because getData and the root URL builders read the server from it.
        for (Domain d : AppSettings.DOMAINS) {
            domain = d;
            try {
                if (domain.isValidate() && domain.getAuth()!=null && domain.getAuth().equals("1")) {
                    String result = getData(categoryDataType, NO_CATEGORY);
                    this.delegate.updateStatus(String.format("%s%%", percentAmount));
                    percentAmount += percentageIterationValue;
                    returnData = MediaParser.parseCategoryInfo(result);
                    combinedData.addAll(returnData);
                    this.delegate.updateStatus(String.format("%s%%", percentAmount));
                    percentAmount += percentageIterationValue;
                    // Carries visibility over by matching each old category to the first new one
                    // with the same id, provided the old one belongs to this domain's URL.
                    for (MediaItem cat : oldCats) {
                        for (MediaItem catNew : (LinkedList<MediaItem>) returnData) {
                            if (catNew.getId() == cat.getId() && domain.getUrl().equals(cat.getDomain())) {
                                catNew.setVisible(cat.isVisible());
                                break;
                            }
                        }
                    }
                    configStore.storeCategories(returnData, domain);
                    this.delegate.updateStatus(String.format("%s%%", percentAmount));
                    percentAmount += percentageIterationValue;

                    String vods = getData(dataType, NO_CATEGORY);
                    this.delegate.updateStatus(String.format("%s%%", percentAmount));
                    percentAmount += percentageIterationValue;
                    LinkedList<MediaItem> movieItems = MediaParser.parseMediaHighLevelInfo(vods);
                    this.delegate.updateStatus(String.format("%s%%", percentAmount));
                    percentAmount += percentageIterationValue;
                    // Movie items are stored with type 2, and series headers further down with
                    // type 4.
                    configStore.storeMediaItems(movieItems, domain, 2);
                    returnData = MediaParser.parseCategoryInfo(getData(seriesCategoryDataType, NO_CATEGORY));
                    for (MediaItem cat : oldCats) {
                        for (MediaItem catNew : (LinkedList<MediaItem>) returnData) {
                            if (catNew.getId() == cat.getId() && domain.getUrl().equals(cat.getDomain())) {
                                catNew.setVisible(cat.isVisible());
                                break;
                            }
                        }
                    }
                    // Series categories also go into combinedData, so the result mixes movie and
                    // series categories from every domain; items are stored but not returned.
                    combinedData.addAll(returnData);
                    configStore.storeCategories(returnData, domain);
                    returnData = MediaParser.parseSeriesHeaders(getData(seriesDataType, NO_CATEGORY));
                    configStore.storeMediaItems(returnData, domain, 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            System.gc();
        }
        // a domain that failed to load gives no result, so the caller does not record a complete load
        returnData = failed ? null : combinedData;
    }

    private String retrieveRootURL() {
        if (domain == null) {
            return null;
        }
        if (domain.getProtocol().equalsIgnoreCase("http")) {
            return String.format("http://%1$s:%2$s/", domain.getReturnedURL(), domain.getPort());
        }
        return String.format("https://%1$s:%2$s/", domain.getReturnedURL(), domain.getHttpsPort());
    }

    // same as retrieveRootURL with the protocol swapped, used as fallback
    private String retrieveRootURLSwap() {
        if (domain == null) {
            return null;
        }
        // Any protocol other than http, including unexpected values, gets plain http as its swap.
        if (domain.getProtocol().equalsIgnoreCase("http")) {
            return String.format("https://%1$s:%2$s/", domain.getReturnedURL(), domain.getHttpsPort());
        }
        return String.format("http://%1$s:%2$s/", domain.getReturnedURL(), domain.getPort());
    }

    /**
     * Asks the account endpoint at the domain's stored URL with credentials only and passes the
     * body and domain to parseUserInfo. Unlike getData it ignores the port fields, uses 6 second
     * timeouts and makes one try; a non-200 reply gives parseUserInfo an empty string, and an
     * exception is printed and the partial body returned.
     */
    private String retrieveUser() {
        StringBuffer buffer = new StringBuffer();
        try {
            boolean isNotHttps = domain.getUrl().startsWith("http:");
            String userURL;
            if (isNotHttps) {
                userURL = domain.getUrl().replace("http://","");
            } else {
                userURL = domain.getUrl().replace("https://","");
            }
            URL url = new URL(String.format("http%s://%s/player_api.php?username=%s&password=%s",
                    isNotHttps ? "" : "s", userURL, domain.getUserName(), domain.getPassword()));
            Log.d("httpURL", String.format("%s", url.getProtocol() + "://" + url.getAuthority() + url.getPath()));
            HttpsURLConnection httpsConn = null;
            HttpURLConnection httpConn = null;
            int responseCode = 0;
            if (isNotHttps) {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(6000);
                httpConn.setConnectTimeout(6000);
                httpConn.setRequestMethod("GET");
                responseCode = httpConn.getResponseCode();
            } else {
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setReadTimeout(6000);
                httpsConn.setConnectTimeout(6000);
                httpsConn.setRequestMethod("GET");
                responseCode = httpsConn.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200 successful connection
                BufferedReader bufReader = null;
                if (isNotHttps) {
                    bufReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                } else {
                    bufReader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                }
                String line;
                while ((line = bufReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufReader.close();
            }
            MediaParser.parseUserInfo(buffer.toString(),domain);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Searches stored items for query within the domains list, passing type along unchanged.
     */
    private void searchAllContent() {
        returnData = null;
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(filePath);
        returnData = configStore.retrieveMediaItemsSearch(domains,query, type);
    }

    /**
     * Runs the command chosen by dataCommand off the UI thread and leaves results in returnData.
     * The two reset commands differ only in the flag given to recreateAllTables, and an unknown
     * code does nothing.
     */
    @Override
    protected String doInBackground(String... urls) {
        returnData = null;
        switch (dataCommand) {
            // Order matters: remote settings are parsed first, stored per-domain fields are then
            // copied onto matching AppSettings.DOMAINS entries, and the merged list is written
            // back.
            case NO_COMMAND: {
                getRemoteConfig();
                mergeDomains(getUserConfig());
                storeDomains();
                break;
            }
            case DATA_MEDIA_INFO: {
                loadMediaItemStreamInfo();
                break;
            }
            case DATA_RESET: {
                ConfigStore configStore = new ConfigStore();
                configStore.setThePath(filePath);
                configStore.recreateAllTables(true);
                break;
            }
            case DATA_RELOAD: {
                reloadData();
                break;
            }
            case DATA_USER: {
                retrieveUser();
                break;
            }
            case DATA_RESET_NO_FAVORITES: {
                ConfigStore configStore = new ConfigStore();
                configStore.setThePath(filePath);
                configStore.recreateAllTables(false);
                break;
            }
            case DATA_BACKUP_TABLE: {
                storeDomains();
                break;
            }
            case DATA_CATEGORIES: {
                loadCategories();
                break;
            }
            case DATA_MEDIA_ITEMS: {
                loadDataItems();
                break;
            }
            case DATA_REPLACE_APP: {
                replaceApp();
                break;
            }
            case DATA_SERIES_INFO: {
                retrieveSeriesInfo();
                break;
            }
            case DATA_MEDIA_ITEMS_SMALL: {
                loadSmallDataItems();
                break;
            }
            case DATA_SEARCH: {
                searchAllContent();
                break;
            }
            default:
                break;
        }
        return null;
    }

    public String getCategory() {
        return this.category;
    }
    public Context getContext() {
        return this.context;
    }
    public Domain getDomain() {
        return this.domain;
    }
    public LinkedList<String> getDomains() {
        return this.domains;
    }
    public String getId() {
        return this.id;
    }
    public MediaItem getMediaItem() {
        return this.mediaItem;
    }

    public int getMediaItemType() {
        return this.mediaItemType;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Fetches the settings file whose address is an encrypted string resource, decrypted by
     * StringCrypto, and passes the body with the context to parseRemoteServerSettings only on a
     * 200 reply. Timeouts are 10 seconds, there is no retry, and any failure is printed and
     * swallowed.
     */
    public void getRemoteConfig()
    {
        StringBuffer buffer = new StringBuffer();
        try {
            URL url = new URL(StringCrypto.decryptString(context.getResources().getString(R.string.domain)));
            // The scheme test runs on lowercased text, so HTTPS in any case selects the https
            // connection.
            boolean isNotHttps = !url.toString().toLowerCase().startsWith("https");
            HttpsURLConnection httpsConn = null;
            HttpURLConnection httpConn = null;
            int responseCode = 0;
            if (isNotHttps) {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(10000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                responseCode = httpConn.getResponseCode();
            } else {
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setReadTimeout(10000);
                httpsConn.setConnectTimeout(10000);
                httpsConn.setRequestMethod("GET");
                responseCode = httpsConn.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200 successful connection
                BufferedReader bufReader = null;
                if (!isNotHttps) {
                    bufReader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                } else {
                    bufReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                }
                String line;
                while ((line = bufReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufReader.close();

                MediaParser.parseRemoteServerSettings(buffer.toString(), context);

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return this.type;
    }
    /**
     * Reads the stored domain entries from the store at filePath for mergeDomains.
     */
    public LinkedList<Domain> getUserConfig() {
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(filePath);
        return configStore.getDomains();
    }
    /**
     * Needs mediaItem set: its id selects the detail request, and when the reply has a null or
     * blank extension the one on the passed item is kept. Any error leaves returnData null, so the
     * delegate receives null.
     */
    public void loadMediaItemStreamInfo() {
        try {
            String result = getData(mediaItemDataType, mediaItem.getId());
            MediaItem mediaItemNew = MediaParser.parseMediaItemDetail(result);

            if (mediaItemNew.getExtension() == null || mediaItemNew.getExtension().trim().length() == 0) {
                mediaItemNew.setExtension(mediaItem.getExtension());
            }

            returnData = new LinkedList<MediaItem>();
            returnData.add(mediaItemNew);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Copies stored fields onto each in-memory domain whose URL and name both equal a stored
     * entry's, taking the first match; entries with a null URL or name never match, and domains
     * with no stored match stay unchanged. Does nothing when AppSettings.DOMAINS is null.
     */
    public void mergeDomains(LinkedList<Domain> config) {
        if (AppSettings.DOMAINS != null) {
            for (Domain d1 : AppSettings.DOMAINS) {
                for (Domain d2 : config) {
                    if (d2.getUrl() != null
                            && d1.getUrl() != null
                            && d2.getName() != null
                            && d1.getName() != null
                            && d2.getUrl().equals(d1.getUrl())
                            && d2.getName().equals(d1.getName())) {
                        d1.setFieldsFromDB(d2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread: NO_COMMAND and DATA_RESET_NO_FAVORITES report null, DATA_RESET an
     * empty list, DATA_USER a one-element list holding an empty string whatever the reply,
     * DATA_BACKUP_TABLE and unknown codes report nothing, and the rest pass on returnData.
     */
    @Override
    public void onPostExecute(String result) {
        switch (dataCommand) {
            case NO_COMMAND: {
                delegate.processFinish(null);
                break;
            }
            case DATA_MEDIA_INFO: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_RESET: {
                LinkedList<MediaItem> list = new LinkedList<MediaItem>();
                delegate.processFinish(list);
                break;
            }
            case DATA_RELOAD: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_USER: {
                LinkedList<String> data = new LinkedList<String>();
                data.add("");
                delegate.processFinish(data);
                break;
            }
            case DATA_RESET_NO_FAVORITES: {
                delegate.processFinish(null);
                break;
            }
            case DATA_BACKUP_TABLE: {
                break;
            }
            case DATA_CATEGORIES: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_MEDIA_ITEMS: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_REPLACE_APP: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_SERIES_INFO: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_MEDIA_ITEMS_SMALL: {
                delegate.processFinish(returnData);
                break;
            }
            case DATA_SEARCH: {
                delegate.processFinish(returnData);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the first published value as a short toast, which needs a non-null context.
     */
    @Override
    protected void onProgressUpdate(String...values)
    {
        Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
    }

    /**
     * Downloads the package at AppSettings.STRINGS_APKLOC into the app's external files directory
     * and puts the saved path, or null on failure, as the single element of returnData. For a URL
     * containing action=update the file name is the text after the last '=' plus .apk, so
     * ...&version=42 gives 42.apk; otherwise it is the last path segment.
     */
    public String replaceApp() {
        String apkUrl = AppSettings.STRINGS_APKLOC;
        String outputPath = context.getExternalFilesDir(null).getAbsolutePath();
        String outputFileName = "";

        if (apkUrl.contains("action=update"))
        {
            String version = apkUrl.substring(apkUrl.lastIndexOf("=")+1);
            outputFileName = String.format("%1$s.apk", version);
        } else {
            outputFileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
        }

        // Adds the separator only when missing, so the name is joined with exactly one slash.
        if (!outputPath.endsWith("/")) {
            outputPath = outputPath + "/";
        }
        outputPath = outputPath + outputFileName;
        String returnPath = null;
        try {
            URL url = new URL(apkUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // Progress is 100/fileLength × bytes so far, truncated to an int; with a 2048-byte
            // file, after the first 1024 bytes it reports 50%.
            int fileLength = connection.getContentLength();

            // The body is read through url.openStream, a new connection apart from the one used to
            // read the length.
            InputStream inputStream = new BufferedInputStream(url.openStream());
            OutputStream outputStream = new FileOutputStream(outputPath);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                this.delegate.updateStatus(String.format("%s%%", (int) (100.0f / fileLength * total)));
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            returnPath = outputPath;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("YourApp", "Well that didn't work out so well...");
            Log.e("YourApp", e.getMessage());
            this.delegate.updateStatus("Unable to complete upgrade.");
        }
        returnData = new LinkedList<String>();
        returnData.add(returnPath);
        return returnPath;
    }
    /**
     * Needs id to be a decimal series number and mediaItem set; the reply is parsed against
     * mediaItem, then watched flags are filled in from the store. A bad id or failed request
     * leaves returnData null.
     */
    public void retrieveSeriesInfo() {
        returnData = null;
        try {
            int seriesIdNumber = Integer.parseInt(id);
            String result = getData(seriesInfoDataType, seriesIdNumber);
            returnData = MediaParser.parseSeriesInfo(result, mediaItem);
            ConfigStore configStore = new ConfigStore();
            configStore.grabWatchedFlags(returnData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setCategory(String cat) {
        category = cat;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public void setDomain(Domain domain) {
        this.domain = domain;
    }
    public void setDomains(LinkedList<String> domains) {
        this.domains = domains;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setMediaItem(MediaItem item) {
        this.mediaItem = item;
    }
    public void setMediaItemType(int typeNumber) {
        this.mediaItemType = typeNumber;
    }
    public void setQuery(String query) {
        this.query = query;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Writes the current AppSettings.DOMAINS to the store at filePath; runs after the merge in
     * NO_COMMAND and alone for DATA_BACKUP_TABLE.
     */
    public void storeDomains() {
        ConfigStore configStore = new ConfigStore();
        configStore.setThePath(filePath);
        configStore.storeDomains(AppSettings.DOMAINS);

    }

    /* GLOBAL CONSTANTS *****************************/
    public static final int DATA_CATEGORIES = 8;
    /**
     * Command codes for dataCommand; each needs only to differ from the others and from
     * NO_COMMAND, since both switches match on exact values.
     */
    public static final int DATA_MEDIA_ITEMS = 9;
    public static final int DATA_MEDIA_ITEMS_SMALL = 15;
    public static final int DATA_MEDIA_INFO = 3;
    public static final int DATA_RESET = 4;
    public static final int DATA_RELOAD = 7;
    public static final int DATA_USER = 5;
    public static final int DATA_BACKUP_TABLE = 6;
    public static final int DATA_RESET_NO_FAVORITES = 11;
    public static final int DATA_REPLACE_APP = 10;
    public static final int DATA_SERIES_INFO = 14;
    public static final int DATA_SEARCH = 16;
    public static final int NO_COMMAND = -1;
    /**
     * Request types for getData, a separate set from the command codes even where values coincide,
     * such as 3 and 14.
     */
    public static final int categoryDataType = 1;
    public static final int dataType = 2;
    public static final int mediaItemDataType = 3;
    public static final int seriesDataType = 12;
    public static final int seriesCategoryDataType = 13;
    public static final int seriesInfoDataType = 14;
    /**
     * Passed as itemId so the stream list request carries no category_id filter.
     */
    public static final int NO_CATEGORY = -1;
}
