package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Footer text and subTitleText are accepted but not stored; subtitleText, the other text argument,
 * is the one kept as a field.
 */
public final class DetailsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final HeaderBarBinding headerBinding;

  /**
   * Two parameters differ only in letter case, subtitleText and subTitleText, so argument order
   * decides which view becomes the field.
   */
  public DetailsBinding(@NonNull LinearLayout rootView, @NonNull Button primaryButton,
      @NonNull TextView footerText, @NonNull Button secondaryButton,
      @NonNull RelativeLayout contentLayout, @NonNull ImageView logoImage,
      @NonNull TextView titleText, @NonNull TextView subtitleText,
      @NonNull HeaderBarBinding headerBinding, @NonNull TextView subTitleText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.contentLayout = contentLayout;
    this.logoImage = logoImage;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.headerBinding = headerBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
