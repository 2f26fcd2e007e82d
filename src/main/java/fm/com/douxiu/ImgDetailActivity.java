/*
 * Shows one picture from the intent's imgUrl full-screen, with a back button and a reward button.
 * The placeholder is set first, and the shared ImageLoader replaces it once the download finishes.
 * A reward tap reads the cached coin balance from ACache under "userCoinBal", falling back to "0".
 * It then opens TakeRewardWin for this GroupId, anchored to the bottom of the root view.
 */
package fm.com.douxiu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import fm.com.douxiu.Util.ACache;
import fm.com.douxiu.Util.CommUtil;
import fm.com.douxiu.Util.TakeRewardWin;
import fm.com.douxiu.imageloader.util.ImageLoader;

public class ImgDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_detail);

        // Final so the reward listener can capture it; it is read once, when the activity is
        // created.
        final String GroupId = getIntent().getStringExtra("GroupId");
        ImageView imgView = (ImageView) findViewById(R.id.img_detail_img);
        // The placeholder stays if the download fails, because the loader leaves the view alone
        // when no bitmap results.
        imgView.setImageResource(R.drawable.pictures_no);
        // Only the first getInstance call in the process uses these arguments; later calls get the
        // existing instance back.
        ImageLoader.getInstance(3, ImageLoader.Type.LIFO)
                .loadImage(CommUtil.nvl(getIntent().getStringExtra("imgUrl")), imgView, true);

        //返回
        findViewById(R.id.img_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //打赏
        findViewById(R.id.img_detail_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every tap rather than once at creation, so the popup shows the balance
                // cached most recently.
                String coinBal = CommUtil.nvl(ACache.get(ImgDetailActivity.this).getAsString("userCoinBal"), "0");
                new TakeRewardWin(ImgDetailActivity.this, coinBal, GroupId)
                        .showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
            }
        });
    }
}
