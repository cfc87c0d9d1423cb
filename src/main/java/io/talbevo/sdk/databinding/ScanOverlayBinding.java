package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.scanner.view.custom.ScanAreaImageView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Stores the layouts, side images, instruction and hint texts and both GIF views. The guidelines,
 * scan area rectangle, message text and container polling view are taken as arguments but not
 * retained.
 */
public final class ScanOverlayBinding implements ViewBinding {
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

  /**
   * Seventeen non-null arguments are taken here; mixing up neighbouring ConstraintLayout or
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
      @NonNull TextView messageText, @NonNull TextView containerPolling) {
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
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
