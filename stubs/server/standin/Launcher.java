package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import essentials.HttpMethtods.HttpParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here (a stand-in for a phone's launcher): under Robolectric it starts the
 * backend and controller-device stand-ins on loopback, points the app's "serverAddress"
 * preference and HttpParams.SERVER_ARDUINO at them, launches the manifest's launcher activity and
 * writes a PNG of its screen under target/.
 * Run it with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        BackendServer server = new BackendServer().start();
        ControllerDeviceServer device = new ControllerDeviceServer("THERMO").start();
        try
        {
            HttpParams.SERVER_ARDUINO = device.url();
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("JupiterAppPreferences", Context.MODE_PRIVATE).edit()
                    .putString("serverAddress", server.url()).commit();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + png);
        }
        finally
        {
            server.stop();
            device.stop();
        }
    }
}
