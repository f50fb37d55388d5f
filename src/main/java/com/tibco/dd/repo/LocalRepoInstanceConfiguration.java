/*
 * Configures a repository instance local to the deployed engine: the remote URL methods throw, and
 * only a relative URL and a character encoding are added. It serializes to an XML comment that
 * wraps the encoding in fixed begin and end markers. fromXiNode accepts either that comment or an
 * ordinary element. isConfigured always reports true, and diff and cloneConfig carry the encoding
 * along with the base fields.
 */
package com.tibco.dd.repo;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Comment;

import java.util.Iterator;

public class LocalRepoInstanceConfiguration extends AbstractRepoInstanceConfiguration
{
    
    static final ExpandedName ELEMENT_TYPE = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "LocalRepoInstanceConfiguration");

    static final ExpandedName ELEMENT_ENCODING = ExpandedName.makeName("http://www.tibco.com/xmlns/repoinstance",
            "encoding");
    
    /**
     * Holds "ISO8859-1" until it is set or read from XML.
     */
    private String encoding = "ISO8859-1"; //$NON-NLS-1$
    
    public static final String DEFAULT_NAME = "local"; //$NON-NLS-1$
    public static final String DEFAULT_DESCRIPTION = "local repo url"; //$NON-NLS-1$
    
    protected static final String LOCAL_RI_CONFIG_BEGIN = "<pd:LocalRepoInstanceConfiguration>"; //$NON-NLS-1$
    protected static final String LOCAL_RI_CONFIG_END = "</pd:LocalRepoInstanceConfiguration>"; //$NON-NLS-1$
    
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getRepoURL() 
    {
        throw new UnsupportedOperationException("The repository URL is local to the deployed engine");
    }
    
    
    public String getRelativeRepoURL()
    {
        // For instance "inst" and user "admin", this yields "./inst:userName=admin".
        return "./"+getInstanceName()+":userName="+getUserName();                            
    }
    
    public String getDisplayableRepoURL()
    {
       // Don't quote the instance name if its local  
       return getRelativeRepoURL();
    }
    
    public String getRepoURLWithoutUser()
    {
        throw new UnsupportedOperationException("The repository URL is local to the deployed engine"); //$NON-NLS-1$
    }
    
    public String getAdministratorComponentClassName()
    {
        return "com.tibco.administrator.dd.repo.LocalRepoInstanceConfigurationEditor"; //$NON-NLS-1$
    }
    
    
    public ExpandedName getType()
    {
        return ELEMENT_TYPE;
    }
    
    /**
     * Any other type always differs. After the base checks, the encodings are compared, with null
     * equal only to null.
     */
    public boolean diff(Configuration in)
    {
        if (!(in instanceof LocalRepoInstanceConfiguration))
            return true;
        
        if (super.diff(in))
        {
            return true;
        }
        else 
        {
            String inVal = ((LocalRepoInstanceConfiguration)in).getEncoding();
            if (encoding == null) {
                return (inVal != null);
            }
            return !encoding.equals(inVal);
        }
    }
    
    public boolean isConfigured() 
    {
        return true;
    }

    public Configuration cloneConfig() 
    {    
        // super.cloneConfig returns a field-by-field copy; the copy's encoding is then set to this
        // object's encoding.
        Configuration copy =  super.cloneConfig();
        if (copy instanceof LocalRepoInstanceConfiguration)
        {
            ((LocalRepoInstanceConfiguration)copy).setEncoding(getEncoding());
        }
        
        return copy;
    }
    
    public void fromXiNode(XiNode xiNode) throws XmlAtomicValueCastException 
    {
        // A comment node sets only the default name and description and the encoding; the other
        // fields keep their current values.
        if (xiNode instanceof Comment)
        {
            String value = xiNode.getStringValue();
            if (value.startsWith(LOCAL_RI_CONFIG_BEGIN) && value.endsWith(LOCAL_RI_CONFIG_END))
            {
                mDescription = DEFAULT_DESCRIPTION;
                mName = DEFAULT_NAME;
                
                // The text between the markers becomes the encoding. For example,
                // "<pd:LocalRepoInstanceConfiguration>UTF-8</pd:LocalRepoInstanceConfiguration>"
                // gives "UTF-8". An empty middle keeps the current encoding.
                String encoding = value.substring(LOCAL_RI_CONFIG_BEGIN.length(), value.length()-LOCAL_RI_CONFIG_END.length());               
                if (!encoding.equals("")) //$NON-NLS-1$
                {
                    this.encoding = encoding;
                }
            }
        }
        else
        {
            // In element form, base fields are read first, then any encoding child.
            super.fromXiNode(xiNode);

            for (Iterator i = xiNode.getChildren(); i.hasNext();)
            {
                XiNode element = (XiNode) i.next();

                if (element.getName() != null && element.getName().equals(ELEMENT_ENCODING))
                {
                    encoding = (element.getStringValue());
                }
            }
        }
        
        
    }
    
    /**
     * Only the encoding is written, between the two markers. Base fields such as name and user are
     * not emitted, so reading the comment back restores the default name and description. A null
     * encoding gives the two markers with nothing between them.
     */
    public XiNode toXiNode(XiFactory xiFactory) 
    {
        StringBuffer text = new StringBuffer(LOCAL_RI_CONFIG_BEGIN);
        if (encoding != null) 
        {
            text.append(encoding);
        }
        text.append(LOCAL_RI_CONFIG_END);
        
        return xiFactory.createComment(text.toString());
    }
}
