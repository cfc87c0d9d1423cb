/*
 * Binds the scanning overlay, a ConstraintLayout tree with side images, instruction and hint
 * texts, two GIF views, nested layouts, guidelines, a scan area view and back and flash buttons.
 * bind walks nineteen child ids in a fixed order and stops at the first one not found under the
 * root, reporting it by resource name in a NullPointerException. Only when every lookup succeeds
 * is the root cast and the binding built. Callers reach the views through public final fields,
 * which never change after construction.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

import io.talbevo.sdk.scanner.view.custom.ScanAreaImageView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Stores the layouts, side images, instruction and hint texts, both GIF views and the back and
 * flash buttons. The guidelines, scan area rectangle, message text and container polling view are
 * taken as arguments but not retained.
 */
public final class ScanOverlayBinding implements ViewBinding {
  /**
   * Root of the overlay; getRoot returns this same instance, so it is what a caller attaches to a
   * container.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ImageView leftImage;

  @NonNull
  public final ImageView rightImage;

  @NonNull
  public final ConstraintLayout scanLayout;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final GifImageView animationGif;

  @NonNull
  public final ConstraintLayout rectangleLayout;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final GifImageView loaderGif;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnToggleFlash;

  @NonNull
  public final ConstraintLayout successLayout;

  /**
   * Twenty non-null arguments are taken here; mixing up neighbouring ConstraintLayout or
   * GifImageView arguments still compiles, because they share a type.
   */
  public ScanOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull ImageView leftImage,
      @NonNull ImageView rightImage, @NonNull ConstraintLayout scanLayout,
      @NonNull TextView instructionText, @NonNull Guideline leftGuideline,
      @NonNull Guideline rightGuideline, @NonNull Guideline topSafeGuideline,
      @NonNull GifImageView animationGif, @NonNull ScanAreaImageView scanAreaRectangle,
      @NonNull ConstraintLayout rectangleLayout, @NonNull ConstraintLayout footerLayout,
      @NonNull TextView hintText, @NonNull GifImageView loaderGif,
      @NonNull TextView messageText, @NonNull TextView containerPolling,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnToggleFlash,
      @NonNull ConstraintLayout successLayout) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.leftImage = leftImage;
    this.rightImage = rightImage;
    this.scanLayout = scanLayout;
    this.instructionText = instructionText;
    this.animationGif = animationGif;
    this.rectangleLayout = rectangleLayout;
    this.footerLayout = footerLayout;
    this.hintText = hintText;
    this.loaderGif = loaderGif;
    this.btnBack = btnBack;
    this.btnToggleFlash = btnToggleFlash;
    this.successLayout = successLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanOverlayBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it holds exactly the id whose view was
    // null; the labelled block sends every miss to the same error path below.
    int id;
    missingId: {
      id = R.id.contentLayout;
      ConstraintLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.leftImage;
      ImageView leftImage = rootView.findViewById(id);
      if (leftImage == null) {
        break missingId;
      }

      id = R.id.rightImage;
      ImageView rightImage = rootView.findViewById(id);
      if (rightImage == null) {
        break missingId;
      }

      id = R.id.scanLayout;
      ConstraintLayout scanLayout = rootView.findViewById(id);
      if (scanLayout == null) {
        break missingId;
      }

      id = R.id.instructionText;
      TextView instructionText = rootView.findViewById(id);
      if (instructionText == null) {
        break missingId;
      }

      // The guidelines must be present for bind to succeed even though the binding does not expose
      // them; deleting one from the layout becomes a missing-view error here.
      id = R.id.leftGuideline;
      Guideline leftGuideline = rootView.findViewById(id);
      if (leftGuideline == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = rootView.findViewById(id);
      if (rightGuideline == null) {
        break missingId;
      }

      id = R.id.topSafeGuideline;
      Guideline topSafeGuideline = rootView.findViewById(id);
      if (topSafeGuideline == null) {
        break missingId;
      }

      id = R.id.animationGif;
      GifImageView animationGif = rootView.findViewById(id);
      if (animationGif == null) {
        break missingId;
      }

      id = R.id.scanAreaRectangle;
      // The local's type drives findViewById's generic return, so a view with this id that is a
      // plain ImageView rather than a ScanAreaImageView throws ClassCastException instead of
      // reaching the missing-id path.
      ScanAreaImageView scanAreaRectangle = rootView.findViewById(id);
      if (scanAreaRectangle == null) {
        break missingId;
      }

      id = R.id.rectangleLayout;
      ConstraintLayout rectangleLayout = rootView.findViewById(id);
      if (rectangleLayout == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      ConstraintLayout footerLayout = rootView.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = rootView.findViewById(id);
      if (hintText == null) {
        break missingId;
      }

      // animationGif and loaderGif have separate ids but share a type, so the order of these two
      // locals in the constructor call below alone decides which field each one fills.
      id = R.id.loaderGif;
      GifImageView loaderGif = rootView.findViewById(id);
      if (loaderGif == null) {
        break missingId;
      }

      // messageText and containerPolling, like the scan area view, are checked so that bind fails
      // early when the layout lacks them.
      id = R.id.messageText;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.containerPolling;
      TextView containerPolling = rootView.findViewById(id);
      if (containerPolling == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnToggleFlash;
      ImageButton btnToggleFlash = rootView.findViewById(id);
      if (btnToggleFlash == null) {
        break missingId;
      }

      id = R.id.successLayout;
      ConstraintLayout successLayout = rootView.findViewById(id);
      if (successLayout == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ConstraintLayout throws
      // ClassCastException only after all nineteen children were found.
      return new ScanOverlayBinding((ConstraintLayout) rootView, contentLayout, leftImage, rightImage,
          scanLayout, instructionText, leftGuideline, rightGuideline, topSafeGuideline, animationGif,
          scanAreaRectangle, rectangleLayout, footerLayout, hintText, loaderGif, messageText,
          containerPolling, btnBack, btnToggleFlash, successLayout);
    }
    // getResourceName resolves the int id to its package:type/entry name; an id the resources do
    // not know would throw Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
