/*
 * Binds the activity_reader layout to typed fields in one pass. bind looks up fourteen views by
 * ID, stops at the first missing one and throws naming it. Otherwise the first five become a
 * GifRelativeBinding for the help page and the rest fill the reading, error and success fields.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * The UAE ID reader's layout; the help page is a GifRelativeBinding over layoutHelp and the
 * included header bar is found by BaseNfcActivity through R.id.toolbar.
 */
public final class ActivityReaderBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final GifRelativeBinding layoutHelp;

  @NonNull
  public final LinearLayout layoutReading;

  @NonNull
  public final ImageView bar1;

  @NonNull
  public final ImageView bar2;

  @NonNull
  public final ImageView bar3;

  @NonNull
  public final ImageView bar4;

  @NonNull
  public final ImageView bar5;

  @NonNull
  public final TextView layoutError;

  @NonNull
  public final RelativeLayout layoutSuccess;

  @NonNull
  public final GifImageView successLogo;

  public ActivityReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull GifRelativeBinding layoutHelp, @NonNull LinearLayout layoutReading,
      @NonNull ImageView bar1, @NonNull ImageView bar2, @NonNull ImageView bar3,
      @NonNull ImageView bar4, @NonNull ImageView bar5, @NonNull TextView layoutError,
      @NonNull RelativeLayout layoutSuccess, @NonNull GifImageView successLogo) {
    this.rootView = rootView;
    this.layoutHelp = layoutHelp;
    this.layoutReading = layoutReading;
    this.bar1 = bar1;
    this.bar2 = bar2;
    this.bar3 = bar3;
    this.bar4 = bar4;
    this.bar5 = bar5;
    this.layoutError = layoutError;
    this.layoutSuccess = layoutSuccess;
    this.successLogo = successLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the root's layout_ attributes produce no LayoutParams until a
    // caller adds it to a container.
    return bind(inflater.inflate(R.layout.activity_reader, null, false));
  }

  /**
   * Looks up each view by ID in a fixed order and fails on the first one absent.
   */
  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Positions here are the indexes used below: 0 to 4 build the help binding and 5 to 13 the
      // fields, in constructor order. Inserting an ID shifts every later cast.
      int[] ids = {R.id.layoutHelp, R.id.imageLayout, R.id.image, R.id.title, R.id.description,
          R.id.layoutReading, R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5,
          R.id.layoutError, R.id.layoutSuccess, R.id.successLogo};
      View[] views = new View[ids.length];
      for (int i = 0; i < ids.length; i++) {
        id = ids[i];
        views[i] = rootView.findViewById(id);
        if (views[i] == null) {
          // Leaves the block with id set to the failing entry, and the views after it are never
          // looked up.
          break missingId;
        }
      }
      // The help binding is built directly from views[0] to views[4] rather than through a bind
      // call.
      GifRelativeBinding layoutHelp = new GifRelativeBinding((RelativeLayout) views[0],
          (RelativeLayout) views[1], (GifImageView) views[2], (TextView) views[3],
          (TextView) views[4]);
      // Each cast assumes the view's type in the layout; a view of another type throws
      // ClassCastException here, not the NullPointerException below.
      return new ActivityReaderBinding((RelativeLayout) rootView, layoutHelp,
          (LinearLayout) views[5], (ImageView) views[6], (ImageView) views[7],
          (ImageView) views[8], (ImageView) views[9], (ImageView) views[10],
          (TextView) views[11], (RelativeLayout) views[12], (GifImageView) views[13]);
    }
    // id holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // With bar3 absent, for instance, the message is "Missing required view with ID: " followed by
    // the full resource name in the package:id/bar3 form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
