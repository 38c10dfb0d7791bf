/*
 * Callback pair notified when an ad is opened and when it is closed.
 */
package app.web;

public interface AdEventListener {
    void onAdOpened();

    void onAdClosed();
}
