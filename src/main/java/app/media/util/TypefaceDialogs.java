/*
 * Builds AlertDialogs whose message text uses the condensed typeface. The font is applied in a
 * show listener, once the dialog's views can be found. A caller's own listener is chained inside
 * it, because a second setOnShowListener call would replace this one.
 */
package app.media.util;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class TypefaceDialogs {

    public static AlertDialog createDialog(AlertDialog.Builder builder) {
        return createDialog(builder, null);
    }

    public static AlertDialog createDialog(AlertDialog.Builder builder, final DialogInterface.OnShowListener listener) {
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                TextView text = dialog.findViewById(android.R.id.message);
                // findViewById returns null when the dialog has no message view, and the font step
                // is then skipped.
                if (text != null) {
                    text.setTypeface(Typefaces.getCondensed());
                }
                if (listener != null) {
                    listener.onShow(di);
                }
            }
        });

        return dialog;
    }
}
