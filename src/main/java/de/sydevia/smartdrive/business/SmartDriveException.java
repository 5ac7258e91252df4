/*
 * Checked exception that carries an ErrorType naming the failure, plus an optional long value and
 * an optional cause. No message is passed to the superclass. Callers branch on getType rather than
 * on the message text.
 */
package de.sydevia.smartdrive.business;

public class SmartDriveException extends Exception {
	
	private static final long serialVersionUID = 1552748643074927389L;
	private ErrorType mType;
	/**
	 * Stays 0 unless set through the two-argument constructor or setExtraLong.
	 */
	private long mExtraLong; 
	
	public enum ErrorType {
		BAD_CREDENTIALS, 
		HTTP_CONNECTION_ERROR, 
		DATA_INCONSISTENT, 
		JSON_EXCEPTION,
		COMMAND_FAILED_EXCEPTION,
		HTTP_FORBIDDEN,
		HTTP_NOT_ALLOWED,
		HTTP_CONFLICT,
		HTTP_INSUFFICIENTSTORAGE,
		HTTP_BAD_GATEWAY,
		HTTP_BAD_REQUEST,
		SECURITY,
		HTTP_NOT_FOUND,
		HTTP_SERVER_ERROR,
		HTTP_REQUEST_URI_TOO_LONG,
		ROAMING_NOT_ALLOWED,
		DATA_RELOAD,
		NO_FREE_SPACE,
		USER_CANCEL
	};
	
	public SmartDriveException(ErrorType type) {
		this.mType = type;
	}
	
	public SmartDriveException(ErrorType type, long extraLong) {
		this.mType = type;
		this.mExtraLong = extraLong;
	}
	
	/**
	 * Throwable derives the message from the cause's toString when built this way.
	 */
	public SmartDriveException(ErrorType type, Throwable cause) {
		super(cause);
		this.mType = type;
	}
	
	public ErrorType getType() {
		return mType;
	}

	public void setType(ErrorType type) {
		this.mType = type;
	}

	public long getExtraLong() {
		return mExtraLong;
	}

	public void setExtraLong(long extra) {
		this.mExtraLong = extra;
	}
}
