/*
 * Shared static helpers. They hold the service and share URLs as mutable static strings,
 * null-to-text helpers used on JSON and preference values, dp and px conversion, a one-call share
 * sheet setup, and a formatter that turns counts into short k, m or b text.
 */
package fm.com.douxiu.Util;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import fm.com.douxiu.R;

import java.math.BigDecimal;

public class CommUtil {
    public static String imgPreUrl="http://203.0.113.10:60951/";

    public static String imgListUrl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryPictureList/FMqueryPictureList";
    public static String imgDtlurl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryPictureDetail/FMqueryPictureDetail";
    public static String contentListUrl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryDocumentList/FMqueryDocumentList";
    public static String praiseOperationUrl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMUserPraiseOp/FMUserPraiseOp";
    public static String imgDtlCommenturl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryAllComms/FMqueryAllComms";
    public static String sendCommenturl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMdiscuss/FMdiscuss";
    public static String queryAllResIdUrl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryAllResId/FMqueryAllResId";
    public static String FMUserRegist = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMUserRegist/FMUserRegist";
    public static String FMqueryUserInfo = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMqueryUserInfo/FMqueryUserInfo";
    public static String FMrewardUrl = "http://203.0.113.10:35580/fm_manager/index.php/Home/FMreward/FMreward";

    public static String ADCodeId = "YOUR_AD_CODE_ID";//广告位id

    /**
     * Both share URLs end in "id=", so callers append the item id to form the link.
     */
    public static String imgShareUrl="http://203.0.113.10:35580/fm_show/index.php/Home/ImgShare/ImgShare?id=";
    public static String contentShareUrl="http://203.0.113.10:35580/fm_show/index.php/Home/ContentShare/ContentShare?id=";

    /**
     * Turns null or the literal text "null" into ""; an empty string stays empty.
     */
    public static String nvl(String value){
        if(value == null || "null".equals(value)){
            value = "";
        }
        return value;
    }

    /**
     * Also treats "" as missing, so null, "" and "null" all return repStr, e.g. nvl("", "0") gives
     * "0".
     */
    public static String nvl(String value,String repStr){
        if(value == null ||"".equals(value)|| "null".equals(value)){
            value = repStr;
        }
        return value;
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public static int dip2px(Context context, float dpValue) { 
            final float scale = context.getResources().getDisplayMetrics().density; 
            // Adding 0.5 before the int cast rounds to nearest for positive values: 11dp at
            // density 1.5 is 16.5 + 0.5 = 17 px.
            return (int) (dpValue * scale + 0.5f); 
    } 
    
    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */ 
    public static int px2dip(Context context, float pxValue) { 
            final float scale = context.getResources().getDisplayMetrics().density; 
            // Same rounding the other way: 25px at density 2 is 12.5 + 0.5 = 13 dp.
            return (int) (pxValue / scale + 0.5f); 
    } 

    public static void showShare(Context context, String title, String titleUrl, String content, String contentUrl,String siteUrl) {
        // The SDK is initialised with this context on every call, before the share sheet is built.
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(title);

        // titleUrl QQ和QQ空间跳转链接

        oks.setTitleUrl(titleUrl);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(content);

        // url在微信、微博，Facebook等平台中使用，功能相当于点击分享到微信朋友圈，在微信页面可以点击底部“查看”跳转
        oks.setUrl(contentUrl);

        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(context.getString(R.string.app_name));

        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(siteUrl);

        // 启动分享GUI
        oks.show(context);
    }

    //数量转化为 k/m/b 表示
    public static String numToStr(String num){
        // Null, "" and "null" become "0"; text that is not an int, or is past int range, makes
        // Integer.valueOf throw NumberFormatException.
        num = nvl(num,"0");
        int numInt = Integer.valueOf(num);
        String numStr = "0";
        // Values up to 1000, negatives included, come back as the original text, so 1000 shows
        // "1000".
        if(numInt <= 1000){
            numStr = num;
        }else if(1000 < numInt && numInt < 1000000){
            // Divides to two places, half up, then drops a ".00" or one trailing zero: 1500 gives
            // "1.50", then "1.5k"; 2000 gives "2k"; 1234 gives "1.23k".
            numStr = new BigDecimal(numInt).divide(new BigDecimal(1000),2,BigDecimal.ROUND_HALF_UP).toString();
            if(numStr.endsWith(".00")){
                numStr = numStr.substring(0,numStr.length()-3);
            }else if(numStr.endsWith("0")){
                numStr = numStr.substring(0,numStr.length()-1);
            }
            numStr += "k";
        }else if(1000000 <= numInt && numInt < 1000000000){
            // Same trimming in millions: 2,500,000 gives "2.50", then "2.5m".
            numStr = new BigDecimal(numInt).divide(new BigDecimal(1000000),2,BigDecimal.ROUND_HALF_UP).toString();
            if(numStr.endsWith(".00")){
                numStr = numStr.substring(0,numStr.length()-3);
            }else if(numStr.endsWith("0")){
                numStr = numStr.substring(0,numStr.length()-1);
            }
            numStr += "m";
        }else if(1000000000 <= numInt){
            // An int tops out at 2,147,483,647, so this branch gives at most "2.15b".
            numStr = new BigDecimal(numInt).divide(new BigDecimal(1000000000),2,BigDecimal.ROUND_HALF_UP).toString();
            if(numStr.endsWith(".00")){
                numStr = numStr.substring(0,numStr.length()-3);
            }else if(numStr.endsWith("0")){
                numStr = numStr.substring(0,numStr.length()-1);
            }
            numStr += "b";
        }
        return numStr;
    }
}
