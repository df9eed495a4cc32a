/*
 * Forwards clicks from MainActivity's buttons to handleButtonClick. Every kind makes the same
 * call, so the stored kind does not change behaviour.
 */
package app.dalranex;

import android.view.View;

import br.com.belrarix.bombash.MainActivity;

public final class MainButtonListener implements View.OnClickListener {

  public final int kind;
  public final MainActivity activity;

  public MainButtonListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    MainActivity target = activity;
    switch (kind) {
      case 0:
        target.handleButtonClick();
        break;

      default:
        target.handleButtonClick();
        break;
    }
  }
}
