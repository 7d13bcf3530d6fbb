/*
 * Shows an AlertDialog with one text field, prefilled with the given time in tenths of a second.
 * On OK it parses the text with parseTime, clamps the result to the bounds, and calls the target
 * fragment's onActivityResult directly. Cancel, text that isn't a time, or a missing target sends
 * nothing.
 */
package app.media.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.media.util.TimeFormatter;

/**
 * Lets the user type a time as "h:mm:ss.t", "mm:ss.t" or seconds. OK sends it, kept within the
 * given bounds, to the target fragment's onActivityResult as the extra INTENT_EXTRA_MS.
 */
public class TimeEntryDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TIME = "time";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";

    /**
     * The values travel as fragment arguments, so they survive the dialog being recreated.
     */
    public static void showForResult(FragmentManager fragmentManager, Fragment target, int requestCode, String title,
                                     long timeMs, long minMs, long maxMs) {
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_TIME, timeMs);
        args.putLong(ARG_MIN, minMs);
        args.putLong(ARG_MAX, maxMs);

        final TimeEntryDialogFragment dialog = new TimeEntryDialogFragment();
        dialog.setArguments(args);
        // The target and request code are stored in the fragment so that the OK handler can reach
        // them later.
        dialog.setTargetFragment(target, requestCode);
        dialog.show(fragmentManager, "time_entry");
    }

    /**
     * -1 when the text isn't a time.
     */
    static long parseTime(String text) {
        // Each colon-separated part multiplies the running total by 60 before it is added. For
        // example, "1:02.5" gives 1, then 1*60+2.5 = 62.5 seconds, which is 62500 ms.
        try {
            double seconds = 0;
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            // Rounds to whole milliseconds. A negative total counts as not a time.
            return seconds < 0 ? -1 : Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            // Reached for empty text or any part that is not a number, such as "" or "1:ab".
            return -1;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final EditText input = new EditText(requireContext());
        // Asks for a keyboard suited to typing times.
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // Starts from the given time, formatted in the same tenths form that parseTime reads back.
        input.setText(TimeFormatter.formatElapsedTimeTenths(new StringBuilder(), args.getLong(ARG_TIME)));

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final long timeMs = parseTime(input.getText().toString());
                    final Fragment target = getTargetFragment();
                    if (timeMs >= 0 && target != null) {
                        // For example, with bounds 0 and 60000, a typed 75000 becomes 60000 and a
                        // typed 30000 stays as it is.
                        final long clamped = Math.max(args.getLong(ARG_MIN), Math.min(timeMs, args.getLong(ARG_MAX)));
                        // The result goes straight to the target rather than through an activity,
                        // with the clamped milliseconds as a long extra.
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                new Intent().putExtra("INTENT_EXTRA_MS", clamped));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
