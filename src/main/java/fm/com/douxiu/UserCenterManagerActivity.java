/*
 * Shows the account manager screen with a back arrow, a translucent status bar from KitKat on, and
 * the user name from the "data" shared preferences. nvl turns null or the text "null" into ""
 * before display.
 */
package fm.com.douxiu;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import fm.com.douxiu.Util.CommUtil;

public class UserCenterManagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_center_manager);

        // 设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar from KitKat on; older versions keep the default bar.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //返回
        ImageView backView = (ImageView) findViewById(R.id.user_center_manager_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //获取用户名
        SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
        String UserId = sharedata.getString("UserId", "");
        String UserName = CommUtil.nvl(sharedata.getString("UserName",""));
        //用户名
        TextView userNameView = (TextView) findViewById(R.id.user_center_manager_username_txt);
        userNameView.setText(UserName);

        //昵称
        TextView ncView = (TextView) findViewById(R.id.user_center_manager_nc_txt);
        // The nickname field shows the same UserName value as the user name field.
        ncView.setText(UserName);

    }

}
