/*
 * Follows the launch path using real intents. It takes the Application that Robolectric created,
 * builds the activity named by the package manager's launch intent, then builds whatever activity
 * that one starts next. The visible view tree of each screen goes to standard output for a person
 * to read. The assertions check only the application class, the gallery thumbnail folder, which
 * activity comes next and that waiting for the theme list ends.
 */
package com.belnenex.face.swap;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.face.swap.store.ThemeCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program from the manifest's launcher (the Application, the splash, then the option
 * screen, with the stubs/ content server behind the theme row) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRunTest {
    @Rule
    public ContentServerRule contentServer = new ContentServerRule();

    @Test
    public void startsFromTheLauncher() throws Exception {
        OptScreenActivityTest.clearThemeCache();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FaceSwapApplication);
        System.out.println("Application: " + app.getClass().getName());
        // The activity class is taken from the manifest's launcher entry and not from a fixed
        // name, so the test opens whatever the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        print(splash);
        // Setting up the splash must have created the hidden gallery thumbnail folder inside the
        // app folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_folder) + "/.gallery/thumb").isDirectory());

        // The splash's Timer starts the option screen on its own thread after 800 ms.
        ContentServerRule.waitFor(splash::isFinishing);
        // Robolectric records started activities instead of launching them, so the option screen
        // is built by hand from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OptScreenActivity.class.getName(), next.getComponent().getClassName());
        OptScreenActivity opt = Robolectric.buildActivity(OptScreenActivity.class, next).setup().get();
        View themes = opt.findViewById(R.id.themelist);
        // The wait also ends when the screen hides the list, so a hidden theme row does not cause
        // a timeout.
        ContentServerRule.waitFor(() -> ((ViewGroup) themes).getChildCount() > 1 || themes.getVisibility() == View.GONE);
        print(opt);
        ListView drawer = opt.listview;
        // Counting starts after the header views, so getView is asked only for item positions;
        // each row's textView holds its label.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println("  drawer: \"" + ((TextView) row.findViewById(R.id.textView)).getText() + "\"");
        }
    }

    static void print(Activity a) {
        System.out.println("Screen: " + a.getClass().getName());
        print(a.findViewById(android.R.id.content), "  ");
    }

    /** Visible views with an id or a text, and the theme and icon of each theme-row entry. */
    static void print(View v, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids above 0 are looked up, because a view without an id has NO_ID, which is -1.
        String line = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
        // Entries in the theme row carry their ThemeCategory as a tag.
        if (v.getTag() instanceof ThemeCategory) line += " theme " + ((ThemeCategory) v.getTag()).getPackageName();
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            // Robolectric remembers which drawable resource a drawable was made from, and gives 0
            // when it was not made from one.
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            if (res > 0) line += " @drawable/" + v.getResources().getResourceEntryName(res);
        }
        // A view with nothing to print gets no line of its own, but its children are still
        // visited.
        if (!line.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + line);
        // The children of a ListView are skipped; LauncherRunTest prints the drawer's rows from
        // its adapter instead.
        if (v instanceof ViewGroup && !(v instanceof ListView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
