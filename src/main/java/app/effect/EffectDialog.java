/*
 * Queries the device's contacts sorted by display name, shows the names as a tappable list in an
 * AlertDialog, and hands the tapped contact's id and name to the ContactListener. The listener
 * must be set through setListener before a tap, since the tap handler calls it directly. The list
 * is read in onCreateDialog, so it reflects the contacts when the dialog is created, and
 * showDialog adds the fragment under the tag "contacts".
 */
package app.effect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alredex.audiocutter.R;

import java.util.ArrayList;
import java.util.List;

import model.ContactInfo;

/** Lists the device's contacts by name; a tap hands that contact to the listener. */
public class EffectDialog extends DialogFragment {
    public interface ContactListener {
        void onContactPicked(ContactInfo info);
    }

    private ContactListener listener;

    public static EffectDialog newInstance() {
        return new EffectDialog();
    }

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "contacts");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<ContactInfo> contacts = new ArrayList<>();
        // Projection order matters: column 0 is the _ID and column 1 the display name, which the
        // loop below reads by index.
        Cursor cursor = requireContext().getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
            null, null, ContactsContract.Contacts.DISPLAY_NAME);
        // A null cursor leaves the list empty, so the dialog shows only its title and cancel
        // button.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contacts.add(new ContactInfo(cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        String[] names = new String[contacts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = contacts.get(i).name;
        }
        // names[i] and contacts.get(i) share an index, so the tapped position maps straight back
        // to its contact.
        return new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.choose_contact)
            .setItems(names, (dialog, which) -> listener.onContactPicked(contacts.get(which)))
            .setNegativeButton(R.string.cancel, null)
            .create();
    }
}
