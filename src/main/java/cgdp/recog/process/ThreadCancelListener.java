/*
 * Polled by long work, which stops once isCancel returns true.
 */
package cgdp.recog.process;

/**
 * Tells a long drawing or computation that it should stop.
 */
public interface ThreadCancelListener {

    boolean isCancel();
}
