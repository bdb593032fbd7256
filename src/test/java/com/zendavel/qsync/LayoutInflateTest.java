package com.zendavel.qsync;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates every layout of the project (src/main/res/layout, through com.zendavel.qsync.R.layout)
 * under an AppCompat theme, so a view class that is missing, a wrong attribute or a bad reference
 * fails here instead of on a screen. The inflater comes from a FragmentActivity, so <fragment> tags
 * are handled as on a screen. The libraries' own layouts, which R.layout also lists, are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.Theme_AppCompat);
        LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(themed);

        List<String> failures = new ArrayList<>();
        File[] layouts = new File("src/main/res/layout").listFiles();
        assertTrue(layouts != null && layouts.length > 0);
        for (File file : layouts) {
            String name = file.getName().replace(".xml", "");
            try {
                int id = R.layout.class.getField(name).getInt(null);
                // a <merge> layout can only be inflated into its parent
                boolean merge = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<merge");
                inflater.inflate(id, new FrameLayout(themed), merge);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        assertTrue(failures.size() + " of " + layouts.length + " layouts fail:\n" + String.join("\n", failures),
                failures.isEmpty());
    }
}
