package com.tibco.util.exception;

import com.tibco.runtime.pool.impl.ObjectPoolImpl;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A checked exception whose message is looked up by id in a resource bundle and formatted with
 * its arguments.
 */
public class LocalizedException extends Exception {

    protected String mBundleName;
    protected Locale mLocale;
    protected String mMsgID;
    protected Object[] mArgs;

    public LocalizedException(String bundleName, Locale locale, String msgId, Object[] args) {
        this(bundleName, locale, msgId, args, null);
    }

    public LocalizedException(String bundleName, Locale locale, String msgId, Object[] args, Throwable cause) {
        super(msgId, cause);
        mBundleName = bundleName;
        mLocale = locale;
        mMsgID = msgId;
        mArgs = args;
    }

    public String getMessage(Locale locale) {
        if (mMsgID == null) return super.getMessage();
        return getAdapterSDKFormattedMessage(mBundleName, locale, mMsgID, mArgs);
    }

    public String getMessage() {
        return mMsgID == null ? super.getMessage() : getMessage(mLocale);
    }

    /**
     * The message of msgId in the named bundle, formatted with args when there are any; the id
     * itself (and the args) when the bundle or the key is missing.
     */
    public static String getAdapterSDKFormattedMessage(String bundleName, Locale locale, String msgId, Object[] args) {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        String text;
        try {
            text = ResourceBundle.getBundle(bundleName, loc).getString(msgId);
        } catch (MissingResourceException | NullPointerException e) {
            return args == null ? msgId : msgId + Arrays.toString(args);
        }
        return args == null ? text : new MessageFormat(text, loc).format(args);
    }

    public static String getExceptionStackTrace(Throwable t) {
        return t == null ? "" : ObjectPoolImpl.getExceptionStackTrace(t);
    }
}
