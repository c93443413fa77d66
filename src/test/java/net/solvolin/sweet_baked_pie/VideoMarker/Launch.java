package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: not a test, but the host's part under Robolectric (the default test run leaves it
 * out). It starts ActivityMain as the launcher does, or, with -Dlaunch.uri=URI, as another app's
 * VIEW intent does and follows the activity that ActivityMain starts. With -Dlaunch.dir=DIR that
 * folder is the one the app remembers. It prints the activity that is up and the texts its screen
 * shows, and writes a picture of the screen to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("launch.uri", "");
        String dir = System.getProperty("launch.dir", "");
        if (!dir.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences(ActivityMain.PREF_DIR, 0)
                    .edit().putString("currentDir", dir).commit();
        }
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        Activity up = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(up).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && ActivityPlay.class.getName().equals(next.getComponent().getClassName())) {
            up = Robolectric.buildActivity(ActivityPlay.class, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("activity: " + up.getClass().getSimpleName() + (up.isFinishing() ? " (finishing)" : ""));
        View root = up.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/launch.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
