/*
 * A process-wide singleton that starts the SDK from an Application and must be created once on the
 * main thread. init sets the per-process WebView data directory suffix, then builds the single
 * instance under a class lock, and that instance registers a connectivity receiver on the
 * Application. After that it optionally turns on file logging, starts foreground tracking,
 * launches x5 WebView kernel setup on a background thread, and starts report logging. The x5
 * completion result goes to the static InitCallback if one is set, so setInitCallback must be
 * called before that setup finishes. getInstance returns null until init succeeds.
 */
package com.bokecc.sdk.mobile.live;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.bokecc.sdk.mobile.live.broadcast.NetBroadcastReceiver;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.logging.FwLog;
import com.bokecc.sdk.mobile.live.replay.utils.ForegroundCallback;
import com.bokecc.sdk.mobile.live.util.report.ReportLogUtils;
import com.tencent.smtt.sdk.QbSdk;

import java.util.List;

public class DWLiveEngine {

	/**
     * SDK版本标识
     */
    public final static String VERSION = "3.11.2";
    /**
     * SDK本地Minor标识
     */
    public final static String MINOR = "17";

    /**
     * 实例
     */
    private static DWLiveEngine instance;
    //x5环境初始化回调
    private static InitCallback initCallback;
    /**
     * 应用程序上下文，只会有 ApplicationContext 而不会出现 Activity/Service 中的 Context
     */
    private Application application;
    /**
     * 网络状态广播接受者
     */
    private NetBroadcastReceiver netReceiver;


    /**
     * 获取全局唯一的实例
     *
     * @return 引擎实例，未初始化时为null
     */
    public static DWLiveEngine getInstance() {
        // Stays null if init was never called, was called off the main thread, or has not finished
        // yet.
        return instance;
    }


    private DWLiveEngine(Application application) {
        super();
        //application为空时不做初始化
        if (application == null) {
            // With a null Application both fields stay null, and getContext then returns null.
            return;
        }
        this.application = application;
        // 监听网络状态的变化
        netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION broadcasts reach NetBroadcastReceiver through the Application
        // context, not an Activity.
        application.registerReceiver(netReceiver, filter);
    }

    /**
     * 初始化SDK
     * <p/>
     * 此处建议开发者在Application的初始化进行SDK初始化操作，需在主线程调用
     */
    public static void init(Application application) {
        // File logging stays off when this overload is used.
        init(application, false);
    }

    /**
     * 设置x5环境初始化回调
     */
    public static void setInitCallback(InitCallback callback) {
        // The callback is static and independent of the instance, and it is read only when x5 view
        // init finishes, so one set later is not called.
        initCallback = callback;
    }

    /**
     * 获取Application的对应Context
     *
     * @return 初始化时传入的Context
     */
    public Context getContext() {
        //理应不应该返回null
        return this.application != null ? this.application.getApplicationContext() : null;
    }

    /**
     * 当前的进程名
     */
    private static String getCurrentProcessName(Context context) {
        // Returns null when the context is null or no running process has this pid.
        String currentProcessName = null;
        if (context == null) {
            return currentProcessName;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            // The current process is matched by pid against the running processes of this app.
            if (processInfo.pid == android.os.Process.myPid()) {
                currentProcessName = processInfo.processName;
                break;
            }
        }
        return currentProcessName;
    }

    /**
     * 初始化sdk后立即调用initX5Environment
     */
    private static void initX5Environment(Context context) {
        //允许非wifi网络下载x5内核
        QbSdk.setDownloadWithoutWifi(true);
        // x5内核初始化接口
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                String name = Thread.currentThread().getName();
                ELog.d(DWLiveEngine.class, "x5 init finish " + name);
            }

            // The result reports whether x5 view initialization succeeded; only this callback
            // forwards it to the caller.
            @Override
            public void onViewInitFinished(boolean result) {
                String name = Thread.currentThread().getName();
                ELog.d(DWLiveEngine.class, "x5 init finish , result = " + result + " thread:"+name);
                if (initCallback != null) {
                    initCallback.onInitFinished(result);
                }
            }
        };
        // The application context is used so the x5 setup holds no Activity reference.
        QbSdk.initX5Environment(context.getApplicationContext(), cb);
    }

    public static void init(final Application application, boolean logEnable) {
        //如果当前非主线程 放弃初始化
        if (!isMainThread()) {
            return;
        }
        // This runs before the duplicate check, so a second call also reaches it before throwing.
        setWebViewDataDirectorySuffix(application);
        // Double-checked: the outer test avoids the lock in the common case, and the inner test
        // under the class lock stops two racing callers from both creating an instance; a repeat
        // call throws ExceptionInInitializerError.
        if (instance != null) {
            throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
        }
        synchronized (DWLiveEngine.class) {
            if (instance != null) {
                throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
            }
            instance = new DWLiveEngine(application);
        }
        if(logEnable) {
            // FwLog is set up only when logEnable is true, and the start message is logged after
            // it.
            FwLog.init(application.getApplicationContext(), VERSION);
            ELog.d(DWLiveEngine.class, "SDK start init, VERSION:"+VERSION+" MINOR:"+MINOR);
        }

        // 监听是否在后台
        ForegroundCallback.init(application);
        // x5初始化，在子线程中进行
        new Thread(new Runnable() {
            @Override
            public void run() {
                // x5 setup runs off the main thread, and its outcome comes back only through the
                // PreInitCallback.
                initX5Environment(application.getApplicationContext());
            }
        }).start();
        // Report logging starts at once, without waiting for x5 setup to finish.
        ReportLogUtils.getInstance().init(VERSION, application);
    }

    /**
     * 设置WebView数据目录后缀
     */
    private static void setWebViewDataDirectorySuffix(Application application) {
        // 设置app中存在多个进程使用WebView时，不同的进程的数据目录
        // WebView.setDataDirectorySuffix Android 9才有的API,9一下会出现异常
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 数据目录后缀为当前进程名
            WebView.setDataDirectorySuffix(getCurrentProcessName(application.getApplicationContext()));
        }
    }


    /**
     * 判断是否为主线程
     */
    private static boolean isMainThread() {
        // True only when the calling thread's Looper is the main Looper; threads without a Looper
        // get null and fail the check.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 保留接口，当前无操作
     */
    public static void enableDatabase() {
    }

    /**
     * 保留接口，当前无操作
     */
    public static void disableDatabase() {
    }

}
