package com.tibco.dd.pool;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.xml.data.primitive.ExpandedName;

/**
 * Interface to be implemented by ConnectionFactoryConfigurations that want to
 * be able to be selected on the ConnectionPoolEditor and to be able to create a
 * connection factory.
 */
public interface ConnectionFactoryConfiguration extends XMLSerializable, Configuration {
       /** Defines a bean type for connection factory configuration */
       public static final ExpandedName CONNECTION_FACTORY_CONFIGURATION_SUBGROUP = ExpandedName.makeName("http://www.tibco.com/xmlns/pool", "ConnectionFactoryConfiguration");

       /**
        * Set the name for this configuration that will be displayed in the selection portion of the ConnectionPoolEditor.
        * @param name non-localized name for this ConnectionFactoryConfiguration;
        */
       public void setName(String name);

       /**
         * Get a description for this connection factory.
         * @return a brief and localized description of the connection to be used
         * in administration of the ConnectionPoolDD
         */
       public String getDescription();

       /**
        * Sets the description for this connection factory configuration.
        * @param description the localized description for this connection
        * factory configuration.
        */
       public void setDescription(String description);

       /**
         @return true if this connection configuration has been initialized and is ready to be used, i.e., to create child connections.
         */
       public boolean isConfigured();

       /**
         @return A ConnectionFactory that can be used to create and initialize connections.
       */
       public ConnectionFactory getConnectionFactory();

       /**
         @return The name of the class that provides custom administration UI for this ConnectionFactoryConfiguration.
         */
       public String getAdministratorComponentClassName();
}
