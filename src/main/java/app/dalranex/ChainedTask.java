/*
 * Runs the two halves of a periodic check. Step 0 runs on the panel executor: it opens the game
 * through the panel client, compares the activity's asset manifest with the panel's, and then
 * posts step 1 to the UI thread. Step 1 clears the activity's checkRunning flag and hands off to
 * handleInvalidLicense if the activity is still live and the license is no longer valid.
 */
package app.dalranex;

import br.com.belrarix.bombash.LicenseState;
import br.com.belrarix.bombash.MainActivity;

public final class ChainedTask implements Runnable {

  public final int step;
  public final RepeatingTask owner;

  public ChainedTask(RepeatingTask owner, int step) {
    this.step = step;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (step) {
      case 0:
        RepeatingTask task = this.owner;
        try {
          PanelClient panel =
              PanelClient.getInstance((MainActivity) task.target);
          panel.openGame();
          if (((MainActivity) task.target).assetManifest != null
              && !((MainActivity) task.target)
                  .assetManifest
                  .toString()
                  .equals(panel.getManifest().toString())) {
            // The comparison result is not acted upon.
          }
        } catch (Exception exception) {
          // Errors are ignored; the follow-up step still runs.
        }
        ((MainActivity) task.target)
            .runOnUiThread(new ChainedTask(task, 1));
        break;

      default:
        MainActivity activity = (MainActivity) this.owner.target;
        // Clearing checkRunning lets the next kind 1 tick of RepeatingTask start a new check.
        // Until this runs, that task only reschedules itself.
        activity.checkRunning = false;
        if (!activity.destroyed
            && activity.active
            && !LicenseState.isLicenseValid()) {
          activity.handleInvalidLicense();
        }
        break;
    }
  }
}
