/*
 * A list-backed archive for tests. add tells each descriptor its archive through onAdd before
 * storing it, and a lookup scans the list for the first descriptor whose type and name both match.
 */
package com.tibco.archive;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.List;

/** An archive as the library's caller would hand one in: its descriptors are told through onAdd. */
public class TestArchive implements MutableServiceArchive {

    /**
     * Named "app"; unlike its parent, this class also implements ApplicationArchive.
     */
    public static class Application extends TestArchive implements ApplicationArchive {
        public Application() {
            super("app");
        }
    }

    private final String mName;
    private final List<AbstractDeploymentDescriptor> mDescriptors = new ArrayList<>();

    public TestArchive(String name) {
        mName = name;
    }

    public <T extends AbstractDeploymentDescriptor> T add(T dd) {
        dd.onAdd(this);
        mDescriptors.add(dd);
        return dd;
    }

    public String getName() {
        return mName;
    }

    public ClassLoader getClassLoader() {
        // Resources and classes resolve through the loader that loaded the test classes.
        return getClass().getClassLoader();
    }

    public DeploymentDescriptor getDeploymentDescriptorByName(ExpandedName type, String name) {
        for (AbstractDeploymentDescriptor dd : mDescriptors) {
            // Names are compared through the static AbstractDeploymentDescriptor.equals, so its
            // matching rules apply; null is returned when nothing matches.
            if (dd.getType().equals(type) && AbstractDeploymentDescriptor.equals(dd.getName(), name)) return dd;
        }
        return null;
    }
}
