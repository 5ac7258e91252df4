/*
 * Logs a user in to a login service by following a chain of HTTP redirects, and turns the final
 * redirect into a session. The login service URL and service id come from a LoginServiceConfig.
 * When login receives one with a blank URL, it first obtains one by POSTing the credentials to a
 * mobile configuration endpoint, or builds a default from the username's suffix on 404 or 403.
 * Login then makes three requests and needs a 302 from each: it carries the session cookie from
 * the second into the third, parses the last Location into a SessionState, and saves the storage
 * domain to preferences along the way.
 */
package de.sydevia.smartdrive.utils;

import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.SmartDriveException.ErrorType;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.LoginServiceConfig;
import de.sydevia.smartdrive.task.asynctask.LoginTask;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/** Utility class for handling the SMART D.RIVE specific UI1 login */
public class LoginUtil {

    /**
     * Timeout value handed to HttpURLConnectionUtil for every connection this class opens, in
     * login and in the config fetch alike; package-private rather than private, so other classes
     * in the package can read it.
     */
    static final int TIMEOUT_LOGIN = 12000;
    private static final String LOGTAG = LoginUtil.class.getSimpleName();
    private static final String UAS_LOGIN_URL_EU = "https://login-eu.example/login";
    private static final String UAS_LOGIN_URL_US = "https://login-us.example/login";
    private static final String MOBILE_CONFIGURATION_URL = "https://config.example/xml/mobileappconfig";
    /**
     * Read from each 302 or 301 response to find the next request target.
     */
    private static final String HTTP_HEADER_LOCATION = "Location";
    private LoginUtil() {
    }

    /**
     * Rejects a null or blank Location, and any Location containing either failure marker. Every
     * other string passes, including one that is not a valid URL; new URL in login then fails it
     * as a MalformedURLException.
     */
    public static boolean loginRedirectLocationValid(String loginRedirectLocation) {
        if (loginRedirectLocation == null || "".equals(loginRedirectLocation.trim())
                        || loginRedirectLocation.contains("login.php?badpassword")
                        || loginRedirectLocation.contains("UNAUTHORIZED")) {
            return false;
        }
        return true;
    }

    /**
     * Both markers must sit at an index above zero, so a Location that starts with either marker
     * is rejected as well as one lacking it. createSessionStateFromSessionIdAndRedirectLocation
     * depends on both being present to cut the string.
     */
    public static boolean usernameRedirectLocationValid(String usernameRedirectLocation) {
        if (usernameRedirectLocation == null || "".equals(usernameRedirectLocation.trim())
                        || usernameRedirectLocation.indexOf("username=") <= 0
                        || usernameRedirectLocation.indexOf("qxclient") <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Suffixes are tested in the order shown and the first match wins; an unmatched username keeps
     * the EU URL and EU service id. Only the last branch switches to the US login URL. endsWith is
     * a plain text test, so a domain merely ending in a listed suffix also matches. A null
     * username throws NullPointerException.
     */
    public static LoginServiceConfig getDefaultLoginServiceConfig(String username) {

        String uasUrl = UAS_LOGIN_URL_EU;
        String serviceId = "smartdrive.eue"; // EU
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, for example of
        // the Turkish dotless i rule.
        String usernameLc = username.toLowerCase(Locale.ENGLISH).trim();
        if (usernameLc.endsWith("web.de"))
            serviceId = "smartdrive.webde";
        else if (usernameLc.endsWith("gmx.de") || usernameLc.endsWith("gmx.net")
                        || usernameLc.endsWith("gmx.ch") || usernameLc.endsWith("gmx.at"))
            serviceId = "smartdrive.gmx";
        else if (usernameLc.endsWith("gmx.com")) {
            serviceId = "mc.fs";
        } else if (usernameLc.endsWith("mail.com")) {
            uasUrl = UAS_LOGIN_URL_US;
            serviceId = "mc.MAILCOM.fs.MAILCOM";
        }
        return new LoginServiceConfig(uasUrl, serviceId);
    }

    /**
     * When isPreLive is true, returns a fixed EU config without any network request. Otherwise it
     * starts the recursive fetch at the configuration URL with a redirect count of zero.
     */
    public static LoginServiceConfig fetchLoginServiceConfig(String username, String password) throws SmartDriveException {
        LoginServiceConfig result = null;

        if (SmartDriveApplication.isPreLive())
            result = new LoginServiceConfig(UAS_LOGIN_URL_EU,
                "ospre.eu.1and1");
        else
            result = fetchLoginServiceConfig(username, password, MOBILE_CONFIGURATION_URL, 0);

        return result;
    }

    /**
     * @return the session state of the user after a successful login
     * @throws SmartDriveException if unsuccessful
     */
    public static SessionState login(LoginServiceConfig loginServiceConfig, LoginTask.SmartCredentials credentials) throws SmartDriveException {

        // The roaming check runs before any config or network work, so it fails first even when
        // the config is blank.
        if (!HttpHelper.checkRoamingState()) { throw new SmartDriveException(
                        ErrorType.ROAMING_NOT_ALLOWED); }

        // This is a JVM-wide system property, so keep-alive is switched off for every later
        // HttpURLConnection in the process, not only for these requests.
        System.setProperty("http.keepAlive", "false");

        String uasLoginUrlString = loginServiceConfig.getLoginServiceUrl();
        String uasServiceId = loginServiceConfig.getServiceId();
        String username = credentials.getUsername();
        String password = credentials.getPassword();

        // If no login service URL is configured, we need to fetch the config over the air.
        if (uasLoginUrlString == null || uasLoginUrlString.trim().length() == 0) {
            // Both URL and service id are replaced by the fetched values; the loginServiceConfig
            // argument itself is left as it was.
            LoginServiceConfig uasConf = fetchLoginServiceConfig(username, password);
            uasLoginUrlString = uasConf.getLoginServiceUrl();
            uasServiceId = uasConf.getServiceId();
        }

        String encodedServiceId;
        String encodedUsername;
        String encodedPassword;

        try {
            // Form encoding escapes '&' and '=', so credentials cannot break the body apart; a
            // password "a&b" becomes "a%26b", and a space becomes '+'.
            encodedServiceId = URLEncoder.encode(uasServiceId, HTTP.UTF_8);
            encodedUsername = URLEncoder.encode(username, HTTP.UTF_8);
            encodedPassword = URLEncoder.encode(password, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException("UTF-8 not supported!", e1);
        }

        String loginBody = String.format("serviceID=%s&username=%s&password=%s", encodedServiceId, encodedUsername, encodedPassword);

        HttpURLConnection loginConnection = null;
        HttpURLConnection loginRedirectConnection = null;
        HttpURLConnection loginSecondRedirectConnection = null;

        try {
            URL uasLoginUrl = new URL(uasLoginUrlString);
            loginConnection = (HttpURLConnection)uasLoginUrl.openConnection();
            AbstractHttpEntity entity = new StringEntity(loginBody);
            entity.setContentType("application/x-www-form-urlencoded");

            // prepare the login connection
            HttpURLConnectionUtil.setPostConnectionProperties(loginConnection, TIMEOUT_LOGIN, entity);
            // HttpURLConnectionUtil must set all request properties before this call, because
            // HttpURLConnection refuses them once connected with an IllegalStateException.
            loginConnection.connect();

            // write post body
            OutputStream out = new BufferedOutputStream(loginConnection.getOutputStream());
            if (out != null) {
                try {
                    entity.writeTo(out);
                } finally {
                    // Closing the stream completes the request body; getResponseCode below then
                    // reads the server's reply.
                    out.flush();
                    out.close();
                }
            }

            // check if the login was successful
            if (loginConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {

                // this is the first redirect from login
                String loginRedirectLocation = loginConnection.getHeaderField(HTTP_HEADER_LOCATION);

                // A 302 whose Location is blank or carries a failure marker means the credentials
                // were refused.
                if (!loginRedirectLocationValid(loginRedirectLocation)) {
                    loginConnection.disconnect();
                    throw new SmartDriveException(ErrorType.BAD_CREDENTIALS);
                }

                // do second request in order to get the JSESSION cookie and the second location
                // we got from the first redirect.
                URL loginRedirectUrl = new URL(loginRedirectLocation);
                // Second request, a GET to the first Location, whose 302 must carry both the
                // session cookie and the next Location.
                loginRedirectConnection = (HttpURLConnection)loginRedirectUrl.openConnection();
                HttpURLConnectionUtil.setGetConnectionProperties(loginRedirectConnection, TIMEOUT_LOGIN);
                loginRedirectConnection.connect();

                if (loginRedirectConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {

                    // extract the cookie value
                    String cookieValue = loginRedirectConnection.getHeaderField("Set-Cookie");
                    // The session id is the value after the first '=' of the Set-Cookie header, up
                    // to the ';' before any cookie attributes. A missing Set-Cookie header throws
                    // a NullPointerException here, which the catch clauses below do not map.
                    String sessionId = cookieValue.substring(cookieValue.indexOf("=") + 1).split(";")[0];

                    // get the next redirect url
                    String loginSecondRedirectLocation = loginRedirectConnection
                                    .getHeaderField(HTTP_HEADER_LOCATION);

                    // do third request in order to get the username and QX client url
                    URL loginSecondRedirectUrl = new URL(loginSecondRedirectLocation);
                    loginSecondRedirectConnection = (HttpURLConnection)loginSecondRedirectUrl
                                    .openConnection();
                    HttpURLConnectionUtil.setGetConnectionProperties(loginSecondRedirectConnection,
                                    TIMEOUT_LOGIN);
                    // With a Set-Cookie of JSESSIONID=abc; Path=/, this request sends Cookie
                    // JSESSIONID=abc and an Authentication header of abc.
                    loginSecondRedirectConnection.setRequestProperty("Cookie",
                                    "JSESSIONID=" + sessionId);
                    loginSecondRedirectConnection.setRequestProperty("Authentication",
                                    sessionId);
                    loginSecondRedirectConnection.connect();

                    if (loginSecondRedirectConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {

                        String usernameRedirectLocation = loginSecondRedirectConnection
                                        .getHeaderField(HTTP_HEADER_LOCATION);

                        // Unlike at the first step, a malformed Location here is reported as
                        // HTTP_SERVER_ERROR rather than BAD_CREDENTIALS.
                        if (!usernameRedirectLocationValid(usernameRedirectLocation)) {
                            loginSecondRedirectConnection.disconnect();
                            throw new SmartDriveException(ErrorType.HTTP_SERVER_ERROR);
                        }

                        // we made it completely through the server queries
                        return createSessionStateFromSessionIdAndRedirectLocation(sessionId, usernameRedirectLocation);

                    }
                }
            }
            // Reached whenever any of the three responses is not a 302.
            Log.e(LOGTAG, "Login failed!!!");
            throw new SmartDriveException(ErrorType.BAD_CREDENTIALS);
        } catch (IllegalStateException ise) {
            // Covers an IllegalStateException from the connection, such as a property set after
            // connect; it is logged with the URL and service id and reported like an I/O failure.
            Log.e(LOGTAG, "Login URL invalid?" + uasLoginUrlString + " - SERVICE_ID: "
                            + uasServiceId);
            throw new SmartDriveException(ErrorType.HTTP_CONNECTION_ERROR, ise);
        } catch (IOException ioe) {
            // A malformed URL from the config or from a Location header raises
            // MalformedURLException, an IOException, so it also lands here as
            // HTTP_CONNECTION_ERROR.
            throw new SmartDriveException(ErrorType.HTTP_CONNECTION_ERROR, ioe);
        } finally {
            // Runs on every exit, including the successful return, which is safe because the
            // SessionState is built only from header strings already read.
            if (loginConnection != null) {
                loginConnection.disconnect();
            }
            if (loginRedirectConnection != null) {
                loginRedirectConnection.disconnect();
            }
            if (loginSecondRedirectConnection != null) {
                loginSecondRedirectConnection.disconnect();
            }
        }
    }

    /**
     * The userId is everything after the first "username=", so any parameters that follow remain
     * part of it. For a Location such as a.b.tld/qxclient?username=u1, userId is "u1", storageUrl
     * is "a.b.tld/", and storageDomain is "tld". The domain is the text after the last dot, minus
     * the final character before qxclient.
     */
    private static SessionState
                    createSessionStateFromSessionIdAndRedirectLocation(String sessionId,
                                    String redirectLocation) throws SmartDriveException {
        String userId = redirectLocation.substring(redirectLocation.indexOf("username=")
                        + "username=".length());

        if (userId == null || "".equals(userId) || userId.endsWith("parnerdata=null")) { throw new SmartDriveException(
                        ErrorType.BAD_CREDENTIALS); }

        String storageUrl = redirectLocation.substring(0, redirectLocation.indexOf("qxclient"));

        // derive the storage domain from the last part of the storage host
        String storageDomain = storageUrl.substring(storageUrl.lastIndexOf(".") + 1,
                        storageUrl.length() - 1);
        // Saved as a side effect before the SessionState is returned, under the key
        // "storageDomain".
        PreferenceUtils.saveString("storageDomain", storageDomain);

        return new SessionState(userId, sessionId, storageUrl);
    }

    /**
     * Each 301 recurses with its Location and the count plus one, and a 301 at count 3 throws. So
     * at most three redirects are followed: requests with counts 0, 1, 2 and 3, where a fourth 301
     * fails with HTTP_BAD_GATEWAY.
     */
    private static LoginServiceConfig fetchLoginServiceConfig(String username, String password, String mobileConfigurationUrlString, int numberOfRedirects) throws SmartDriveException {
        AbstractHttpEntity entity;
        String encodedUsername;
        String encodedPassword;

        try {
            encodedUsername = URLEncoder.encode(username, HTTP.UTF_8);
            encodedPassword = URLEncoder.encode(password, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e1) {
            // Should not ever happen, since UTF-8 is supported according to JavaDoc for URLEncoder.
            throw new RuntimeException("UTF-8 not supported!", e1);
        }

        String body = String.format("username=%s&password=%s", encodedUsername, encodedPassword);

        HttpURLConnection loginConnection = null;
        LoginServiceConfig result = null;
        try {
            entity = new StringEntity(body);
            entity.setContentType("application/x-www-form-urlencoded");
            URL mobileConfigurationUrl = new URL(mobileConfigurationUrlString);
            loginConnection = (HttpURLConnection) mobileConfigurationUrl.openConnection();
            HttpURLConnectionUtil.setPostConnectionProperties(loginConnection, TIMEOUT_LOGIN, entity);

            // explicitly ask for JSON first
            loginConnection.setRequestProperty("Accept", "application/json, application/xml");

            // prepare the login connection
            loginConnection.connect();

            // write POST body to server
            OutputStream out = new BufferedOutputStream(loginConnection.getOutputStream());
            if (out != null) {
                try {
                    entity.writeTo(out);
                } finally {
                    out.flush();
                    out.close();
                }
            }

            switch (loginConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
					// Server responded, response should be available
					String jsonString = JsonAccessStrategy.convertStreamToString(loginConnection);
					// only continue, if we can digest the JSON string
					JSONObject json = new JSONObject(jsonString);
					// optString returns an empty string for a missing key, so a reply without
					// "uas-url" yields a blank URL instead of an exception.
					result = new LoginServiceConfig(json.optString("uas-url"), json.optString("serviceId"));
					break;

                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    throw new SmartDriveException(
                            ErrorType.HTTP_BAD_GATEWAY);

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new SmartDriveException(
                                    ErrorType.HTTP_SERVER_ERROR);

                case HttpURLConnection.HTTP_NOT_FOUND:
                // Both statuses fall back to the suffix-based default without raising an error.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // Fall back to the default config
                    result = getDefaultLoginServiceConfig(username);
                    break;

                case HttpURLConnection.HTTP_MOVED_PERM: {
                    String redirectLocation = loginConnection.getHeaderField(HTTP_HEADER_LOCATION);
                    // Limit number of redirects to 3
                    if (numberOfRedirects >= 3) {
                        Log.e(LOGTAG, "Maximum number of redirects reached. Giving up.");
                        throw new SmartDriveException(ErrorType.HTTP_BAD_GATEWAY);
                    }
                    result = fetchLoginServiceConfig(username, password, redirectLocation, numberOfRedirects + 1);
                    break;
                }

                default:
                {
                    // Some other reply
                    throw new SmartDriveException(
                            ErrorType.HTTP_CONNECTION_ERROR);
                }
            }
        } catch (SmartDriveException smarte) {
            // A SmartDriveException from the switch or from a nested call passes through unchanged
            // instead of being wrapped again.
            throw smarte;
        }
        catch (IOException e) {
            Log.e("LoginUtil", "Error fetching UAS configuration!", e);
            throw new SmartDriveException(
                            ErrorType.HTTP_CONNECTION_ERROR, e);
        }
        catch(JSONException je)
        {
            // A 200 whose body is not valid JSON is reported as a connection error.
            Log.e("LoginUtil", "Unable to parse JSON response. Server possibly responded with html error page", je);
            throw new SmartDriveException(ErrorType.HTTP_CONNECTION_ERROR,je);
        }
        finally
        {
            // Each recursion level disconnects its own connection, after any nested call has
            // returned.
            if (loginConnection != null) {
                loginConnection.disconnect();
            }
        }
        return result;
    }

    @SuppressWarnings("serial")
    public static class SessionState {

        public SessionState(String username, String sessionId, String serviceUrl) {
            this.username = username;
            this.sessionId = sessionId;
            this.serviceUrl = serviceUrl;
        }

        public final String username;
        public final String sessionId;
        public final String serviceUrl;

        /**
         * For sessionId "abc" this returns "JSESSIONID=abc".
         */
        public String getCookieHeader() {
            return "JSESSIONID=" + sessionId;
        }

        public String getAuthenticationHeader() {
            return sessionId;
        }
    }

}
