package com.tibco.util.plugin;

import java.util.Map;

/** Indicates that this component factory is to be processed as a member of a group */
public interface GroupMemberComponentFactory extends ComponentFactory {
    /**
     * Attributes that describe this member within its group; instances still come from
     * getInstance.
     */
    Map getMemberAttributes();
    /** This may be the component name, if the factory was declared with a component name,
     * or the generated name, if no component name was specified.
     */
    String getComponentName();
}
