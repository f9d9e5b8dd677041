package app.ssl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.service.YNRCCGatewayGatewayPayApi;

/// 网关支付结果本地广播的注册与发送
public class GatewayBroadcaster {



    /**
     * Must be set before Holder.INSTANCE is first touched, because the constructor passes
     * it to LocalBroadcastManager.
     */
    public static Context context;

    // Broadcast的接受者......就是监听器
    public YNRCCGatewayGatewayPayApi.YNRCCGatewayBroadcast receiver;
    // 过滤当前应用程序感兴趣的广播Action字符
    public IntentFilter filter;
    // 本地广播管理器, 用来注册广播接收器和发送广播
    public LocalBroadcastManager broadcastManager;

    public GatewayBroadcaster() {
        this.receiver = new YNRCCGatewayGatewayPayApi.YNRCCGatewayBroadcast();

        //实例化过滤器并设置要过滤的广播
        this.filter = new IntentFilter();
        // 注册一个action字符串
        filter.addAction("com.melvitix.ynrcc.gateway.sign.up");

        // 获取本地广播管理器
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static class Holder {
        //这句话调用了自身这个类的无参构造方法
        public static GatewayBroadcaster INSTANCE = new GatewayBroadcaster();
    }


    // Each sign-up page registers on bind and unregisters on destroy; the one receiver stays
    // registered once while any of them is alive, so each result reaches the listener once.
    public int registrations;

    /**
     * Local broadcasts stay inside this app's process.
     */
    public void register() {
        if (registrations++ == 0) {
            this.broadcastManager.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (registrations > 0 && --registrations == 0) {
            this.broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * The key argument is the extra key, not the intent action. Every broadcast uses the one
     * action in the filter, so receivers tell payloads apart by key.
     */
    public void sendStringBroadcast(String key, String data) {
        Intent intent = new Intent();
        intent.putExtra(key, data);

        intent.setAction("com.melvitix.ynrcc.gateway.sign.up");
        broadcastManager.sendBroadcast(intent);
    }

    public void sendDataBroadcast(String key, GatewayPayRespData data) {
        Intent intent = new Intent();
        intent.putExtra(key, data);

        intent.setAction("com.melvitix.ynrcc.gateway.sign.up");
        broadcastManager.sendBroadcast(intent);
    }

}
