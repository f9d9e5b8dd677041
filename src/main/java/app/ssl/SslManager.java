/*
 * Sets up app-wide configuration and the shared HTTP stack, with TLS trust built from one server
 * certificate: either the bundled asset or a newer copy downloaded to internal storage. Two static
 * flags make initConfigurator and initHttps do their setup only once, and onCertificateDownloaded
 * clears rxHttpInitialized so that initHttps rebuilds the client. Hawk holds the state shared
 * between calls: whether a downloaded certificate exists, its path, and whether the last checked
 * certificate was inside its validity period. checkSslValidity probes the server and, when that
 * state or a failed handshake calls for it, runs downloadCertificate, which ends in a rebuild
 * through onCertificateDownloaded.
 */
package app.ssl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.callback.ResultCallback;
import app.icon.AppIcon;
import app.interceptor.NetworkInterceptor;
import app.request.RequestConfig;
import http.HttpClient;
import http.HttpsRequest;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.melvitix.ynrcc.openapi.R;
import com.orhanobut.hawk.Hawk;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cookie.CookieStore;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.parse.StreamParser;

public class SslManager {

    /**
     * Set only at the end of initHttps, and reset by onCertificateDownloaded to force a rebuild
     * with the new certificate.
     */
    public static boolean rxHttpInitialized = false;
    public static boolean configInitialized = false;

    /**
    * 初始化 Configurator，此方法多次调用无副作用
    * */
    public static void initConfigurator(Activity activity) {
        // Hawk is initialised only here, so this must run before initHttps or any other method in
        // this class that reads Hawk.
        if (!configInitialized) {
            // 初始化数据存储
            Hawk.init(activity).build();
            // 初始化 Configurator
            ViewPlus.init(activity)
                    .withIsDeviceRooted(DeviceUtils.isDeviceRooted())
                    .withVersionCode(5)
                    .withVersionName("1.08")
                    .withMode("PROD")
                    .withDebug(false)
                    .withThemeColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.mbp_white, activity.getTheme())
                            : activity.getResources().getColor(R.color.mbp_white))
                    .withIcon(new AppIcon())
                    .withExitAppWaitTime(2000)
                    .withWebHost("https://ebank.example/")
                    .withAllowAccessUrlHosts(new String[]{})
                    .withWebUserAgent(String.format("VIEW_PLUS_ANDROID/%s", AppUtils.getAppVersionName()))
                    .withPasswordModulus(new StringBuffer()
                            .append("8EC0A4B77DD65720A3FC566B2245E0985ADCC8180D9E5E25C318F610D9ABE6380D8DD59CB624246C87BCA2673036E4F8DEE3E5625FD7A0A265E05878ED142F387BD94B98A45FA76067D8F58813C438211A35FC92")
                            .append(activity.getResources().getString(R.string.mbp_rpsp))
                        .toString())
                    .configure();
            configInitialized = true;
        }
    }

    /**
    * ssl 证书初始化
    * */
    public static void initHttps(Activity activity){
        if (!rxHttpInitialized) {
            // Chooses which certificate to check. When this is false the bundled asset is checked;
            // when true, the downloaded file at the stored path is checked.
            boolean hasNewSsl = Hawk.get("HAWK_KEY_HAS_NEW_SSL", false);
            boolean isSslEffective = false;
            InputStream is = null;
            if (!hasNewSsl) {
                try {
                    is = activity.getAssets().open("server.cer");
                    // If the asset cannot be opened, the IOException is swallowed and
                    // isSslEffective stays false.
                    isSslEffective = isCertificateValid(activity, new BufferedInputStream(is));
                } catch (IOException ignore) { }
            }else {
                String filePath = Hawk.get("HAWK_KEY_NEW_SSL_PATH", "");
                File file = new File(filePath);
                // A missing file also leaves isSslEffective false, so the client below falls back
                // to the bundled asset.
                if(file.exists()) {
                    try {
                        is = new FileInputStream(file);
                        isSslEffective = isCertificateValid(activity, new BufferedInputStream(is));
                    } catch (FileNotFoundException e) {
                        LoggerProxy.e(e, e.getMessage());
                    }
                }
            }
            // Stored so that checkSslValidity can later decide, without parsing again, whether a
            // download is needed.
            Hawk.put("HAWK_KEY_IS_SSL_EFFECTIVE", isSslEffective);
            Log.d("getSSLParams", "ssl证书有效期检测: " + isSslEffective);

            SslUtils.SslConfig sslConfig = null;
            is = null;
            try {
                String filePath = Hawk.get("HAWK_KEY_NEW_SSL_PATH", "");
                File file = new File(filePath);
                // The downloaded file is used only when all three conditions hold. For example, a
                // downloaded certificate that has expired gives isSslEffective false, so the asset
                // is loaded instead.
                if(hasNewSsl && file.exists() && isSslEffective) {
                    is = new FileInputStream(file);
                    is = new BufferedInputStream(is);
                }else{
                    is = new BufferedInputStream(activity.getAssets().open("server.cer"));// 默认取app 内的证书
                }
                // The chosen certificate stream is passed as the last argument and read here,
                // before the finally block closes it.
                sslConfig = SslUtils.buildSslConfig(null,null, null, is);
                LoggerProxy.w("启用SSL证书");
            } catch (IOException e) {
                LoggerProxy.e(e, e.getMessage());
            } finally {
                // Closes whichever stream was opened, on the success path and the exception path
                // alike.
                if (is  != null) CloseUtils.closeIO(is);
            }

            // initHttps passes isDebug false to createHostnameVerifier, so this client gets the
            // platform default hostname verifier.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new CookieStore())
                    .connectTimeout(60, TimeUnit.SECONDS)//连接超时时间
                    .readTimeout(60, TimeUnit.SECONDS)//读取超时时间
                    .writeTimeout(60, TimeUnit.SECONDS)//写入超时时间
                    .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
                    .hostnameVerifier(createHostnameVerifier(Uri.parse("https://ebank.example/pweb/").getHost(), false))
                    .addInterceptor(new NetworkInterceptor())
                    .build();
            // Every request built through RxHttp gets the shared base params and client headers at
            // assembly time; downloadCertificate switches this off for its own request.
            RxHttpPlugins.init(okHttpClient)
                    .setDebug(false)
                    //添加公用参数
                    .setOnParamAssembly(p ->
                            p.addAll(RequestConfig.getBaseParams())
                                    .addAllHeader(RequestConfig.initClientHeaders(activity)));
            // Set last, so that if anything above throws, the flag stays false and the next call
            // runs the setup again.
            rxHttpInitialized = true;
        }
    }

    /**
    * 创建按系统信任的根证书校验服务器证书与主机名的 OkHttpClient
    * */
    public static OkHttpClient createOkHttpClient() {
        // Unlike initHttps, no certificate stream is passed and no write timeout is set, and the
        // platform's default hostname verifier is used directly.
        final SslUtils.SslConfig sslParams = SslUtils.buildSslConfig(null, null, null);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new CookieStore())
                .connectTimeout(60, TimeUnit.SECONDS)//连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//读取超时时间
                .sslSocketFactory(sslParams.socketFactory, sslParams.trustManager)
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .addInterceptor(new NetworkInterceptor());
        return builder.build();
    }

    /**校验证书有效性*/
    public static boolean isCertificateValid(Context context, InputStream inputStream) {
        // Stays false on any CertificateException, which covers a parse failure as well as a
        // certificate that is expired or not yet valid.
        boolean result = false;
        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            CertificateFactory cf = CertificateFactory.getInstance("X.509"); // 创建X.509格式证书工厂
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bufferedStream);
            // Compares the certificate's notBefore and notAfter dates with the current time and
            // throws if the time falls outside them.
            cert.checkValidity();
            result = true;
        } catch (CertificateException e) {
            Log.e("_checkServerCertificate", "_checkServerCertificate ssl证书检测出当前应用证书已经失效");
            LoggerProxy.e(e, e.getMessage());
        }
        return result;
    }

    /**
     * 从服务器下载最新的https证书
     * */
    public static void downloadCertificate(final Activity activity, final ResultCallback callback) {

            // 在下载之前把之前的 server.cer 删除
            final String dirPath = activity.getFilesDir().getAbsolutePath();
            // The old file is deleted and the flag cleared before downloading. If the download
            // then fails, the next initHttps uses the bundled asset.
            final File f = new File(dirPath, "server.cer");
            if (f.exists()) {
                f.delete();
            }
            // 更新状态，标记尚无新的 ssl 证书
            Hawk.put("HAWK_KEY_HAS_NEW_SSL", false);
        HttpsRequest request = new HttpsRequest(Param.get(HttpClient.formatUrl("https://ebank.example/static/cert/https.cer")));
        // Turns off the parameter assembly set up in initHttps, so base params and headers are not
        // attached to this request.
        request.param.setAssemblyEnabled(false);
        OkHttpClient okClient = RequestConfig.httpClient;
        // RequestConfig.httpClient must be set beforehand. This exception is thrown after the old
        // certificate has already been deleted and the flag cleared.
        if (okClient == null) {
            throw new IllegalArgumentException("okClient can not be null");
        }
        request.okClient = okClient;
        // StreamParser writes the response body to the same path that was deleted above, and the
        // success consumer receives the saved path.
        request.asParser(StreamParser.get(dirPath.concat("/").concat("server.cer")), null, null).subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) throws Throwable {
                onCertificateDownloaded(activity, callback, path);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoggerProxy.e("下载文件出错 %s", throwable.getMessage());
                callback.onError(throwable);
            }
        });
    }

    public static void onCertificateDownloaded(Activity activity, ResultCallback callback, String path) throws Throwable {
        // Both Hawk values are written before initHttps runs, because initHttps reads them to
        // choose the certificate file.
        Hawk.put("HAWK_KEY_HAS_NEW_SSL", true);
        // 保存路径信息
        Hawk.put("HAWK_KEY_NEW_SSL_PATH", path);
        // 重新初始化 https
        rxHttpInitialized = false;
        // The rebuild checks the new file's validity again. If that check fails, the client still
        // falls back to the bundled asset.
        initHttps(activity);
        callback.onFinish();
    }

    /**
    * 检查 ssl 证书是否有效，无效时下载新证书
    * */
    public static void checkSslValidity(final Activity activity, ResultCallback callback) {
        // The response body is never read; the request only shows whether the current client can
        // complete a TLS handshake with the server.
        HttpClient.get(RequestConfig.pwebBaseUrl+"Timestamp.do")
                .execute(JSONObject.class)
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Throwable {
                        boolean isSslEffective = Hawk.get("HAWK_KEY_IS_SSL_EFFECTIVE", false);
                        // The server answered, but the stored validity flag says the certificate
                        // in use is out of date, so a fresh copy is fetched anyway.
                        if (!isSslEffective) {
                            downloadCertificate(activity, callback);
                        }else{
                            callback.onFinish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoggerProxy.e(throwable, "check ssl");
                        // Only a handshake failure triggers a download; every other error goes
                        // straight to the callback.
                        if (throwable instanceof SSLHandshakeException) {
                            downloadCertificate(activity, callback);
                        }else{
                            callback.onError(throwable);
                        }
                    }
                });
    }

    /**
     * initHttps passes false here, so the client it builds uses the platform default verifier
     * rather than the accept-all branch.
     */
    public static  HostnameVerifier createHostnameVerifier(final String domain, final boolean isDebug) {
        if (isDebug) {
            //调试时不校验，直接返回true
            return new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };
        } else {
            // The certificate must name the host connected to, the configured domain included.
            return HttpsURLConnection.getDefaultHostnameVerifier();
        }
    }
}
