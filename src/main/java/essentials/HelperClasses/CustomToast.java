/*
 * Builds toasts that show a message next to an icon, centred vertically on screen, with a layout
 * that replaces the platform's default toast look. Each static factory creates a toast, sets its
 * position and duration, inflates the shared toast layout, fills its icon and text, and returns it
 * without showing it, so callers must call show() themselves. The three factories differ only in
 * icon, duration and vertical offset.
 */
package essentials.HelperClasses;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvinix.smart.house.R;

public class CustomToast extends Toast {

    private Context _ctx;

    /**
     * Keeps the context in _ctx as well as passing it to the platform toast.
     */
    public CustomToast(Context context) {
        super(context);
        _ctx = context;
    }

    public static CustomToast MakeInfoToast(Context context, String message) {
        CustomToast toast = new CustomToast(context);
        // Short duration: an info message stays on screen for less time than warnings and errors.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because a toast's view has no container to attach
        // to.
        View layout = inflater.inflate(R.layout.layout_toast, null);

        ImageView imgType = (ImageView) layout.findViewById(R.id.imgType);
        // The layout must contain a view with this support-library text id, or findViewById
        // returns null and setText throws.
        TextView textView = (TextView) layout.findViewById(android.support.v4.R.id.text);

        imgType.setBackground(ContextCompat.getDrawable(context, R.drawable.toast_info));
        textView.setText(message);
        toast.setView(layout);

        return toast;
    }

    public static CustomToast MakeWarningToast(Context context, String message) {
        CustomToast toast = new CustomToast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_toast, null);

        ImageView imgType = (ImageView) layout.findViewById(R.id.imgType);
        TextView textView = (TextView) layout.findViewById(android.support.v4.R.id.text);

        imgType.setBackground(ContextCompat.getDrawable(context, R.drawable.toast_warninig));
        textView.setText(message);
        toast.setView(layout);

        return toast;
    }

    public static CustomToast MakeErrorToast(Context context, String message) {
        CustomToast toast = new CustomToast(context);
        // The y offset of 100 pixels shifts error toasts below the centre line used by the other
        // two kinds.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_toast, null);

        ImageView imgType = (ImageView) layout.findViewById(R.id.imgType);
        TextView textView = (TextView) layout.findViewById(android.support.v4.R.id.text);

        imgType.setBackground(ContextCompat.getDrawable(context, R.drawable.toast_error));
        textView.setText(message);
        toast.setView(layout);

        return toast;
    }
}
