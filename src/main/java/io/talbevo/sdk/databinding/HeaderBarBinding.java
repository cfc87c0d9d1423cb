/*
 * Binds a header bar whose RelativeLayout root must contain a back button, a right-hand text and a
 * logo. bind checks them in that order and throws a NullPointerException naming the first missing
 * id. Only the back button is kept as a field.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

public final class HeaderBarBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageButton backButton;

  public HeaderBarBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView btnRight, @NonNull ImageView logo) {
    this.rootView = rootView;
    this.backButton = backButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout id is btnBack while the field is backButton, so renaming one does not rename
      // the other.
      id = R.id.btnBack;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btnRight;
      TextView btnRight = rootView.findViewById(id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      // Throws ClassCastException if the header's root view is not a RelativeLayout.
      return new HeaderBarBinding((RelativeLayout) rootView, backButton, btnRight, logo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
