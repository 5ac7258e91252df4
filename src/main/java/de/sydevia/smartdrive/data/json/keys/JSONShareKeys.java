package de.sydevia.smartdrive.data.json.keys;

/**
 * Keys used in share JSON objects
 * 
 */
public final class JSONShareKeys {
    /** Viewtype key */
    public static final String VIEW_TYPE = "viewType";
    /** PIN key */
    public static final String PIN = "pin";
    /** URL Params key */
    public static final String URL_PARAMS = "urlParams";
    /** Guests key */
    public static final String GUESTS = "guests";
    /** Mailtext key */
    public static final String MAIL_TEXT = "mailText";
    /** Mail subject key */
    public static final String MAIL_SUBJECT = "mailSubject";
    /** Locale key */
    public static final String LOCALE = "locale";
    /** URI Key */
    public static final String URI = "uri";
}
