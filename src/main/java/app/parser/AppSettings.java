/*
 * Holds process-wide static values that any class reads and writes directly, with no locking or
 * change notice. Remote values stay null until they are set, except where a default is given here.
 * The final keys name rows of the config table in ConfigStore.
 */
package app.parser;

import com.squareup.picasso.Picasso;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Settings shared by every screen: the remote settings that parseRemoteServerSettings fills
 * (accounts, branding), the decoded resource strings, and the names of the locally stored
 * settings. The defaults let a screen draw before any remote setting arrives.
 */
public class AppSettings {
    public static String STRINGS_APP_NAME;
    public static String STRINGS_DOMAIN;
    public static String STRINGS_APKLOC;
    public static String STRINGS_DIALOG_TEXT;
    public static String STRINGS_DIALOG_YES;
    public static String STRINGS_DIALOG_NO;

    /**
     * Default folder for a new ConfigStore, which copies it when built; setThePath overrides it
     * per instance.
     */
    public static String DBPath;
    /**
     * One shared Picasso instance for image loading, null until assigned.
     */
    public static Picasso picasso;

    public static String DATA_VERSION;
    public static boolean PREMIUM = false;
    /**
     * Starts empty rather than null, so code can iterate the accounts before any arrive.
     */
    public static LinkedList<Domain> DOMAINS = new LinkedList<Domain>();
    public static Hashtable<String, String> DOMAINSHASH;

    /**
     * Default colour and poster font size, used until remote settings replace them.
     */
    public static String BACKGROUNDCOLOR = "#FF101820";
    public static String BACKGROUNDIMAGE;
    public static String BACKGROUNDIMAGELOGON;
    public static String BACKGROUNDIMAGEMAINPAGE;
    public static String LOGO;
    public static int posterFontSize = 18;
    public static String serieslogo;
    public static String tvlogo;

    public static String selectplayerbackgroundcolour;
    public static String searchboxbackgroundcolour;
    public static String searchboxbackgroundhighlightcolour;
    public static String searchboxtextcolour;
    public static String refreshbackgroundcolour;
    public static String refreshbackgroundhighlightcolour;
    public static String settingsbackgroundcolour;
    public static String settingsbackgroundhighlightcolour;
    public static String categoriesboxbackgroundcolour;
    public static String categoriesboxbackgroundhighlightcolour;
    public static String categoriesboxtextcolour;
    public static String vodtitlebackgroundcolour;
    public static String vodtitletextcolour;
    public static String categoryfilterbackgroundcolour;
    public static String categoryfilterbackgroundhighlightcolour;
    public static String categoryfiltertextcolour;
    public static String loginbackgroundcolour;
    public static String loginbackgroundhighlightcolour;
    public static String logintextcolour;

    /**
     * Keys of the config table, used with retrieveConfigItem and storeConfigItem; each key holds
     * one value, as the key column is the primary key.
     */
    public static final String CONFIG_KEY_LASTDATALOAD = "lastdataload";
    public static final String CONFIG_KEY_PARENTALCONTROL = "parentalcontrol";
    public static final String CONFIG_KEY_PARENTAL_CONTROL_PASSWORD = "parentalcontrolpassword";
    public static final String CONFIG_KEY_DEFAULTPLAYER = "defaultplayer";
    public static final String CONFIG_KEY_HWACCELLERATION = "hwacceleration";
    public static final String CONFIG_KEY_COUNTONMENU = "countonmenu";

    /**
     * Values stored under the default player key; PlayerActivity.play tests only EXO and MX, so
     * VLC, like no value at all, takes its remaining branch.
     */
    public static final String CONFIG_PREFERRED_PLAYER_VLC = "VLC";
    public static final String CONFIG_PREFERRED_PLAYER_EXO = "EXO";
    public static final String CONFIG_PREFERRED_PLAYER_MX = "MX";
}
