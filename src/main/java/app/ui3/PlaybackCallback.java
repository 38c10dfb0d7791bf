/*
 * Callback with two argument-free notifications, one for finishing and one for stopping.
 */
package app.ui3;

public interface PlaybackCallback
{
   void onFinished();
   void onStop();
}
