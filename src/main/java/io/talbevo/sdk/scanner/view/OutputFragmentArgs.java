/*
 * Reads the required Scan argument back out of a navigation Bundle. fromBundle sets the class
 * loader, checks that the key exists and that its value is non-null, then stores it in the
 * arguments map, which getScan reads. equals and hashCode depend only on the scan.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class OutputFragmentArgs implements NavArgs {
  /**
   * Empty until fromBundle puts the "scan" entry in it.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public OutputFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public static OutputFragmentArgs fromBundle(Bundle bundle) {
    OutputFragmentArgs __result = new OutputFragmentArgs();
    // Lets the Bundle unmarshal Scan with the library's class loader; reading a custom Parcelable
    // without it can fail.
    bundle.setClassLoader(OutputFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("scan")) {
      Scan scan;
      // Throws UnsupportedOperationException unless Scan is Parcelable or Serializable, before the
      // value is read.
      if (Parcelable.class.isAssignableFrom(Scan.class) || Serializable.class.isAssignableFrom(Scan.class)) {
        scan = (Scan) bundle.get("scan");
      } else {
        throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A null value under a present key throws the same exception type as a missing key.
      if (scan == null) {
        throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("scan", scan);
    } else {
      throw new IllegalArgumentException("Required argument \"scan\" is missing and does not have an android:defaultValue");
    }
    return __result;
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
    if (object == null || OutputFragmentArgs.class != object.getClass()) {
      return false;
    }
    OutputFragmentArgs that = (OutputFragmentArgs) object;
    if (arguments.containsKey("scan") != that.arguments.containsKey("scan")) {
      return false;
    }
    if (getScan() != null ? !getScan().equals(that.getScan()) : that.getScan() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Worked example: a scan hash of 12 gives 31*1+12 = 43; a null scan gives 31.
    result = 31 * result + (getScan() != null ? getScan().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "OutputFragmentArgs{"
        + "scan=" + getScan()
        + "}";
  }
}
