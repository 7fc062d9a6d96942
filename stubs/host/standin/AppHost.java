// Stands in for the Android device that hosts the app: the start command's launcher, not a test.
// It starts the backend stand-in, points the app's base URL at it, launches the manifest's
// MAIN/LAUNCHER activity under Robolectric as Android would, prints the texts on the screen and
// saves a PNG of it (Robolectric's native graphics). Run by `bash stubs/start`, never by `mvn test`.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        BackendStandIn server = BackendStandIn.start(Integer.getInteger("gk.port", 8089));
        System.setProperty("gk.api.base", server.baseUrl());
        System.out.println("backend stand-in at " + server.baseUrl());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // Only the first match is launched, and an empty list throws
            // IndexOutOfBoundsException; a device's launcher offers every MAIN/LAUNCHER activity.
            String name = found.get(0).activityInfo.name;
            main.setClassName(RuntimeEnvironment.getApplication(), name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls, main).setup();
            ShadowLooper.idleMainLooper();
            Activity shown = controller.get();
            // An activity that the launched one starts is only reported here, never started as it
            // would be on a device.
            Intent next = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println(name + " opened " + next.getComponent().getClassName());
            }
            View root = shown.getWindow().getDecorView();
            System.out.println("screen of " + shown.getClass().getName() + ":");
            printTexts(root);
            // The screen is a fixed 1080 by 1920 pixels, where a device lays the decor view out at
            // its own display size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            String png = System.getProperty("gk.png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) System.out.println("  " + t);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
