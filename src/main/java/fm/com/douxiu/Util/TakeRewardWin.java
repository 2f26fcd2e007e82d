/*
 * Full-screen popup for tipping coins to a group, inflated from reward_pop. It starts from the
 * balance passed in, refreshes it from the user-info service, and lets the amount change through
 * minus and plus buttons or typing before the reward is posted. rewardNum and bal are shared by
 * the buttons, the text watcher and both network callbacks. The balance label is set when the
 * balance query finishes and whenever a reward reply parses.
 */
package fm.com.douxiu.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import fm.com.douxiu.R;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TakeRewardWin extends PopupWindow {

    private Context mContext;
    private View view;

    private View subone;
    private View plusone;
    private View reward;
    private View recharge;
    EditText reward_edit_view;
    TextView reward_win_coin_num_view;
    String UserId = "";
    /**
     * rewardNum is the amount to send, kept in step with the edit text by the watcher; bal is the
     * last known balance and caps the plus button.
     */
    int rewardNum,bal;
    String GroupId;

    public TakeRewardWin(Context mContext,String CoinNum,String groupId) {

        view = LayoutInflater.from(mContext).inflate(R.layout.reward_pop, null);

        SharedPreferences sharedata = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        UserId = sharedata.getString("UserId", "");
        // CoinNum must be int text; anything else, "" included, makes the constructor throw
        // NumberFormatException.
        bal = Integer.valueOf(CoinNum);
        GroupId = groupId;

        // The reply's onFinished writes to reward_win_coin_num_view, which is assigned further
        // down in this constructor.
        initCoinNum();

        subone = view.findViewById(R.id.suboneView);
        plusone = view.findViewById(R.id.plusoneView);
        reward = view.findViewById(R.id.btn_reward_view);
        recharge = view.findViewById(R.id.reward_recharge_btn_txt);
        reward_edit_view = (EditText) view.findViewById(R.id.reward_edit_view);
        // The amount starts from the layout's text; an empty field gives 0.
        rewardNum = Integer.valueOf(CommUtil.nvl(reward_edit_view.getText().toString(),"0"));
        reward_win_coin_num_view = (TextView)view.findViewById(R.id.reward_win_coin_num_view);

        setOutsideTouchable(true);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch released above the top of pop_layout, on the dimmed backdrop, dismisses
                // the popup; every touch is consumed because this returns true.
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y=(int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        setContentView(view);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Semi-transparent black backdrop behind the content, filling the MATCH_PARENT window.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.take_photo_anim);
        setClickListener();
    }

    private void setClickListener(){
        subone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 0; setText fires the watcher, which parses rewardNum again from
                // the new text.
                if(rewardNum > 0) {
                    rewardNum--;
                    reward_edit_view.setText(String.valueOf(rewardNum));
                }
            }
        });

        plusone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus stops at the balance: with bal 3, presses go 1, 2, 3 and then stop.
                if(rewardNum < bal) {
                    rewardNum++;
                    reward_edit_view.setText(String.valueOf(rewardNum));
                }
            }
        });

        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardOp();
            }
        });

        reward_edit_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // nvl maps "" to "0", so clearing the field gives rewardNum 0; in the catch,
                    // setText fires this watcher again with the balance text.
                    rewardNum = Integer.valueOf(CommUtil.nvl(reward_edit_view.getText().toString(),"0"));
                } catch (NumberFormatException e) {
                    // A number too long for an int is past any balance: it becomes the balance.
                    reward_edit_view.setText(String.valueOf(bal));
                }
            }
        });
    }

    /**
     * Posts {"UserId": id} to the user-info service. A "0000" reply sets bal from "CoinNum";
     * errors change nothing, and the label shows bal in every case.
     */
    private void initCoinNum() {
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("UserId", UserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.FMqueryUserInfo);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String ResCode = CommUtil.nvl(new JSONObject(result).getString("ResCode"));
                    if ("0000".equals(ResCode)) {
                        bal = Integer.valueOf(CommUtil.nvl(new JSONObject(result).getString("CoinNum"),"0"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (throwable instanceof HttpException || throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
                reward_win_coin_num_view.setText(String.valueOf(bal));
            }
        });
    }

    /**
     * Sends the reward: ModeType "0" and Type "0" per the inline notes, with the group id as
     * RelationId and the amount as text.
     */
    private void rewardOp(){
        JSONObject js_request = new JSONObject();
        try {
            js_request.put("UserId", UserId);
            js_request.put("ModeType", "0");//0 群
            js_request.put("RelationId", GroupId);
            js_request.put("Type", "0");//0 打赏
            js_request.put("CoinNum", String.valueOf(rewardNum));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams(CommUtil.FMrewardUrl);
        params.setBodyContent(js_request.toString());
        params.setAsJsonContent(true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String ResCode = CommUtil.nvl(new JSONObject(result).getString("ResCode"));
                    // "0000" means success: the new balance comes from "CoinBal", and the popup
                    // closes after the toast.
                    if ("0000".equals(ResCode)) {
                        bal = Integer.valueOf(CommUtil.nvl(new JSONObject(result).getString("CoinBal"),"0"));
                        Toast.makeText(x.app(), "打赏成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }else if ("0002".equals(ResCode)){
                        bal = Integer.valueOf(CommUtil.nvl(new JSONObject(result).getString("CoinBal"),"0"));
                        Toast.makeText(x.app(), CommUtil.nvl(new JSONObject(result).getString("ResMsg")), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(x.app(), CommUtil.nvl(new JSONObject(result).getString("ResMsg")), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after each of the three reply cases, so the label shows the latest bal
                    // even when the reward was refused.
                    reward_win_coin_num_view.setText(String.valueOf(bal));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(), "打赏异常", Toast.LENGTH_SHORT).show();
                    // When the reply cannot be parsed, the balance is fetched again so the label
                    // matches the server.
                    initCoinNum();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Network failures only toast; bal and the label keep their previous values.
                if (throwable instanceof HttpException || throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                    Toast.makeText(x.app(), "网络异常,打赏失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


}
