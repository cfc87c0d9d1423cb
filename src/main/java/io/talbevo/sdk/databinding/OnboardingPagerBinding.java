/*
 * Holds a LinearLayout root with a next button and a nested header bar binding. The page
 * indicator, skip text and ViewPager are taken by the constructor but no field keeps them. There
 * is no lookup method, so callers pass views already found.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;

public final class OnboardingPagerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final HeaderBarBinding headerBinding;

  public OnboardingPagerBinding(@NonNull LinearLayout rootView, @NonNull Button nextButton,
      @NonNull PageIndicatorView pageIndicator, @NonNull HeaderBarBinding headerBinding,
      @NonNull TextView skipText, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.headerBinding = headerBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
