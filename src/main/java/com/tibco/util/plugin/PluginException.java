/*
 * Localized exception for plugin loading and component creation failures, identified by an integer
 * reason code and an optional named item such as a class name. Each reason code maps to a message
 * id, which the constructors pass to the inherited localizing base class along with a bundle name,
 * locale and arguments. getMessage(Locale) then formats that id against the stored bundle. The
 * cause is also kept in a local field, so setCause can replace what getCause returns.
 */
package com.tibco.util.plugin;

import com.tibco.util.exception.LocalizedException;

import java.util.Locale;

public class PluginException extends LocalizedException {


    /**
     * Reason codes become message ids through messageId, and each _ID constant holds that form, so
     * 1 gives PLUGIN-12001.
     */
    public final static int SINGLETON_CIRCULARITY = 1;
    public final static String SINGLETON_CIRCULARITY_ID = messageId(SINGLETON_CIRCULARITY);
    public final static int COMPONENT_NAME_ALREADY_REGISTERED = 4;
    public final static String COMPONENT_NAME_ALREADY_REGISTERED_ID = messageId(COMPONENT_NAME_ALREADY_REGISTERED);
    public final static int UNKNOWN_COMPONENT = 5;
    public final static String UNKNOWN_COMPONENT_ID = messageId(UNKNOWN_COMPONENT);
    public final static int INSTANTIATION_EXCEPTION = 6;
    public final static String INSTANTIATION_EXCEPTION_ID = messageId(INSTANTIATION_EXCEPTION);
    public final static int ILLEGAL_ACCCESS = 7;
    public final static String ILLEGAL_ACCCESS_ID = messageId(ILLEGAL_ACCCESS);
    public final static int FAILURE_OPENING_JAR = 8;
    public final static String FAILURE_OPENING_JAR_ID = messageId(FAILURE_OPENING_JAR);
    public final static int MISSING_PLUGIN_PROPERTIES = 9;
    public final static String MISSING_PLUGIN_PROPERTIES_ID = messageId(MISSING_PLUGIN_PROPERTIES);
    public final static int CLASS_NOT_FOUND = 10;
    public final static String CLASS_NOT_FOUND_ID = messageId(CLASS_NOT_FOUND);
    public final static int INTERFACE_OR_ABSTRACT_CLASS = 11;
    public final static String INTERFACE_OR_ABSTRACT_CLASS_ID = messageId(INTERFACE_OR_ABSTRACT_CLASS);
    public final static int MAIN_CLASS_ACCESS_DENIED = 12;
    public final static String MAIN_CLASS_ACCESS_DENIED_ID = messageId(MAIN_CLASS_ACCESS_DENIED);
    public final static int MAIN_CLASS_NOT_PLUGIN_INTERFACE = 13;
    public final static String MAIN_CLASS_NOT_PLUGIN_INTERFACE_ID = messageId(MAIN_CLASS_NOT_PLUGIN_INTERFACE);
    public final static int APPLICATION_REGISTRATION_ERROR = 14;
    public final static String APPLICATION_REGISTRATION_ERROR_ID = messageId(APPLICATION_REGISTRATION_ERROR);
    public final static int CLASS_NOT_COMPONENT_FACTORY_INTERFACE = 15;
    public final static String CLASS_NOT_COMPONENT_FACTORY_INTERFACE_ID = messageId(CLASS_NOT_COMPONENT_FACTORY_INTERFACE);
    public final static int FILE_NOT_LOADED_FROM_APP_ARCHIVE_CLASSLOADER = 16;
    public final static String FILE_NOT_LOADED_FROM_APP_ARCHIVE_CLASSLOADER_ID = messageId(FILE_NOT_LOADED_FROM_APP_ARCHIVE_CLASSLOADER);

    
    /**
     * This is used when no bundle name is supplied or a null one is passed.
     */
    public static final String DEF_BUNDLE_NAME = "PluginException";
    
    protected String m_bundleName = null;

    

    public PluginException(int reasonCode) {
        // Chains to the label constructor with no arguments, so the message uses the default
        // locale and bundle and has no cause.
        this(messageId(reasonCode),null);
        this.reasonCode = reasonCode;
        namedItem = null;
    }

    public PluginException(int reason, String item) {
        this(reason,item,null);
    }

    public PluginException(int reason, String item, Throwable cause) {        
        // The item becomes the single format argument, so the message text can name the class or
        // component involved.
        this(PluginException.DEF_BUNDLE_NAME,Locale.getDefault(),messageId(reason),new Object[]{ item },cause);
        reasonCode = reason;
        namedItem = item;
        this.cause = cause;
    }

    public PluginException(String formatOrLabel, Object[] args) {
        this(Locale.getDefault(),formatOrLabel,args);
    }

    public PluginException(Locale locale, String formatOrLabel, Object[] args) {
        this(PluginException.DEF_BUNDLE_NAME,locale,formatOrLabel,args,null);
    }

    public PluginException(String bundleName, Locale locale, String label, Object[] args, Throwable cause) {
        super(bundleName,locale,label,args,cause);

        // A null bundle name falls back to the default, so getMessage(Locale) has a bundle to
        // format against.
        if(bundleName != null) {
            m_bundleName = bundleName;
        } else {
            m_bundleName = PluginException.DEF_BUNDLE_NAME;
        }
    }
    
    @Override
    public String getMessage(Locale locale) {
        // Without a stored message id, this falls back to the plain unlocalized message.
        if (mMsgID == null) return getMessage();
        
        return getAdapterSDKFormattedMessage( m_bundleName, locale, mMsgID, mArgs );
    }

    private static String messageId(int key) {
        // Adds 12000 to the reason code, so ILLEGAL_ACCCESS (7) becomes PLUGIN-12007.
        return "PLUGIN-"+(12000+key);
    }


    /**
     * Set the cause of this exception
     * @param cause the Throwable cause
     */
    public void setCause(Throwable cause) {
        this.cause = cause;
    }
    /**
     * Get the cause (if any) of this exception
     */
    public Throwable getCause() {
        // Returns the local field rather than the inherited cause, so a value given to setCause is
        // what callers see.
        return this.cause;
    }
    public int getReasonCode() {
        return reasonCode;
    }
    public String getNamedItem() {
        return namedItem;
    }
        
    private int reasonCode;
    private String namedItem;
    private Throwable cause = null;

}
