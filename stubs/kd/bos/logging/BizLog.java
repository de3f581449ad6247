// Stand-in for the host platform: the business log, to standard error.
package kd.bos.logging;

public class BizLog {

    public static void log(String message) {
        System.err.println(message);
    }
}
