/*
 * Shows a pull-to-refresh, paged list of text posts fetched as JSON, with praise, comment and
 * share actions on each row. A refresh, fired once automatically when the view is built or later
 * by pulling, calls init with an empty id to fetch page one. Scrolling to the last row calls init
 * with lastGroupId to append the next page. In init's callbacks, onSuccess fills the static
 * allDataList, and onFinished mirrors that list into ACache, or restores it from there when the
 * list is empty, and then rebuilds the adapter or raises its count. The adapter shows only as many
 * rows as its own count field, so changing that count is what reveals new rows. The flags
 * isShowFoot and isLastRow and the counter mCount gate the scroll listener to one page request at
 * a time, and stop paging once a response lacks FMContentList.
 */
package fm.com.douxiu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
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

public class ListTextFragment extends Fragment {
    /**
     * Id of the last row appended by onSuccess; it is sent as LastId so the server returns the
     * rows after it, while an empty value asks for page one.
     */
    public String lastGroupId = "";
    /**
     * Static, so every instance of this fragment, and any recreated one, reads and writes the same
     * rows; each row is a map keyed Id, content, PraiseNum, CommentNum, ShareNum and IsPraise.
     */
    static List<Map<String, Object>> allDataList = new ArrayList();
    private ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;
    private ListTextItemAdaper mAdapter;
    private Handler mHandler = new Handler();
    private ACache mCache;
    /**
     * -1 until the first response, then the size of the last non-empty page, or 0 once a response
     * has no FMContentList; 0 blocks further scroll loads.
     */
    private int mCount = -1;
    private View footView;
    /**
     * Set by onScroll when the last row is on screen, and cleared once a page load is started.
     */
    private boolean isLastRow = false;
    /**
     * True when the scroll listener may start another page load; see the flow described in
     * onScrollStateChanged.
     */
    private boolean isShowFoot = true;
    private LinearLayout loadMore;



    private TextView id_img_main_text_coin_num;
    private ImageView id_img_main_text_coin;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cache used in onFinished to keep the latest list across launches under the key
        // txtListDataList.
        mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list_texts, container, false);
        mListView = (ListView) view.findViewById(R.id.id_gridview_main_text);
        // Footer with the load-more indicator, added to the list when a page request starts and
        // removed in onFinished.
        footView = LayoutInflater.from(getActivity()).inflate(
                R.layout.main_load_more, null);
        loadMore = (LinearLayout) footView.findViewById(R.id.main_load_more_layout);
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_grid_view_frame_main_text);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
                // Starts the page-one request and closes the header at once without waiting for
                // the reply; setLoadingMinTime below still keeps the header visible for at least
                // 2000 ms.
                init("");
                frame.refreshComplete();
            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

            }
        });
        // onRefreshBegin is left empty because loading is driven from onUIRefreshBegin above; this
        // handler only decides whether a pull may start, which the default check allows only when
        // the list is scrolled to its top.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // The header must be pulled to 1.2 times its height and released (pull-to-refresh is off)
        // to refresh, and it stays open while refreshing.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setLoadingMinTime(2000);
        // Fires the first refresh, and so the first page-one load, 150 ms after this view is
        // posted to.
        mPtrFrame.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      mPtrFrame.autoRefresh(true);
                                  }
                              }

                , 150);


        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Per-listener flag: the first time the last row becomes visible, a page is loaded
            // straight from onScroll instead of waiting for the scroll to settle.
            boolean isFirst = true;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads the next page only when all of these hold: the scroll settles on the last
                // row, a first load has started, the end has not been reached, and no page is
                // pending. isShowFoot is cleared when a page is asked for and set back once the
                // page is shown or fails, or the list is rebuilt.
                if (!isFirst && mCount != 0 && isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && isShowFoot) {
                    // The footer is added before init so it shows while the request runs;
                    // onFinished removes it.
                    mListView.addFooterView(footView);
                    isShowFoot = false;
                    init(lastGroupId);
                    isLastRow = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Example: first visible 5, visible 5, total 10 gives 5 + 5 == 10, so the last row
                // is on screen; the total includes the footer when it is attached.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
                    isLastRow = true;
                    if (isFirst) {
                        mListView.addFooterView(footView);
                        isShowFoot = false;
                        init(lastGroupId);
                        isLastRow = false;
                        isFirst = false;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Rebuilds the adapter only for a page-one load (empty or null id); page loads instead raise
     * the existing adapter's count in onFinished. It does nothing if the fragment has no activity
     * or the view is not built.
     */
    private void setUpAdapter(String groupId) {
        if (getActivity() == null || mListView == null)
            return;
        if (groupId == null || "".equals(groupId)) {
            // A new adapter takes its count from allDataList's size at this moment, so rows
            // cleared and refilled by onSuccess become visible here.
            mAdapter = new ListTextItemAdaper(getActivity());
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Re-enables scroll paging after a refresh.
            isShowFoot = true;
        }
    }

    /**
     * Sends one praise for the row at position; on success only that row's PraiseNum in
     * allDataList changes and the list is redrawn. The user id comes from the private "data"
     * preferences, or an empty string when it is not stored.
     */
    public void praiseOperation(final int position, final String id, final String lastPraiseNum ){
        SharedPreferences pre = getActivity().getSharedPreferences("data",
                Context.MODE_PRIVATE);
        String UserId = pre.getString("UserId", "");
        RequestParams params = new RequestParams(CommUtil.praiseOperationUrl);
        params.addBodyParameter("ModeType","1");
        params.addBodyParameter("OpType","0");
        params.addBodyParameter("RelationId",id);
        params.addBodyParameter("UserId",UserId);
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            //请求成功回调函数
            @Override
            public void onSuccess(String result) {
                Log.d("FMUserPraiseOp",result);
                try {
                    JSONObject jsonRoot = new JSONObject(result);
                    // ErrorCode 0000 means success and 0002 means already praised; any other code
                    // shows a failure toast.
                    String ErrorCode = CommUtil.nvl(jsonRoot.getString("ErrorCode"));
                    if("0000".equals(ErrorCode)){
                        Toast.makeText(x.app(),"点赞成功",Toast.LENGTH_SHORT).show();
                        // The second argument is the old count plus one, for example "12" gives
                        // "13"; it is passed to CommUtil.nvl together with the PraiseNum from the
                        // response.
                        String PraiseNum = CommUtil.nvl(jsonRoot.optString("PraiseNum"),String.valueOf(Integer.valueOf(lastPraiseNum).intValue()+1));
                        // The row map is changed in place; the position was captured when the row
                        // was bound.
                        Map<String, Object> td = allDataList.get(position);
                        td.put("PraiseNum",PraiseNum);
                        allDataList.set(position, td);
                        mAdapter.notifyDataSetChanged();
                    }else if("0002".equals(ErrorCode)){
                        Toast.makeText(x.app(),"不能重复点赞",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(x.app(),"点赞失败",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            //请求异常后的回调方法
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Only network-type failures show a toast; other errors are printed only.
                if (ex instanceof HttpException
                        || ex instanceof ConnectException
                        || ex instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            //主动调用取消请求的回调方法
            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Requests one page of posts: an empty groupId asks for page one and replaces the list, and
     * any other value is taken as the last loaded Id and appends the next page. The callback's
     * onFinished runs after onSuccess or onError, so it does the caching and view updates for both
     * outcomes.
     */
    public void init(final String groupId) {

        SharedPreferences pre = getActivity().getSharedPreferences("data",
                Context.MODE_PRIVATE);
        String UserId = pre.getString("UserId", "");
        final JSONObject js_request = new JSONObject();
        try {
            // LastId is the paging cursor; Status is always sent as "0".
            js_request.put("LastId", groupId);
            js_request.put("UserId", UserId);
            js_request.put("Status", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(CommUtil.contentListUrl);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);
        x.http().post(params,new Callback.CommonCallback<String>() {
            // Recorded by onError so that onFinished can tell a failed page from one that simply
            // returned no rows.
            boolean isError = false;
            @Override
            public void onCancelled(CancelledException arg0) {

            }

            @Override
            public void onError(Throwable ex, boolean arg1) {
                isError = true;
                ex.printStackTrace();
                if (ex instanceof HttpException
                        || ex instanceof ConnectException
                        || ex instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(x.app(), "获取数据异常", Toast.LENGTH_SHORT)
                            .show();
                }

            }

            // Runs last for every outcome of the request; it works on whatever allDataList holds
            // after onSuccess, if that ran.
            @Override
            public void onFinished() {
                Gson gson = new Gson();
                // A non-empty list replaces the cached JSON. An empty list, for example after a
                // failed first load, is refilled from the cache so that setUpAdapter can still
                // show the last rows.
                if (allDataList != null && allDataList.size() > 0) {
                    String cacheStr = CommUtil.nvl(mCache.getAsString("txtListDataList"));
                    if(cacheStr!=null && !"".equals(cacheStr)){
                        mCache.remove("txtListDataList");
                    }
                    String json = gson.toJson(allDataList);
                    mCache.put("txtListDataList",json);
                }else{
                    String cacheStr = CommUtil.nvl(mCache.getAsString("txtListDataList"));
                    Log.d("@@@@@@@@@@@@",cacheStr);
                    allDataList = gson.fromJson(cacheStr,new TypeToken<List<Map>>(){}.getType());
                }
                // Page load: new rows are revealed only when the page added rows and no error
                // occurred. After an error, paging is re-enabled so the user can scroll to retry.
                // After a page without rows, paging stays disabled.
                if (groupId != null && !"".equals(groupId)) {
                    if (mCount > 0 && !isError) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter shows only its own count, not the list size. Rows
                                // appended by a page load stay hidden until this delayed step sets
                                // the list size. The first visible row and its pixel offset are
                                // then restored so the list does not jump.
                                mAdapter.count = allDataList.size();
                                mAdapter.notifyDataSetChanged();
                                int index = mListView.getFirstVisiblePosition();
                                View v = mListView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();
                                mListView.setSelectionFromTop(index, top);
                                isShowFoot = true;
                            }
                        }, 100);
                    } else if (isError) {
                        isShowFoot = true;
                    }
                } else {
                    setUpAdapter(groupId);
                }
                // The footer is removed whatever the outcome, after the view update has been
                // scheduled.
                mListView.removeFooterView(footView);
            }

            @Override
            public void onSuccess(String result) {
                Log.d("*********response=", result);
                JSONArray jsonObjs = null;
                try{
                    JSONObject jsonRoot = new JSONObject(result);
                    // A reply without FMContentList is taken as the end of the data: the toast
                    // says there is nothing more, and mCount 0 stops scroll loads.
                    jsonObjs = jsonRoot.getJSONArray("FMContentList");
                }catch (JSONException je){
                    je.printStackTrace();
                    Toast.makeText(x.app(), "没有更多了", Toast.LENGTH_SHORT).show();
                    mCount = 0;
                }
                try {
                    // An empty array leaves both the list and mCount as they were.
                    if (jsonObjs != null && jsonObjs.length() > 0) {
                        // For page one the same list instance is cleared and refilled; the current
                        // adapter keeps its old count until onFinished builds a new one.
                        if (groupId == null || "".equals(groupId)) {
                            if (allDataList != null) {
                                allDataList.clear();
                            } else {
                                allDataList = new ArrayList();
                            }
                        }
                        mCount = jsonObjs.length();
                        // Each post is copied into a map, storing Content under "content" and
                        // DiscussNum under "CommentNum", the keys getView reads; a missing field
                        // throws and stops the loop with a "数据异常" toast, keeping the rows already
                        // added.
                        for (int index = 0; index < mCount; index++) {
                            JSONObject jsonObj = (JSONObject) jsonObjs.opt(index);
                            String Id = jsonObj.getString("Id");
                            String Content = jsonObj.getString("Content");
                            String PraiseNum = jsonObj.getString("PraiseNum");
                            String IsPraise = jsonObj.getString("IsPraise");
                            String CommentNum = jsonObj.getString("DiscussNum");
                            String ShareNum = jsonObj.getString("ShareNum");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("Id", Id);
                            map.put("content", Content);
                            map.put("PraiseNum", PraiseNum);
                            map.put("CommentNum", CommentNum);
                            map.put("ShareNum", ShareNum);
                            map.put("IsPraise", IsPraise);

                            allDataList.add(map);
                            // After the loop this holds the Id of the page's last row, the cursor
                            // for the next request.
                            lastGroupId = Id;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(x.app(), "数据异常", Toast.LENGTH_SHORT).show();
                }
            }


        });
    }

    /**
     * Binds rows of allDataList to list items and wires their praise, comment and share actions.
     */
    private class ListTextItemAdaper extends BaseAdapter {
        /**
         * Number of rows shown; set from the list size in the constructor and raised by the
         * delayed step in onFinished, so it can lag behind allDataList.
         */
        int count = 0;
        private LayoutInflater layoutInflater;

        public ListTextItemAdaper(final Context context) {
            layoutInflater = LayoutInflater.from(context);
            if (allDataList != null) {
                count = allDataList.size();
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(final int position) {
            return allDataList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0; rows are found by position in allDataList.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder vh = null;
            // A new item view is inflated only when there is no recycled one, and its child views
            // are cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                LayoutInflater mInflater = getActivity().getLayoutInflater();
                convertView = mInflater.inflate(R.layout.item_fragment_list_texts, parent, false);
                vh.contentView = (TextView) convertView.findViewById(R.id.id_img_main_text);
                // coinView and id_img_main_text_coin_num look up the same id, so both fields hold
                // the same TextView.
                vh.coinView = (TextView) convertView.findViewById(R.id.id_img_main_text_coin_num);
                vh.shareView = (TextView) convertView.findViewById(R.id.id_img_main_text_share_num);
                vh.commentView = (TextView) convertView.findViewById(R.id.id_img_main_text_comment_num);
                vh.main_text_comment_view = (LinearLayout) convertView.findViewById(R.id.main_text_comment_view);
                vh.id_img_main_text_coin = (ImageView) convertView.findViewById(R.id.id_img_main_text_coin);
                vh.id_img_main_text_share = (ImageView) convertView.findViewById(R.id.id_img_main_text_share);
                vh.id_img_main_text_coin_num = (TextView) convertView.findViewById(R.id.id_img_main_text_coin_num);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            // Any failure while binding one row is printed and the view is still returned, so one
            // bad row does not stop the list from drawing.
            try {
                Map<String, Object> map = allDataList.get(position);
                // Counts fall back to "0" and text to CommUtil.nvl's one-argument result; the
                // values are captured for the click listeners below.
                final String PraiseNum = CommUtil.nvl((String) map.get("PraiseNum"),"0");
                final String IsPraise = CommUtil.nvl((String) map.get("IsPraise"),"0");
                String CommentNum = CommUtil.nvl((String) map.get("CommentNum"),"0");
                String ShareNum = CommUtil.nvl((String) map.get("ShareNum"),"0");
                String content = CommUtil.nvl((String)map.get("content"));
                final String Id = CommUtil.nvl((String)map.get("Id"));
                vh.contentView.setText(content);
                vh.coinView.setText(CommUtil.numToStr(PraiseNum));
                vh.shareView.setText(CommUtil.numToStr(ShareNum));
                vh.commentView.setText(CommUtil.numToStr(CommentNum));
                // Opens the comment screen for this post, passing its Id as GroupId with ModeType
                // "1".
                vh.main_text_comment_view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Bundle b = new Bundle();
                        Intent in = new Intent(getActivity(),
                                CommentActivity.class);
                        b.putString("GroupId", Id);
                        b.putString("ModeType", "1");
                        in.putExtras(b);
                        startActivity(in);
                    }
                });
                // Praise is sent only when IsPraise was "0" at bind time; otherwise a toast says
                // the post cannot be praised twice.
                vh.id_img_main_text_coin.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if("0".equals(IsPraise)){
                            praiseOperation(position,Id,PraiseNum);
                        }else{
                            Toast.makeText(x.app(), "不能重复点赞", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                vh.id_img_main_text_coin_num.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if("0".equals(IsPraise)){
                            praiseOperation(position,Id,PraiseNum);
                        }else{
                            Toast.makeText(x.app(), "不能重复点赞", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The share icon and the share count both share the same link, contentShareUrl
                // followed by the post Id.
                vh.id_img_main_text_share.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        CommUtil.showShare(getActivity(),"内涵分享",CommUtil.contentShareUrl+Id,"内涵文字",CommUtil.contentShareUrl+Id,CommUtil.contentShareUrl+Id);
                    }
                });
                vh.shareView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        CommUtil.showShare(getActivity(),"内涵分享",CommUtil.contentShareUrl+Id,"内涵文字",CommUtil.contentShareUrl+Id,CommUtil.contentShareUrl+Id);
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Cached child views of one list item, so a recycled view is rebound without repeated
         * findViewById lookups.
         */
        class ViewHolder {
            TextView contentView;
            TextView coinView;
            TextView shareView;
            TextView commentView;
            LinearLayout main_text_comment_view;
            ImageView id_img_main_text_share;
            TextView id_img_main_text_coin_num;
            ImageView id_img_main_text_coin ;
        }
    }
}
