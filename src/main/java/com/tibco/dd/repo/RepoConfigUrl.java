/*
 * A deployment descriptor carrying a repository server configuration URL and an optional instance
 * ID. toXiNode lets the base class build the element, sets this descriptor's namespace on it and
 * appends each value that is non-null. fromXiNode lets the base read first, then picks up the two
 * children by name through the setters. isConfigured requires a non-empty URL, and diff compares
 * the instance ID before the URL.
 */
package com.tibco.dd.repo;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * This is the repository configuration URL POJO
 * 
 */
public class RepoConfigUrl extends AbstractDeploymentDescriptor implements DeploymentDescriptor  {

	private static final String NAMESPACE_PREFIX = "configurl";
	
	private String repoConfigUrl = null;
	
	private String instanceId = null;	
	
	private static final String NAMESPACE = "http://www.tibco.com/xmlns/configurl";											                                           
	
	static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/repo/RepoConfigUrl";
	
    public static final String DEPLOYMENT_DESCRIPTOR_NAME = "TIBCO Repository Server Configuration URL";
    
	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(NAMESPACE, "RepoConfigUrl");
    
	 
    private static final ExpandedName ELEMENT_REPO_CONFIG_URL = ExpandedName.makeName(NAMESPACE, "repoConfigUrl");
	
    private static final ExpandedName ELEMENT_INSTANCE_ID = ExpandedName.makeName(NAMESPACE, "instanceID");
    
    public RepoConfigUrl() {
        // Both constructors set mName to the fixed descriptor display name that toString prints.
        mName = DEPLOYMENT_DESCRIPTOR_NAME;
    }
    
    public RepoConfigUrl(String repoUrl) {
        mName = DEPLOYMENT_DESCRIPTOR_NAME;
        setRepoConfigUrl(repoUrl);
    }
    
	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}
	
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException{
		super.fromXiNode(node);

		for (Iterator i = node.getChildren(); i.hasNext();) {
			XiNode element = (XiNode) i.next();
			// Children without a name are skipped before either name comparison.
			if (element.getName() == null ) 
				continue;
			if (element.getName().equals(ELEMENT_REPO_CONFIG_URL)) {
				setRepoConfigUrl(element.getStringValue());
			}
			if (element.getName().equals(ELEMENT_INSTANCE_ID)) {
				setInstanceID(element.getStringValue());
			}
		}

	}
	public XiNode toXiNode(XiFactory factory) {
		XiNode rv = super.toXiNode(factory);
		// The namespace is set after the base builds the node and before any child is added.
		rv.setNamespace(factory.createNamespace(NAMESPACE_PREFIX, NAMESPACE));		

		if (repoConfigUrl != null) {
			// child ELEMENT_REPO_CONFIG_URL - may not be there
			XiNode repoUrlElement = factory.createElement(ELEMENT_REPO_CONFIG_URL);
			repoUrlElement.setStringValue(repoConfigUrl);
			rv.appendChild(repoUrlElement);
		}
		
		if (instanceId != null  ) {
			XiNode rcElement = factory.createElement(ELEMENT_INSTANCE_ID);
			rcElement.setStringValue(instanceId);
			rv.appendChild(rcElement);
		}

		return rv;
	}

	public String getRepoConfigUrl() {
		return repoConfigUrl;
	}

	public void setRepoConfigUrl(String repoConfigUrl) {
		this.repoConfigUrl = repoConfigUrl;
	}
	
	public String getInstanceID() {
		return instanceId;
	}
	
	public void setInstanceID(String instanceId) {
		this.instanceId = instanceId;
	}

    /**
     * A null or empty URL means not configured; the instance ID is not checked.
     */
    public boolean isConfigured() {
        if (repoConfigUrl == null || repoConfigUrl.length() == 0) {
            return false;
        }

        return true;
    }

    
    public Object getRuntime() {
        throw new UnsupportedOperationException();
    }

    
    public String toString() {
        // Gives "name=url", with ";instanceID=id" appended when an instance ID is set; a null URL
        // prints as "null".
        if (instanceId != null) { 
           return mName.toString() + "=" + repoConfigUrl + ";instanceID=" + getInstanceID();
        }
        return mName.toString()+"="+repoConfigUrl;
    }
    
	public String getAdministratorComponentClassName() {
		return null;
	}

	protected String getXsdFileNameStem() {
		return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
	}

	/**
	 * The argument must be a RepoConfigUrl, or the cast throws ClassCastException. Two missing
	 * URLs are equal.
	 */
	public boolean diff(DeploymentDescriptor dd, boolean ignoreChildren) {
		// Instance IDs are compared first, so a differing ID reports a difference whatever the
		// URLs are.
		if (!equals(getInstanceID(), ((RepoConfigUrl)dd).getInstanceID())) {
		   return true;
		}
		return !equals(getRepoConfigUrl(), ((RepoConfigUrl)dd).getRepoConfigUrl());
	}

}
