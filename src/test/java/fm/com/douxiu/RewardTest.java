/*
 * Tests the reward popup opened from a picture's detail screen. open taps the first row, then the
 * reward button, and waits for the balance of 20. The tests check that the stepper and typed
 * amounts stay between empty and the balance. They also check that a reward lowers the balance and
 * closes the popup, that one above the balance keeps both, and that a touch above the panel closes
 * it.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RewardTest extends AppTest {

    /** The reward popup of the first picture, once it shows the registered user's balance, 20. */
    PopupWindow open() {
        ListView list = (ListView) startMain(R.id.id_gridview).findViewById(R.id.id_gridview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        next(ImgDetailActivity.class).findViewById(R.id.img_detail_reward).performClick();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        await(() -> "20".equals(text(w.getContentView(), R.id.reward_win_coin_num_view)));
        return w;
    }

    @Test
    public void stepsStayWithinBalanceAndRewardMovesCoins() {
        PopupWindow w = open();
        View v = w.getContentView();
        EditText amount = (EditText) v.findViewById(R.id.reward_edit_view);
        v.findViewById(R.id.suboneView).performClick();
        // Minus on an empty field leaves it empty.
        assertEquals("", amount.getText().toString());
        // Twenty-one plus taps stop at the balance of 20.
        for (int i = 0; i < 21; i++) {
            v.findViewById(R.id.plusoneView).performClick();
        }
        assertEquals("20", amount.getText().toString());
        // A typed amount above the balance is clamped back to 20.
        amount.setText("99999999999");
        assertEquals("20", amount.getText().toString());
        amount.setText("3");
        // Rewarding 3 leaves 20 - 3 = 17, shown in the popup before it closes.
        v.findViewById(R.id.btn_reward_view).performClick();
        awaitToast("打赏成功");
        assertEquals("17", text(v, R.id.reward_win_coin_num_view));
        assertFalse(w.isShowing());
    }

    @Test
    public void rewardAboveBalanceShowsReplyAndKeepsIt() {
        PopupWindow w = open();
        View v = w.getContentView();
        ((TextView) v.findViewById(R.id.reward_edit_view)).setText("25");
        v.findViewById(R.id.btn_reward_view).performClick();
        awaitToast("余额不足");
        assertEquals("20", text(v, R.id.reward_win_coin_num_view));
        assertTrue(w.isShowing());
    }

    @Test
    public void touchAboveThePanelCloses() {
        PopupWindow w = open();
        View v = w.getContentView();
        // The panel starts below the top, so a touch at (10, 10) falls outside it.
        assertTrue(v.findViewById(R.id.pop_layout).getTop() > 0);
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(w.isShowing());
    }
}
