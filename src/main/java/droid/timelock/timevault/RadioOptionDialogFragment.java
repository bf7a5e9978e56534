/*
 * Offers three actions in a single-choice AlertDialog and hands the tapped index, 0 to 2 in array
 * order, to the hosting activity, which must implement ActionChoiceListener or the cast in the
 * click handler throws ClassCastException.
 */
package droid.timelock.timevault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice list of face-down actions. The "position" argument is checked at start; a pick is
 * passed to the hosting activity's ActionChoiceListener.
 */
public class RadioOptionDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; position indexes the actions array, so 0 is close app, 1
     * another app and 2 website.
     */
    public interface ActionChoiceListener {
        void onActionSelected(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, or no "position" key, the fallback is 0, which preselects the first
        // action.
        int position = getArguments() != null ? getArguments().getInt("position", 0) : 0;
        String[] actions = new String[]{
                getString(R.string.action_close_app),
                getString(R.string.action_another_app),
                getString(R.string.action_website)};
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(actions, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActionChoiceListener) getActivity()).onActionSelected(which);
                        // Dismisses right after reporting, so one tap both picks and closes; the
                        // dialog has no buttons.
                        dismiss();
                    }
                })
                .create();
    }
}
