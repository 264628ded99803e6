/*
 * Singleton that reports the JVM's memory figures from Runtime, and the processor count and system
 * load from the operating system MXBean.
 */
package san.security;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class ResourceMonitor {
    private static ResourceMonitor instance;
    private OperatingSystemMXBean osMXBean;

    private ResourceMonitor() {
        osMXBean = ManagementFactory.getOperatingSystemMXBean();
    }

    public static ResourceMonitor getInstance() {
        if(instance == null) {
            instance = new ResourceMonitor();
        }
        return instance;
    }

    public long getMemorySize() {
        return Runtime.getRuntime().maxMemory();
    }

    public long getFreeMemorySize() {
        return Runtime.getRuntime().freeMemory();
    }

    public long getFullMemorySize() {
        return Runtime.getRuntime().totalMemory();
    }

    public int getCPUCount() {
        return osMXBean.getAvailableProcessors();
    }

    /**
     * Returns the system load average over the last minute, not a percentage, and a negative value
     * where the platform cannot supply it.
     */
    public double getCurrentCPULoad() {
        return osMXBean.getSystemLoadAverage();
    }
}
