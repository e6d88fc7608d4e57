/* Stand-in for the host platform's trace span: closes silently. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
