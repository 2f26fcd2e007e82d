/*
 * Shows a paged, pull-to-refresh list of image groups fetched from the server, and opens detail or
 * comment screens from its rows. A refresh, including the automatic first one, posts an empty
 * GroupId through init; scrolling to the end posts lastGroupId, the Id of the last row received.
 * onSuccess parses each response into maps in allDataList and Ids in allIdList. onFinished then
 * stores both lists as JSON in ACache, or reloads them from it when they are empty, and either
 * builds a new adapter for a first page or widens the adapter's count for a later one. The lists,
 * the adapter count and the paging flags mCount, isLastRow and isShowFoot are shared state kept in
 * step by these callbacks.
 */
package fm.com.douxiu.imageloader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fm.com.douxiu.CommentActivity;
import fm.com.douxiu.ImgDetailActivity;
import fm.com.douxiu.R;
import fm.com.douxiu.Util.ACache;
import fm.com.douxiu.Util.CommUtil;
import fm.com.douxiu.imageloader.util.ImageLoader;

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

public class ListImgsFragment extends Fragment {
    private Toolbar mToolbarContainer;
    private ImageLoader mImageLoader;
    private int mLastItem;
    private ListView mListView;
    private LinearLayout loadMore;
    private View footView;

    private PtrClassicFrameLayout mPtrFrame;
    private ListImgItemAdapter mAdapter;

    /**
     * Paging cursor: the Id of the last row parsed in onSuccess, sent as GroupId by the
     * scroll-triggered request.
     */
    private String lastGroupId = "";

    /**
     * Row data read by the adapter and the item click listener; each map holds the string fields
     * copied in onSuccess plus the full image Url. It is cleared and refilled by a first-page
     * response and appended to by later pages.
     */
    private List<Map<String, Object>> allDataList = new ArrayList<>();
    /**
     * Ids in the same order as allDataList, handed to the detail screen and cached under
     * imgAllIdList.
     */
    private ArrayList<String> allIdList = new ArrayList<>();

    private ACache mCache;

    /**
     * Bound to the looper of the thread that constructs the fragment; the delayed list update in
     * onFinished posts through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Row count of the last non-empty response: -1 before any response, and 0 after a response
     * without a readable FMPicList. A value of 0 stops scroll paging until a later response sets
     * it again.
     */
    private int mCount = -1;

    /**
     * Set by onScroll when the last adapter position is on screen, and cleared only once a page
     * request is sent.
     */
    private boolean isLastRow = false;

    private boolean isShowFoot = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader used by the adapter's getView to fill each row's main image.
        mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);

        // Disk cache that holds the JSON copies of both lists written in onFinished.
        mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_imgs, container, false);
        mListView = (ListView) view.findViewById(R.id.id_gridview);

        // The load-more footer is inflated once, then added and removed around each page request.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.main_load_more, null);
        loadMore = (LinearLayout) footView.findViewById(R.id.main_load_more_layout);

        //title toobar
        View rootView = inflater.inflate(R.layout.activity_main, container, false);

        mToolbarContainer = (Toolbar) rootView.findViewById(R.id.toolbar);

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {
            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {
            }

            // Refresh work is started here rather than in PtrHandler.onRefreshBegin. init only
            // starts an asynchronous POST, so refreshComplete is called right away, and the
            // header's closing is held back by the minimum loading time set below.
            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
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
        // Left empty because refreshing is driven from onUIRefreshBegin; this handler only decides
        // when a pull may start.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list content is at its top and cannot scroll further
                // up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // A resistance of 1.7 damps the drag, and the header must be pulled to 1.2 times its
        // height to trigger. setPullToRefresh(false) makes the refresh fire on release rather than
        // on reaching that height.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // 设置最短刷新显示时间
        mPtrFrame.setLoadingMinTime(2000);

        // Starts the first load automatically 150 ms after the view is built, going through
        // onUIRefreshBegin and so through init("").
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh(true);
            }
        }, 150);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                    int scrollState) {

                // An mCount of 0 means the last response had no readable list, so no further page
                // is requested.
                if(mCount!=0){
                    if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // isShowFoot allows only one page request at a time. It is set back to
                        // true in setUpAdapter, after a page has been appended, or after a page
                        // request failed, so the next scroll to the end asks again.
                        if(isShowFoot){
                            mListView.addFooterView(footView);
                            isShowFoot=false;
                        init(lastGroupId);
                        isLastRow = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                mLastItem = firstVisibleItem;
                // True when the last adapter position, footer included, is visible. For example,
                // first 5 plus 5 visible equals a total of 10. The totalItemCount check stops an
                // empty list, where 0 + 0 == 0, from counting as scrolled to the end.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
                    isLastRow = true;
                }
            }
        });
        return view;
    }

    /**
     * Called only from onFinished with an empty groupId, so there the branch below always runs: a
     * new adapter snapshots allDataList's size and replaces the old one. Returns early when the
     * fragment is detached or its view is not built yet, since a response can arrive after either.
     */
    private void setUpAdapter(String groupId) {
        if (getActivity() == null || mListView == null) {
            return;
        }
        if (groupId == null || "".equals(groupId)) {
            mAdapter = new ListImgItemAdapter(getActivity());
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            isShowFoot = true;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The load-more footer sits after the last row and opens nothing.
                if (position >= allDataList.size()) return;
                Bundle b = new Bundle();
                Intent in = new Intent(getActivity(), ImgDetailActivity.class);
                b.putString("GroupId", (String) allDataList.get(position).get("Id"));
                b.putString("imgUrl", (String) allDataList.get(position).get("Url"));
                b.putInt("GroupIdIndex", position);
                b.putStringArrayList("allIdList", allIdList);

                // The detail screen gets the whole Id list, this row's index and its neighbours'
                // Ids. The first row has no previous Id and the last row no next Id, so those are
                // sent as empty strings; with 3 rows, position 0 sends lastGroupId "" and
                // nextGroupId from row 1.
                if (position == 0) b.putString("lastGroupId", "");
                else b.putString("lastGroupId", (String) allDataList.get(position - 1).get("Id"));

                if (position == allDataList.size() - 1) b.putString("nextGroupId", "");
                else b.putString("nextGroupId", (String) allDataList.get(position + 1).get("Id"));

                in.putExtras(b);
                getActivity().startActivity(in);
            }
        });
    }


    /**
     * Posts GroupId as JSON to the image-list URL. An empty id asks for the first page and
     * replaces the lists; a non-empty one appends the page after that id. xUtils delivers the
     * result to onSuccess or onError, then calls onFinished.
     */
    public void init(final String groupId) {
        RequestParams params = new RequestParams(CommUtil.imgListUrl);
        params.addBodyParameter("GroupId", groupId);
        params.setAsJsonContent(true);

        x.http().post(params, new Callback.CommonCallback<String>() {

            // Set by onError and read in onFinished, so a failed page frees the footer without
            // touching the adapter.
            boolean isError = false;

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isError = true;
                ex.printStackTrace();
                // Transport failures and other errors get different toasts; the lists are left as
                // they were.
                if (ex instanceof HttpException || ex instanceof ConnectException || ex
                        instanceof SocketTimeoutException) {//网络错误
                    Toast.makeText(x.app(), "网络异常", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(x.app(), "获取数据异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished() {
                // Runs after every request. Non-empty lists are written to the cache, replacing
                // any earlier entry. Empty lists are instead refilled from the cache, so a first
                // load that fails can still show the last saved data.
                Gson gson = new Gson();
                String cacheStr;
                if (allIdList != null && allIdList.size() > 0) {
                    cacheStr = CommUtil.nvl(mCache.getAsString("imgAllIdList"));
                    if (cacheStr != null && !"".equals(cacheStr)) {
                        mCache.remove("imgAllIdList");
                    }
                    String json = gson.toJson(allIdList);
                    mCache.put("imgAllIdList", json);

                } else {
                    String json = CommUtil.nvl(mCache.getAsString("imgAllIdList"));
                    allIdList = gson.fromJson(json, new TypeToken<List<String>>() {
                    }.getType());
                }

                if (allDataList != null && allDataList.size() > 0) {
                    cacheStr = CommUtil.nvl(mCache.getAsString("imgListDataList"));
                    if (cacheStr != null && !"".equals(cacheStr)) {
                        mCache.remove("imgListDataList");
                    }
                    String json = gson.toJson(allDataList);
                    mCache.put("imgListDataList", json);

                } else {
                    String json = CommUtil.nvl(mCache.getAsString("imgListDataList"));
                    allDataList = gson.fromJson(json, new TypeToken<List<Map>>() {
                    }.getType());
                }

                // For a later page, after 100 ms the adapter's count is raised to the list size,
                // and the first visible row and its pixel offset are restored. Row 7 at top -40
                // stays at -40, so appended rows do not shift what is on screen. A failed page
                // only frees the footer, and a first page goes to setUpAdapter.
                if (groupId != null && !"".equals(groupId)) {
                    if (mCount > 0 && !isError) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // count takes the list size, which holds only the rows parsed.
                                mAdapter.count = allDataList.size();
                                mAdapter.notifyDataSetChanged();
                                int index = mListView.getFirstVisiblePosition();
                                View v = mListView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();
                                mListView.setSelectionFromTop(index,
                                        top);//滚动到你指定的某个item,返回顶部是(0,0)
                                isShowFoot = true;
                            }
                        }, 100);
                    } else if (isError) {
                        isShowFoot = true;
                    }
                } else {
                    setUpAdapter(groupId);
                }

                // The footer is removed after every request, success or not, so it shows only
                // while a page request is in flight.
                mListView.removeFooterView(footView);
            }

            @Override
            public void onSuccess(String result) {
                Log.d("*********response=", result);

                //json解析
                JSONObject jsonObj;
                JSONArray jsonObjs = null;
                // A body that is not JSON or lacks FMPicList is treated as the end of the data.
                // mCount becomes 0, which stops scroll paging, and jsonObjs stays null so nothing
                // is parsed.
                try {
                    jsonObj = new JSONObject(result);
                    jsonObjs = jsonObj.getJSONArray("FMPicList");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(), "没有更多了", Toast.LENGTH_SHORT).show();
                    mCount = 0;
                }
                try {
                    if (jsonObjs != null && jsonObjs.length() > 0) {

                        // Only a first-page response clears the lists, and only when it brought
                        // rows, so an empty refresh keeps the old list.
                        if (groupId == null || "".equals(groupId)) {
                            if (allDataList != null) {
                                allDataList.clear();
                            } else {
                                allDataList = new ArrayList<>();
                            }

                            if (allIdList != null) {
                                allIdList.clear();
                            } else {
                                allIdList = new ArrayList<>();
                            }
                        }

                        // Records this page's row count, which onFinished checks before widening
                        // the adapter.
                        mCount = jsonObjs.length();
                        for (int i = 0; i < mCount; i++) {
                            JSONObject jsonObj_son = (JSONObject) jsonObjs.opt(i);
                            // getString throws when a field is missing; the catch below then ends
                            // the loop and keeps the rows already added.
                            String Id = jsonObj_son.getString("Id");
                            String Name = jsonObj_son.getString("Name");
                            String CoinNum = jsonObj_son.getString("CoinNum");
                            String Desc = jsonObj_son.getString("Desc");
                            String CommentNum = jsonObj_son.getString("CommentNum");
                            String ShareNum = jsonObj_son.getString("ShareNum");
                            String DefaultImgUrl = jsonObj_son.getString("DefaultImgUrl");
                            String UserName = jsonObj_son.getString("UserName");
                            String UserImgUrl = jsonObj_son.getString("UserImgUrl");
                            String CreateTime = jsonObj_son.getString("CreateTime");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("Id", Id);
                            map.put("Name", Name);
                            map.put("CoinNum", CoinNum);
                            map.put("Desc", Desc);
                            map.put("CommentNum", CommentNum);
                            map.put("ShareNum", ShareNum);
                            map.put("UserName", UserName);
                            map.put("UserImgUrl", UserImgUrl);
                            map.put("CreateTime", CreateTime);
                            // The stored Url joins the image prefix to DefaultImgUrl and is used
                            // both for loading and for the detail screen.
                            map.put("Url", CommUtil.imgPreUrl + DefaultImgUrl);

                            allDataList.add(map);

                            // Updated for each row, so after the loop it holds the Id of the
                            // page's last row, the cursor for the next request.
                            lastGroupId = Id;

                            allIdList.add(Id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(), "数据异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void commentViewClickListen() {
    }

    /**
     * The row count comes from the count field, not from allDataList, so rows appended for a later
     * page appear only once onFinished raises count. getItem and getView read allDataList by
     * position.
     */
    private class ListImgItemAdapter extends BaseAdapter {
        class ViewHolder {
            TextView titleView;
            TextView coinView;
            TextView commentView;
            TextView shareView;
            TextView userNameView;
            TextView timeView;
            ImageView imageview;
            ImageView userimageview;
            LinearLayout main_img_comment_view;
        }

        private LayoutInflater layoutInflater;
        int count = 0;

        public ListImgItemAdapter(Context context) {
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
        public Object getItem(int position) {
            return allDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Views are inflated once, and their child views are cached in a ViewHolder tag. The
            // placeholder image is set only on inflation, so a recycled row's image is left to
            // loadImage.
            if (convertView == null) {
                vh = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.item_fragment_list_imgs, parent, false);
                vh.titleView = (TextView) convertView.findViewById(R.id.id_img_title);
                vh.coinView = (TextView) convertView.findViewById(R.id.id_img_coin_num);
                vh.shareView = (TextView) convertView.findViewById(R.id.id_img_share_num);
                vh.commentView = (TextView) convertView.findViewById(R.id.id_img_comment_num);
                vh.userNameView = (TextView) convertView.findViewById(R.id.main_img_user_name);
                vh.timeView = (TextView) convertView.findViewById(R.id.main_img_user_ctime);
                vh.imageview = (ImageView) convertView.findViewById(R.id.id_img);
                vh.imageview.setImageResource(R.drawable.pictures_no);
                vh.userimageview = (ImageView) convertView.findViewById(R.id.main_img_user_photo_view);
                vh.main_img_comment_view = (LinearLayout) convertView.findViewById(R.id.main_img_comment_view);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            try {
                Map<String, Object> map = allDataList.get(position);

                String Name = CommUtil.nvl((String) map.get("Name"));
                // Counts default to "0" when absent, before numToStr formats them.
                String CoinNum = CommUtil.nvl((String) map.get("CoinNum"), "0");
                String CommentNum = CommUtil.nvl((String) map.get("CommentNum"), "0");
                String ShareNum = CommUtil.nvl((String) map.get("ShareNum"), "0");
                final String Id = CommUtil.nvl((String) map.get("Id"));
                String UserName = CommUtil.nvl((String) map.get("UserName"));
                String UserImgUrl = CommUtil.nvl((String) map.get("UserImgUrl"));
                String CreateTime = CommUtil.nvl((String) map.get("CreateTime"));

                vh.titleView.setText(Name);
                vh.coinView.setText(CommUtil.numToStr(CoinNum));
                vh.shareView.setText(CommUtil.numToStr(ShareNum));
                vh.commentView.setText(CommUtil.numToStr(CommentNum));
                vh.userNameView.setText(UserName);
                vh.timeView.setText(CreateTime);

                mImageLoader.loadImage(CommUtil.nvl((String) map.get("Url")), vh.imageview, true);

                if (!"".equals(UserImgUrl)) {
                }
                // Opens CommentActivity for this row's Id with ModeType "0". A new listener is set
                // on every bind, so a recycled view points at its current row.
                vh.main_img_comment_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        Intent in = new Intent(getActivity(), CommentActivity.class);
                        b.putString("GroupId", Id);
                        b.putString("ModeType", "0");
                        in.putExtras(b);
                        startActivity(in);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

}
