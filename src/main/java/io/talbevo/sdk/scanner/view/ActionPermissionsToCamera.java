/*
 * Describes a navigation action that moves a required Document and an optional Throwable to its
 * destination. The constructor throws for a null document and stores the error unchanged, null
 * included, so both keys exist in the map. getArguments writes those keys into a Bundle with the
 * names CameraFragmentArgs.fromBundle expects, and that method throws if either key is missing.
 * Value equality and hashing cover document, error and the action id.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ActionPermissionsToCamera implements NavDirections {
  /**
   * Shared by all methods; the constructor writes "document" and "error", the rest only read them.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ActionPermissionsToCamera(Document document, Throwable error) {
    if (document == null) {
      throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("document", document);
    // Put even when null so the key is present; CameraFragmentArgs.fromBundle rejects a missing
    // "error" key but not a null value.
    this.arguments.put("error", error);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("document")) {
      Document document = (Document) arguments.get("document");
      // A Parcelable Document or a null value goes to putParcelable; a Serializable Document goes
      // to putSerializable; any other type ends in UnsupportedOperationException.
      if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
        __result.putParcelable("document", (Parcelable) Parcelable.class.cast(document));
      } else if (Serializable.class.isAssignableFrom(Document.class)) {
        __result.putSerializable("document", (Serializable) Serializable.class.cast(document));
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("error")) {
      Throwable error = (Throwable) arguments.get("error");
      // Throwable implements Serializable, so non-null errors always use putSerializable, while a
      // null error is written through putParcelable and still creates the key.
      if (Parcelable.class.isAssignableFrom(Throwable.class) || error == null) {
        __result.putParcelable("error", (Parcelable) Parcelable.class.cast(error));
      } else if (Serializable.class.isAssignableFrom(Throwable.class)) {
        __result.putSerializable("error", (Serializable) Serializable.class.cast(error));
      } else {
        throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @Override
  public int getActionId() {
    return R.id.action_permissions_to_camera;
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
    if (object == null || ActionPermissionsToCamera.class != object.getClass()) {
      return false;
    }
    ActionPermissionsToCamera that = (ActionPermissionsToCamera) object;
    // An absent key and a null value both read as null through the getters, so presence is
    // compared separately first.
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
    if (getActionId() != that.getActionId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Worked example: document hash 1, null error and action id 2 give 31+1 = 32, then 32*31+0 =
    // 992, then 992*31+2 = 30754.
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    result = 31 * result + (getError() != null ? getError().hashCode() : 0);
    result = 31 * result + getActionId();
    return result;
  }

  @Override
  public String toString() {
    return "ActionPermissionsToCamera(actionId=" + getActionId() + "){"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }
}
