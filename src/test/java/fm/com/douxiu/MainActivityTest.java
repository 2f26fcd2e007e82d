/*
 * Checks that the first start registers the user as 41 and stores the name. A second start reuses
 * that, so only one FMUserRegist request is sent. Switching feeds swaps the lists both ways, and
 * the user center button starts UserCenterActivity.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import fmmanager.FmManagerServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartRegistersOnceAndShowsFirstPicturePage() {
        MainActivity a = startMain(R.id.id_gridview);
        assertNotNull(a.findViewById(R.id.toolbar));
        SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        assertEquals("41", pre.getString("UserId", ""));
        assertEquals("用户41", pre.getString("UserName", ""));
        a.finish();

        // The preferences outlast the finished activity, so this start finds UserId and sends no
        // registration.
        startMain(R.id.id_gridview);
        assertEquals(1, requests("FMUserRegist"));
    }

    @Test
    public void toolbarSwitchesFeedsAndOpensUserCenter() {
        texts();
        // The picture list is gone while the text feed shows.
        assertNull(main.findViewById(R.id.id_gridview));
        main.findViewById(R.id.main_switch_feed).performClick();
        awaitRows(main, R.id.id_gridview, FmManagerServer.PAGE);

        main.findViewById(R.id.main_user_center).performClick();
        next(UserCenterActivity.class);
    }
}
