package eu.albetec.viewsensor;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message as a toast.
 */
public class ToastForApp {
    public static void toastNow(String message, int duration, Context context) {
        Toast.makeText(context, message, duration).show();
    }
}
