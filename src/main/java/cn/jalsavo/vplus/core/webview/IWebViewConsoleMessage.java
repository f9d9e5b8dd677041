/*
 * Receives each console message logged by a WebView page's script.
 */
package cn.jalsavo.vplus.core.webview;

import android.webkit.ConsoleMessage;

/**
 * 接收WebView页面的控制台消息
 */
public interface IWebViewConsoleMessage {

    void onConsoleMessage(ConsoleMessage message);
}
