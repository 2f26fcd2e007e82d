package fm.com.douxiu;

import android.app.Application;

import org.xutils.x;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // x.app() and x.http() need this before any screen posts a request
        x.Ext.init(this);
    }
}
