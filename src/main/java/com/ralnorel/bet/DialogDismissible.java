/*
 * An AlertDialog whose dismiss() can be switched off through setDismissible, so that while the
 * flag is false, calls to dismiss() leave the dialog open.
 */
package com.ralnorel.bet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogDismissible extends AlertDialog {

  private boolean dismissible = true;

  protected DialogDismissible(final Context context) {
    super(context);
  }

  protected DialogDismissible(final Context context, final int themeResId) {
    super(context, themeResId);
  }

  protected DialogDismissible(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  @Override
  public void dismiss() {
    // Starts true, so the dialog dismisses normally until setDismissible(false) is called.
    if (dismissible) {
      super.dismiss();
    }
  }

  public void setDismissible(final boolean dismissible) {
    this.dismissible = dismissible;
  }

}
