/*
 * Binds the delete and cancel buttons of DeleteGuestActivity from the window's decor view, nulls
 * them on unbind, and rejects a second unbind.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class DeleteGuestActivity_ViewBinding implements Unbinder {
  private DeleteGuestActivity target;

  public DeleteGuestActivity_ViewBinding(DeleteGuestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Only the two buttons are bound here; the guest name view is looked up separately with
   * findViewById.
   */
  public DeleteGuestActivity_ViewBinding(DeleteGuestActivity target, View source) {
    this.target = target;

    target.buttonDelete = Utils.findRequiredViewAsType(source, R.id.button_guest_delete, "field 'buttonDelete'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_guest_cancel, "field 'buttonCancel'", Button.class);
  }

  @Override
  public void unbind() {
    DeleteGuestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonDelete = null;
    target.buttonCancel = null;
  }
}
