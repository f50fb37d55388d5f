package com.tibco.runtime.pool;

import com.tibco.util.exception.LocalizedException;

import java.util.Locale;

/**
 * This exception is used when connection pool runtime encounters 
 * a timeout condition while waiting for a connection to be available for
 * use.
 */
public class TimeoutException extends LocalizedException {
	/**
	 * The only argument is the pool's description. No cause is chained.
	 */
	public TimeoutException(ConnectionPool pool) {
		super("PoolErrors", Locale.getDefault(), PoolErrors.CONNECTION_TIMEOUT,
			new String[] {pool.toString()});
	}
	
	public TimeoutException(ObjectPool pool) {
		super("PoolErrors", Locale.getDefault(), PoolErrors.CONNECTION_TIMEOUT,
			new String[] {pool.toString()});
	}
	
	/**
	 * Return internationalized message for this exception if possible
	 * @see com.tibco.util.exception.LocalizedException#getMessage(java.util.Locale)
	 */
	public String getMessage(Locale locale) {
		// Formats from the PoolErrors bundle when an id is set.
		if (mMsgID != null) {
			return LocalizedException.getAdapterSDKFormattedMessage(
			    "PoolErrors", locale, mMsgID, mArgs);
		} else {
			return super.getMessage(locale);
		}
	}
}
