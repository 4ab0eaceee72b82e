/*
 * Single-method contract that hands a GraphCall to its implementer.
 */
package app.facebook;

public interface ResultListener {
    void onResult(GraphCall call);
}
