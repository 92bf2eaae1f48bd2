/*
 * Bridges a Flutter message channel to Android file and media work: downloading documents into app
 * storage, writing byte payloads to a temp file, and saving remote images and videos to the device
 * gallery. registerWith stores the context and messenger in static fields and installs one handler
 * that branches on the "method" key of each incoming map. Each branch answers through the channel
 * reply with a string map whose "status" is "1" or "0". Downloads run on a download library's
 * listener callbacks, and the image branch runs on its own thread, so replies arrive
 * asynchronously. The static helpers below handle gallery insertion and path containment.
 */
package example.com.flutter_doctor.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.example.doctor.callback.DownloadCallback;
import com.example.doctor.download.DownloadUtils;

import example.com.flutter_doctor.storage.StoragePaths;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so state is process-wide and the most recent registerWith call decides
 * which context and channel later calls use.
 */
public class MediaFilePlugin  {
    /**
     * Kept from registration and never read elsewhere in this class.
     */
    static BinaryMessenger messenger;
    /**
     * The lint suppression is needed because holding a Context in a static field otherwise
     * triggers a leak warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * Overwritten on each registerWith call.
     */
    private static BasicMessageChannel<Object> channel;

    /**
     * Must be called before any message arrives, because the handler reads the static context set
     * on the first line here.
     */
    public static void registerWith(Context ctx, BinaryMessenger mg){
        context=ctx;
        messenger=mg;
        // The standard codec delivers Dart maps as java.util.Map and Uint8List as byte[], which
        // the casts below depend on.
        channel=new BasicMessageChannel<>(mg, "chatMessageChannel", StandardMessageCodec.INSTANCE);
        //handelr处理来自dart的请求
        channel.setMessageHandler(new BasicMessageChannel.MessageHandler<Object>() {
            @Override
            public void onMessage(Object paramsMap, BasicMessageChannel.Reply<Object> reply) {
                // Each message must be a map with a "method" key; the branches below are separate
                // ifs, but the method names are distinct, so at most one runs per message.
                Map arguments=(Map)paramsMap;

                String method = (String) arguments.get("method");
                // The URL is handed to whatever activity handles ACTION_VIEW for it.
                if (method.equals("openFile2")) {
                    String fileUrl = (String) arguments.get("fileUrl");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(fileUrl));

                    ctx.startActivity(intent);
                }

                if ("downloadHtml".equals(method)) {
                    Map params = (Map)arguments.get("params");
                    String fileUrl = (String) params.get("fileUrl");
                    String fileName = (String) params.get("fileName");
                    // Files land in the app-specific Downloads directory under FDFile, e.g.
                    // ".../Download/FDFile/report.html".
                    String fileRealPath=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/FDFile/";
                    fileRealPath+=fileName;
                    File file=new File(fileRealPath);
                    File dir=new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/FDFile/");
                    if(!dir.exists()){
                        // mkdir creates only FDFile itself; the Downloads parent is expected to
                        // exist already because getExternalFilesDir returned it.
                        dir.mkdir();
                    }
                    // Rejects names that resolve outside FDFile, such as "../x.html", with status
                    // "0" before anything is written.
                    if(!isInsideDir(dir, file)){
                        Map<String, String> r = new HashMap<>();
                        r.put("status","0");
                        r.put("msg","");
                        reply.reply(r);
                        return;
                    }
                    // An already-present file counts as success and is not downloaded again; this
                    // reply carries no "name" key, unlike the download success reply.
                    if(file.exists()){
                        Map<String, String> r = new HashMap<>();
                        r.put("status","1");
                        r.put("msg","");
                        reply.reply(r);
                    }else{
                        DownloadUtils utils=new DownloadUtils();
                        utils.download(fileUrl, fileRealPath, new DownloadCallback() {
                            @Override
                            public void success() {
                                Map<String, String> r = new HashMap<>();
                                r.put("status","1");
                                // The returned name is the caller's own fileName, not one taken
                                // from the server.
                                r.put("name",fileName);
                                r.put("msg","");
                                reply.reply(r);
                            }

                            @Override
                            public void onFailure() {
                                Map<String, String> r = new HashMap<>();
                                r.put("status","0");
                                r.put("msg","");
                                reply.reply(r);
                            }
                        });
                    }
                }

                if ("downloadPdf".equals(method)) {
                    Map params = (Map)arguments.get("params");
                    String fileUrl = (String) params.get("fileUrl");
                    // Passed below as a directory, so the library picks the file name and the
                    // reply reports it from the task.
                    String fileRealPath=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/FDFile";
                    // The true flag marks the path as a directory; only completed and error send
                    // replies, and the other overrides just defer to the base listener.
                    FileDownloader.getImpl().create(fileUrl).setPath(fileRealPath,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            Map<String, String> r = new HashMap<>();
                            r.put("status","1");
                            r.put("name",task.getFilename());
                            r.put("msg","");
                            reply.reply(r);
                        }

                        @Override
                        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Map<String, String> r = new HashMap<>();
                            r.put("status","0");
                            r.put("msg","");
                            reply.reply(r);
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            super.paused(task, soFarBytes, totalBytes);
                        }

                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            super.pending(task, soFarBytes, totalBytes);
                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            super.progress(task, soFarBytes, totalBytes);
                        }
                    }).start();
                }

                if ("saveImage".equals(method)) {
                    String fileUrl = (String) arguments.get("fileUrl"); // 图片文件路径
                    // URL.openStream does network I/O, which Android refuses on the main thread,
                    // so fetching, decoding and saving all happen on this thread, and the reply is
                    // sent from it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                //获取图片
                                Bitmap bitmap;
                                try (InputStream inputStream = new URL(fileUrl).openStream()) {
                                    // The try-with-resources closes the network stream as soon as
                                    // decoding finishes, before the gallery write begins.
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                }
                                // Any failure while fetching, decoding or writing ends in the
                                // catch below with status "0".
                                saveImageToAlbum(context, bitmap);
                                Map<String, String> r = new HashMap<>();
                                r.put("status","1");
                                reply.reply(r);
                            }catch (Exception e){
                                e.printStackTrace();
                                Map<String, String> r = new HashMap<>();
                                r.put("status","0");
                                reply.reply(r);
                            }
                        }
                    }).start();
                }

                if ("saveVideo".equals(method)) {
                    String fileUrl = (String) arguments.get("fileUrl"); // 视频文件路径
                    // Downloaded into a temp directory first; saveVideoToAlbum then copies it into
                    // the gallery.
                    String fileRealPath=StoragePaths.getTempVideoPath(context);
                    FileDownloader.getImpl().create(fileUrl).setPath(fileRealPath,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            // The full path is rebuilt from the directory and the library-chosen
                            // file name, because setPath was given a directory.
                            boolean saved = MediaFilePlugin.saveVideoToAlbum(context,fileRealPath+File.separator+task.getFilename());
                            Map<String, String> r = new HashMap<>();
                            // Status reflects the gallery save, not just the download, so a
                            // finished download that fails to save still reports "0".
                            r.put("status",saved?"1":"0");
                            r.put("msg","");
                            reply.reply(r);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Map<String, String> r = new HashMap<>();
                            r.put("status","0");
                            r.put("msg","");
                            reply.reply(r);
                        }

                    }).start();
                }

                if ("saveFile".equals(method)) {
                    String fileName = (String) arguments.get("fileName");
                    byte[] fileData = (byte[]) arguments.get("fileData"); // "fileName"： "FD123.doc","fileData": bytes
                    BufferedOutputStream bos = null;
                    FileOutputStream fos = null;
                    try {
                        // 保存文件
                        String filePath =StoragePaths.getTempFilePath(context)+"/"+ fileName;
                        File file = new File(filePath);
                        // Throwing here skips the inner write block and reaches the outer catch,
                        // which replies "0" without a path.
                        if (!isInsideDir(new File(StoragePaths.getTempFilePath(context)), file)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        // Set only after write and flush both succeed, so the finally block can
                        // tell success from either caught exception.
                        boolean written = false;
                        try {
                            fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            bos.write(fileData);
                            bos.flush();
                            written = true;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (bos != null) {
                                    // Closing the buffered stream also closes the FileOutputStream
                                    // it wraps.
                                    bos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Map<String, String> r = new HashMap<>();
                            r.put("status",written?"1":"0");
                            if (written) {
                                // The absolute location is returned only on success, so Dart can
                                // open the saved file.
                                r.put("path",file.getPath());
                            }
                            reply.reply(r);
                        }
                    } catch (Exception e) {
                        Map<String, String> r = new HashMap<>();
                        r.put("status","0");
                        reply.reply(r);
                    }
                }

                if ("saveMessageFile".equals(method)) {
                    // Also treated as a directory by the downloader; unlike the other download
                    // branches, the success reply carries no file name.
                    String fileRealPath=StoragePaths.getDoctorFilePath(context);
                    System.out.println(fileRealPath);
                    String fileUrl = (String) arguments.get("fileUrl");
                    FileDownloader.getImpl().create(fileUrl).setPath(fileRealPath,true).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setListener(new FileDownloadSampleListener() {

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            Map<String, String> r = new HashMap<>();
                            r.put("status","1");
                            r.put("msg","");
                            reply.reply(r);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            super.error(task, e);
                            Map<String, String> r = new HashMap<>();
                            r.put("status","0");
                            r.put("msg","");
                            reply.reply(r);
                        }
                    }).start();
                }
            }
        });
    }
    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the check; e.g. dir
     * "/d/FDFile" and name "../a" give "/d/a", which fails.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "/d/FDFileX/a" from matching the
            // prefix "/d/FDFile".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the directory.
            return false;
        }
    }

    /**
     * 保存图片到相册 (MediaStore)
     */
    private static void saveImageToAlbum(Context context, Bitmap bitmap) throws IOException {
        // Inserts a new gallery row first, then streams the JPEG into the URI the resolver
        // returns.
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The display name uses the current millisecond count, e.g. "IMG_<millis>.jpg", so rapid
        // saves still get different names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            // compress returns false when encoding fails; turning that into an IOException lets
            // the caller report status "0".
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("image not written");
            }
        }
    }

    /**
     * 保存视频到相册
     */
    public static boolean saveVideoToAlbum(Context context, String sourceFilePath) {
        // Before Android Q (API 29) the video is copied by file path into public DCIM; from Q on
        // it goes through a MediaStore insert with a relative path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveVideoToDcim(context, sourceFilePath);
        } else {
            return saveVideoToMediaStore(context, sourceFilePath);
        }
    }

    /**
     * 保存视频到 MediaStore
     */
    private static boolean saveVideoToMediaStore(Context context, String sourceFilePath) {
        // Steps are insert, copy bytes, clear the pending flag, then broadcast a scan; any
        // exception along the way returns false.
        try {
            ContentResolver resolver = context.getContentResolver();
            File sourceFile = new File(sourceFilePath);

            ContentValues contentValues = buildVideoValues(context, sourceFile, System.currentTimeMillis());
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

            // Writes the bytes into the new entry and deletes the temp source when the copy runs.
            copyToUri(context, resolver, sourceFile, uri);

            // The values used for the insert are cleared and reused, so the update changes only
            // IS_PENDING.
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, contentValues, null, null);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 保存视频到 DCIM 目录
     */
    private static boolean saveVideoToDcim(Context context, String sourceFilePath) {
        // The destination is DCIM/<package name>/<source file name>, so saving a second video with
        // the same name overwrites the earlier copy.
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File sourceFile = new File(sourceFilePath);
        File destinationFile = new File(dcimDir, context.getPackageName() + File.separator + sourceFile.getName());

        FileInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            // 目标目录不存在时先创建
            destinationFile.getParentFile().mkdirs();
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; bytes move in 1 KB chunks.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            // The scan runs asynchronously, and its callback only logs the path and URI it
            // receives.
            MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, new String[]{"video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("TAG", "saveVideoToAlbum: "+path+" "+uri);
                }
            });

            // Returns before the scan finishes, and the buffered output is flushed only when
            // finally closes it.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input is closed before the output; closing the buffered output writes its last
            // buffered bytes to the file.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the MediaStore path; the timestamp is applied to the taken, modified and added
     * columns alike.
     */
    public static ContentValues buildVideoValues(Context context, File file, long timestamp) {
        ContentValues values = new ContentValues();
        // RELATIVE_PATH is set only from Q on, placing the entry in DCIM/<package name> like the
        // pre-Q copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        }
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        // The MIME type is always video/mp4, whatever the file's extension is.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timestamp);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timestamp);
        values.put(MediaStore.Video.Media.DATE_ADDED, timestamp);
        // Read from the source file at build time, so it is 0 if the file does not exist yet.
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }

    private static void copyToUri(Context context, ContentResolver resolver, File sourceFile, Uri uri) throws IOException {
        // Compares the app's declared target SDK against Q, in addition to the device version.
        int applicationTarget = context.getApplicationInfo().targetSdkVersion;
        // Writes only when both the device and the app target are at Q or later; otherwise the
        // method returns without writing anything or deleting the source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && applicationTarget >= Build.VERSION_CODES.Q) {
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                Files.copy(sourceFile.toPath(), outputStream);
            }
            // The temp source is removed once copied, and the result of delete is ignored.
            sourceFile.delete();
        }
    }

}
