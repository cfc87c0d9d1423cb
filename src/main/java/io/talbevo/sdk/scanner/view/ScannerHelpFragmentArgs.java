/*
 * Reads the required Document argument from a navigation Bundle. fromBundle sets the class loader,
 * refuses a missing key or a null value with IllegalArgumentException, and stores the document in
 * the arguments map, from which getDocument reads. equals and hashCode use the document alone.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ScannerHelpFragmentArgs implements NavArgs {
  /**
   * Stays empty after the public constructor; only fromBundle puts "document" into it.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ScannerHelpFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public static ScannerHelpFragmentArgs fromBundle(Bundle bundle) {
    ScannerHelpFragmentArgs __result = new ScannerHelpFragmentArgs();
    // Gives the Bundle the class loader that can load Document, which unmarshalling a custom
    // Parcelable needs.
    bundle.setClassLoader(ScannerHelpFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("document")) {
      Document document;
      // Type guard: any Document type that is neither Parcelable nor Serializable throws here
      // instead of being read.
      if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
        document = (Document) bundle.get("document");
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // Both a null value and a missing key end in IllegalArgumentException, with different
      // messages.
      if (document == null) {
        throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document", document);
    } else {
      throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public Document getDocument() {
    return (Document) arguments.get("document");
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || ScannerHelpFragmentArgs.class != object.getClass()) {
      return false;
    }
    ScannerHelpFragmentArgs that = (ScannerHelpFragmentArgs) object;
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Worked example: a document hash of 8 gives 31*1+8 = 39.
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ScannerHelpFragmentArgs{"
        + "document=" + getDocument()
        + "}";
  }
}
