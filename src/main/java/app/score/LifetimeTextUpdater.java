/*
 * Runnable that sets the text of a lifetime purchase button on the InfoFragment held as
 * target.delegate, in the form "label (price)". Action 0 writes the full-version price to
 * lifetimeButton. Any other action writes the basic-version price to lifetimeBasicButton.
 */
package app.score;

import com.sc.scorecreator.R;

import app.ui3.AppSettings;

public final class LifetimeTextUpdater implements Runnable {

   public final int action;
   public final EntitlementHandler target;

   public LifetimeTextUpdater(EntitlementHandler target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0:
            // The cast needs the delegate to be an InfoFragment; any other delegate throws
            // ClassCastException.
            InfoFragment owner = (InfoFragment)target.delegate;
            owner.lifetimeButton.setText(
                  owner.getString(R.string.full_version_lifetime) + " (" + AppSettings.fullVersionPrice + ")");
            break;
         default:
            InfoFragment owner2 = (InfoFragment)target.delegate;
            owner2.lifetimeBasicButton.setText(
                  owner2.getString(R.string.full_version_lifetime) + " (" + AppSettings.basicVersionPrice + ")");
            break;
      }
   }
}
