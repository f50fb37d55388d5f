/*
 * Holds the settings of a repository connection made over Rendezvous (service, network, daemon,
 * discovery time, retries and regional subject) on top of the common fields of
 * AbstractRepoInstanceConfiguration. getRepoURL builds a "tibcr@" connection string from these
 * fields, omitting those at their defaults, and getDisplayableRepoURL and getRepoURLWithoutUser
 * derive masked or credential-free forms of it. toXiNode and fromXiNode serialize the fields as
 * child elements, writing the regional subject and operation retry count inside marker comments
 * instead; the reader accepts both the comment form and the element form. diff compares two
 * configurations field by field after the base comparison.
 */
package com.tibco.dd.repo;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Comment;

import java.util.Iterator;

public class RvRepoInstanceConfiguration  extends AbstractRepoInstanceConfiguration {

	static final ExpandedName ELEMENT_TYPE = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "RvRepoInstanceConfiguration");
	static final ExpandedName ELEMENT_SERVICE = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "service");
	static final ExpandedName ELEMENT_NETWORK = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "network");
	static final ExpandedName ELEMENT_DAEMON = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "daemon");
	static final ExpandedName ELEMENT_DISCOVERY_TIME = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "discoveryTime");
	static final ExpandedName ELEMENT_REGIONAL_SUBJECT = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "regionalSubject");
	static final ExpandedName ELEMENT_OPERATION_RETRY = ExpandedName.makeName(RepoInstance.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "operationRetry");
	private static final String REGIONAL_SUBJECT_COMMENT_START = "<pd:regionalSubject>";
	private static final String REGIONAL_SUBJECT_COMMENT_END = "</pd:regionalSubject>";
	private static final String OPERATION_RETRY_COMMENT_START = "<pd:operationRetry>";
	private static final String OPERATION_RETRY_COMMENT_END = "</pd:operationRetry>";

	protected static final boolean TRA_51_NOT_SUPPORTED = false;

	String mService = null;
	String mNetwork = null;
	String mDaemon = null;
	String mRegionalSubject = null;
    /**
     * 10 is the default; getRepoURL leaves out the discoveryTime segment when the value equals it.
     */
    int mDiscoveryTime = 10;
    /**
     * 0 is the default and means no operationRetry segment in the URL.
     */
    int mOperationRetry = 0;
    
	/**
	 * Ticket to store for a ticket granting app server
	 */
	char[] mTicket = new String("").toCharArray();

	
    /**
     * @return Returns the service.
     */
    public String getService() {
        return mService;
    }

    /**
     * @param service The service to set.
     */
    public void setService(String service) {
        mService = service;
    }

    /**
     * @return Returns the network.
     */
    public String getNetwork() {
        return mNetwork;
    }

    /**
     * @param network The network to set.
     */
    public void setNetwork(String network) {
        mNetwork = network;
    }

    /**
     * @return Returns the discovery.
     */
    public int getDiscoveryTime() {
        return mDiscoveryTime;
    }

    /**
     * @param discoveryTime The discovery to set.
     */
    public void setDiscoveryTime(int discoveryTime) {
        mDiscoveryTime = discoveryTime;
    }

    /**
     * @return Returns the daemon.
     */
    public String getDaemon() {
        return mDaemon;
    }

    /**
     * @param daemon The daemon to set.
     */
    public void setDaemon(String daemon) {
        mDaemon = daemon;
    }

    public String getRegionalSubject() {
        return mRegionalSubject;
    }

    public void setRegionalSubject(String newRegionalSubject) {
        mRegionalSubject = newRegionalSubject;
    }

    public String getRepoURL() {
    	// Segments are appended in a fixed order, and the password always comes last, which
    	// getDisplayableRepoURL relies on. Example: instance "dev", service "7500", every other
    	// field at its default and no password gives "tibcr@dev:service=7500".
    	StringBuffer repoURL = new StringBuffer();
    	repoURL.append("tibcr@");
    	repoURL.append(getInstanceName());

    	if (getService() != null && getService().length() > 0) {
    		repoURL.append(":service=");
    		repoURL.append(getService());
    	}
    	if (getNetwork() != null && getNetwork().length() > 0) {
    		repoURL.append(":network=");
    		repoURL.append(getNetwork());
    	}
    	if (getDaemon() != null && getDaemon().length() > 0) {
    		repoURL.append(":daemon=");
    		repoURL.append(getDaemon());
    	}
    	// Numeric fields are written only when they differ from their defaults (10, 0, and 600 for
    	// timeout).
    	if (getDiscoveryTime() != 10 ) {
    	    repoURL.append(":discoveryTime=");
            repoURL.append(getDiscoveryTime());
    	}
    	
    	if (getOperationRetry() != 0 ) {
    	    repoURL.append(":operationRetry=");
            repoURL.append(getOperationRetry());
    	}
    	
    	// Unlike service, network and daemon, user and server names are added even when empty,
    	// since only null is checked.
    	if (getUserName() != null) {
    		repoURL.append(":userName=");
    		repoURL.append(getUserName());
    	}
    	if (getServerName() != null) {
    		repoURL.append(":server=");
    		repoURL.append(getServerName());
    	}
    	if (getRegionalSubject() != null && getRegionalSubject().length() > 0) {
    		repoURL.append(":regionalSubject=");
    		repoURL.append(getRegionalSubject());
    	}
    	
    	if (getTimeout() != 600) {
    	    repoURL.append(":timeout=");
            repoURL.append(getTimeout());
    	}
    	if (mPassword != null) {
    		repoURL.append(":password=");
			// The "#!" prefix is added unless the stored password already starts with it; for
			// "abc" the segment reads ":password=#!abc".
			if (!mPassword.startsWith("#!")) {
				repoURL.append("#!");
			}

			
			repoURL.append(mPassword);
		}

        return repoURL.toString();
    }

    public String getDisplayableRepoURL() {
        String repoUrl = getRepoURL();
        // Keeps everything up to and including the last "password=" and replaces the rest with
        // "**", so "tibcr@dev:password=#!abc" becomes "tibcr@dev:password=**"; a URL without a
        // password is returned unchanged.
        int passwdIndex = repoUrl.lastIndexOf("password="); 
        if (passwdIndex != -1) {
            repoUrl = repoUrl.substring(0, passwdIndex + "password=".length()) + "**";
        }
        return repoUrl;
    }    
    
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.repo.RvRepoInstanceConfigurationEditor";
	}	
	
	public ExpandedName getType() {
		return ELEMENT_TYPE;
	}
	
	public XiNode toXiNode(XiFactory factory) {
		XiNode rvRepo = super.toXiNode(factory);
		if (mService != null) {
			XiNode node = factory.createElement(ELEMENT_SERVICE);
			node.setStringValue(mService);
			rvRepo.appendChild(node);
		}
		if (mNetwork != null) {
			XiNode node = factory.createElement(ELEMENT_NETWORK);
			node.setStringValue(mNetwork);
			rvRepo.appendChild(node);
		}
		if (mDaemon != null) {
			XiNode node = factory.createElement(ELEMENT_DAEMON);
			node.setStringValue(mDaemon);
			rvRepo.appendChild(node);
		}
		XiNode node = factory.createElement(ELEMENT_DISCOVERY_TIME);
		// Discovery time is always written, even at its default of 10.
		node.setStringValue("" + mDiscoveryTime);
		rvRepo.appendChild(node);
		
		
		// The retry count is stored as a marker comment rather than an element, and is written
		// even when 0.
		node = factory.createComment(OPERATION_RETRY_COMMENT_START + mOperationRetry + OPERATION_RETRY_COMMENT_END);
		rvRepo.appendChild(node);
		
		if (mRegionalSubject != null) {
			// The regional subject is likewise stored in a marker comment, and only when non-null.
			node = factory.createComment(REGIONAL_SUBJECT_COMMENT_START + mRegionalSubject + REGIONAL_SUBJECT_COMMENT_END);
			rvRepo.appendChild(node);
		}
		return rvRepo;
	}

	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		Iterator nodes = node.getChildren();
		while (nodes.hasNext()) {
			XiNode childNode = (XiNode)nodes.next();
			if (childNode instanceof Comment) {
				String commentStr = childNode.getStringValue();
				if (commentStr.startsWith(REGIONAL_SUBJECT_COMMENT_START) && commentStr.endsWith(REGIONAL_SUBJECT_COMMENT_END)) {
					// The text between the start and end markers becomes the value; an empty
					// middle gives an empty subject.
					mRegionalSubject = commentStr.substring(REGIONAL_SUBJECT_COMMENT_START.length(), commentStr.length() - REGIONAL_SUBJECT_COMMENT_END.length());
				} else if (commentStr.startsWith(OPERATION_RETRY_COMMENT_START) && commentStr.endsWith(OPERATION_RETRY_COMMENT_END)) {
					String val = commentStr.substring(OPERATION_RETRY_COMMENT_START.length(), commentStr.length() - OPERATION_RETRY_COMMENT_END.length());
					// A non-numeric value between the markers throws NumberFormatException out of
					// fromXiNode.
					mOperationRetry= new Integer(val).intValue();
				}
			}
			// Comment handling above does not skip the name check; only nodes whose name is null
			// are passed over.
			ExpandedName nodeName = childNode.getName();
			if (null == nodeName) {
				continue;
			} 
			if (nodeName != null && nodeName.equals(ELEMENT_SERVICE)) {
				mService = childNode.getStringValue();
			} else if (nodeName != null && nodeName.equals(ELEMENT_NETWORK)) {
				mNetwork = childNode.getStringValue();
			} else if (nodeName != null && nodeName.equals(ELEMENT_DAEMON)) {
				mDaemon = childNode.getStringValue();
			} else if (nodeName != null && nodeName.equals(ELEMENT_DISCOVERY_TIME)) {
				// The discovery time must be an integer string, otherwise NumberFormatException
				// propagates.
				mDiscoveryTime = new Integer(childNode.getStringValue()).intValue();
			} else if (nodeName != null && nodeName.equals(ELEMENT_REGIONAL_SUBJECT)) {
				// Element forms of the regional subject and retry count are accepted on input even
				// though toXiNode writes only the comment forms.
				mRegionalSubject = childNode.getStringValue();
			} else if (nodeName != null && nodeName.equals(ELEMENT_OPERATION_RETRY)) {
				mOperationRetry = new Integer(childNode.getStringValue()).intValue();
			}
		}
	}

    /**
     * 
     * @return Returns the operationRetry
     */
    public int getOperationRetry() {
        return mOperationRetry;
    }
    
    /**
     * @param operationRetry the operationRetry to set
     */
    public void setOperationRetry(int operationRetry) {
        mOperationRetry = operationRetry;
    }

	public boolean diff(Configuration configuration) {
		// A configuration of any other class always counts as different.
		if (!(configuration instanceof RvRepoInstanceConfiguration))
			return true;
		RvRepoInstanceConfiguration rhside = (RvRepoInstanceConfiguration) configuration;
		if (super.diff(configuration))
			return true;
		if (diff(getService(), rhside.getService()))
			return true;
		if (diff(getNetwork(), rhside.getNetwork()))
			return true;
		if (diff(getDaemon(), rhside.getDaemon()))
			return true;
		// Checks stop at the first differing field, after the base-class comparison.
		if (getDiscoveryTime() != rhside.getDiscoveryTime())
			return true;
		if (getOperationRetry() != rhside.getOperationRetry())
            return true;
		if (diff(getRegionalSubject(), rhside.getRegionalSubject()))
			return true;
		
		return false;
	}
	
	
	/**
	 * @return Returns the ticket.
	 */
	public char[] getTicket() {
		return mTicket;
	}
	
	
	/**
	 * @param ticket The ticket to set.
	 */
	public void setTicket(char[] ticket) {
		mTicket = ticket;
	}



	/**
	 * Same segments and order as getRepoURL minus userName and password, so the two stay in step
	 * only if changes are made to both.
	 */
	public String getRepoURLWithoutUser() {
		StringBuffer repoURL = new StringBuffer();
    	repoURL.append("tibcr@");
    	repoURL.append(getInstanceName());

    	if (getService() != null && getService().length() > 0) {
    		repoURL.append(":service=");
    		repoURL.append(getService());
    	}
    	if (getNetwork() != null && getNetwork().length() > 0) {
    		repoURL.append(":network=");
    		repoURL.append(getNetwork());
    	}
    	if (getDaemon() != null && getDaemon().length() > 0) {
    		repoURL.append(":daemon=");
    		repoURL.append(getDaemon());
    	}
    	
    	if (getDiscoveryTime() != 10 ) {
    	    repoURL.append(":discoveryTime=");
            repoURL.append(getDiscoveryTime());
    	}
    	
    	if (getOperationRetry() != 0 ) {
    	    repoURL.append(":operationRetry=");
            repoURL.append(getOperationRetry());
    	}

		if (getServerName() != null) {
			repoURL.append(":server=");
			repoURL.append(getServerName());
		}
		if (getRegionalSubject() != null && getRegionalSubject().length() > 0) {
			repoURL.append(":regionalSubject=");
			repoURL.append(getRegionalSubject());
		}
		if (getTimeout() != 600) {
    	    repoURL.append(":timeout=");
            repoURL.append(getTimeout());
    	}
    	return repoURL.toString();
	}
}
