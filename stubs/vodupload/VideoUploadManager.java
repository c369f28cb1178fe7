// Stand-in for the app's wrapper over the cloud VOD upload SDK (SDK not here). It uploads the video (and cover)
// to the VOD upload endpoint, https://vod.service.example/vod/upload (the stub server here), as a multipart POST
// and reads {"videoURL","coverURL"} from the reply; progress and the result reach the task's listener on the
// main thread. retCode: 0 ok, else the HTTP status, or -1 when the upload could not be made.
package vodupload;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import vodpublish.PublishDef;
import vodpublish.PublishParam;
import vodpublish.PublishResult;

public final class VideoUploadManager {
    private static final VideoUploadManager INSTANCE = new VideoUploadManager();
    private static final String UPLOAD_URL = "https://vod.service.example/vod/upload";

    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, PublishDef.PublishListener> listeners = new ConcurrentHashMap<>();

    public static VideoUploadManager getInstance() {
        return INSTANCE;
    }

    public void setListener(String taskId, PublishDef.PublishListener listener) {
        if (listener == null) {
            listeners.remove(taskId);
        } else {
            listeners.put(taskId, listener);
        }
    }

    public void cancel(String taskId) {
        listeners.remove(taskId);
    }

    public void startUpload(String taskId, PublishParam param, PublishDef.PublishListener listener) {
        setListener(taskId, listener);
        new Thread(() -> {
            PublishResult result = new PublishResult();
            result.taskId = taskId;
            File video = new File(param.videoPath == null ? "" : param.videoPath);
            try {
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("signature", param.signature == null ? "" : param.signature)
                        .addFormDataPart("video", param.fileName, RequestBody.create(video, MediaType.get("video/mp4")));
                if (param.coverPath != null) {
                    File cover = new File(param.coverPath);
                    body.addFormDataPart("cover", cover.getName(), RequestBody.create(cover, MediaType.get("image/jpeg")));
                }
                post(taskId, 0, video.length());
                try (Response response = client.newCall(new Request.Builder().url(UPLOAD_URL).post(body.build()).build()).execute()) {
                    if (response.isSuccessful()) {
                        JSONObject reply = new JSONObject(response.body().string());
                        result.videoURL = reply.optString("videoURL");
                        result.coverURL = reply.optString("coverURL");
                        post(taskId, video.length(), video.length());
                    } else {
                        result.retCode = response.code();
                        result.descMsg = response.message();
                    }
                }
            } catch (Exception e) {
                result.retCode = -1;
                result.descMsg = String.valueOf(e.getMessage());
            }
            main.post(() -> {
                PublishDef.PublishListener l = listeners.get(taskId);
                if (l != null) {
                    l.onPublishComplete(result);
                }
            });
        }, "vod-upload").start();
    }

    private void post(String taskId, long done, long total) {
        main.post(() -> {
            PublishDef.PublishListener l = listeners.get(taskId);
            if (l != null) {
                l.onPublishProgress(taskId, done, total);
            }
        });
    }
}
