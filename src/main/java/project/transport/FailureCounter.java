/*
 * Told of every failed send of a receiver's transport. The receiver's worker supplies the
 * subclass, which decides what a run of failures means (backing off the polling).
 */
package project.transport;

public abstract class FailureCounter {

    public abstract void failed();
}
