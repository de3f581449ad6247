// Stand-in for the host platform: logs to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return message -> System.err.println(owner.getSimpleName() + ": " + message);
    }
}
