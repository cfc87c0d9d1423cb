/*
 * Holds a RelativeLayout root with a GIF view and title and description texts. There is no lookup
 * method, so a caller supplies views already found.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import pl.droidsonroids.gif.GifImageView;

public final class GifRelativeBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final GifImageView gifImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView descriptionText;

  /**
   * imageLayout is accepted but no field keeps it; besides the root, only the GIF and the two
   * texts are exposed.
   */
  public GifRelativeBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout imageLayout,
      @NonNull GifImageView gifImage, @NonNull TextView titleText,
      @NonNull TextView descriptionText) {
    this.rootView = rootView;
    this.gifImage = gifImage;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
