/*
 * Binds a help page item whose FrameLayout root holds a help text, a description, a GIF, a page
 * number and a title. bind finds each child by id in that order and builds the holder only when
 * all five are present. Otherwise it throws a NullPointerException carrying the resource name of
 * the first missing one. The help text must exist but is not exposed as a field.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

import pl.droidsonroids.gif.GifImageView;

public final class HelpItemBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final GifImageView imageGif;

  @NonNull
  public final TextView pageNumberText;

  @NonNull
  public final TextView titleText;

  public HelpItemBinding(@NonNull FrameLayout rootView, @NonNull TextView btnHelp,
      @NonNull TextView descriptionText, @NonNull GifImageView imageGif,
      @NonNull TextView pageNumberText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.imageGif = imageGif;
    this.pageNumberText = pageNumberText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnHelp;
      TextView btnHelp = rootView.findViewById(id);
      if (btnHelp == null) {
        break missingId;
      }

      // Layout ids here differ from field names: description, image, page_number and title feed
      // descriptionText, imageGif, pageNumberText and titleText.
      id = R.id.description;
      TextView descriptionText = rootView.findViewById(id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.image;
      // findViewById takes its return type from this local, so a view with this id that is not a
      // GifImageView fails with ClassCastException rather than the missing-view error.
      GifImageView imageGif = rootView.findViewById(id);
      if (imageGif == null) {
        break missingId;
      }

      id = R.id.page_number;
      TextView pageNumberText = rootView.findViewById(id);
      if (pageNumberText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new HelpItemBinding((FrameLayout) rootView, btnHelp, descriptionText, imageGif,
          pageNumberText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
