/*
 * Configures HttpURLConnection objects for GET and POST requests and reads their status code. Both
 * setup methods end in setCommonConnectionProperties. They must be called before the connection
 * opens, because the request method and headers cannot change after connecting.
 */
package de.sydevia.smartdrive.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.entity.AbstractHttpEntity;

public class HttpURLConnectionUtil {

	public static void setPostConnectionProperties(HttpURLConnection con, int timeout, AbstractHttpEntity httpEntity) throws ProtocolException {
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", httpEntity.getContentType().getValue());

		// A zero or negative length (unknown or empty body) switches to chunked streaming with the
		// default chunk size; otherwise a fixed Content-Length header is sent.
		if (httpEntity.getContentLength()<=0){
			con.setChunkedStreamingMode(0);
		} else {
		    con.setRequestProperty("Content-Length", Long.toString(httpEntity.getContentLength()));
		}
		setCommonConnectionProperties(con, timeout);
	}
	
	public static void setGetConnectionProperties(HttpURLConnection con, int timeout) {
		setCommonConnectionProperties(con, timeout);
	}
	
	public static void setCommonConnectionProperties(HttpURLConnection con, int timeout){
		// This sets a JVM-wide system property, so it affects every later connection in the
		// process, not just con.
		System.setProperty("http.keepAlive", "false");
		con.setReadTimeout(timeout);
		con.setConnectTimeout(timeout);
		con.setRequestProperty("User-Agent", SmartDriveUtils.getUserAgentString());
	    // Redirects are not followed, so a 3xx status reaches the caller.
	    con.setInstanceFollowRedirects(false);
	}

	public static int getResponseCode(HttpURLConnection connection) throws IOException {
		int responseCode;
		try{
			 responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // HttpURLConnection throws "No authentication challenges found"
            // on a 401 response without authentication challenge
            if (e.getMessage().contains("No authentication challenges found")) {
                responseCode = 401;
            } else {
                // exception is not handled, re-throw it
                throw e;
            }
        }
		
		return responseCode;
	}

}
