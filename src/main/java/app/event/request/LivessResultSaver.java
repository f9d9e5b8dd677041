/*
 * Connects the liveness SDK's result to the upload path. When the check returns a face image and a
 * ticket, it gathers the caller's identity fields and any transParams into one map. It then writes
 * the image to the app cache as a .jpg and starts Luban compression, whose ImageCompressListener
 * performs the upload. ScanActionHandler.startFaceCheck registers one instance per check with the
 * builder it also passes in, so an unusable result can be reported back to that same builder.
 */
package app.event.request;

import android.app.Activity;
import android.text.TextUtils;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.biometricsandocrlib.activity.Bulider;
import com.melvitix.biometricsandocrlib.callback.LivessCallBack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import top.zibin.luban.Luban;

public class LivessResultSaver implements LivessCallBack {
    public final ScanActionHandler handler;
    public final JSONObject params;
    public final Activity activity;
    public final String callbackName;
    public final Bulider builder;

    public LivessResultSaver(ScanActionHandler handler, JSONObject params, Activity activity, String callbackName, Bulider builder) {
        this.handler = handler;
        this.params = params;
        this.activity = activity;
        this.callbackName = callbackName;
        this.builder = builder;
    }

    @Override
    public void OnLivessSerResult(byte[] bitmap, String ticket, byte[] source, String sourceTicket, boolean serverLive) {
        // A missing image, a null or empty ticket, or absent request params ends the flow here.
        // The builder is told the result, and nothing is written or uploaded.
        if (bitmap == null || (ticket == null) || TextUtils.isEmpty(ticket) || params == null) {
            builder.setFaceLiveResult(activity, 9, 9);
            return;
        }

        Date date = new Date();

        // The fixed identity fields are added first, so a transParams entry with the same key,
        // such as "ctftype", overwrites them.
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("ctfname", params.getString("name"));
        extraParams.put("ctftype", params.getString("idType"));
        extraParams.put("", params.getString(""));

        // 将传入的和后台交易相关的参数保存到extraParams中
        JSONObject transParams = params.getJSONObject("transParams");
        if (transParams != null) {
            Set<String> keys = transParams.keySet();
            for (String key : keys) {
                extraParams.put(key, transParams.getString(key));
            }
        }

        // 保存脸部图片到文件
        String dirPath = activity.getCacheDir().getPath();
        // The file is named after the current epoch-millisecond time, so successive captures only
        // collide if they fall in the same millisecond.
        String fileName = date.getTime() + ".jpg";
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        // sourceFile is later given to Luban, which leaves files below its ignoreBy(300) threshold
        // uncompressed, and to ImageCompressListener, which deletes it.
        File sourceFile = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists() && dir.isDirectory()) {//判断文件目录是否存在
                dir.mkdirs();
            }
            sourceFile = new File(dirPath + File.separator + fileName);
            fos = new FileOutputStream(sourceFile);
            bos = new BufferedOutputStream(fos);
            bos.write(bitmap);
        } catch (Exception e) {
            LoggerProxy.e(e, e.getMessage());
        } finally {
            // Closing bos flushes its buffer into fos and closes it as well, so the later
            // fos.close() has no further effect.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    LoggerProxy.e(e, e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LoggerProxy.e(e, e.getMessage());
                }
            }
        }

        // 压缩人脸文件上传到后台
        Luban.with(activity)
                .load(sourceFile)
                .ignoreBy(300)
                .setCompressListener(new ImageCompressListener(handler, activity, extraParams, this.callbackName, sourceFile))
                .launch();
    }
}
