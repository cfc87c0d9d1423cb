/*
 * Describes one navigation action that carries a single required Scan to its destination. The
 * constructor rejects a null scan and stores it in the arguments map. getArguments copies that map
 * into a Bundle, and getActionId gives the resource id the navigation controller follows. equals,
 * hashCode and toString all read through getScan and getActionId, so two instances match when
 * their scans are equal.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class ActionCameraToOutput implements NavDirections {
  /**
   * Keyed by argument name; the constructor stores "scan" here and every other method reads it
   * back from this map.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ActionCameraToOutput(Scan scan) {
    if (scan == null) {
      throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("scan", scan);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    // The key is absent only if something removed it from this public map, and then the Bundle
    // comes back empty.
    if (arguments.containsKey("scan")) {
      Scan scan = (Scan) arguments.get("scan");
      // Picks the Bundle writer by Scan's type: a Parcelable type, or a null value, goes through
      // putParcelable; otherwise a Serializable type goes through putSerializable, and any other
      // type throws.
      if (Parcelable.class.isAssignableFrom(Scan.class) || scan == null) {
        __result.putParcelable("scan", (Parcelable) Parcelable.class.cast(scan));
      } else if (Serializable.class.isAssignableFrom(Scan.class)) {
        __result.putSerializable("scan", (Serializable) Serializable.class.cast(scan));
      } else {
        throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @Override
  public int getActionId() {
    return R.id.action_camera_to_output;
  }

  @SuppressWarnings("unchecked")
  public Scan getScan() {
    return (Scan) arguments.get("scan");
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || ActionCameraToOutput.class != object.getClass()) {
      return false;
    }
    ActionCameraToOutput that = (ActionCameraToOutput) object;
    // Key presence is compared first, so an absent key and a key mapped to null are told apart
    // even though getScan returns null for both.
    if (arguments.containsKey("scan") != that.arguments.containsKey("scan")) {
      return false;
    }
    if (getScan() != null ? !getScan().equals(that.getScan()) : that.getScan() != null) {
      return false;
    }
    if (getActionId() != that.getActionId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Worked example: a scan hash of 5 and an action id of 7 give 31*1+5 = 36, then 36*31+7 =
    // 1123.
    result = 31 * result + (getScan() != null ? getScan().hashCode() : 0);
    result = 31 * result + getActionId();
    return result;
  }

  @Override
  public String toString() {
    return "ActionCameraToOutput(actionId=" + getActionId() + "){"
        + "scan=" + getScan()
        + "}";
  }
}
