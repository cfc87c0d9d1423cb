/*
 * Binds uq_scan_fragment_scanner_help. bind finds the scan button, then the roots of the two
 * included layouts, binding each through its own class. It throws naming the first ID it cannot
 * find. inflate lets a parent supply layout parameters and attaches the root only when asked.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.talbevo.sdk.R;

/**
 * Binds uq_scan_fragment_scanner_help: the header bar and help item as bindings of their included
 * layouts, and the scan button.
 */
public final class UqScanFragmentScannerHelpBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final HelpItemBinding layout;

  @NonNull
  public final HeaderBarBinding toolbar;

  public UqScanFragmentScannerHelpBinding(@NonNull LinearLayout rootView, @NonNull Button btnScan,
      @NonNull HelpItemBinding layout, @NonNull HeaderBarBinding toolbar) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.layout = layout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UqScanFragmentScannerHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false builds LayoutParams from the root's layout_
    // attributes without adding the view yet.
    View root = inflater.inflate(R.layout.uq_scan_fragment_scanner_help, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UqScanFragmentScannerHelpBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnScan;
      Button btnScan = rootView.findViewById(id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.layout;
      View layout = rootView.findViewById(id);
      if (layout == null) {
        break missingId;
      }
      HelpItemBinding binding_layout = HelpItemBinding.bind(layout);

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      HeaderBarBinding binding_toolbar = HeaderBarBinding.bind(toolbar);

      return new UqScanFragmentScannerHelpBinding((LinearLayout) rootView, btnScan, binding_layout,
          binding_toolbar);
    }
    // id holds the last ID tried, for example R.id.toolbar when only the header bar is absent, so
    // the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
