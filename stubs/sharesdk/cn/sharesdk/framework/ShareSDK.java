// Stand-in for the ShareSDK framework, which no registry serves: only the member that
// CommUtil.showShare calls. The system share sheet needs no set-up, so there is nothing to init.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
