/*
 * Holds the common settings of a repository instance connection (name, description, server,
 * instance, user, encrypted password, timeout, security flag and an external properties file URL)
 * and moves them to and from an XML node tree. Subclasses supply getType(), whose name becomes the
 * root element that toXiNode fills with one child per written field; fromXiNode reads the same
 * children back by name. The password is held only in encrypted form: setPassword encrypts it on
 * the way in and getPassword decrypts it on the way out, so diff compares plaintext. isConfigured
 * and diff give subclasses a base check that they extend.
 */
package com.tibco.dd.repo;

import com.tibco.administrator.command.symmetric.UserConfiguredKeyThreadLocal;
import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.dyn.LegacySupport;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * This is the abstract base class for the {@link RepoInstanceConfiguration}
 * instances.
 * 
 */
public abstract class AbstractRepoInstanceConfiguration implements XMLSerializable, RepoInstanceConfiguration, Cloneable
{

    /**
     * Child element names used by both toXiNode and fromXiNode; fromXiNode matches children by
     * these names, so changing a local part stops it from reading nodes written under the old
     * name.
     */
    static final ExpandedName ELEMENT_NAME = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "configName");

    static final ExpandedName ELEMENT_DESCRIPTION = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "configDescription");

    static final ExpandedName ELEMENT_SERVER_NAME = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "serverName");

    static final ExpandedName ELEMENT_INSTANCE_NAME = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "instanceName");

    static final ExpandedName ELEMENT_USER_NAME = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "userName");

    static final ExpandedName ELEMENT_PASSWORD = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "password");

    static final ExpandedName ELEMENT_TIMEOUT = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "timeout");

    static final ExpandedName ELEMENT_IS_SECURITY_ON = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "isSecurityOn");
    
    static final ExpandedName ELEMENT_URL_FILE = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "urlFile");
    
    /** logical name unique for the project */
    protected String mName;

    /** human readable description of the repo instance, can be null */
    protected String mDescription = null;;

    /**
     * Gets the configuration name
     * 
     * @return this instance configuration name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Sets the name
     * 
     * @param name
     *            the name to set.
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Gets the description
     * 
     * @return this instance configuration description.
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Sets a description
     * 
     * @param description
     */
    public void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * With security on, user and password are also required; with it off, only name, server and
     * instance must be non-null. Empty strings count as set here.
     */
    public boolean isConfigured()
    {

        if (mIsSecurityOn)
        {
            return mName != null && mServerName != null && mUserName != null && mPassword != null
                    && mInstanceName != null;
        }
        else
        {
            return mName != null && mServerName != null && mInstanceName != null;
        }
    }

    /** name of the repo server */
    protected String mServerName = null;

    /**
     * Gets the server name
     * 
     * @return this instance configuration server name.
     */
    public String getServerName()
    {
        return mServerName;
    }

    /**
     * Sets the server name
     * 
     * @param serverName
     *            the server name to set.
     */
    public void setServerName(String serverName)
    {
        // The server name is stored in sanitized form, so the getter may return something other
        // than what was passed.
        this.mServerName = sanitize(serverName);
    }

    /** name of the repo instance */
    protected String mInstanceName = null;

    /**
     * Gets the instance name
     * 
     * @return this instance configuration instance name.
     */
    public String getInstanceName()
    {
        return mInstanceName;
    }

    /**
     * Sets the instance name
     * 
     * @param instanceName
     *            the instance name to set.
     */
    public void setInstanceName(String instanceName)
    {
        this.mInstanceName = sanitize(instanceName);
    }
    
    /**
     * Sanitize instance and server names for repo support
     * @param base instance or server name
     * @return sanitized name
     */
    private String sanitize(final String base) {
    	// Keeps letters, digits, '-' and '_', turns each '.' into '_' and drops every other
    	// character. base must be non-null because its length is read. For example, "repo.srv 01!"
    	// becomes "repo_srv01".
    	StringBuffer buf = new StringBuffer();
    	for (int i=0; i<base.length(); i++) {
    		final char c = base.charAt(i);
    		if ('.' == c) {
    			buf.append('_');
    		} else if (Character.isLetterOrDigit(c) || '-' == c || '_' == c) {
    			buf.append(c);
    		}
    	}
    	String s = buf.toString();
    	// A result longer than 64 characters keeps only its last 64, so a 70-character result
    	// loses its first 6.
    	if (s.length() > 64) {
    		s = s.substring(s.length()-64);
    	}
    	return s;
    }

    /** name of the user for this repo instance - can be null */
    protected String mUserName = null;

    /**
     * Gets the user name
     * 
     * @return this instance configuration user name.
     */
    public String getUserName()
    {
        return mUserName;
    }

    /**
     * Sets the user name
     * 
     * @param userName
     *            the userName to set.
     */
    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    /**
     * Appends children in a fixed order. Name, description, server, instance, user, password and
     * URL file are written only when non-null. Timeout and the security flag are always written,
     * as decimal text and "true"/"false".
     */
    public XiNode toXiNode(XiFactory xiFactory)
    {

        XiNode node = xiFactory.createElement(getType());

        if (mName != null)
        {
            XiNode nameNode = xiFactory.createElement(ELEMENT_NAME);
            nameNode.setStringValue(mName);
            node.appendChild(nameNode);
        }

        if (mDescription != null)
        {
            XiNode descNode = xiFactory.createElement(ELEMENT_DESCRIPTION);
            descNode.setStringValue(mDescription);
            node.appendChild(descNode);
        }

        if (mServerName != null)
        {
            XiNode serverNameNode = xiFactory.createElement(ELEMENT_SERVER_NAME);
            serverNameNode.setStringValue(mServerName);
            node.appendChild(serverNameNode);
        }

        if (mInstanceName != null)
        {
            XiNode instanceNameNode = xiFactory.createElement(ELEMENT_INSTANCE_NAME);
            instanceNameNode.setStringValue(mInstanceName);
            node.appendChild(instanceNameNode);
        }

        if (mUserName != null)
        {
            XiNode userNameNode = xiFactory.createElement(ELEMENT_USER_NAME);
            userNameNode.setStringValue(mUserName);
            node.appendChild(userNameNode);
        }

        if (mPassword != null)
        {
            XiNode passwordNode = xiFactory.createElement(ELEMENT_PASSWORD);
            // The value written is the encrypted form held in mPassword, as produced by
            // setPassword or read by fromXiNode.
            passwordNode.setStringValue(mPassword);
            node.appendChild(passwordNode);
        }

        XiNode timeoutNode = xiFactory.createElement(ELEMENT_TIMEOUT);
        timeoutNode.setStringValue("" + mTimeout);
        node.appendChild(timeoutNode);

        XiNode isSecurityOnNode = xiFactory.createElement(ELEMENT_IS_SECURITY_ON);
        isSecurityOnNode.setStringValue("" + mIsSecurityOn);
        node.appendChild(isSecurityOnNode);
        
        if (mUrlFile != null) 
        {
        	XiNode urlNode = xiFactory.createElement(ELEMENT_URL_FILE);
            urlNode.setStringValue(mUrlFile);
            node.appendChild(urlNode);        	
        }

        return node;
    }

    //
    // Encryption and decryption methods
    //
    private static final String SECURITY_VENDOR = "SECURITY_VENDOR";
    
    static
    {
    	// check the system props for SECURITY_VENDOR var
    	String vendor = System.getProperty(SECURITY_VENDOR);
    	if ((vendor == null) || 
    		(vendor.length() == 0))
    	{
    		// otherwise, J2SE impl
    		vendor = "j2se";
    	}
    }
    
    /**
     * Returns the decrypted password. It returns null when none is set, or when decryption throws
     * AXSecurityException, whose stack trace is printed. Each call decrypts the stored text again.
     */
    public char[] getPassword()
    {
        try {
            if (null == mPassword)
                return null;
            
			// passwords starting with "#!!" need the application context for decryption
			boolean isCommonProfileOn = mPassword.startsWith("#!!");
			// For a "#!!" value, the key store and application context are set up before
			// decrypting and the context is ended afterwards. Any other value is decrypted
			// directly.
			if (isCommonProfileOn) {
				UserConfiguredKeyThreadLocal.initKeyStore();
				UserConfiguredKeyThreadLocal.initApplicationContext(null);
				LegacySupport.startApplicationContext(null);
			}
			char[] decrypt = ObfuscationEngine.decrypt(mPassword);
			if (isCommonProfileOn) {
				LegacySupport.endApplicationContext(null);
			}
			return decrypt;
		} catch ( AXSecurityException e ) {
			e.printStackTrace();
		}
		
		return null;
    }

    /**
     * Returns the stored form unchanged, as set by setPassword or read from XML.
     */
    public String getEncryptedPassword()
    {
    	return mPassword;
    }
    
    /**
     * Encrypts the characters and stores the result with a "#!" prefix, adding the prefix only
     * when the encrypted text lacks it. If encryption throws AXSecurityException, the previous
     * value stays in place.
     */
    public void setPassword(char [] password)
    {
        try {
			String encrypt = ObfuscationEngine.encrypt(password);
			if (!encrypt.startsWith("#!")) {
				encrypt = "#!" + encrypt;
			}
            mPassword = encrypt;
		} catch ( AXSecurityException e ) {
		}
    }

    /** The password for the user associated with this repo instance */
    protected String mPassword = null;

    /** The timeout value for repo instances */
    protected int mTimeout = 10 * 60;

    /**
     * Gets the timeout
     * 
     * @return the timeout value.
     */
    public int getTimeout()
    {
        return mTimeout;
    }

    /**
     * Sets the timeout
     * 
     * @param timeout
     *            the timeout value to set.
     */
    public void setTimeout(int timeout)
    {
        // Any int is accepted, including zero or negative values; the field starts at 10 * 60 =
        // 600.
        mTimeout = timeout;
    }

    /** security flag */
    protected boolean mIsSecurityOn = true;

    /**
     * 
     * @return true, if security flag on, false otherwise.
     */
    public boolean getSecurityOn()
    {
        return mIsSecurityOn;
    }

    /**
     * Sets the security flag.
     * 
     * @param inSecurityOn
     *            the security flag value to set.
     */
    public void setIsSecurityOn(boolean inSecurityOn)
    {
        // Changes which fields isConfigured requires; the flag starts as true.
        mIsSecurityOn = inSecurityOn;
    }

    /**
     * Walks the direct children once and assigns each field whose element name matches. Unknown
     * children are ignored, and a repeated element leaves its last value. Values are stored as
     * read, without the sanitizing that setServerName and setInstanceName apply, and the password
     * stays in its encrypted form.
     */
    public void fromXiNode(XiNode xiNode) throws XmlAtomicValueCastException
    {
        for (Iterator i = xiNode.getChildren(); i.hasNext();)
        {
            XiNode element = (XiNode) i.next();

            if (element.getName() != null && element.getName().equals(ELEMENT_NAME))
            {
                mName = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_DESCRIPTION))
            {
                mDescription = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_SERVER_NAME))
            {
                mServerName = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_INSTANCE_NAME))
            {
                mInstanceName = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_USER_NAME))
            {
                mUserName = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_PASSWORD))
            {
                mPassword = (element.getStringValue());
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_TIMEOUT))
            {
                // Non-numeric text throws NumberFormatException out of this method; for example,
                // "600" gives 600.
                mTimeout = new Integer(element.getStringValue()).intValue();
            }

            if (element.getName() != null && element.getName().equals(ELEMENT_IS_SECURITY_ON))
            {
                // Yields true only for "true" in any letter case; any other text, such as "yes",
                // gives false.
                mIsSecurityOn = new Boolean(element.getStringValue()).booleanValue();
            }
            
            if (element.getName() != null && element.getName().equals(ELEMENT_URL_FILE))
            {
                mUrlFile = (element.getStringValue());
            }

        }

    }

    /**
     * Returns the configuration name, which may be null.
     */
    public String toString()
    {
        return getName();
    }

    /**
     * Null-safe inequality: two nulls are equal, one null differs from a non-null value, and
     * otherwise String.equals decides.
     */
    protected boolean diff(String one, String two)
    {
        if ((one == null) && (two == null))
        {
            return false;
        }
        else if ((one == null) && (two != null))
        {
            return true;
        }
        else if (one != null && two == null)
        {
            return true;
        }

        return !one.equals(two);
    }

    /**
     * Follows the same null rules as the String overload. Arrays of different length differ at
     * once; otherwise the contents are compared as strings.
     */
    protected boolean diff(char[] oneCArray, char[] twoCArray)
    {
        if ((oneCArray == null) && (twoCArray == null))
        {
            return false;
        }
        else if ((oneCArray == null) && (twoCArray != null))
        {
            return true;
        }
        else if (oneCArray != null && twoCArray == null)
        {
            return true;
        }

        if (oneCArray.length != twoCArray.length) 
        	return true;
        
        String one = new String(oneCArray);
        String two = new String (twoCArray);
        return !one.equals(two);
    }
    
    /**
     * Reports a difference in name, server, instance, user, decrypted password or timeout, checked
     * in that order and stopping at the first difference. Description, security flag and URL file
     * are not compared. The argument is cast to RepoInstanceConfiguration once the names match, so
     * another Configuration type throws ClassCastException at that point.
     */
    public boolean diff(Configuration in)
    {
        if (diff(getName(), in.getName()))
        {
            return true;
        }
        else if (diff(getServerName(), ((RepoInstanceConfiguration) in).getServerName()))
        {
            return true;
        }
        else if (diff(getInstanceName(), ((RepoInstanceConfiguration) in).getInstanceName()))
        {
            return true;
        }
        else if (diff(getUserName(), ((RepoInstanceConfiguration) in).getUserName()))
        {
            return true;
        }
        else if (diff(getPassword(), ((RepoInstanceConfiguration) in).getPassword()))
        {
            return true;
        }
        else if (getTimeout() != ((RepoInstanceConfiguration) in).getTimeout())
        {
            return true;
        }

        return false;
    }

    /**
     * Always false at this level.
     */
    public boolean isDisableConfigureAtDeployment()
    {
        return false;
    }

    /**
     * Makes a field-by-field copy through Object.clone, subclass fields included; string fields
     * are shared between the copies. Since the class implements Cloneable, the catch exists only
     * to satisfy the checked exception.
     */
    public Configuration cloneConfig()
    {
        try {
            return (Configuration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Repo properties file url */
    protected String mUrlFile = null;

    /**
     * Gets the repo properties file
     * 
     * @return the repo properties file's url
     */ 
	public String getExternalPropFile() {
		return mUrlFile;
	}
	
    /**
     * Sets the repo properties file url
     * 
     * @param urlfile
     */
	public void setExtenalPropFile(String urlfile) {
		// Stores the value as given, without validation.
		mUrlFile = urlfile;		
	}

}
