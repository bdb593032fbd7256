/*
 * Starts the app's launcher activity in Robolectric with native graphics on a 360x640 dp xhdpi
 * screen, then prints the visible view tree and saves a PNG of the window. Before launching it
 * binds a TransferService built by Robolectric, because the screens after the splash bind to it.
 * The launcher activity comes from the package manager, with the start.activity property as a
 * fallback. When that activity is QBU_Splash, the main looper's clock is moved past the splash
 * timeout and the activity it started is built instead. The start.click property can name a text
 * to click, and start.png sets where the screenshot goes.
 */
package com.zendavel.qsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.zendavel.qsync.transferstatus.TransferService;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts the app". Surefire's default includes skip it; run it with
 *   mvn -q test -Dtest=StartApp [-Dstart.click="Open second"] [-Dstart.png=target/start.png]
 * or through StartMain (exec:java).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // the transfer service the screens after the splash bind to (Robolectric binds no service by itself)
        TransferService service = Robolectric.setupService(TransferService.class);
        // Maps the service's component name to its binder, so a bindService call from any screen
        // gets this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, TransferService.class.getName()), service.onBind(new Intent()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // resolveActivity gives null when no launcher activity matches the package, and then the
        // class name is taken from the start.activity property.
        String cls = ri != null ? ri.activityInfo.name : System.getProperty("start.activity");
        System.out.println("launcher activity: " + cls);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        // setClassName gives the launch intent an explicit component, so the built activity
        // receives the same intent it would get from the launcher.
        Activity a = Robolectric.buildActivity(c, launch.setClassName(pkg, cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (a instanceof QBU_Splash) {
            // the splash opens the next page once its timeout has passed: show that page
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((QBU_Splash) a).getTimeout()));
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                System.out.println("splash opened: " + next.getComponent().getClassName());
                // From here on a is the page the splash opened, so the dump, the click and the
                // screenshot all refer to it.
                a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        View root = a.getWindow().getDecorView();
        // Prints a depth-first tree of the window from the decor view, two spaces of indent for
        // each level.
        dump(root, "");
        String click = System.getProperty("start.click");
        if (click != null && !click.isEmpty()) {
            View v = findByText(root, click);
            // Prints false when no view has the text or when performClick reports that no click
            // listener handled it.
            System.out.println("click '" + click + "': " + (v != null && v.performClick()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            System.out.println("next started activity: " + (next == null ? null : next.getComponent()));
        }
        // The bitmap takes the decor view's laid-out size, and draw paints the whole window into
        // it.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File out = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so the dump shows
        // only what is on screen.
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = "";
        // getResourceEntryName throws for ids that have no resource entry, such as generated ones;
        // those views are printed without an id.
        try { if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static View findByText(View v, String text) {
        // contentEquals compares the characters of the shown text exactly, and the search is
        // depth-first, so the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findByText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
