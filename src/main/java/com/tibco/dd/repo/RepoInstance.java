/*
 * Reads and writes a repository-instance deployment descriptor as an XML node tree, holding a list
 * of alternative connection configurations (HTTP, RV, local) plus one selected among them.
 * fromXiNode turns each recognised child, found by element name or by a comment marker, into a new
 * configuration object, deserializes it and adds it to the list. The child naming the selected
 * configuration is matched only against configurations already read, so toXiNode writes it after
 * all of them. The URL and property-file getters delegate to the selected configuration, and each
 * call to getAvailableConfigurations first applies optional server properties to the list.
 */
package com.tibco.dd.repo;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractSelectableDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Comment;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RepoInstance extends AbstractSelectableDeploymentDescriptor
		implements DeploymentDescriptor {

	private static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE_PREFIX = "repoinstance";

	static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/repo/RepoInstance";

	
	static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/repoinstance";

	public static final String BW_AND_ADAPTER_DEPLOYMENT_DESCRIPTOR_NAME="TIBCO BusinessWorks and Adapters Deployment Repository Instance";
	
	/**
	 * expanded name for DD element Type
	 */
	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName
			.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "RepoInstance");	

	/**
	 * expanded name for selectedRepoInstanceConfiguration in selected
	 * xml, will output name of selected configuration for future
	 * backwards-compatability with readers that do not know about multiple
	 * configurations
	 */
	private static final ExpandedName ELEMENT_SELECTED_REPO_INSTANCE_CONFIGURATION_NAME = ExpandedName
			.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
					"selectedRepoInstanceConfigurationName");

	/**
	 * Default constructor
	 */
	public RepoInstance() {
		// The display name is fixed at construction; toString and the not-configured error
		// messages use it.
		mName=BW_AND_ADAPTER_DEPLOYMENT_DESCRIPTOR_NAME;
	}

	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}

	public void fromXiNode(XiNode myElement)
			throws XmlAtomicValueCastException {
		// Base-class fields are restored before the children are walked, so the selection lookup
		// below sees whatever configurations the superclass already holds.
		super.fromXiNode(myElement);
		Iterator nodes = myElement.getChildren();
		while (nodes.hasNext()) {
			RepoInstanceConfiguration detailsNode = null;
			XiNode childNode = (XiNode) nodes.next();
			// First check for local configuration details, which will be a
			// comment
			if (childNode instanceof Comment) {
				// A local configuration can arrive wrapped in a comment whose whole text is
				// enclosed in the LocalRepoInstanceConfiguration markers; the comment node itself
				// is then handed to the new object's fromXiNode.
				String commentString = childNode.getStringValue();
				if (commentString
						.startsWith("<pd:LocalRepoInstanceConfiguration>")
						&& commentString
								.endsWith("</pd:LocalRepoInstanceConfiguration>")) {
					detailsNode = new LocalRepoInstanceConfiguration();
				}
			}
			// now check for known types of details
			if (null == detailsNode) {
				ExpandedName elementName = childNode.getName();
				if (null == elementName) {
					// Children without an expanded name, such as text, are skipped.
					continue;
				}
				if (elementName
				.equals(HttpRepoInstanceConfiguration.ELEMENT_TYPE)) {
					detailsNode = new HttpRepoInstanceConfiguration();
				}
				else if (elementName
						.equals(RvRepoInstanceConfiguration.ELEMENT_TYPE)) {
					detailsNode = new RvRepoInstanceConfiguration();
				}
				else if (elementName
						.equals(LocalRepoInstanceConfiguration.ELEMENT_TYPE)) {
					detailsNode = new LocalRepoInstanceConfiguration();
				}
				else if(null != elementName
						&& elementName
								.equals(ELEMENT_SELECTED_REPO_INSTANCE_CONFIGURATION_NAME)) {
					// we'll use this to select later
					String selectedString = childNode.getStringValue();
					// Only configurations read earlier in this loop or held before it can match,
					// and the first with an equal name wins; if none matches, the previous
					// selection is kept.
					Iterator it = getAvailableConfigurations().iterator();
					while (it.hasNext()) {
						RepoInstanceConfiguration repoInstance = (RepoInstanceConfiguration) it
								.next();
						if (repoInstance.getName().equals(selectedString)) {
							mSelectedConfiguration = repoInstance;
							break;
						}
					}
				}
			}
			// if its something we know about, lets deserialize it..
			if (detailsNode != null) {
				// Each recognised child yields a fresh object, so two children of the same type
				// add two configurations.
				detailsNode.fromXiNode(childNode);
				addConfiguration(detailsNode);
			}

		}

	}

	public XiNode toXiNode(XiFactory factory) {
		XiNode ddElement = super.toXiNode(factory);
		ddElement.setNamespace(factory.createNamespace(
				DEPLOYMENT_DESCRIPTOR_NAMESPACE_PREFIX,
				DEPLOYMENT_DESCRIPTOR_NAMESPACE));
		// Configurations are written in list order, which is the order fromXiNode will add them
		// back in.
		for (int i = 0; i < mAvailableConfigurations.size(); i++) {
			RepoInstanceConfiguration details =
			 (RepoInstanceConfiguration) mAvailableConfigurations
					.get(i);
			XiNode node = details.toXiNode(factory);
			ddElement.appendChild(node);
		}
		// output the selected config with an unknown element..
		if (mSelectedConfiguration != null) {
			XiNode selectedElement = factory
					.createElement(ELEMENT_SELECTED_REPO_INSTANCE_CONFIGURATION_NAME);
			selectedElement.setStringValue(mSelectedConfiguration.getName());
			ddElement.appendChild(selectedElement);
		}

		return ddElement;
	}

	public DeploymentDescriptor cloneConfig() {
		return super.cloneConfig();
	}

	public void addAvailableConfiguration(RepoInstanceConfiguration configuration) {
		super.addConfiguration(configuration);
	}

	public List getAvailableConfigurations() {
		applyServerProperties();
		return mAvailableConfigurations;
	}

	public void removeAvailableConfiguration(RepoInstanceConfiguration configuration) {
		removeConfiguration(configuration);
	}

	public RepoInstanceConfiguration getSelectedRepoInstanceConfiguration() {
		return (RepoInstanceConfiguration) mSelectedConfiguration;
	}

	public void setSelectedRepoInstanceConfiguration(RepoInstanceConfiguration newSelected) {
		mSelectedConfiguration = newSelected;
	}

	public boolean isConfigured() {
		if (getSelectedRepoInstanceConfiguration() == null)
			return false;
		return getSelectedRepoInstanceConfiguration().isConfigured();
	}
	
	/**
	 * Throws IllegalArgumentException when nothing usable is selected; any Throwable raised by the
	 * selected configuration is swallowed and turned into an empty string.
	 */
	public String getRepoURL() {
		String repoURL="";		
		if (isConfigured()) {
			try {
				repoURL=getSelectedRepoInstanceConfiguration().getRepoURL();
			} catch(Throwable th) {
				repoURL="";
			}
		} else {
			throw new IllegalArgumentException("RepoInstance DD "+getName()+" is not configured.");
		}
		return repoURL;
	}
	
	/**
	 * Same contract as getRepoURL: an unconfigured descriptor throws, and a failure inside the
	 * configuration yields "".
	 */
	public String getRepoURLWithoutUser() {
		String repoURLWithoutUser ="";
		if (isConfigured()) {
			try {
				repoURLWithoutUser = getSelectedRepoInstanceConfiguration().getRepoURLWithoutUser();
			} catch (Throwable e) { 
				repoURLWithoutUser = "";
			}
		} else {
			throw new IllegalArgumentException("RepoInstance DD "+getName()+" is not configured.");
		}
		return repoURLWithoutUser;
	}

	/**
	 * Same contract as getRepoURL, applied to the selected configuration's external property file
	 * name.
	 */
	public String getExternalPropFile() {
		String extFile ="";
		if (isConfigured()) {
			try {
				extFile = getSelectedRepoInstanceConfiguration().getExternalPropFile();
			} catch (Throwable e) { 
				extFile = "";
			}
		} else {
			throw new IllegalArgumentException("RepoInstance DD "+getName()+" is not configured.");
		}
		return extFile;
	}
	
	/**
	 * No runtime object exists for this descriptor type, so every call throws.
	 */
	public Object getRuntime() {
        throw new UnsupportedOperationException();
	}

	/**
	 * When configured, the result is the name, "=" and the full repo URL, which for an RV
	 * configuration includes any password segment.
	 */
	public String toString() {
		if (isConfigured())
			return mName.toString()+"="+getRepoURL();
		else
			return mName.toString();
	}

	protected String getXsdFileNameStem() {
		return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
	}

	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.repo.RepoInstanceEditor";
	}
	
	/**
	 * Set the server properties if they are defined:
	 * Filter the available configuration and change configuration name depending on the repo.httpsUrl and repo.httpUrl values
	 */
	private void applyServerProperties() {
		// Stays null when the class or method cannot be loaded or invoked; the list is then left
		// unchanged.
		Properties repoProps = null;
		try {
			Class serverConfPropClass = Class.forName("com.tibco.repo.ServerConfigurationProperties");
			// The method is found reflectively and invoked with a null receiver, so it must be
			// static.
			Method repoMethod = getDeclaredMethodInHierarchy(serverConfPropClass, "getRepoServerProperties", new Class[0] );
			repoProps = (Properties)repoMethod.invoke(null);			
		} catch (Exception e) {
			// server properties unavailable; leave configurations unchanged
		}
		if (repoProps!=null &&  mAvailableConfigurations!=null){
			Iterator configIter= mAvailableConfigurations.iterator();
			while (configIter.hasNext()){
				RepoInstanceConfiguration config = (RepoInstanceConfiguration)configIter.next();
				// When only repo.httpUrl is set, a configuration named "https" gets that URL and
				// is renamed "http"; the branch below is the mirror case. At most one
				// configuration changes per call because of the break, and repeating the call is
				// harmless since the renamed entry no longer matches.
				if (repoProps.getProperty("repo.httpsUrl")== null && config.getName().equals("https") && repoProps.getProperty("repo.httpUrl")!= null){
					((HttpRepoInstanceConfiguration)config).setHttpURL(repoProps.getProperty("repo.httpUrl"));
					config.setName("http");
					break;
				}
				else if (repoProps.getProperty("repo.httpUrl")== null && config.getName().equals("http") && repoProps.getProperty("repo.httpsUrl")!= null){
					((HttpRepoInstanceConfiguration)config).setHttpURL(repoProps.getProperty("repo.httpsUrl"));
					config.setName("https");
					break;
				}
			}
			
		}
	}
	
	private static Method getDeclaredMethodInHierarchy(Class clazz, String methodName, Class[] paramList) throws NoSuchMethodException {
        // Holds the first lookup failure, from the most derived class, and rethrows it when no
        // class in the chain declares the method.
        NoSuchMethodException ex = null;
        while (clazz != null && clazz != Object.class) {
			try {
				Method m = clazz.getDeclaredMethod(methodName, paramList);
				// Enabling access lets a non-public static method be invoked through reflection.
				if (!m.isAccessible())
					m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				if (ex == null) {
					ex = e;
				}
			}
			clazz = clazz.getSuperclass();
		}
		throw ex;
	}
	
	/**
	 * With no configurations there is nothing to update, so the descriptor reports no difference
	 * whatever current holds.
	 */
	public boolean diff(DeploymentDescriptor current, boolean checkForLibs) {
		//if no repo instance defined do not try to update it
		if(getAvailableConfigurations().size()==0)
			return false;
		else 
			return super.diff(current, checkForLibs);
	}
	
	public boolean isResetToDefaultsSupported() {
        return false;
    }
}
