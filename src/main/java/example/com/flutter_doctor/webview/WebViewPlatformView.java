/*
 * Hosts an Android WebView as a Flutter platform view that Dart drives over a method channel of
 * its own. The constructor configures the WebView and its client, then opens the channel named
 * after the view id. Dart then sends loadUrl or loadHtml to show remote pages, downloaded PDF or
 * HTML files, or bundled assets, and it can query the current page or step back. The client tells
 * Dart once when the first page finishes, and it hands one payment URL scheme to the system
 * instead of loading it. dispose detaches the handler and destroys the WebView.
 */
package example.com.flutter_doctor.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import example.com.flutter_doctor.storage.StoragePaths;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebViewPlatformView implements PlatformView, MethodChannel.MethodCallHandler {
    private WebView webView;
    /**
     * Set by the first onPageFinished and never reset, so Dart receives "finish" only once per
     * view, even after later navigations.
     */
    private boolean pageFinished;
    private BinaryMessenger messenger;
    /**
     * Created at the end of the constructor. The client reads it only from page callbacks, and
     * those follow a load requested over this same channel, so it is set by then.
     */
    public MethodChannel channel;
    private Context context;

    @SuppressWarnings("deprecation")
    WebViewPlatformView(Context context, BinaryMessenger messenger, Bundle params, int id) {
        this.context = context;
        this.messenger = messenger;
        pageFinished = false;
        webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true); //允许访问文件
        webSettings.setGeolocationEnabled(true); //地理位置
        webSettings.setSavePassword(true);
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);//需要加载js
        webSettings.setBlockNetworkImage(false);
        webSettings.setSupportZoom(true);  //支持缩放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets pages opened from file URLs, such as the asset index.html that receives a local
            // PDF path, reach other file URLs. Universal access stays off.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setBuiltInZoomControls(true);  //显示缩放按钮
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("结束");
                if (!pageFinished) {
                    pageFinished = true;
                    channel.invokeMethod("finish", new HashMap());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                System.out.println("开始");
            }

            //微信支付跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);
                // Only URLs with this exact prefix go to the system as an ACTION_VIEW intent.
                // Returning true stops the WebView from loading them itself, and every other URL
                // gets the default handling.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    WebViewPlatformView.this.context.startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }


        });
        // The Dart side must open the same name with its view id; for example, id 3 gives
        // "platform_web_view_3".
        channel = new MethodChannel(messenger, "platform_web_view_" + id);
        channel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        // Detaching first stops further Dart calls from reaching the WebView after it is
        // destroyed.
        channel.setMethodCallHandler(null);
        webView.destroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String url;
        Map<String, Object> map;
        switch (methodCall.method) {
            case "loadUrl":
                //调用加载url的方法
                Map hashMap = (Map) methodCall.arguments;
                String type = (String) hashMap.get("type");
                url = (String) hashMap.get("url");
                // With no type, the URL decides. A case-exact "pdf" or "PDF" substring anywhere in
                // it, or an "html" or "HTML" ending, means a file already downloaded into the
                // FDFile folder under the external Downloads directory, named by the last path
                // segment.
                if (type.isEmpty()) {
                    if (url.contains("pdf") || url.contains("PDF")) {
                        String[] split = url.split("/");
                        String fileName = split[split.length - 1];
                        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        String filePath = file.toString() + "/FDFile/" + fileName;
                        if (new File(filePath).exists()) {
                            url = "file:///android_asset/index.html?pdf=" + filePath;
                            webView.loadUrl(url);
                        }
                    } else if (url.endsWith("html") || url.endsWith("HTML")) {
                        String[] split = url.split("/");
                        String fileName = split[split.length - 1];
                        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        String filePath = file.toString() + "/FDFile/" + fileName;
                        if (new File(filePath).exists()) {
                            webView.loadUrl("file://" + filePath);
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                } else {
                    // With a type, the file name comes from "fileName" rather than the URL. The
                    // URL is used only when type names neither PDF nor HTML.
                    if (type.contains("pdf") || type.contains("PDF")) {
                        String fileName = (String) hashMap.get("fileName");
                        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        String filePath = file.toString() + "/FDFile/" + fileName;
                        if (new File(filePath).exists()) {
                            url = "file:///android_asset/index.html?pdf=" + filePath;
                            webView.loadUrl(url);
                        }
                    } else if (type.endsWith("html") || type.endsWith("HTML")) {
                        String fileName = (String) hashMap.get("fileName");
                        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        String filePath = file.toString() + "/FDFile/" + fileName;
                        if (new File(filePath).exists()) {
                            webView.loadUrl("file://" + filePath);
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                }
                // Success is always reported, even when a missing local file meant nothing was
                // loaded.
                result.success(null);
                break;
            case "getCurrentURL":
                // Both values may be null if no page has loaded yet.
                url = webView.getUrl();
                String title = webView.getTitle();
                map = new HashMap<>();
                map.put("url", url);
                map.put("title", title);
                result.success(map);

                break;
            case "goBack":
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Replies "1" as a string when a back step was taken, and "0" otherwise.
                    result.success("1");
                } else {
                    result.success("0");
                }
                break;
            case "loadHtml":
                try {
                    // The fields are nested under "params". A missing key or a wrong type throws
                    // here, and the exception is returned as a "loadHtml" error.
                    Map<String, Map<String, String>> params = (Map) methodCall.arguments;
                    Map<String, String> htmlMap = params.get("params");
                    String fileName = htmlMap.get("fileName");
                    String fileType = htmlMap.get("type");
                    if (fileType.equals("other")) {
                        String fileId = htmlMap.get("fileId");
                        String sdPath = StoragePaths.getTempFilePath(context);
                        String fullPath = sdPath + "/" + fileId + "/" + fileId + ".html";
                        webView.loadUrl("file://" + fullPath);
                    } else {
                        String loadUrl = "file:///android_asset/" + fileName + "." + fileType;
                        webView.loadUrl(loadUrl);
                    }
                    System.out.println((htmlMap));
                    result.success(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error("loadHtml", e.toString(), null);
                }
                break;
            default:
                result.notImplemented();
        }

    }

}
