/*
 * Tests the comment screen against the backend started from its data file. imageComments opens the
 * comments of the first picture from its row and checks the extras it passes. It then waits for
 * the first page of five. The tests cover paging to the end, a page cut short by a bad row, and a
 * failed page retried on the next scroll. They also cover comments cached for when the backend is
 * down, blank-stripped sending, sending to an unknown picture and praising once.
 */
package fm.com.douxiu;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends AppTest {

    /** The comments of the first picture, opened from its row, with their first page. */
    ListView imageComments() {
        ListView list = (ListView) startMain(R.id.id_gridview).findViewById(R.id.id_gridview);
        row(list, 0).findViewById(R.id.main_img_comment_view).performClick();
        CommentActivity c = next(CommentActivity.class);
        // The first picture's group, with ModeType "0"; text comments pass "1" instead.
        assertEquals("17", c.getIntent().getStringExtra("GroupId"));
        assertEquals("0", c.getIntent().getStringExtra("ModeType"));
        return awaitRows(c, R.id.comment_list_view, 5);
    }

    @Test
    public void imageCommentsPageToTheEndAndBackCloses() {
        ListView list = imageComments();
        View r = row(list, 0);
        // Comments come newest first: seven comments arrive as a page of five and then two, so row
        // 0 is the seventh and row 6 the first.
        assertEquals("第7条评论", text(r, R.id.img_dtl_comment_text));
        assertEquals("小明", text(r, R.id.img_dtl_comment_text_user_name));
        assertEquals("2026-12-11 09:07", text(r, R.id.img_dtl_comment_text_time));
        assertEquals("1", text(row(list, 1), R.id.img_dtl_comment_text_praise_num));
        CommentActivity c = (CommentActivity) list.getContext();
        scrollToEnd(list);
        awaitRows(c, R.id.comment_list_view, 7);
        assertEquals("第1条评论", text(row(list, 6), R.id.img_dtl_comment_text));
        scrollToEnd(list);
        // A third scroll finds no further page.
        awaitToast("没有更多了");
        c.findViewById(R.id.comment_back_img).performClick();
        assertTrue(c.isFinishing());
    }

    @Test
    public void aPageThatStopsPartwayShowsOnlyItsParsedRows() throws Exception {
        // Comment 34 loses its UserName, so parsing the second page stops at that row: five rows
        // plus the one parsed before it gives six.
        restartBackendWithout("comments", "34", "UserName");
        ListView list = imageComments();
        scrollToEnd(list);
        awaitToast("数据异常");
        awaitRows((CommentActivity) list.getContext(), R.id.comment_list_view, 6);
    }

    @Test
    public void aFailedPageLoadsOnTheNextScroll() throws Exception {
        ListView list = imageComments();
        // The page fails while the backend is down; the scroll after the restart loads it,
        // reaching all seven.
        failAPageThenScrollAgain(list, "网络异常,获取评论失败");
        awaitRows((CommentActivity) list.getContext(), R.id.comment_list_view, 7);
    }

    @Test
    public void textCommentsAreCachedForWhenTheBackendIsDown() {
        // Opens the comments of the first text row, which is cached once loaded.
        row(texts(), 0).findViewById(R.id.main_text_comment_view).performClick();
        CommentActivity c = next(CommentActivity.class);
        assertEquals("1", c.getIntent().getStringExtra("ModeType"));
        assertEquals("说得对", text(row(awaitRows(c, R.id.comment_list_view, 2), 0), R.id.img_dtl_comment_text));
        c.finish();
        server.stop();
        // Rebuilt from the same intent with the backend stopped: the toast shows, and the two rows
        // come from the cache.
        c = Robolectric.buildActivity(CommentActivity.class, c.getIntent()).setup().get();
        awaitToast("网络异常,获取评论失败");
        assertEquals("同感", text(row(awaitRows(c, R.id.comment_list_view, 2), 1), R.id.img_dtl_comment_text));
    }

    @Test
    public void sendStripsBlanksAndTheReloadedListShowsIt() {
        ListView list = imageComments();
        CommentActivity c = (CommentActivity) list.getContext();
        EditText edit = (EditText) c.findViewById(R.id.comment_edit_view);
        // Whitespace only, so the send is refused locally and no FMdiscuss request goes out.
        edit.setText(" \t\n ");
        c.findViewById(R.id.comment_send_submit).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("FMdiscuss"));
        // All whitespace is stripped, inner spaces included, so the comment sent is "好看".
        edit.setText(" 好 看\n\t");
        c.findViewById(R.id.comment_send_submit).performClick();
        awaitToast("评论成功");
        // After a successful send the list reloads, and the new comment is first, under the
        // registered user's name.
        await(() -> "好看".equals(text(row(list, 0), R.id.img_dtl_comment_text)));
        assertEquals("用户41", text(row(list, 0), R.id.img_dtl_comment_text_user_name));
    }

    @Test
    public void sendToAMissingPictureFails() {
        startMain(R.id.id_gridview);
        // No picture has GroupId 99, so its list is empty and a comment to it is refused.
        Intent in = new Intent().putExtra("GroupId", "99").putExtra("ModeType", "0");
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, in).setup().get();
        awaitToast("没有更多了");
        ((EditText) c.findViewById(R.id.comment_edit_view)).setText("好");
        c.findViewById(R.id.comment_send_submit).performClick();
        awaitToast("评论失败");
    }

    @Test
    public void praiseACommentOnce() {
        ListView list = imageComments();
        // Praising the second comment raises its count from 1 to 2.
        row(list, 1).findViewById(R.id.comment_praise_img).performClick();
        awaitToast("点赞成功");
        assertEquals("2", text(row(list, 1), R.id.img_dtl_comment_text_praise_num));
        // Tapping the count also praises, and a second praise of the same comment is refused.
        row(list, 1).findViewById(R.id.img_dtl_comment_text_praise_num).performClick();
        awaitToast("不能重复点赞");
    }
}
