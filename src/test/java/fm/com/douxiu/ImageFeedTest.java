/*
 * Tests the picture feed. It covers the first page's row fields and picture, paging to the end
 * with no request after that, and a page cut short by a bad row. It also covers a failed page
 * retried on scroll, a tap on the loading row opening nothing, the cached list when the backend is
 * down, and opening a picture from its row.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import host.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ImageFeedTest extends AppTest {

    @Test
    public void firstPageShowsRowsAndPicturesThenPagesToTheEnd() {
        MainActivity a = startMain(R.id.id_gridview);
        ListView list = (ListView) a.findViewById(R.id.id_gridview);
        View r = row(list, 0);
        assertEquals("夕阳", text(r, R.id.id_img_title));
        // The coin count 1500 is shortened by numToStr to "1.5k".
        assertEquals("1.5k", text(r, R.id.id_img_coin_num));
        assertEquals("7", text(r, R.id.id_img_comment_num));
        assertEquals("小明", text(r, R.id.main_img_user_name));
        assertEquals("2026-12-10 10:00", text(r, R.id.main_img_user_ctime));
        ImageView img = (ImageView) r.findViewById(R.id.id_img);
        // Waits for the loaded picture to replace the placeholder; 48 is the width of the picture
        // served for this row.
        await(() -> StartApp.isPicture(img.getDrawable()));
        assertEquals(48, img.getDrawable().getIntrinsicWidth());

        scrollToEnd(list);
        // The second page adds two rows to the first five.
        awaitRows(a, R.id.id_gridview, 7);
        assertEquals("天空", text(row(list, 5), R.id.id_img_title));
        scrollToEnd(list);
        awaitToast("没有更多了");
        int sent = requests("FMqueryPictureList");
        scrollToEnd(list);
        // Gives the app a turn to send any request before the count is compared; none is expected
        // after the end.
        await(() -> true);
        assertEquals(sent, requests("FMqueryPictureList"));
    }

    @Test
    public void aPageThatStopsPartwayShowsOnlyItsParsedRows() throws Exception {
        // Picture 11 loses its Desc, so the second page stops there and adds only one row: six in
        // all.
        restartBackendWithout("pictures", "11", "Desc");
        MainActivity a = startMain(R.id.id_gridview);
        scrollToEnd((ListView) a.findViewById(R.id.id_gridview));
        awaitToast("数据异常");
        awaitRows(a, R.id.id_gridview, 6);
    }

    @Test
    public void aFailedPageLoadsOnTheNextScroll() throws Exception {
        MainActivity a = startMain(R.id.id_gridview);
        failAPageThenScrollAgain((ListView) a.findViewById(R.id.id_gridview), "网络异常");
        awaitRows(a, R.id.id_gridview, 7);
    }

    @Test
    public void tappingTheLoadingRowOpensNothing() {
        MainActivity a = startMain(R.id.id_gridview);
        ListView list = (ListView) a.findViewById(R.id.id_gridview);
        // The backend answers one request at a time under its own lock: none until the block ends.
        synchronized (server) {
            scrollToEnd(list);
            await(() -> list.getFooterViewsCount() == 1);
            list.performItemClick(list.getChildAt(list.getChildCount() - 1), list.getCount() - 1, 0);
        }
        // The loading row starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Once the lock is released, the pending page arrives.
        awaitRows(a, R.id.id_gridview, 7);
    }

    @Test
    public void networkFailureShowsTheCachedList() {
        // The first run caches the list; the second starts with the backend stopped and shows
        // those five rows after the toast.
        startMain(R.id.id_gridview).finish();
        server.stop();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitToast("网络异常");
        ListView list = awaitRows(a, R.id.id_gridview, 5);
        assertEquals("夕阳", text(row(list, 0), R.id.id_img_title));
    }

    @Test
    public void tappingARowOpensItsPicture() {
        ListView list = (ListView) startMain(R.id.id_gridview).findViewById(R.id.id_gridview);
        // The second row carries GroupId 16, and its picture is 40 pixels wide.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ImgDetailActivity d = next(ImgDetailActivity.class);
        assertEquals("16", d.getIntent().getStringExtra("GroupId"));
        ImageView img = (ImageView) d.findViewById(R.id.img_detail_img);
        await(() -> StartApp.isPicture(img.getDrawable()));
        assertEquals(40, img.getDrawable().getIntrinsicWidth());
        // Back finishes the detail screen.
        d.findViewById(R.id.img_detail_back).performClick();
        assertTrue(d.isFinishing());
    }
}
