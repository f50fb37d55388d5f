/*
 * Loads the schedule descriptor whose XML file path is the first argument, builds it through the
 * registry's component source, prints it and its next fire time, then runs a scheduler until it
 * has fired twice. The parsed root element is handed to the XiNode passing factory before the
 * component is requested, because the building factory fills the new descriptor from that node.
 * The anonymous handler gives the scheduler its next time from the descriptor's selected
 * configuration and counts down a shared latch on each fire. main blocks on that latch and then
 * terminates the scheduler.
 */
import com.tibco.archive.impl.DeploymentDescriptorRegistry;
import com.tibco.archive.impl.XiNodePassingFactory;
import com.tibco.dd.schedule.ScheduleDD;
import com.tibco.dd.schedule.ScheduleDDConfig;
import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.PluginManager;
import com.tibco.util.plugin.helpers.PluginManagerFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import org.xml.sax.InputSource;

/**
 * Reads a schedule descriptor through the descriptor registry, prints its next fire time, and
 * lets the scheduler fire it twice.
 */
public class ScheduleExample {

    public static void main(String[] args) throws Exception {
        PluginManager manager = PluginManagerFactory.createPluginManager();
        // Registers the descriptor registry as a plugin so that the component source can build
        // descriptors.
        manager.addClassPathPlugin(new DeploymentDescriptorRegistry(), null);
        ComponentSource source = manager.getComponentSource();

        XiNode root;
        try (InputStream in = new FileInputStream(args[0])) {
            // Takes the parsed document's first child as the descriptor element.
            root = XiParserFactory.newInstance().parse(new InputSource(in)).getFirstChild();
        }
        ((XiNodePassingFactory) source.getComponentFactory(XiNodePassingFactory.XINODE_PASSING_FACTORY)).setNode(root);
        // The component is looked up by the element's expanded name, so the root element's name
        // selects the descriptor class.
        ScheduleDD schedule = (ScheduleDD) source.getComponent(root.getName().getExpandedForm());
        ScheduleDDConfig config = schedule.getSelectedScheduleConfiguration();
        System.out.println("Descriptor: " + schedule);
        // getNextTime takes and returns epoch milliseconds, which Instant.ofEpochMilli prints as a
        // UTC instant.
        System.out.println("Next fire time: " + Instant.ofEpochMilli(config.getNextTime(System.currentTimeMillis())));

        // A count of 2 makes main wait for exactly two fires; a third fire would only count below
        // zero.
        CountDownLatch twice = new CountDownLatch(2);
        SchedulerImpl scheduler = new SchedulerImpl("example-scheduler");
        scheduler.register(new EventHandler() {
            public long getNextTime(long now) {
                return config.getNextTime(now);
            }

            public void onFire(Scheduler s) {
                System.out.println("Fired at " + Instant.now());
                twice.countDown();
            }
        });
        // Blocks the main thread until the second onFire has counted down.
        twice.await();
        scheduler.terminate();
    }
}
