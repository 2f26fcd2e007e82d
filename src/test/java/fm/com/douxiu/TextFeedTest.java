/*
 * Tests the text feed. It covers row content and shortened counts through to the end, and a
 * settled scroll that must not ask for the second page twice. It also covers a failed page retried
 * on scroll, the cached texts after a restart with the backend down, praise that is sent once and
 * then refused locally, and sharing through the system chooser.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import fm.com.douxiu.Util.CommUtil;
import fmmanager.FmManagerServer;
import host.Host;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TextFeedTest extends AppTest {
    @Test
    public void pagesShowContentAndCountsUntilTheEnd() {
        ListView list = texts();
        View r = row(list, 0);
        assertEquals("今天天气真好", text(r, R.id.id_img_main_text));
        // 1200 shortened by numToStr.
        assertEquals("1.2k", text(r, R.id.id_img_main_text_coin_num));
        assertEquals("2", text(r, R.id.id_img_main_text_comment_num));
        assertEquals("下雨天适合睡觉", text(row(list, 5), R.id.id_img_main_text));
        scrollToEnd(list);
        awaitToast("没有更多了");
    }

    @Test
    public void aScrollThatSettlesWhileTheSecondPageLoadsAsksForItOnce() {
        main = startMain(R.id.id_gridview);
        main.findViewById(R.id.main_switch_feed).performClick();
        // Stops once the first page shows, before the second page is asked for.
        assertTrue(Host.runUntil(() -> shownRows(main, R.id.id_gridview_main_text) == FmManagerServer.PAGE, false));
        ListView list = (ListView) main.findViewById(R.id.id_gridview_main_text);
        // The backend answers one request at a time under its own lock: none until the block ends.
        synchronized (server) {
            // The second page is requested but held by the backend lock, so the loading footer
            // shows.
            await(() -> list.getFooterViewsCount() == 1);
            // A slow drag up to the loading row, which settles there.
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, 10, 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 10, 10, 0));
            // Still one footer: settling on the loading row added no second request.
            assertEquals(1, list.getFooterViewsCount());
        }
        // Seven rows, so the held page was applied exactly once.
        awaitRows(main, R.id.id_gridview_main_text, 7);
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        // After the page fails and then loads on the next scroll, a further scroll reaches the
        // end.
        failAPageThenScrollAgain(texts(), "网络异常");
        awaitToast("没有更多了");
    }

    @Test
    public void networkFailureAfterARestartShowsTheCachedTexts() {
        texts();
        main.finish();
        server.stop();
        // Clears the static list so the restarted feed must take its seven rows from the cache
        // rather than from memory.
        ListTextFragment.allDataList = new ArrayList<>();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.main_switch_feed).performClick();
        awaitToast("网络异常");
        ListView list = awaitRows(a, R.id.id_gridview_main_text, 7);
        assertEquals("晚饭吃什么", text(row(list, 6), R.id.id_img_main_text));
    }

    @Test
    public void praiseCountsOnceAndAPraisedRowSendsNothing() {
        ListView list = texts();
        View r = row(list, 1);
        r.findViewById(R.id.id_img_main_text_coin).performClick();
        awaitToast("点赞成功");
        // The second text's count goes from 3 to 4.
        assertEquals("4", text(row(list, 1), R.id.id_img_main_text_coin_num));
        r.findViewById(R.id.id_img_main_text_coin_num).performClick();
        awaitToast("不能重复点赞");
        // The first praise and the refused repeat both reach the backend.
        assertEquals(2, requests("FMUserPraiseOp"));

        main.findViewById(R.id.main_switch_feed).performClick();
        main.findViewById(R.id.main_switch_feed).performClick();
        list = awaitRows(main, R.id.id_gridview_main_text, 7);
        row(list, 1).findViewById(R.id.id_img_main_text_coin).performClick();
        // After the feed is rebuilt, the row already counts as praised, so the refusal shows at
        // once and no request is sent.
        assertEquals("不能重复点赞", ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests("FMUserPraiseOp"));
    }

    @Test
    public void shareOpensTheSystemChooserWithTheLink() {
        row(texts(), 0).findViewById(R.id.id_img_main_text_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("内涵分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the prefix, the share URL and the text's id, 27.
        assertEquals("内涵文字 " + CommUtil.contentShareUrl + "27", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
