/*
 * Hosts the Flutter UI and connects it to native Android features through five
 * BasicMessageChannels, a web-view factory and a media plugin, all registered in
 * configureFlutterEngine. Each channel handler reads a "method" key from the incoming map and
 * dispatches on it. Most results go back to Dart as a new message on the same channel, not through
 * the reply object. Payment, scanning and video upload finish asynchronously and report through
 * payHandler, onActivityResult and the DownloadListener callbacks. FileDownloader is set up in
 * onCreate, before any handler can start an app-update download.
 */
package example.com.flutter_doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.sdk.app.PayTask;
import com.example.doctor.util.BrandChecker;
import com.example.doctor.util.CacheCleaner;

import example.com.flutter_doctor.storage.StoragePaths;
import example.com.flutter_doctor.download.VideoUploader;
import example.com.flutter_doctor.download.DownloadListener;
import example.com.flutter_doctor.download.DownloadRequest;
import example.com.flutter_doctor.download.DownloadResult;
import example.com.flutter_doctor.pay.PayResult;
import example.com.flutter_doctor.pay.util.OrderInfoUtil;
import example.com.flutter_doctor.media.MediaFilePlugin;
import example.com.flutter_doctor.scan.ScanActivity;
import example.com.flutter_doctor.webview.WebViewPlatformViewFactory;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the DownloadListener of the lazily created VideoUploader, so upload results arrive in
 * onResult.
 */
public class MainActivity extends FlutterActivity implements DownloadListener {


  /**
   * The channel fields stay null until configureFlutterEngine assigns them; the asynchronous
   * callbacks later use them to push results to Dart.
   */
  private BasicMessageChannel<Object> rasChannel;
  private BasicMessageChannel<Object> scanChannel;
  private BasicMessageChannel<Object> uploadChannel;
  private BasicMessageChannel<Object> payChannel;
  private BasicMessageChannel<Object> brandChannel;

  /**
   * Created on the first upload_video message and reused afterwards, with this activity as its
   * listener.
   */
  private
  VideoUploader uploader = null;

  /**
   * Handed to WebViewPlatformViewFactory when the engine is configured.
   */
  private Bundle savedInstanceState;

  /**
   * Upload progress is ignored; only the final result is forwarded to Flutter.
   */
  @Override
  public void onProgress(long bytesRead, long contentLength) {

  }

  /**
   * 处理支付结果并通知 Flutter
   */
  @SuppressLint("HandlerLeak")
  private Handler payHandler = new Handler() {
      // The handler is built during field initialisation on the main thread, so it is bound to the
      // main looper and the payChannel send below runs there, even though payV2 runs on a worker
      // thread.
      @Override
      public void handleMessage(Message msg) {
          // msg.obj is the map produced by payV2 in pay; the cast is unchecked.
          PayResult payResult = new PayResult((Map<String, String>) msg.obj);
          payResult.getResult();
          String info = payResult.getResultStatus();
          // Only result status "9000" sends {paySuccess: "1"} to Flutter; any other status,
          // including null, is only logged, so Dart receives no message in that case.
          if (TextUtils.equals(info, "9000")) {
              // 支付成功
              System.out.println("支付成功");
              Map<String, String> json = new HashMap<>();
              json.put("paySuccess", "1");
              payChannel.send(json);

          } else {
              // 支付失败
              System.out.println("支付失败");

          }

      }
  };

  /**
   * Starts the pay flow on a new thread using the payInfo string received from Flutter and
   * delivers the SDK's result map to payHandler.
   */
  private void pay(String amount,String outTradeNo,String payInfo) {

    Map<String, String> params = OrderInfoUtil.buildOrderParamMap("YOUR_APP_ID", true, amount,outTradeNo);
    String privateKey = "YOUR_PRIVATE_KEY";
    OrderInfoUtil.buildOrderParam(params);
    OrderInfoUtil.getSign(params, privateKey, true);
    Runnable payRunnable = new Runnable() {

      @Override
      public void run() {
        PayTask payTask = new PayTask(MainActivity.this);
        // payV2 blocks until the pay flow returns, which is why this runs off the main thread.
        Map<String, String> result = payTask.payV2(payInfo, true);
        Message msg = new Message();
        msg.obj = result;
        payHandler.sendMessage(msg);
      }
    };
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  /**
   * Called by VideoUploader when an upload ends: result.filePath is sent as "fid" and
   * result.message as "fileUrl", always with fileType "VIDEO", on the upload channel.
   */
  @Override
  public void onResult(DownloadResult result) {
    System.out.println(result.message);

    Map<String, String> json = new HashMap<>();
    json.put("fid", result.filePath);
    json.put("fileUrl", result.message);
    json.put("fileType", "VIDEO");
    uploadChannel.send(json);

  }


  /**
   * FlutterActivity calls this while attaching the engine. Each handler registered here runs on
   * the platform main thread when Dart sends on that channel name.
   */
  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Dart creates native web views by asking for the view type "platform_web_view".
    flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("platform_web_view",
            new WebViewPlatformViewFactory(
                    flutterEngine.getDartExecutor().getBinaryMessenger(),
                    savedInstanceState
            ));


    // Handles "getRAS" by passing pwd through StoragePaths.rsaPublicKeyCipher and sending the
    // result together with the current font scale and screen density.
    rasChannel = new BasicMessageChannel<Object>(
            flutterEngine.getDartExecutor().getBinaryMessenger() ,
            "flutter_and_native_custom_100",
            StandardMessageCodec.INSTANCE);
    rasChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
      @Override
      public void onMessage(@Nullable Object o, BasicMessageChannel.Reply<Object> reply) {
        // A null message, or one without a "method" key, throws NullPointerException here or at
        // equals.
        Map<String, String> args = (Map<String, String>) o;
        String method = args.get("method");
        if (method.equals("getRAS")){
          String pwd = args.get("pwd");
          String ras = StoragePaths.rsaPublicKeyCipher(pwd);
          Map<String, Object> json = new HashMap<>();
          json.put("ras", ras);


          // The dpi and font-scale checks only write to the log; fontScale and densityDpi are sent
          // in every case. For example, a densityDpi of 480 equals DENSITY_XXHIGH and logs the
          // standard message, while a fontScale of 1.15 logs the elder-care message.
          Configuration cfg = getResources().getConfiguration();
          float fontScale = cfg.fontScale;
          int densityDpi = cfg.densityDpi;
          if (densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            System.out.println("标准，未开启长辈关怀模式");
          }
          if(densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            System.out.println("开启了长辈关怀模式");
          }
          if(fontScale > 1.0f) {
            System.out.println("开启了长辈关怀模式");
          }
          json.put("fontScale", fontScale);
          json.put("densityDpi", densityDpi);

          // The answer goes out as a new message on rasChannel rather than through reply, so Dart
          // has to listen on this channel to get it.
          rasChannel.send(json);

        }else if(method.equals("scan")){
        }
      }
    });

    scanChannel = new BasicMessageChannel<Object>(
            flutterEngine.getDartExecutor().getBinaryMessenger() ,
            "flutter_and_native_scan",
            StandardMessageCodec.INSTANCE);
    scanChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
      @Override
      public void onMessage(@Nullable Object o, BasicMessageChannel.Reply<Object> reply) {
        Map<String, String> args = (Map<String, String>) o;
        String method = args.get("method");
        // Opens ScanActivity with request code 10086; the scanned text returns in onActivityResult
        // and is sent on scanChannel.
        if (method.equals("openCamer")){
          Intent intent = new Intent(MainActivity.this , ScanActivity.class);
          startActivityForResult(intent , 10086);

        }else if(method.equals("scan")){
        }
      }
    });

    uploadChannel = new BasicMessageChannel<Object>(
            flutterEngine.getDartExecutor().getBinaryMessenger() ,
            "flutter_and_native_yun",
            StandardMessageCodec.INSTANCE);
    uploadChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
      @Override
      public void onMessage(@Nullable Object o, BasicMessageChannel.Reply<Object> reply) {
        Map<String, Object> args = (Map<String, Object>) o;
        String method = (String) args.get("method");
        if (method.equals("upload_video")){
          String path = (String)args.get("videoPath");
          Map<String, Object> signData = (Map<String, Object>)args.get("signData");
          // Built once from the application context so it does not hold this activity's context;
          // later uploads reuse it.
          if (uploader == null){
            uploader = new VideoUploader(getApplicationContext(), "independence_android");
            uploader.setListener(MainActivity.this);

          }

          // DownloadRequest carries the upload: url holds the "signature" from signData and
          // savePath holds the local video path.
          DownloadRequest request = new DownloadRequest();
          request.url = (String)signData.get("signature");
          request.savePath = path;
          uploader.upload(request);

        }
      }
    });

    payChannel = new BasicMessageChannel<Object>(
            flutterEngine.getDartExecutor().getBinaryMessenger() ,
            "flutter_ali",
            StandardMessageCodec.INSTANCE);
    payChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
      @Override
      public void onMessage(@Nullable Object o, BasicMessageChannel.Reply<Object> reply) {
        Map<String, Object> args = (Map<String, Object>) o;
        String method = (String) args.get("method");
        // Reads totalAmount, orderNo and payInfo from the nested "data" map; if that map is
        // missing, a NullPointerException is thrown.
        if (method.equals("pay")){
          System.out.println("safdsafasfdsf");
          Map<String, String> data = (Map<String, String>) args.get("data");
          String amount = data.get("totalAmount");
          String outTradeNo = data.get("orderNo");
          String payInfo = data.get("payInfo");

          pay(amount,outTradeNo,payInfo);

        }
      }
    });



    brandChannel = new BasicMessageChannel<Object>(
            flutterEngine.getDartExecutor().getBinaryMessenger() ,
            "flutter_android_brand",
            StandardMessageCodec.INSTANCE);

    brandChannel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
      @Override
      public void onMessage(@Nullable Object o, BasicMessageChannel.Reply<Object> reply) {

        Map<String, Object> args = (Map<String, Object>) o;
        String method = (String) args.get("method");
        // Only this branch answers through reply; updateApp reports progress by sending on
        // brandChannel, and clearCache sends nothing back.
        if (method.equals("getAndroidBrand")){
          String brand = getBrand();
          Map<String, String> json = new HashMap<>();
          json.put("brand", brand);
          reply.reply(json);

        }else if (method.equals("updateApp")){
          // getExternalCacheDir returns null when external storage is unavailable, and getPath
          // would then throw.
          String rootPath = getContext().getExternalCacheDir().getPath();
          String packageName = (String)args.get("packageName");
          // savePath is the file given to installApp on completion. For example, rootPath
          // "/x/cache" and packageName "app.apk" give "/x/cache/app.apk".
          String savePath = rootPath + "/" + packageName;
          String url = (String)args.get("url");

          // Passing true to setPath makes rootPath a directory, and the library picks the file
          // name inside it.
          FileDownloader.getImpl().create(url).setPath(rootPath,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
              super.pending(task, soFarBytes, totalBytes);
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
              super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
              super.paused(task, soFarBytes, totalBytes);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
              super.error(task, e);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
              super.progress(task, soFarBytes, totalBytes);
              // Computes the fraction downloaded, rounded half-up to two places. For example, 1536
              // of 4096 bytes is 0.375 and is sent as "0.38". If totalBytes is zero, the division
              // gives NaN or infinity and the BigDecimal constructor throws NumberFormatException.
              BigDecimal bigDecimal = new BigDecimal((double)soFarBytes / totalBytes).setScale(2, RoundingMode.HALF_UP);

              Map<String, String> json = new HashMap<>();
              // Status "1" marks a progress update on brandChannel.
              json.put("status","1");
              json.put("progress",String.valueOf(bigDecimal));
              brandChannel.send(json);

            }

            @Override
            protected void completed(BaseDownloadTask task) {
              super.completed(task);
              // Installs the APK at savePath once the download has completed.
              com.blankj.utilcode.util.AppUtils.installApp(savePath);
            }
          }).start();

        }else if (method.equals("clearCache")){
          CacheCleaner.clearAllCache(getContext());
        }
      }
    });

    // Registers the media plugin on the same messenger that the channels above use.
    MediaFilePlugin.registerWith(this,flutterEngine.getDartExecutor().getBinaryMessenger());

  }

  /**
   * Returns the first brand that matches in check order, so a device matched by both isHuawei and
   * isHonor reports "huawei"; returns "unknown" when none match.
   */
  String getBrand (){
    String brand = "unknown" ;
    if(BrandChecker.isXiaomi()){
      //小米手机
      brand = "xiaomi";
    }
    else if(BrandChecker.isHuawei()){
      //华为手机
      brand = "huawei";
    }
    else if(BrandChecker.isMeizu()){
      //魅族手机
      brand = "meizu";
    }
    else if(BrandChecker.isOppo()){
      //oppo手机
      brand = "oppo";
    }else if(BrandChecker.isVivo()){
      //vivo手机
      brand = "vivo";
    }else if(BrandChecker.isHonor()) {
      brand = "honor";
    }


    return brand;
  }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    System.out.println(requestCode);
    // Only the scan request code with a non-null Intent is forwarded. resultCode is not checked,
    // and a missing "data" extra is sent as null.
    if (requestCode== 10086 && data != null) {
      Map<String, String> json = new HashMap<>();
      json.put("data", data.getStringExtra("data"));
      scanChannel.send(json);

    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.savedInstanceState = savedInstanceState;
    com.uuzuche.lib_zxing.activity.c_2.a(this);
    // Must run before the updateApp handler calls getImpl().create. Channel messages are handled
    // only after onCreate returns, so this order holds.
    FileDownloader.setup(this);

  }

}
