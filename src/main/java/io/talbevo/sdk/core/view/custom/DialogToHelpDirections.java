/*
 * Navigation action to the help destination that carries one required Document argument. The
 * constructor stores the document in the arguments map, and getArguments copies it into a Bundle
 * for the navigation component. equals, hashCode and toString read it back through getDocument
 * together with the action id.
 */
package io.talbevo.sdk.core.view.custom;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class DialogToHelpDirections implements NavDirections {
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public DialogToHelpDirections(@NonNull Document document) {
    // The annotation does not stop a Java caller from passing null, so this check enforces the
    // rule at runtime.
    if (document == null) {
      throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("document", document);
  }

  @Override
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("document")) {
      Document document = (Document) arguments.get("document");
      // The type check runs on the Document class, not on the instance, so every call takes the
      // same branch. A null document goes to putParcelable.
      if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
        __result.putParcelable("document", Parcelable.class.cast(document));
      } else if (Serializable.class.isAssignableFrom(Document.class)) {
        __result.putSerializable("document", Serializable.class.cast(document));
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @Override
  public int getActionId() {
    return R.id.action_dialog_to_help;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || DialogToHelpDirections.class != object.getClass()) {
        return false;
    }
    DialogToHelpDirections that = (DialogToHelpDirections) object;
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    // Two directions are equal when both hold equal documents, or both hold none, and their action
    // ids match.
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    return getActionId() == that.getActionId();
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Combines the document's hash, or 0 when there is none, with the action id, using the usual
    // 31 multiplier.
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    result = 31 * result + getActionId();
    return result;
  }

  @Nullable
  public Document getDocument() {
        return (Document) arguments.get("document");
  }

  @Override
  public String toString() {
    return "ActionDialogToHelp(actionId=" + getActionId() + "){"
        + "document=" + getDocument()
        + "}";
  }
}
