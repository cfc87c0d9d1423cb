/*
 * Binds a main menu whose RelativeLayout root holds logo, banner and icon images, a menu button,
 * two buttons, a content layout, a footer layout and three texts. bind looks up eleven children by
 * id in a fixed order. The first null result stops the search, and its id is turned into a
 * resource name inside a NullPointerException, so a returned binding has every field set. The
 * three texts are required by bind, but only the other eight children become fields beside the
 * root.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

public final class MainMenuBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final ImageView iconImage;

  /**
   * Neighbouring arguments often share a type (two ImageViews, two Buttons, three TextViews), so
   * swapping two still compiles; which field a view lands in depends only on parameter position.
   */
  public MainMenuBinding(@NonNull RelativeLayout rootView, @NonNull ImageView logoImage,
      @NonNull ImageView bannerImage, @NonNull ImageButton menuButton,
      @NonNull Button primaryButton, @NonNull Button secondaryButton,
      @NonNull RelativeLayout contentLayout, @NonNull LinearLayout footerLayout,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull ImageView iconImage,
      @NonNull TextView footerText) {
    this.rootView = rootView;
    this.logoImage = logoImage;
    this.bannerImage = bannerImage;
    this.menuButton = menuButton;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.iconImage = iconImage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MainMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order. For example, a layout lacking both menuButton and footerText
      // reports menuButton, because the search stops at the first miss.
      id = R.id.logoImage;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.bannerImage;
      ImageView bannerImage = rootView.findViewById(id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      Button primaryButton = rootView.findViewById(id);
      if (primaryButton == null) {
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

      id = R.id.footerLayout;
      LinearLayout footerLayout = rootView.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      // titleText and subtitleText are only checked for presence; removing either from the layout
      // makes bind fail even though no field reads them.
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

      id = R.id.iconImage;
      ImageView iconImage = rootView.findViewById(id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.footerText;
      TextView footerText = rootView.findViewById(id);
      if (footerText == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the inflated root is not a RelativeLayout.
      return new MainMenuBinding((RelativeLayout) rootView, logoImage, bannerImage, menuButton,
          primaryButton, secondaryButton, contentLayout, footerLayout, titleText, subtitleText,
          iconImage, footerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
