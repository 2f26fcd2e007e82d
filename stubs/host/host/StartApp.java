// Part of the stand-in for the device: the app's start, run by the README's start command. Starts
// the fm_manager replacement, launches MainActivity under Robolectric as the launcher would, lets
// the first page load and prints what the screen shows; then closes the app and starts it a second
// time, which sends no new registration.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.com.douxiu.MainActivity;
import fm.com.douxiu.R;
import fmmanager.FmManagerServer;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FmManagerServer server = Host.startBackend(new File(System.getProperty("backend.data", "stubs/backend/data.json")));
        try {
            for (int run = 1; run <= 2; run++) {
                ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
                final ListView list = (ListView) c.get().findViewById(R.id.id_gridview);
                Host.runUntil(() -> list.getChildCount() > 0 && pictures(list));
                System.out.println("== start " + run + ", registrations sent so far: "
                        + Collections.frequency(server.log, "FMUserRegist"));
                System.out.println("toolbar: " + describe(c.get().findViewById(R.id.toolbar)));
                System.out.println("picture feed: " + list.getAdapter().getCount() + " rows loaded, on screen:");
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("row " + (list.getFirstVisiblePosition() + i) + ": " + describe(list.getChildAt(i)));
                }
                c.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    /** Whether every row on screen shows its picture, not the pictures_no placeholder. */
    private static boolean pictures(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!isPicture(((ImageView) list.getChildAt(i).findViewById(R.id.id_img)).getDrawable())) {
                return false;
            }
        }
        return true;
    }

    /** Whether d is a picture set from a Bitmap, such as ImageLoader sets, not a drawable resource. */
    public static boolean isPicture(Drawable d) {
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
    }

    /** The texts and pictures a view shows, in screen order. */
    private static String describe(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return "[" + ((TextView) v).getText() + "] ";
        }
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            return isPicture(d) ? "<picture " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "> "
                    : d instanceof BitmapDrawable ? "<pictures_no> " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(describe(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
