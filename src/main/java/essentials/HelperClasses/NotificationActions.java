/*
 * Receives a notification action broadcast and mutes the formula it names: it loads the formula,
 * stamps its muted date with the current time, sends the change to the server in the background
 * and removes the notification.
 */
package essentials.HelperClasses;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import essentials.DB.DBRows.FormulaRow;
import essentials.HttpMethtods.SetFormulaSettingsAsync;

import org.joda.time.DateTime;

public class NotificationActions extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, so the lookup below runs with id 0.
        int formulaId = intent.getIntExtra("formulaId", 0);
        FormulaRow formula = FormulaRow.GetByIdFromServer(context, formulaId);
        if (formula != null) {
            formula.SetDateMuted(DateTime.now());
            new SetFormulaSettingsAsync(context).execute(formula);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by the formula id, so it must have been posted with
            // that same id.
            notificationManager.cancel(formulaId);
        }
    }
}
