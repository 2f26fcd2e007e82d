package fm.com.douxiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fmmanager.FmManagerServer;
import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app from MainActivity against the fm_manager replacement, fresh from its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    FmManagerServer server;
    MainActivity main;

    static final File DATA = new File("stubs/backend/data.json");

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(DATA);
    }

    /** Starts the backend again from the data file, less field in the row of table with Id id. */
    void restartBackendWithout(String table, String id, String field) throws IOException {
        server.stop();
        JsonObject data = JsonParser.parseString(Files.readString(DATA.toPath())).getAsJsonObject();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (id.equals(row.getAsJsonObject().get("Id").getAsString())) {
                row.getAsJsonObject().remove(field);
            }
        }
        File f = File.createTempFile("data", ".json");
        f.deleteOnExit();
        Files.writeString(f.toPath(), data.toString());
        server = Host.startBackend(f);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    static void await(BooleanSupplier done) {
        assertTrue("timed out", Host.runUntil(done));
    }

    /** Waits for a toast with text, then forgets the toasts so far. */
    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    int requests(String op) {
        return Collections.frequency(server.log, op);
    }

    /** MainActivity once the user is registered and the list with listId shows rows. */
    MainActivity startMain(int listId) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).contains("UserId"));
        awaitRows(a, listId, FmManagerServer.PAGE);
        return a;
    }

    /** The text feed: its first page, and the second at once since the first fits on screen. */
    ListView texts() {
        main = startMain(R.id.id_gridview);
        main.findViewById(R.id.main_switch_feed).performClick();
        return awaitRows(main, R.id.id_gridview_main_text, 7);
    }

    /** Rows the list with listId shows, footers aside; -1 before it has an adapter. */
    static int shownRows(Activity a, int listId) {
        ListView l = (ListView) a.findViewById(listId);
        return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getFooterViewsCount();
    }

    static ListView awaitRows(Activity a, int listId, int rows) {
        await(() -> shownRows(a, listId) == rows);
        return (ListView) a.findViewById(listId);
    }

    /** Flings to the last row; the list reports idle once it stops there. */
    static void scrollToEnd(ListView list) {
        list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
    }

    /** A page asked for while the backend is down fails with toast; then, with it up, scrolls again. */
    void failAPageThenScrollAgain(ListView list, String toast) throws IOException {
        server.stop();
        scrollToEnd(list);
        awaitToast(toast);
        server = Host.startBackend(DATA);
        scrollToEnd(list);
    }

    /** Row position as the adapter binds it, listeners included. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity the app started last, built from its intent. */
    static <T extends Activity> T next(Class<T> type) {
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(type, in).setup().get();
    }
}
