/*
 * Holds a LinearLayout root with a next button and two nested bindings, one for the help item and
 * one for the header bar. There is no lookup method, so callers pass in views and child bindings
 * they have already found.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ContentPagerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final HelpItemBinding helpBinding;

  @NonNull
  public final HeaderBarBinding headerBinding;

  public ContentPagerBinding(@NonNull LinearLayout rootView, @NonNull Button nextButton,
      @NonNull HelpItemBinding helpBinding, @NonNull HeaderBarBinding headerBinding) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.helpBinding = helpBinding;
    this.headerBinding = headerBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
