package com.tibco.dd.repo;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.xml.data.primitive.ExpandedName;

/**
 * One way of reaching a repository, serialized as a child of a RepoInstance descriptor.
 * RepoInstance selects one of these by name and reads its URLs.
 */
public interface RepoInstanceConfiguration extends XMLSerializable, Configuration {

    /**
     * Uses the same namespace string as the RepoInstance descriptor elements.
     */
    public static final ExpandedName REPO_INSTANCE_CONFIGURATION_SUBGROUP = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE,"RepoInstanceConfiguration");

	/**
	 * Renaming changes which configuration RepoInstance matches by name. RepoInstance also renames
	 * configurations between http and https from server properties.
	 */
	public void setName(String name);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	public boolean isConfigured();

	/**
	 * RepoInstance calls this only when isConfigured is true and turns any Throwable into an empty
	 * string.
	 */
	public String getRepoURL();
	
	/**
	 * Return a url to display to the user that does not contain the password.
	 * @return
	 */
	public String getDisplayableRepoURL();
	
	public String getAdministratorComponentClassName();
	
	/**
	 * Return the server name, used to connect when server is a bwserver.
	 * May return null, or be empty or may contain a name.
	 * @return
	 */
	public String getServerName();

	
	/**
	 * Sets server name to be used when bwserver is used to connect.
	 * @param name
	 */
	public void setServerName(String name);
	
	/**
	 * Return the name that administrator will use to name this repo instance
	 * @return
	 */
	public String getInstanceName();
	
	/**
	 * Sets the instance name. This is used by administrator to refer to object
	 * @param name
	 */
	public void setInstanceName(String name);
	/**
	 * Gets user name used to authenticate w/ repo server for a remote connection.
	 * @return
	 */
	public String getUserName();
	
	/**
	 * Sets user name used to authenticate w/ repo server for a remote connection
	 * @param user
	 */
	public void setUserName(String user);
	
	/**
	 * Sets password used to authenticate w/ repo server for a remote connection.
	 * @param password
	 */
	public void setPassword(char[] password);
	
	/**
	 * Gets password used to authenticate w/ repo server for a remote connection.
	 * @return
	 */
	public char[] getPassword();
	
	/**
	 * Gets timeout for the connection
	 * @return timeout timeout in seconds
	 */
	public int getTimeout();
	
	/**
	 * Sets the timeout in seconds to be used for connection
	 * @param seconds
	 */
	public void setTimeout(int seconds);
	/**
	 * Is the security on.
	 * @return
	 */
	public boolean getSecurityOn();
	
	/**
	 * Sets to true if security is turned on.
	 * @param flag
	 */
	public void setIsSecurityOn(boolean flag);

	
	/**
	 * Gets the repository Url without any user credential.
	 * @return
	 */
	String getRepoURLWithoutUser();
	
	/**
	 * Returns the Name of the external file
	 * @return
	 */
	String getExternalPropFile();
	
	/**
	 * Sets the name of the external prop file
	 * @param propFile
	 */
	void setExtenalPropFile(String propFile);

	
	/**
	 * Returns the encrypted password.
	 * @return
	 */
	String getEncryptedPassword();
}
