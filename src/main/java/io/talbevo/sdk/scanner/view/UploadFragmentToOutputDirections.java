/*
 * Describes the navigation action R.id.action_upload_fragment_to_output, which carries one
 * required Scan argument. The constructor rejects null and stores the scan under the key "scan".
 * getArguments copies that entry into a Bundle, choosing putParcelable or putSerializable from the
 * interfaces Scan implements. equals and hashCode compare the stored scan and the action id, so
 * two directions built from equal scans are equal.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class UploadFragmentToOutputDirections implements NavDirections {
    /**
     * Raw map from argument name to value. The constructor is the only code here that writes to
     * it, but the map is public and mutable, so getArguments and equals still check containsKey
     * before reading.
     */
    public final HashMap arguments = new HashMap();

    public UploadFragmentToOutputDirections(Scan scan) {
        if (scan == null) {
            throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
        }
        this.arguments.put("scan", scan);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("scan")) {
            Scan scan = (Scan) arguments.get("scan");
            // Parcelable is chosen when Scan implements both interfaces. A null scan can only
            // appear if the map entry was replaced, and it also goes through this branch, because
            // Class.cast passes null through.
            if (Parcelable.class.isAssignableFrom(Scan.class) || scan == null) {
                __result.putParcelable("scan", (Parcelable) Parcelable.class.cast(scan));
            } else if (Serializable.class.isAssignableFrom(Scan.class)) {
                __result.putSerializable("scan", (Serializable) Serializable.class.cast(scan));
            } else {
                // An unsupported Scan type is only detected here, when the Bundle is built, not at
                // construction.
                throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public Scan getScan() {
        return (Scan) arguments.get("scan");
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || UploadFragmentToOutputDirections.class != object.getClass()) {
            return false;
        }

        UploadFragmentToOutputDirections that = (UploadFragmentToOutputDirections) object;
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
        // Uses the same two fields as equals. For example, a null scan gives 31 * 1 + 0 = 31, and
        // the next step gives 31 * 31 + actionId = 961 + actionId.
        result = 31 * result + (getScan() != null ? getScan().hashCode() : 0);
        result = 31 * result + getActionId();
        return result;
    }

    @Override
    public int getActionId() {
        return R.id.action_upload_fragment_to_output;
    }

    @Override
    public String toString() {
        return "ActionUploadFragmentToOutput(actionId=" + getActionId() + "){"
                + "scan=" + getScan()
                + "}";
    }
}
