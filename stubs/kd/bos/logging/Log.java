// Stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {

    void error(String message);
}
