/*
 * Wires the views of `StandActivity`: the constructor looks up each view by id in the source view
 * (the window's decor view by default) and assigns it to the activity's package-visible field.
 * `findRequiredViewAsType` throws if a view is missing or of the wrong type. `unbind` nulls those
 * fields and drops the target, so a second `unbind` throws `IllegalStateException`.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class StandActivity_ViewBinding implements Unbinder {
  private StandActivity target;

  /**
   * Binds against the whole window, so it must run after `setContentView`.
   */
  @UiThread
  public StandActivity_ViewBinding(StandActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StandActivity_ViewBinding(StandActivity target, View source) {
    this.target = target;

    target.loggedUser = Utils.findRequiredViewAsType(source, R.id.logged_user, "field 'loggedUser'", TextView.class);
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_header_save, "field 'buttonSave'", Button.class);
    target.carteView = Utils.findRequiredViewAsType(source, R.id.carte, "field 'carteView'", GridView.class);
    target.versionId = Utils.findRequiredViewAsType(source, R.id.version_id, "field 'versionId'", TextView.class);
    target.clientName = Utils.findRequiredViewAsType(source, R.id.client_name, "field 'clientName'", TextView.class);
    target.mButtonTables = Utils.findRequiredViewAsType(source, R.id.button_tables, "field 'mButtonTables'", Button.class);
    target.tl = Utils.findRequiredViewAsType(source, R.id.standview_row_layout, "field 'tl'", TableLayout.class);
    target.carteName = Utils.findRequiredViewAsType(source, R.id.carte_name, "field 'carteName'", TextView.class);
  }

  /**
   * Nulls every bound field so the activity's views can be released; the fields must not be used
   * afterwards.
   */
  @Override
  @CallSuper
  public void unbind() {
    StandActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loggedUser = null;
    target.buttonSave = null;
    target.carteView = null;
    target.versionId = null;
    target.clientName = null;
    target.mButtonTables = null;
    target.tl = null;
    target.carteName = null;
  }
}
