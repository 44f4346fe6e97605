/*
 * Shows and hides one modal progress dialog with a message; the dialog cannot be dismissed by the
 * user, and any exception while showing or dismissing it is swallowed.
 */
package essentials.HelperClasses;

import android.app.ProgressDialog;
import android.content.Context;

public class Loading {
    private ProgressDialog _progress;

    public void ShowLoading(Context context, String message) {
        try {
            // Each call creates a new dialog and replaces the reference, so CancelLoading
            // dismisses only the most recent one.
            _progress = new ProgressDialog(context);
            _progress.setMessage(message);
            _progress.show();
            _progress.setCancelable(false);
        } catch (Exception ex) {
        }
    }

    public void CancelLoading() {
        try {
            // Calling this before ShowLoading does nothing.
            if (_progress != null) {
                _progress.dismiss();
            }
        }
        catch (Exception ex) {
        }
    }
}
