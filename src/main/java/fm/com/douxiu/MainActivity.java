/*
 * Hosts the picture feed or the text feed in main_content and registers the user on first start.
 * isTextFeed is the state shared by the switch listener and showFeed. A tap flips the flag,
 * relabels the switch and replaces the fragment. After the first feed is attached, onCreate checks
 * the "data" preferences for a UserId. If there is none, it posts an empty JSON object to
 * CommUtil.FMUserRegist and saves UserId and UserName from the reply. A failure is only printed,
 * so the next launch tries again.
 */
package fm.com.douxiu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import fm.com.douxiu.Util.CommUtil;
import fm.com.douxiu.imageloader.ListImgsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {
    /**
     * False means the picture feed shows first.
     */
    private boolean isTextFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        //图片/文字切换
        final TextView switchView = (TextView) findViewById(R.id.main_switch_feed);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTextFeed = !isTextFeed;
                // The label names the feed the next tap switches to: while the text feed shows, it
                // reads "图片".
                switchView.setText(isTextFeed ? "图片" : "文字");
                showFeed();
            }
        });
        //用户中心
        findViewById(R.id.main_user_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), UserCenterActivity.class));
            }
        });
        // The feed is attached before registration is even sent, so the first page does not wait
        // for a UserId.
        showFeed();

        SharedPreferences pre = getSharedPreferences("data", Context.MODE_PRIVATE);
        // A missing key and a stored empty string both count as unregistered.
        if ("".equals(pre.getString("UserId", ""))) {
            regist(pre);
        }
    }

    /**
     * A fresh fragment replaces the current one on each call, with no back stack entry, so back
     * leaves the activity rather than undoing a switch.
     */
    private void showFeed() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, isTextFeed ? new ListTextFragment() : new ListImgsFragment())
                .commit();
    }

    //首次启动注册用户
    private void regist(final SharedPreferences pre) {
        RequestParams params = new RequestParams(CommUtil.FMUserRegist);
        // The request body is just "{}".
        params.setBodyContent(new JSONObject().toString());
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonRoot = new JSONObject(result);
                    // Only a ResCode of "0000" saves the user; any other code leaves the
                    // preferences empty. A reply without ResCode, UserId or UserName throws
                    // JSONException and saves nothing either.
                    if ("0000".equals(CommUtil.nvl(jsonRoot.getString("ResCode")))) {
                        pre.edit().putString("UserId", jsonRoot.getString("UserId"))
                                .putString("UserName", jsonRoot.getString("UserName")).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Nothing retries during this run; UserId stays empty until the next onCreate.
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
