package com.tibco.runtime.pool;

import com.tibco.util.exception.LocalizedException;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Locale;

/**
 * All classes of the pool runtime, typically throw instances of this class or one of it's
 * subclasses, to indicate a failure to initialize or allocate connections or obtain
 * objects from user supplied pools/factories.
 */
public class AllocationException extends LocalizedRuntimeException {
	
	/**
	 * Create a new instance of AllocationException for the given object pool and
	 * exception that caused this exception.
	 */
	public AllocationException(ObjectPool pool, Exception e) {
		// The public constructors all use the CONNECTION message id. The protected ones let
		// subclasses supply their own id.
		this(pool, e, PoolErrors.CONNECTION);
	}
	
	protected AllocationException(ObjectPool pool, Exception e, String messageId) {
		// Message arguments are the source's toString and the cause's stack trace, and the cause
		// is chained too. A null pool throws NullPointerException here.
		super("PoolErrors", Locale.getDefault(), messageId, new String[] {pool.toString(), LocalizedException.getExceptionStackTrace(e)}, e);
	}
	
	/**
	 * Create a new instance of AllocationException for the given connection-pool and
	 * exception that caused this exception.
	 */
	public AllocationException(ConnectionPool pool, Exception e) {
		this(pool, e, PoolErrors.CONNECTION);
	}
	
	protected AllocationException(ConnectionPool pool, Exception e, String messageId) {
		super("PoolErrors", Locale.getDefault(), messageId, new String[] {pool.toString(), LocalizedException.getExceptionStackTrace(e)}, e);
	}
	
	/**
	 * Create a new instance of AllocationException for the given connection-factory and
	 * exception that caused this exception.
	 */
	public AllocationException(ConnectionFactory factory, Exception e) {
		this(factory, e, PoolErrors.CONNECTION);
	}
	
	protected AllocationException(ConnectionFactory factory, Exception e, String messageId) {
		super("PoolErrors", Locale.getDefault(), messageId, new String[] {factory.toString(), LocalizedException.getExceptionStackTrace(e)}, e);
	}
	
	/**
	 * Create a new instance of AllocationException for the given connection and
	 * exception that caused this exception.
	 */
	public AllocationException(Connection connection, Exception e) {
		this(connection, e, PoolErrors.CONNECTION);
	}
	
	protected AllocationException(Connection connection, Exception e, String messageId) {
		super("PoolErrors", Locale.getDefault(), messageId, new String[] {connection.toString(), LocalizedException.getExceptionStackTrace(e)}, e);
	}
	
	/**
	 * Overridden to make this a LocalizedRuntimeException class that can be internationalized
	 * so PoolRuntime objects can throw internationalized AllocationExceptions.
	 * 
	 * @see com.tibco.util.exception.LocalizedException#getMessage(java.util.Locale)
	 */
	public String getMessage(Locale locale) {
		
		// Formats from the PoolErrors bundle in the requested locale. With no message id it falls
		// back to the superclass text.
		if (mMsgID != null) {
			return LocalizedException.getAdapterSDKFormattedMessage(
			    "PoolErrors", locale, mMsgID, mArgs);
		} else {
			return super.getMessage(locale);
		}
	}
}
