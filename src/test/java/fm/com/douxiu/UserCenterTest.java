/*
 * Exercises the user center screen end to end. open() starts the main screen, taps the user center
 * entry and waits until the coin count reads 20 before any test reads the screen. The first test
 * checks the account shown and the ACache contents, then clears the cache through the confirm
 * dialog, cancelling once and confirming once. The other tests open the settings and manager
 * screens from their rows and check that each back button finishes its screen.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fm.com.douxiu.Util.ACache;
import fm.com.douxiu.Util.DataCleanManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserCenterTest extends AppTest {

    UserCenterActivity open() {
        startMain(R.id.id_gridview).findViewById(R.id.main_user_center).performClick();
        UserCenterActivity u = next(UserCenterActivity.class);
        // Tests read the account fields right after open(), so this blocks until the coin text
        // reads 20.
        await(() -> "20".equals(text(u, R.id.user_center_coin_num)));
        return u;
    }

    /**
     * Taps clear cache, then presses the given button on the most recently shown AlertDialog,
     * which that tap is expected to have opened.
     */
    void clearCache(UserCenterActivity u, int button) {
        u.findViewById(R.id.user_center_clear_cache).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void showsTheAccountAndClearsTheCacheOnlyWhenConfirmed() throws Exception {
        UserCenterActivity u = open();
        assertEquals("用户41", text(u, R.id.user_center_username));
        assertEquals("1.0", text(u, R.id.user_center_version_name));
        assertEquals("20", ACache.get(u).getAsString("userCoinBal"));
        File aCache = new File(u.getCacheDir(), "ACache");
        // More than one cached entry is needed, or the unchanged count and the count of zero below
        // would prove nothing.
        int cached = aCache.list().length;
        assertTrue(cached > 1);

        // Cancelling must leave every cached file in place.
        clearCache(u, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(cached, aCache.list().length);
        clearCache(u, DialogInterface.BUTTON_POSITIVE);
        // The folder is counted again only after the toast appears, so the count sees the finished
        // clearing.
        awaitToast("清理完成");
        assertEquals(0, aCache.list().length);
        // The shown size must equal the recomputed total of the internal and external cache
        // folders after clearing.
        assertEquals(DataCleanManager.getFormatSize(DataCleanManager.getFolderSize(u.getCacheDir())
                + DataCleanManager.getFolderSize(u.getExternalCacheDir())), text(u, R.id.user_center_cache_size));
        u.findViewById(R.id.user_center_back).performClick();
        assertTrue(u.isFinishing());
    }

    @Test
    public void settingsRowOpensAccountSettings() {
        open().findViewById(R.id.user_center_setting).performClick();
        UserCenterSettingActivity s = next(UserCenterSettingActivity.class);
        s.findViewById(R.id.user_center_setting_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void managerRowShowsNameAndNickname() {
        open().findViewById(R.id.user_center_user_manager).performClick();
        UserCenterManagerActivity m = next(UserCenterManagerActivity.class);
        assertEquals("用户41", text(m, R.id.user_center_manager_username_txt));
        assertEquals("用户41", text(m, R.id.user_center_manager_nc_txt));
        m.findViewById(R.id.user_center_manager_back).performClick();
        assertTrue(m.isFinishing());
    }
}
