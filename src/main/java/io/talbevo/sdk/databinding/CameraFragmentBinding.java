/*
 * Binds camera_fragment to typed fields. bind looks the four views up one at a time and sets id
 * before each lookup, so a null result leaves by break with id naming it. Each of the two included
 * layouts is passed to its own binding class as soon as it is found. inflate inflates without a
 * parent and binds.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

/**
 * Binds camera_fragment: the preview, the backdrop image, the scan overlay and the review of a
 * captured side, the last two as bindings of their included layouts.
 */
public final class CameraFragmentBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final ScanOverlayBinding cameraUiBinding;

  @NonNull
  public final MainMenuBinding reviewBinding;

  public CameraFragmentBinding(@NonNull FrameLayout rootView, @NonNull PreviewView previewView,
      @NonNull ImageView backgroundImage, @NonNull ScanOverlayBinding cameraUiBinding,
      @NonNull MainMenuBinding reviewBinding) {
    this.rootView = rootView;
    this.previewView = previewView;
    this.backgroundImage = backgroundImage;
    this.cameraUiBinding = cameraUiBinding;
    this.reviewBinding = reviewBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.camera_fragment, null, false));
  }

  /**
   * Looks the views up in layout order and fails on the first one absent, naming its ID.
   */
  @NonNull
  public static CameraFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.backgroundImage;
      ImageView backgroundImage = rootView.findViewById(id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.cameraUi;
      View cameraUi = rootView.findViewById(id);
      if (cameraUi == null) {
        break missingId;
      }
      // ScanOverlayBinding.bind receives the include's root view, not the fragment root.
      ScanOverlayBinding cameraUiBinding = ScanOverlayBinding.bind(cameraUi);

      id = R.id.review;
      View review = rootView.findViewById(id);
      if (review == null) {
        break missingId;
      }
      MainMenuBinding reviewBinding = MainMenuBinding.bind(review);

      // The root is cast to FrameLayout, so a different root type throws ClassCastException.
      return new CameraFragmentBinding((FrameLayout) rootView, previewView, backgroundImage,
          cameraUiBinding, reviewBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A layout without review, for example, fails with "Missing required view with ID: " followed
    // by review's full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
