/*
 * Configures a repository instance reached over HTTP by adding a base URL to the shared settings
 * and building query-style repository URLs from them. getRepoURL joins the base URL, instance,
 * user, server, timeout and encrypted password. getDisplayableRepoURL masks the password part of
 * that string, and getRepoURLWithoutUser builds a shorter form on a fixed path. toXiNode,
 * fromXiNode and diff extend the base versions with the url element.
 */
package com.tibco.dd.repo;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * Http repo instance configuration.
 * 
 */
public class HttpRepoInstanceConfiguration extends AbstractRepoInstanceConfiguration
{
    static final ExpandedName ELEMENT_TYPE = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "HttpRepoInstanceConfiguration");

    static final ExpandedName ELEMENT_HTTP_URL = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "url");


    public String getDisplayableRepoURL()
    {
        String repoURL = getRepoURL();
        // Everything after the last "password=" is replaced by "**". Because getRepoURL appends
        // the password last, "...&timeout=600&password=#!xyz" becomes
        // "...&timeout=600&password=**". Without a password, the URL is returned whole.
        int index = repoURL.lastIndexOf("password=");
        if (index != -1)
        {
            repoURL = repoURL.substring(0, index+"password=".length()) + "**";
        }
        return repoURL;
    }
    
    /**
     * The instance name follows "?" as a bare value, the timeout is always present, and user and
     * server are added only when non-null. For example, base U, instance "inst", timeout 600 and
     * no user, server or password give "U?inst&timeout=600".
     */
    public String getRepoURL()
    {
        StringBuffer repoURL = new StringBuffer();
        repoURL.append(mHttpURL);
        repoURL.append("?");
        repoURL.append(getInstanceName());

        if (getUserName() != null)
        {
            repoURL.append("&userName=");
            repoURL.append(getUserName());
        }
        
        if (getServerName() != null)
        {
            repoURL.append("&server=");
            repoURL.append(getServerName());
        }
        
        repoURL.append("&timeout=");
        repoURL.append(getTimeout());

        if (mPassword != null)
        {
            repoURL.append("&password=");
            // The encrypted text gets the "#!" prefix if it lacks one, matching what setPassword
            // stores.
            if (!mPassword.startsWith("#!"))
                repoURL.append("#!");
            repoURL.append(mPassword);
        }

        return repoURL.toString();
    }
    
    public String getAdministratorComponentClassName()
    {
        return "com.tibco.administrator.dd.repo.HttpRepoInstanceConfigurationEditor";
    }

    public boolean isConfigured()
    {
        return super.isConfigured() && mHttpURL != null;
    }
    
    public ExpandedName getType()
    {
        return ELEMENT_TYPE;
    }

    /** the URL */
    protected String mHttpURL;

    public String getHttpURL()
    {
        return mHttpURL;
    }

    public void setHttpURL(String url)
    {
        if ( ( url == null ) || ( !( url.startsWith( "http://" ) ) && !( url.startsWith( "https://" ) ) ) )
        {
            throw new IllegalArgumentException( "Missing or invalid URL scheme for HTTP repo instance configuration - \"" + url
                    + "\". Should be like: http://machineName" );
        }

        mHttpURL = url;
    }
    
    /**
     * Get the repo URL without user
     * @return repo URL
     */
    public String getRepoURLWithoutUser() {
    	StringBuffer repoURL = new StringBuffer();
    	// Unlike getRepoURL, this appends the fixed path "/administrator/repo" to the base URL and
    	// leaves out user and password.
    	repoURL.append(mHttpURL+"/administrator/repo");
    	repoURL.append("?");
    	repoURL.append(getInstanceName());
    	if (getServerName() != null){
    		repoURL.append("&server=");
    		repoURL.append(getServerName());
    	}
    	repoURL.append("&timeout=");
    	repoURL.append(getTimeout());
    	return repoURL.toString();
    }

    public XiNode toXiNode(XiFactory xiFactory)
    {
        XiNode node = super.toXiNode(xiFactory);

        if ( mHttpURL != null )
        {
            XiNode archiveUrlNode = xiFactory.createElement(ELEMENT_HTTP_URL);
            archiveUrlNode.setStringValue( mHttpURL );

            node.appendChild( archiveUrlNode );
        }

        return node;
    }

    public void fromXiNode(XiNode xiNode) throws XmlAtomicValueCastException
    {
        super.fromXiNode(xiNode);
        
        for ( Iterator i = xiNode.getChildren(); i.hasNext(); )
        {
            XiNode element = (XiNode)i.next();
            
            if ( element.getName() != null && 
                 element.getName().equals( ELEMENT_HTTP_URL ) )
            {
                // Stored as read, without setHttpURL's scheme check.
                mHttpURL = (element.getStringValue());
            }
        }
        
    }
    
    /**
     * An argument that is not an HttpRepoInstanceConfiguration or a subclass of it counts as
     * different. Otherwise the base fields are compared first, then the base URL.
     */
    public boolean diff(Configuration in)
    {
        if (!(in instanceof HttpRepoInstanceConfiguration))
            return true;
        
        HttpRepoInstanceConfiguration httpIn = (HttpRepoInstanceConfiguration)in;

        if (super.diff(in))
        {
            return true;
        }
        else if (diff(getHttpURL(), httpIn.getHttpURL()))
        {
            return true;
        }
                
        return false;
    }
}
