/*
 * Handles a long press on a dashboard widget in one of two ways, chosen by the widget-settings
 * flag in shared preferences. With the flag on, it starts a drag that passes the pressed View as
 * local state and hides the original view. With it off, it opens the history screen for the
 * widget's controller, port and type.
 */
package essentials.HelperClasses;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.lanvinix.smart.house.WidgetLineHistoryActivity;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.SettingsSaver.SharedPreferenceProperties;

public class LongPressForWidgetListener implements View.OnLongClickListener {
    private Context _context;
    private BaseWidgetRow _row;

    public LongPressForWidgetListener(Context context, BaseWidgetRow row) {
        _context = context;
        _row = row;
    }

    @Override
    public boolean onLongClick(View v) {
        if (SharedPreferenceProperties.GetWidgetSettingsEnabled(_context)) {
            ClipData dragData = ClipData.newPlainText("", "");
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
            if (Build.VERSION.SDK_INT >= 24) {
                // Uses startDragAndDrop on API 24 and above; older releases only provide the
                // startDrag call below. The View given as local state is what DragListener reads
                // back from getLocalState().
                v.startDragAndDrop(dragData, myShadow, v, 0);
            } else {
                v.startDrag(dragData, myShadow, v, 0);
            }

            // The original is hidden so only the drag shadow shows; DragListener makes it visible
            // again when the drag ends.
            v.setVisibility(View.INVISIBLE);
        }
        else {
            Intent intent = new Intent(_context, WidgetLineHistoryActivity.class);
            intent.putExtra("name", _row.GetName());
            intent.putExtra("controllerId", _row.GetControllerId());
            intent.putExtra("port", _row.GetPort());
            intent.putExtra("typeId", _row.GetWidgetType().GetTypeId());
            _context.startActivity(intent);
        }

        // Returning true consumes the long press so no click follows it.
        return true;
    }
}
