/*
 * Rebuilds the document and error arguments from a Bundle on the receiving side of navigation.
 * fromBundle is the only method in this class that fills the arguments map: it requires both keys,
 * rejects a null document but accepts a null error, and throws for a missing key. Getters read the
 * map back, and equals and hashCode compare only the two values, with no action id.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class CameraFragmentArgs implements NavArgs {
  /**
   * Empty after the no-argument constructor; fromBundle fills it with "document" and "error".
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public CameraFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public static CameraFragmentArgs fromBundle(Bundle bundle) {
    CameraFragmentArgs __result = new CameraFragmentArgs();
    // A Bundle needs a class loader that can see the library's classes to unmarshal custom
    // Parcelable values; without it, reading the document can fail.
    bundle.setClassLoader(CameraFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("document")) {
      Document document;
      // Type guard: Document must be Parcelable or Serializable to be read with bundle.get;
      // otherwise UnsupportedOperationException is thrown before any read.
      if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
        document = (Document) bundle.get("document");
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A present key mapped to null is rejected just like a missing key, only with a different
      // message.
      if (document == null) {
        throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document", document);
    } else {
      throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("error")) {
      Throwable error;
      // Throwable is Serializable, so this test always passes and the throwing branch is never
      // reached for error.
      if (Parcelable.class.isAssignableFrom(Throwable.class) || Serializable.class.isAssignableFrom(Throwable.class)) {
        error = (Throwable) bundle.get("error");
      } else {
        throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // Unlike document, a null error is stored as is; only a missing key is refused.
      __result.arguments.put("error", error);
    } else {
      throw new IllegalArgumentException("Required argument \"error\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public Document getDocument() {
    return (Document) arguments.get("document");
  }

  @SuppressWarnings("unchecked")
  public Throwable getError() {
    return (Throwable) arguments.get("error");
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || CameraFragmentArgs.class != object.getClass()) {
      return false;
    }
    CameraFragmentArgs that = (CameraFragmentArgs) object;
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    if (arguments.containsKey("error") != that.arguments.containsKey("error")) {
      return false;
    }
    if (getError() != null ? !getError().equals(that.getError()) : that.getError() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Worked example: document hash 6 and error hash 0 (null) give 31+6 = 37, then 37*31+0 = 1147.
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    result = 31 * result + (getError() != null ? getError().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CameraFragmentArgs{"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }
}
