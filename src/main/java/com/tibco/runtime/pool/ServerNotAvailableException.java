package com.tibco.runtime.pool;

import com.tibco.util.exception.LocalizedException;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Locale;

/**
 * This class is used to convey cause of failures that occurred because the backend
 * server was down, or otherwise not available. By definition, it is also an internationalized
 * exception.
 */
public class ServerNotAvailableException extends LocalizedRuntimeException {
	/**
	 * Every constructor uses the SERVER_NOT_AVAILABLE id and chains the given throwable as the
	 * cause.
	 */
	public ServerNotAvailableException(Connection connection, Throwable exception) {
		super("PoolErrors", Locale.getDefault(), PoolErrors.SERVER_NOT_AVAILABLE,
			new String[] {connection.toString(), LocalizedException.getExceptionStackTrace(exception)}, exception);
	}

	public ServerNotAvailableException(ConnectionFactory factory, Throwable exception) {
		super("PoolErrors", Locale.getDefault(), PoolErrors.SERVER_NOT_AVAILABLE,
				new String[] {factory.toString(), LocalizedException.getExceptionStackTrace(exception)}, exception);
	}

	public ServerNotAvailableException(ConnectionPool pool, Throwable exception) {
		// Names the pool's connection factory rather than the pool, so getConnectionFactory must
		// not return null.
		super("PoolErrors", Locale.getDefault(), PoolErrors.SERVER_NOT_AVAILABLE,
				new String[] {pool.getConnectionFactory().toString(), LocalizedException.getExceptionStackTrace(exception)}, exception);
	}

	/**
	 * The given message takes the place of a source description as the first argument.
	 */
	public ServerNotAvailableException(String message, Throwable exception) {
		super("PoolErrors", Locale.getDefault(), PoolErrors.SERVER_NOT_AVAILABLE,
				new String[] {message, LocalizedException.getExceptionStackTrace(exception)}, exception);
	}

	/**
	 * Overridden to make this a LocalizedRuntimeException class that can be internationalized
	 * so PoolRuntime objects can throw internationalized ServerNotAvailableExceptions.
	 * 
	 * @see com.tibco.util.exception.LocalizedException#getMessage(java.util.Locale)
	 */
	public String getMessage(Locale locale) {
		
		if (mMsgID != null) {
			return LocalizedException.getAdapterSDKFormattedMessage(
			    "PoolErrors", locale, mMsgID, mArgs);
		} else {
			return super.getMessage(locale);
		}
	}
}
