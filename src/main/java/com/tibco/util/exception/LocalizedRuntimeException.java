/*
 * An unchecked exception that keeps a bundle name, locale, message id and arguments, and builds
 * its message on each call through LocalizedException's lookup, so a missing bundle or key yields
 * the id (plus the arguments) rather than an error.
 */
package com.tibco.util.exception;

import java.util.Locale;

/**
 * The unchecked form of LocalizedException: a message looked up by id in a resource bundle.
 */
public class LocalizedRuntimeException extends RuntimeException {

    protected String mBundleName;
    protected Locale mLocale;
    protected String mMsgID;
    protected Object[] mArgs;

    public LocalizedRuntimeException(String bundleName, Locale locale, String msgId, Object[] args, Throwable cause) {
        super(msgId, cause);
        mBundleName = bundleName;
        mLocale = locale;
        mMsgID = msgId;
        mArgs = args;
    }

    public String getMessage(Locale locale) {
        if (mMsgID == null) return super.getMessage();
        return LocalizedException.getAdapterSDKFormattedMessage(mBundleName, locale, mMsgID, mArgs);
    }

    public String getMessage() {
        // Uses the locale given at construction; a null one means the default locale at lookup
        // time.
        return mMsgID == null ? super.getMessage() : getMessage(mLocale);
    }

}
