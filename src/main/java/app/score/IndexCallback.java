/*
 * Callback with one method that receives an int index when one is chosen.
 */
package app.score;

public interface IndexCallback {
    void onIndexSelected(int index);
}
