/*
 * Shows the user center screen: the user name from the "data" shared preferences, the app version,
 * the coin balance and the total cache size, with a clear-cache action and links to the settings
 * and user manager screens. The coin balance is first taken from ACache under "userCoinBal" and
 * then asked of the user-info service, and the value CoinNum holds when that request finishes is
 * cached again and shown. setCachesize adds the internal cache folder to the external one when
 * storage is mounted. It runs once at creation and again after each clear.
 */
package fm.com.douxiu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fm.com.douxiu.Util.ACache;
import fm.com.douxiu.Util.CommUtil;
import fm.com.douxiu.Util.DataCleanManager;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UserCenterActivity extends AppCompatActivity {
    private TextView cachesize;
    private ProgressDialog pdDialog = null;
    TextView coinNumView;
    View user_center_setting,user_center_user_manager;
    /**
     * Balance text shared by initCoinNum and its callback, and the text later put in coinNumView;
     * it stays a string end to end.
     */
    String CoinNum = "0";

    /**
     * Holds the last known balance under the key "userCoinBal" so the screen has a value before
     * the service answers.
     */
    private ACache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_center);
        // Must be set before initCoinNum runs further down, because it reads the cached balance
        // first.
        mCache = ACache.get(this);

        // 设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar from KitKat on; older versions keep the default bar.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //返回
        ImageView backView = (ImageView) findViewById(R.id.user_center_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //缓存
        cachesize = (TextView) findViewById(R.id.user_center_cache_size);
        // cachesize has to be found first, since setCachesize writes the formatted total into it.
        setCachesize();

        LinearLayout cachesizeLine = (LinearLayout) findViewById(R.id.user_center_clear_cache);
        cachesizeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(UserCenterActivity.this)
                        .setTitle("系统提示")
                        .setMessage("确定清理？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 显示进度条
                                pdDialog = new ProgressDialog(UserCenterActivity.this);
                                pdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pdDialog.setMessage("正在清理……");
                                //设置当前进度
                                pdDialog.setProgress(100);
                                //是否能够确定条目数目
                                pdDialog.setIndeterminate(false);
                                //是否可以取消
                                pdDialog.setCancelable(true);
                                pdDialog.setButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                pdDialog.show();

                                Log.d("#########apgetCacheDir1",String.valueOf( getApplicationContext().getCacheDir()));
                                Log.d("#########apgetCacheDir2",String.valueOf( getApplicationContext().getExternalCacheDir()));

                                //清理自定义ACache
                                DataCleanManager.deleteFilesByDirectory(new File(getCacheDir(),"ACache"));
                                //清除其它数据
                                DataCleanManager.cleanExternalCache(getApplicationContext());

                                // Recounts after deleting so the label shows what is left, not the
                                // size before clearing.
                                setCachesize();
                                pdDialog.cancel();
                                Toast.makeText(x.app(), "清理完成", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("alertdialog", " 请保存数据！");
                            }
                        })
                        .show();
            }
        });

        //获取用户名
        SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // A missing id becomes "" and is still sent to the service by initCoinNum.
        String UserId = sharedata.getString("UserId", "");
        // nvl turns null or the text "null" into "", so the label is blank, not "null".
        String UserName = CommUtil.nvl(sharedata.getString("UserName",""));
        //用户名
        TextView userNameView = (TextView) findViewById(R.id.user_center_username);
        userNameView.setText(UserName);

        //虾币
        coinNumView = (TextView) findViewById(R.id.user_center_coin_num);
        // coinNumView must be assigned before this call, because the request's onFinished writes
        // to it.
        initCoinNum(UserId);

        TextView user_center_version_name = (TextView) findViewById(R.id.user_center_version_name);
        user_center_version_name.setText(getAppVersionName(this));

        //账户设置
        user_center_setting = findViewById(R.id.user_center_setting);
        user_center_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),UserCenterSettingActivity.class));
            }
        });
        //用户管理
        user_center_user_manager = findViewById(R.id.user_center_user_manager);
        user_center_user_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),UserCenterManagerActivity.class));
            }
        });
    }

    /**
     * Posts {"UserId": id} as JSON to the user-info service and leaves the shown balance to
     * onFinished.
     */
    private void initCoinNum(String UserId) {
        // The cached balance stands until a reply gives the new one.
        CoinNum = CommUtil.nvl(mCache.getAsString("userCoinBal"), "0");
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("UserId", UserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.FMqueryUserInfo);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("*********praiseres=",result);

                try {
                    String ResCode = CommUtil.nvl(new JSONObject(result).getString("ResCode"));
                    // Only "0000" replaces the balance; any other code, or a reply without
                    // "CoinNum" that throws JSONException, keeps the cached value.
                    if ("0000".equals(ResCode)) {
                        CoinNum = CommUtil.nvl(new JSONObject(result).getString("CoinNum"),"0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Only these three error types show a toast; others stay silent, and onFinished
                // still runs in either case.
                if (throwable instanceof HttpException || throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Runs after success or error, so a failed request writes the cached value back
                // unchanged, e.g. "12" stays "12".
                mCache.put("userCoinBal",CoinNum);
                coinNumView.setText(CoinNum);
            }
        });
    }

    /**
     * Adds the external and internal cache folder sizes and shows the total in the format
     * getFormatSize gives.
     */
    public void setCachesize() {
        long extcachesize = 0;
        // The external folder is counted only when storage is MEDIA_MOUNTED; otherwise, or if
        // measuring it throws, it counts as 0.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            try {
                extcachesize=DataCleanManager.getFolderSize(getExternalCacheDir());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If measuring the internal folder throws, the label keeps its previous text.
        try {
            long inercachesize=DataCleanManager.getFolderSize(this.getCacheDir());
            String cs=DataCleanManager.getFormatSize(extcachesize+inercachesize);
            Log.d("##########getCacheDir",String.valueOf(getCacheDir()));
            Log.d("##getExternalCacheDir",String.valueOf(getExternalCacheDir()));
            Log.d("##########cachesize",cs);
            cachesize.setText(cs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取versionName
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }


}
