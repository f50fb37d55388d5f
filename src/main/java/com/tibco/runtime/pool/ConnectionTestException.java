package com.tibco.runtime.pool;

import com.tibco.util.exception.LocalizedException;

import java.util.Locale;

public class ConnectionTestException extends LocalizedException {
	/**
	 * Create a new instance with the given message ID and message arguments.
	 * 
	 * @param messageId ID of the message in the PoolErrors bundle.
	 * @param messageArgs arguments for the message.
	 */
	public ConnectionTestException(String messageId, Object[] messageArgs) {
		// Takes any id and arguments for the PoolErrors bundle, such as the CONNTEST_ warning ids.
		super("PoolErrors", Locale.getDefault(), messageId, messageArgs);
	}

	/**
	 * @see com.tibco.util.exception.LocalizedException#getMessage(Locale)
	 */
	public String getMessage(Locale locale) {
		
		// Uses PoolErrors formatting when a message id is set, otherwise the superclass message.
		if (mMsgID != null) {
			return LocalizedException.getAdapterSDKFormattedMessage(
			    "PoolErrors", locale, mMsgID, mArgs);
		} else {
			return super.getMessage(locale);
		}
	}
}
