/*
 * Holds only a RelativeLayout root. The title text passed in is not kept, and with no lookup
 * method the caller supplies views already found.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SimpleRelativeBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  public SimpleRelativeBinding(@NonNull RelativeLayout rootView, @NonNull TextView titleText) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
