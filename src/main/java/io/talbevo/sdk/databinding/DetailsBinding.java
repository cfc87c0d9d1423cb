/*
 * Binds a details screen whose LinearLayout root holds two buttons, a content layout, a logo,
 * title and subtitle texts and a nested header bar. inflate builds the view tree and hands it to
 * bind. bind looks up each required child by id in a fixed order and builds the header's own
 * binding from the header view. It constructs the holder only when every lookup succeeds,
 * otherwise the first missing id becomes a NullPointerException.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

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
   * footerText and subTitleText are accepted so that bind demands they exist in the layout, but no
   * field keeps them.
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

  @NonNull
  public static DetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout root's layout_ attributes get no LayoutParams from a
    // container and the tree is attached nowhere, so the caller must add getRoot itself.
    return bind(inflater.inflate(R.layout.details, null, false));
  }

  @NonNull
  public static DetailsBinding bind(@NonNull View rootView) {
    // id is written before every lookup so that, after a break, it still names the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.primaryButton;
      Button primaryButton = rootView.findViewById(id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.footerText;
      TextView footerText = rootView.findViewById(id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      Button secondaryButton = rootView.findViewById(id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      RelativeLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = rootView.findViewById(id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.header;
      // If the header is found but lacks one of its own children, HeaderBarBinding.bind throws its
      // own NullPointerException naming that child instead.
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      HeaderBarBinding headerBinding = HeaderBarBinding.bind(header);

      id = R.id.subTitleText;
      TextView subTitleText = rootView.findViewById(id);
      if (subTitleText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new DetailsBinding((LinearLayout) rootView, primaryButton, footerText, secondaryButton,
          contentLayout, logoImage, titleText, subtitleText, headerBinding, subTitleText);
    }
    // getResourceName turns the int id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
