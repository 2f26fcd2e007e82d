/*
 * Shows a paged list of comments for the item named by the GroupId and ModeType intent extras, and
 * lets the user post a comment and praise one. A pull-to-refresh frame starts the first load on
 * its own: initComment posts a JSON query, onSuccess turns the FMReviewsList array into maps in
 * commentList, and onFinished caches that list or, when it is empty, restores it from ACache
 * before showing it. The first page (empty LastId) gets a fresh adapter. Each later page is asked
 * for with lastId when scrolling stops on the last row, and it only raises the adapter's count.
 * commentList, lastId, mCount and isShowFoot are shared by the scroll listener, the request
 * callbacks and the adapter, and a successful post reloads the first page.
 */
package fm.com.douxiu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fm.com.douxiu.Util.ACache;
import fm.com.douxiu.Util.CommUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CommentActivity extends AppCompatActivity {
    private ListView mCommentListView;
    private ImgDtlCommentListAdapter imgCommentAdapter;
    /**
     * Rows that onSuccess appends and the adapter reads by position. onFinished may replace the
     * whole list with one parsed from the cache, so code must not keep a reference to an older
     * instance.
     */
    private List<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
    /**
     * Set by onScroll when the last row, footer included, is on screen. Only the paging trigger
     * clears it, so it stays true until a next-page request is started.
     */
    private boolean isLastRow = false;
    /**
     * Starts at -1, which lets paging run before any reply. After a non-empty reply it holds that
     * page's row count. It is 0 once a reply lacks FMReviewsList, which stops all further paging.
     */
    private int mCount = -1;
    // 布局view
    private View commentFooter;
    private View footView;
    /**
     * True while no next-page request is running. The paging trigger clears it, and setUpAdapter,
     * the delayed append runnable or a failed request set it again.
     */
    private boolean isShowFoot = true;
    /**
     * onSuccess overwrites it for each parsed row, so after a page it holds the Id of that page's
     * final row.
     */
    private String lastId = ""; // 分页最后一条数据id
    // 下拉刷新
    private PtrClassicFrameLayout mPtrFrame;
    private InputMethodManager imm;
    private ImageView backView;
    private LinearLayout comment_list_content;
    private EditText editView;
    private TextView comment_send_submit;
    /**
     * Both come from the launching intent and go unchanged into every list, post and cache-key
     * call.
     */
    private String GroupId, ModeType;
    // 数据缓存
    private ACache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // 初始化缓存
        mCache = ACache.get(this);

        mCommentListView = (ListView) findViewById(R.id.comment_list_view);

        // Inflated without a parent. It is added as a list footer only while a next page loads,
        // and onFinished removes it.
        footView = LayoutInflater.from(this).inflate(
                R.layout.main_load_more, null);
        // On KitKat only the status bar is made translucent. From Lollipop on, the content is laid
        // out behind both system bars and their colours are set to transparent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 透明状态栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //透明标题栏
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            // setStatusBarColor and setNavigationBarColor only take effect while this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);//设置透明
            //导航栏颜色也可以正常设置
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // 获取 InputMethodManager 实例
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 后退按钮
        backView = (ImageView) findViewById(R.id.comment_back_img);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 先隐藏键盘
                imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                onBackPressed();
            }
        });
        // 键盘交互
        editView = (EditText) findViewById(R.id.comment_edit_view);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //开启显示输入法
                imm.showSoftInput(editView, InputMethodManager.SHOW_FORCED);
            }
        });
        // 背景板点击隐藏键盘
        comment_list_content =  (LinearLayout) findViewById(R.id.comment_list_linelay);
        comment_list_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still get clicks after the keyboard is hidden.
                return false;
            }
        });
        // 获取 activity 传来的参数
        Intent intent = getIntent();
        // Either extra is null when the launching intent did not supply it.
        GroupId = intent.getStringExtra("GroupId");
        ModeType = intent.getStringExtra("ModeType");
        comment_send_submit = (TextView) findViewById(R.id.comment_send_submit);
        comment_send_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces, newlines and tabs are removed before both the empty check and the send,
                // so "a b" is posted as "ab", and input made only of blanks gets the empty-comment
                // toast.
                String comValue = CommUtil.nvl(String.valueOf(editView.getText()))
                        .replaceAll(" ","")
                        .replaceAll("\\n","")
                        .replaceAll("\\t","");
                if (comValue!=null && !"".equals(comValue)){
                    imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                    sendCommentUrl(GroupId, ModeType, comValue);
                }else {
                    Toast.makeText(x.app(), "评论不能为空", Toast.LENGTH_SHORT).show();
                }
                // The field is cleared in both branches, so rejected whitespace-only input is
                // wiped too.
                editView.setText("");
            }
        });
        // 下拉刷新
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_grid_view_frame_comment_list);
        // The header's "last updated" time is stored per object, here keyed to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {
                // 重置
            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {
                // 准备刷新
            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
                // 开始刷新
                initComment(GroupId, "", ModeType);
                // initComment only starts an asynchronous request, so the header is closed without
                // waiting for the reply. setLoadingMinTime below still keeps it shown for at least
                // 2000 ms.
                frame.refreshComplete();
            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {
                // 刷新完成
            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
            }
        });
        // Loading is started from the UI handler's onUIRefreshBegin, so this handler only decides
        // whether a pull may start: only when the list is already scrolled to its top.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 启动刷新
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Pulling takes 1.7 units of finger movement per unit of header movement, and a refresh
        // needs the header pulled to 1.2 times its height. With setPullToRefresh(false) the
        // refresh fires on release, not as soon as that point is reached.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setLoadingMinTime(2000);
        // The 150 ms delay lets the frame finish its layout first. autoRefresh then calls
        // onUIRefreshBegin, which is what loads the first page when the screen opens.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh(true);
            }
        }, 150);
        mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads the next page once scrolling stops on the last row. isShowFoot blocks a
                // second request until the page has been appended or has failed, and mCount 0
                // means the server reported no more pages.
                if (mCount != 0 && isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isShowFoot) {
                    mCommentListView.addFooterView(footView);
                    isShowFoot = false;
                    initComment(GroupId, lastId, ModeType);
                    // Clearing the flag means onScroll must see the last row again before another
                    // page can be asked for.
                    isLastRow = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 5 rows from position 5 visible out of 10 items, 5 + 5 == 10, so the last
                // row is on screen. The totalItemCount > 0 check keeps an empty list from
                // counting.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                        isLastRow = true;
                }
            }
        });
    }
    /*
        初始化，加载评论数据
     */
    public void initComment(final String groupId, final String LastId, final String ModeType){
        // The query asks for comments on groupId after the row whose Id is LastId, with Status and
        // IsHot fixed to "0". An empty LastId asks for the first page.
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("RelationId", groupId);
            js_request.put("LastId", LastId);
            js_request.put("Status","0");
            js_request.put("IsHot","0");
            js_request.put("ModeType",ModeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.imgDtlCommenturl);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);
        Log.d("~~~~~~~~",params.toString());
        // xUtils calls onSuccess or onError first and then onFinished, so onFinished sees the list
        // and mCount already updated by this reply.
        x.http().post(params, new Callback.CommonCallback<String>() {
            // Tracked per request, so onFinished knows whether this reply failed.
            boolean isError = false;

            @Override
            public void onCancelled(CancelledException arg0) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isError = true;
                // Only connection, timeout and HTTP failures show a toast. Any other error is
                // silent but still marks isError.
                if (ex instanceof HttpException || ex instanceof ConnectException
                        || ex instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常,获取评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished() {
                // 存缓存&取缓存
                Gson gson = new Gson();
                // A non-empty list is saved under ModeType + "commentList" + groupId, for example
                // "2commentList15" for ModeType "2" and groupId "15". An empty list is refilled
                // from that entry, so a failed first load can still show the last saved comments.
                if (commentList!=null && commentList.size()>0){
                    String json = gson.toJson(commentList);
                    Log.d("commList put",json);
                    mCache.put(ModeType+"commentList"+groupId, json);
                }else {
                    String cacheStr = CommUtil.nvl(mCache.getAsString(ModeType+"commentList"+groupId));
                    Log.d("commList get",cacheStr);
                    commentList = gson.fromJson(cacheStr, new TypeToken<List<Map>>() {}.getType());
                }
                if (LastId==null || "".equals(LastId)){
                    // LastId is passed as setUpAdapter's argument, and it builds a new adapter
                    // only when that argument is empty. A new adapter takes commentList.size() as
                    // its count.
                    setUpAdapter(LastId);
                }else {
                    // Later pages keep the adapter and only raise its count to the list size, so
                    // the list does not jump back to the top. Nothing is appended after an error
                    // or when mCount is 0.
                    if (mCount > 0 && !isError) {
                        mCHandler.postDelayed(new Runnable() {
                            public void run() {
                                imgCommentAdapter.count = commentList.size();
                                imgCommentAdapter.notifyDataSetChanged();
                                int index = mCommentListView.getFirstVisiblePosition();
                                View v = mCommentListView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();
                                // 保持列表当前的滚动位置
                                mCommentListView.setSelectionFromTop(index, top);
                                isShowFoot = true;
                            }
                        }, 100);
                    } else if (isError) {
                        // A failed page lets the next scroll to the end ask for it again.
                        isShowFoot = true;
                    }
                }
                // The loading footer is removed at once, while the append runnable above runs 100
                // ms later.
                mCommentListView.removeFooterView(footView);
            }

            @Override
            public void onSuccess(String result) {
                Log.d("*********comlist=" , result);
                JSONObject jsonObj = null;
                JSONArray jsonObjs = null;
                try {
                    // A reply without an FMReviewsList array sets mCount to 0. This also happens
                    // on a first-page reply, and after it the scroll listener never asks for
                    // another page.
                    jsonObjs = new JSONObject(result).getJSONArray("FMReviewsList");
                } catch (JSONException e) {
                    // 没有数据了，不再进行翻页
                    e.printStackTrace();
                    mCount = 0;
                    Toast.makeText(x.app(), "没有更多了", Toast.LENGTH_SHORT).show();
                }
                try {
                    if (jsonObjs!=null && jsonObjs.length()>0) {
                        // The old rows are dropped only on a first-page reply that has rows, so an
                        // empty refresh reply keeps what was shown before.
                        if (LastId==null || "".equals(LastId)) {
                            if (commentList != null) {
                                commentList.clear();
                            } else {
                                commentList = new ArrayList<Map<String, Object>>();
                            }
                        }
                        // A page of 10 rows sets mCount to 10. An empty array leaves mCount at its
                        // previous value.
                        mCount = jsonObjs.length();
                        for (int i = 0; i < mCount; i++) {
                            jsonObj = (JSONObject) jsonObjs.opt(i);
                            String Id = CommUtil.nvl(jsonObj.getString("Id"));
                            // lastId is set before the other fields are read, so a row that fails
                            // later still moves the paging cursor.
                            lastId = Id;
                            String Content = CommUtil.nvl(jsonObj.getString("Content"));
                            String UserId = CommUtil.nvl(jsonObj.getString("UserId"));
                            String CreateTime = CommUtil.nvl(jsonObj.getString("CreateTime"));
                            String Status = CommUtil.nvl(jsonObj.getString("Status"));
                            String PraiseNum = CommUtil.nvl(jsonObj.getString("PraiseNum"),"0");
                            String UserName = CommUtil.nvl(jsonObj.getString("UserName"));
                            String UserImgUrl = CommUtil.nvl(jsonObj.getString("UserImgUrl"));
                            String IsPraise = CommUtil.nvl(jsonObj.getString("IsPraise"));
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("Id", Id);
                            map.put("Content", Content);
                            map.put("UserId", UserId);
                            map.put("CreateTime", CreateTime);
                            map.put("Status", Status);
                            map.put("PraiseNum", PraiseNum);
                            map.put("UserName", UserName);
                            map.put("UserImgUrl", UserImgUrl);
                            map.put("IsPraise",IsPraise);
                            // Rows go straight into the list the adapter reads, but the adapter's
                            // count hides them until onFinished raises it.
                            commentList.add(map);
                        }
                    }
                } catch (JSONException e) {
                    // getString throws when a field is missing, which stops the loop. Rows already
                    // appended stay in the list.
                    e.printStackTrace();
                    Toast.makeText(x.app(), "数据异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    Runnable runnableUiC = new Runnable() {

        @Override
        public void run() {
            // 更新界面
            imgCommentAdapter = new ImgDtlCommentListAdapter(getApplicationContext());
            mCommentListView.setAdapter(imgCommentAdapter);
            imgCommentAdapter.notifyDataSetChanged();
            if (!"".equals(lastId)){
                int index = mCommentListView.getFirstVisiblePosition();
                View v = mCommentListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                // 保持列表当前的滚动位置
                mCommentListView.setSelectionFromTop(index, top);
            }
            isShowFoot = true;
            mCommentListView.removeFooterView(footView);
        }
    };
    /**
     * Built while the activity is created, so posted runnables run on the main thread and may
     * touch views.
     */
    private Handler mCHandler = new Handler();

    /**
     * The parameter receives the page cursor passed in by onFinished, not a group id, and an empty
     * value means a first-page load.
     */
    private void setUpAdapter(String groupId) {
        if (getApplicationContext()!=null && mCommentListView!=null){
            if (groupId==null || "".equals(groupId)){
                imgCommentAdapter = new ImgDtlCommentListAdapter(getApplicationContext());
                mCommentListView.setAdapter(imgCommentAdapter);
                imgCommentAdapter.notifyDataSetChanged();
                isShowFoot = true;
                // This removes commentFooter, which only addComment sets. footView is removed by
                // onFinished.
                mCommentListView.removeFooterView(commentFooter);
            }
        }
    }

    private void sendCommentUrl(final String groupId, final String ModeType, final String content) {
        // The poster's UserId is read from the "data" preferences and is "" when none was saved.
        SharedPreferences sp = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        final String UserId = sp.getString("UserId", "");
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("RelationId", groupId);
            js_request.put("Content", content);
            js_request.put("UserId", UserId);
            js_request.put("ModeType",ModeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.sendCommenturl);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException arg0) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException || ex instanceof ConnectException
                        || ex instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常,评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Log.d("*********comsendres=",result);
                try {
                    // A post counts as done only when both ResCode and ErrorCode are "0000". A
                    // missing key throws and shows the exception toast.
                    String ResCode = CommUtil.nvl(new JSONObject(result).getString("ResCode"));
                    if (!"0000".equals(ResCode)) {
                        Toast.makeText(x.app(), "评论失败", Toast.LENGTH_SHORT).show();
                    }else{
                        String ErrorCode = CommUtil.nvl(new JSONObject(result).getString("ErrorCode"));
                        if (!"0000".equals(ErrorCode)) {
                            Toast.makeText(x.app(), "评论失败", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(x.app(), "评论成功", Toast.LENGTH_SHORT).show();
                            // After a successful post the first page is loaded again, which
                            // rebuilds the adapter so the new comment can appear.
                            initComment(GroupId, "", ModeType);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(), "评论异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
        添加评论
     */
    private void addComment(String content) {
        commentFooter = LayoutInflater.from(this).inflate(
                R.layout.item_fragment_img_dtl_comment, null);
        TextView textView = (TextView) commentFooter.findViewById(R.id.img_dtl_comment_text);
        textView.setText(content);
        mCommentListView.addFooterView(commentFooter);
        mCommentListView.setSelection(imgCommentAdapter.getCount() + 1);
        imgCommentAdapter.notifyDataSetInvalidated();
    }
    /*
        点赞
     */
    private void sendPraise(String groupId, String ModeType, final String IsPraise, final int i) {
        // Called from the adapter with a comment's Id as groupId and ModeType "2", so the praise
        // targets a single comment.
        SharedPreferences sp = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        final String UserId = sp.getString("UserId", "");
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("RelationId",groupId);
            js_request.put("UserId", UserId);
            // OpType 0=点赞
            js_request.put("OpType", "0");
            js_request.put("ModeType",ModeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.praiseOperationUrl);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException arg0) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException || ex instanceof ConnectException
                        || ex instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常,点赞失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Log.d("*********praiseres=", result);
                try {
                    String ResCode = CommUtil.nvl(new JSONObject(result).getString("ResCode"));
                    if (!"0000".equals(ResCode)) {
                        Toast.makeText(x.app(), "点赞失败", Toast.LENGTH_SHORT).show();
                    } else {
                        String ErrorCode = CommUtil.nvl(new JSONObject(result).getString("ErrorCode"));
                        if (!"0000".equals(ErrorCode)) {
                            // ErrorCode "0002" gets its own duplicate-praise message. Every other
                            // non-"0000" code shows the generic failure.
                            if ("0002".equals(ErrorCode)){
                                Toast.makeText(x.app(), "不能重复点赞", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(x.app(), "点赞失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(x.app(), "点赞成功", Toast.LENGTH_SHORT).show();
                            // The fallback is worked out from IsPraise. The adapter only calls
                            // here when IsPraise is "0", so it is "1".
                            String PraiseNum = CommUtil.nvl(new JSONObject(result).optString("PraiseNum"), String.valueOf(Integer.valueOf(IsPraise)+1));
                            // Only PraiseNum is written back into row i. That row's IsPraise stays
                            // as it was.
                            Map td = commentList.get(i);
                            td.put("PraiseNum", PraiseNum);
                            commentList.set(i,td);
                            imgCommentAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(), "点赞异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Reads the activity's commentList directly but shows only count rows. This lets onSuccess
     * append rows off screen until onFinished or a new adapter exposes them.
     */
    private class ImgDtlCommentListAdapter extends BaseAdapter {

        /**
         * viewholder类
         */
        class CommentViewHolder {
            TextView textView;
            TextView userNameView;
            TextView timeView;
            TextView praiseNumView;
            ImageView praiseImgView;
            TextView isPraise;
        }

        // 布局加载器
        private LayoutInflater layoutInflater;
        /**
         * Set from commentList.size() when the adapter is built, and raised only by the delayed
         * append runnable in initComment.
         */
        int count = 0;

        public ImgDtlCommentListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            if (commentList != null) {
                count = commentList.size();
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Looked up by position in the current commentList, which onFinished may have
            // replaced.
            return commentList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final CommentViewHolder vh;
            // A recycled row keeps its holder in the view tag, so findViewById runs only once for
            // each new row view.
            if (view == null) {
                vh = new CommentViewHolder();
                // 关联布局
                view = layoutInflater.inflate(R.layout.item_fragment_img_dtl_comment, null);
                // 关联控件
                vh.textView = (TextView) view.findViewById(R.id.img_dtl_comment_text);
                vh.userNameView = (TextView) view.findViewById(R.id.img_dtl_comment_text_user_name);
                vh.timeView = (TextView) view.findViewById(R.id.img_dtl_comment_text_time);
                vh.praiseNumView = (TextView) view.findViewById(R.id.img_dtl_comment_text_praise_num);
                // 点赞小图标
                vh.praiseImgView = (ImageView) view.findViewById(R.id.comment_praise_img);
                // 点赞标志
                vh.isPraise =  (TextView) view.findViewById(R.id.comment_is_praise);
                view.setTag(vh);
            } else {
                vh = (CommentViewHolder) view.getTag();
            }
            // Any failure while binding, such as a value that is not a String, is logged, and the
            // row view is still returned.
            try {
                Map map = commentList.get(i);
                final String Id = CommUtil.nvl((String) map.get("Id"));
                final String IsPraise = CommUtil.nvl((String) map.get("IsPraise"),"0");
                // 点赞标志
                vh.isPraise.setText(IsPraise);
                // 评论信息
                String Desc = CommUtil.nvl((String) map.get("Content"));
                vh.textView.setText(Desc);
                String UserName = CommUtil.nvl((String) map.get("UserName"));
                vh.userNameView.setText(UserName);
                String PraiseNum = CommUtil.nvl((String) map.get("PraiseNum"),"0");
                //赋值数字
                vh.praiseNumView.setText(PraiseNum);
                String CreateTime = CommUtil.nvl((String) map.get("CreateTime"));
                vh.timeView.setText(CreateTime);
                // Listeners are set again on every bind because a recycled view must capture the
                // Id, IsPraise and position of its current row.
                vh.praiseNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any IsPraise other than "0" is refused here before any request is sent.
                        if (!"0".equals(IsPraise)){
                            Toast.makeText(x.app(), "不能重复点赞", Toast.LENGTH_SHORT).show();
                        }else {
                            sendPraise(Id, "2", IsPraise, i);
                        }
                    }
                });
                vh.praiseImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!"0".equals(IsPraise)){
                            Toast.makeText(x.app(), "不能重复点赞", Toast.LENGTH_SHORT).show();
                        }else {
                            sendPraise(Id, "2", IsPraise, i);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }
}
