/*
 * Rebuilds the document and error arguments from a navigation Bundle. fromBundle requires both
 * keys to be present, throws for a null document, and stores a null error unchanged. The getters
 * read the arguments map, and equals and hashCode compare the two values only.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class UploadFragmentArgs implements NavArgs {
  /**
   * No entries until fromBundle puts "document" and "error" in it.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public UploadFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public static UploadFragmentArgs fromBundle(Bundle bundle) {
    UploadFragmentArgs __result = new UploadFragmentArgs();
    // Lets the Bundle load the library's classes while unmarshalling; without the right class
    // loader, reading a custom Parcelable Document can fail.
    bundle.setClassLoader(UploadFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("document")) {
      Document document;
      // Refuses, with UnsupportedOperationException, any Document type that is neither Parcelable
      // nor Serializable.
      if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
        document = (Document) bundle.get("document");
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A key present with a null value is refused like a missing one, with another message.
      if (document == null) {
        throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document", document);
    } else {
      throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("error")) {
      Throwable error;
      // Because Throwable is Serializable, this check always passes and the throwing branch cannot
      // run.
      if (Parcelable.class.isAssignableFrom(Throwable.class) || Serializable.class.isAssignableFrom(Throwable.class)) {
        error = (Throwable) bundle.get("error");
      } else {
        throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // No null check here: a null error is accepted, but the key itself must exist.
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
    if (object == null || UploadFragmentArgs.class != object.getClass()) {
      return false;
    }
    UploadFragmentArgs that = (UploadFragmentArgs) object;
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
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    // Worked example: document hash 3 and error hash 5 give 31+3 = 34, then 34*31+5 = 1059.
    result = 31 * result + (getError() != null ? getError().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "UploadFragmentArgs{"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }
}
