/*
 * Holds the settings shared by authentication configurations (name, description, idle timeout and
 * an optional wrapper plug-in class name) and writes them to and reads them from child elements in
 * the authentication namespace. Subclasses extend toXiNode, fromXiNode and diff by calling these
 * methods and adding their own elements and fields. It also creates the plug-in named by the
 * subclass through reflection on first request and caches it per instance; cloneConfig clears that
 * cache so each copy builds its own.
 */
package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

/**
 * AbstractAuthenticationConfiguration
 */
public abstract class AbstractAuthenticationConfiguration implements AuthenticationConfiguration, Cloneable {
	
	// XML Element names for the serializer.
	static final ExpandedName ELEMENT_NAME						= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "configName");
	/**
	 * fromXiNode matches children against these names by full expanded name, so an element with
	 * the right local name in another namespace is ignored.
	 */
	static final ExpandedName ELEMENT_DESCRIPTION				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "configDescription");
	static final ExpandedName ELEMENT_IDLE_TIMEOUT				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "idleTimeout");
	static final ExpandedName ELEMENT_WRAPPER_AUTHENTICATION_PLUG_IN_CLASS_NAME	= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "wrapperAuthenticationPlugInClassName");
	
	// Attributes
	protected String mName = null;
	protected String mDescription = null;
	/**
	 * Always written on serialization, even when zero; no range is checked here.
	 */
	protected int mIdleTimeout = 0;
	protected String mWrapperAuthenticationPlugInClassName = null;
	
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}

	public String getWrapperAuthenticationPlugInClassName() {
		return mWrapperAuthenticationPlugInClassName;
	}

	public void setWrapperAuthenticationPlugInClassName(String wrapperAuthenticationPlugInClassName) {
		mWrapperAuthenticationPlugInClassName = wrapperAuthenticationPlugInClassName;
	}

	/**
	 * True whenever a name is set, even an empty one; the shown subclasses set a default name in
	 * their constructors, so their fresh instances report configured.
	 */
	public boolean isConfigured() {
		return getName()!=null;
	}

	public XiNode toXiNode(XiFactory factory) {
        XiNode result = factory.createElement( getType() );
        
        // A null or empty name rejects the whole serialization with IllegalArgumentException, and
        // the element already created from the factory is dropped.
        if (getName() == null || getName().length() == 0) {
			throw new IllegalArgumentException("Name must be set for an AuthenticationConfiguration");
        }
        else {
        	// Children go in the order name, description, idle timeout, wrapper class, and
        	// subclasses append theirs after these; description and wrapper class are left out
        	// when null.
        	result.appendChild(new Element(ELEMENT_NAME, mName));
            if(mDescription!=null) {
            	result.appendChild(new Element(ELEMENT_DESCRIPTION, mDescription));
            }
            result.appendChild(new Element(ELEMENT_IDLE_TIMEOUT, new XsInt(mIdleTimeout)));
            if (mWrapperAuthenticationPlugInClassName != null) {
                result.appendChild(new Element(ELEMENT_WRAPPER_AUTHENTICATION_PLUG_IN_CLASS_NAME, mWrapperAuthenticationPlugInClassName));
            }
        }
        
        return result;
	}
	
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		
		// Children are matched in any order and unknown ones are skipped; if an element repeats,
		// the last one wins, and fields with no element keep their current values.
		Iterator iter = node.getChildren();
		
		while(iter.hasNext()) {
			XiNode xiNode = (XiNode)iter.next();
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_NAME) )
				setName(xiNode.getStringValue());
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_DESCRIPTION) )
				setDescription(xiNode.getStringValue());
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_WRAPPER_AUTHENTICATION_PLUG_IN_CLASS_NAME) )
				setWrapperAuthenticationPlugInClassName(xiNode.getStringValue());
			// Non-numeric text makes new Integer throw NumberFormatException, which stops the read
			// with earlier fields already set.
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_IDLE_TIMEOUT) )
				setIdleTimeout(new Integer(xiNode.getStringValue()).intValue());
		}
	}
	
	/**
	 * Returns true at the first differing field; the argument must be an
	 * AbstractAuthenticationConfiguration or the casts throw ClassCastException.
	 */
	public boolean diff(Configuration configuration) {
		
		if(diff(getName(), configuration.getName()))
			return true;
		if(diff(getDescription(), ((AbstractAuthenticationConfiguration)configuration).getDescription()))
			return true;
		if(getIdleTimeout()!=((AbstractAuthenticationConfiguration)configuration).getIdleTimeout())
			return true;
        if (diff(getWrapperAuthenticationPlugInClassName(), ((AbstractAuthenticationConfiguration)configuration).getWrapperAuthenticationPlugInClassName()))
            return true;
		
        return false;
	}

	@Override
	public boolean isDisableConfigureAtDeployment() {
		return false;
	}

	/**
	 * Shallow copy through Object.clone. The cached plug-in, initialized with the original
	 * configuration, is not shared: the copy creates its own.
	 */
	public Configuration cloneConfig()
	{
		try {
			AbstractAuthenticationConfiguration copy = (AbstractAuthenticationConfiguration)super.clone();
			copy.authenticationPlugIn = null;
			return copy;
		} catch( CloneNotSupportedException e ) {
			throw new RuntimeException( e.toString() );
		}
	}


	/**
	 * Two nulls count as equal and one null as different; otherwise String.equals decides, so null
	 * against "" is a difference.
	 */
	protected boolean diff(String s1, String s2) {
		if(s1==null && s2==null)
			return false;
		if(s1==null && s2!=null)
			return true;
		if(s1!=null && s2==null)
			return true;
			
		return !s1.equals(s2);
	}
	
	/**
	 * Same null rule for char arrays, compared element by element with Arrays.equals.
	 */
	protected boolean diff(char[] cA, char[] cB) {
		if(cA==null && cB==null)
			return false;
		if(cA==null && cB!=null)
			return true;
		if(cA!=null && cB==null)
			return true;

		return !Arrays.equals(cA, cB);
	}

	public int getIdleTimeout() {
		return mIdleTimeout;
	}
	
	public void setIdleTimeout(int idleTimeout) {
		mIdleTimeout = idleTimeout;
	}
	
	public String toString() {
		return getName();
	}
	
	/**
	 * Returns the name of the AuthenticationPlugIn class name for this configuration.
	 * Such a class must have an empty constructor and an init method with a parameter of AuthenticationConfiguration.
	 * @return	The fully qualified class name for the AuthenticationPlugIn.
	 */
	protected abstract String getAuthenticationPlugInClassName();
	
	
	/**
	 * Synchronized so the plug-in is created at most once per configuration. It is loaded by the
	 * thread's context class loader, then init(AuthenticationConfiguration) is called with this
	 * configuration. It is kept only once init has succeeded, so a failed init is tried again.
	 */
	public synchronized Object getAuthenticationPlugIn() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		if (authenticationPlugIn == null) {
	    	// newInstance needs an accessible no-argument constructor; a name the context loader
	    	// cannot find throws ClassNotFoundException.
	    	Object plugIn = Thread.currentThread().getContextClassLoader().loadClass(getAuthenticationPlugInClassName()).newInstance();
	    	// findMethod also finds a non-public init declared in a superclass of the plug-in.
	    	Method method = findMethod(plugIn.getClass(), "init", new Class[] { AuthenticationConfiguration.class });
	    	method.invoke(plugIn, new Object[] { this });
	    	authenticationPlugIn = plugIn;
		}
		return authenticationPlugIn;
	}
	
	/**
	 * Transient, so a serialized copy arrives without the plug-in and builds it again on first
	 * request.
	 */
	private transient Object authenticationPlugIn = null;
	
	/**
	 * Like {@link Class#getMethod(String, Class[])} but matches public, protected, default
	 * access, and private methods declared by this class or its superclasses (excluding Object).
	 * @throws NoSuchMethodException
	 */
	private static Method findMethod(Class clazz, String methodName, Class[] parameterTypes)
	throws NoSuchMethodException {
		
		// Keeps the first miss, which comes from the most specific class, as the exception thrown
		// when no class in the chain declares the method.
		NoSuchMethodException save = null;
		
		for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
				// Lifts access checks so a private or protected init can be invoked.
				if (!method.isAccessible())
					method.setAccessible(true);
				return method;
			}
			catch (NoSuchMethodException e) {
				if(save == null)
					save = e;
			}
		}
		
		throw save;
	}
	
}
