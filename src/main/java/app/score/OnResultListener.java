/*
 * Callback with a single method that receives a SelectionSnapshot result.
 */
package app.score;

public interface OnResultListener {
    void onResult(SelectionSnapshot result);
}
