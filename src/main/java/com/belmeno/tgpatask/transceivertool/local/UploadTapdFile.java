/*
 * Checks a local task's string parameters and file path lists, then zips the existing log, photo
 * and video files on a pool thread and uploads each zip to COS. The upload URL and auth code for
 * each zip come from the configured host's task/getfiletoken endpoint. exceuteLocalTask runs
 * checkParam, then checkParamPro, which rebuilds the three path lists, then queues an AsyncTask
 * holding those lists, so it returns before any upload happens. The worker prepares the staging
 * directory and uploads logs first; photos and videos are tried only after logs succeed. Progress
 * is kept in the worker's reportData and taskExecuteResult, which end up in a game callback, an
 * optional toast and two cloud reports.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @description 通过Tapd平台上传log到COS
 */
public class UploadTapdFile implements ILocalTask {
    /**
     * These lists are filled by checkParamPro and handed to AsyncTask by reference; each
     * checkParamPro call starts fresh lists, so a running AsyncTask keeps its own.
     */
    private ArrayList<String> mExistLogFileList = new ArrayList<>();
    private ArrayList<String> mExistPhotoFileList = new ArrayList<>();
    private ArrayList<String> mExistVideoFileList = new ArrayList<>();

    /**
     * Returns ERROR_DATA_INIT_INVALID before reading the map when the manager has no app context,
     * because the worker later needs that context for the external files directory and the toast.
     * It then requires seven keys: apkVersion, resVersion, pipelineName, buildID, testerName,
     * testerAccount and openID. Only a missing (null) value is rejected, so an empty string
     * passes. The whole map is later copied into every token request by tryGetCosInfo.
     */
    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        String apkVersion = param.get("apkVersion");
        String resVersion = param.get("resVersion");
        String pipelineName = param.get("pipelineName");
        String buildID = param.get("buildID");
        String testerName = param.get("testerName");
        String testerAccount = param.get("testerAccount");
        String userOpenID = param.get("openID");

        if (apkVersion == null
                || resVersion == null
                || pipelineName == null
                || buildID == null
                || testerName == null
                || testerAccount == null
                || userOpenID == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "param field is not all matched! ple check!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Keeps only paths that exist on disk and logs a warning for each missing one instead of
     * failing. Logs are required: a missing or empty logPath returns ERROR_PARAM_TASK_INVALID, and
     * a list with no existing file returns ERROR_SYSTEM_NO_FILE. Photos and videos are optional,
     * and the method returns SUCCESS even when none of them exist. Example: logPath [a, b] with
     * only b on disk and no photoPath key gives mExistLogFileList [b], an empty photo list, and
     * SUCCESS.
     */
    public int checkParamPro(HashMap<String, ArrayList<String>> paramArrayList){
        mExistLogFileList = new ArrayList<>();
        mExistPhotoFileList = new ArrayList<>();
        mExistVideoFileList = new ArrayList<>();
        ArrayList<String> LogPathList = paramArrayList.get("logPath");
        if (LogPathList == null || LogPathList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "logPath field was not found or empty!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        String srcFilePath;
        for (int i = 0; i < LogPathList.size(); i++) {
            srcFilePath = LogPathList.get(i);
            if (FileUtil.checkFileExsits(srcFilePath)) {
                mExistLogFileList.add(srcFilePath);
            } else {
                LogUtil.w(ConfigConsts.LOG_TAG, "src log file is not existed, filePath: " + srcFilePath);
            }
        }
        if (mExistLogFileList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no log file is existed!");
            return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        }

        ArrayList<String> PhotoPathList = paramArrayList.get("photoPath");
        if (PhotoPathList != null && PhotoPathList.size() > 0) {
            for (int i = 0; i < PhotoPathList.size(); i++) {
                srcFilePath = PhotoPathList.get(i);
                if (FileUtil.checkFileExsits(srcFilePath)) {
                    mExistPhotoFileList.add(srcFilePath);
                } else {
                    LogUtil.w(ConfigConsts.LOG_TAG, "src photo file is not existed, filePath: " + srcFilePath);
                }
            }
        } else {
            LogUtil.w(ConfigConsts.LOG_TAG, "photoPath field was not found or empty!");
        }
        // Logged as an error but not returned; the worker checks the size again and simply skips
        // the photo upload.
        if (mExistPhotoFileList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no photo file is existed!");
        }

        ArrayList<String> VideoPathList = paramArrayList.get("videoPath");
        if (VideoPathList != null && VideoPathList.size() > 0) {
            for (int i = 0; i < VideoPathList.size(); i++) {
                srcFilePath = VideoPathList.get(i);
                if (FileUtil.checkFileExsits(srcFilePath)) {
                    mExistVideoFileList.add(srcFilePath);
                } else {
                    LogUtil.w(ConfigConsts.LOG_TAG, "src video file is not existed, filePath: " + srcFilePath);
                }
            }
        } else {
            LogUtil.w(ConfigConsts.LOG_TAG, "videoPath field was not found or is empty!");
        }
        if (mExistVideoFileList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no video file is existed!");
        }
        return ErrorCode.SUCCESS.getKey();

    }
    /**
     * Validation failures return their code synchronously and start no worker. SUCCESS here only
     * means the job was queued; the real outcome arrives later through vmpCallback and the
     * reports.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        int ret = checkParam(param.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        ret = checkParamPro(param.paramArrayList);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        String host = TransceiverManager.getInstance().getBaseConfig().getHost();
        String szUrl = String.format("https://%s/%s", host, "task/getfiletoken");
        AsyncTask task = new AsyncTask(szUrl, param, uuid, vmpCallback, mExistLogFileList, mExistPhotoFileList, mExistVideoFileList);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * One upload job: the token URL, the task parameters, the uuid, the callback and the file
     * lists. It also holds mutable result state (taskExecuteResult, taskExecuteTime, reportData)
     * that its methods write during run and that the two report methods read at the end.
     */
    private static class AsyncTask implements Runnable {
        /**
         * Resolved under the external files directory. The path does not include the uuid, so
         * every instance stages its zips in the same directory, while the zip names do include the
         * uuid.
         */
        private static final String TAPD_UPLOAD_DIR = "TGPA/ENQ/tapdUpload";
        private LocalTaskParam localParam;
        private String urlPath;
        private ArrayList<String> existLogFileList;
        private ArrayList<String> existPhotoFileList;
        private ArrayList<String> existVideoFileList;

        private String uuid;
        private VmpCallback customPipeCallback;

        /**
         * Stays 0 until the finally block in run measures the elapsed milliseconds.
         */
        private long taskExecuteTime = 0;
        /**
         * Written by run, and also, when something fails, by tryGetCosInfo and uploadFile2Cos. The
         * last value written before the finally block is the one reported.
         */
        private LocalTaskResult taskExecuteResult;
        /**
         * Pre-filled with empty strings, so the cloud report carries every list, name, size and
         * MD5 key even when a stage is skipped or fails early. The CosPath keys are not
         * pre-filled; they appear only after a token response has been parsed.
         */
        private HashMap<String, String> reportData = new HashMap<String, String>() {
            {
                put("exsitLogFiles", "");
                put("logZipName", "");
                put("logZipSize", "");
                put("logZipMD5", "");
                put("exsitPhotoFiles", "");
                put("photoZipName", "");
                put("photoZipSize", "");
                put("photoZipMD5", "");
                put("exsitVideoFiles", "");
                put("videoZipName", "");
                put("videoZipSize", "");
                put("videoZipMD5", "");
            }
        };

        /**
         * Stores the list references handed over by exceuteLocalTask; the lists are not copied
         * here.
         */
        public AsyncTask(String url, LocalTaskParam param, String task_uuid, VmpCallback callback,
                         ArrayList<String> fileList, ArrayList<String> photoFileList, ArrayList<String> videoFileList) {
            urlPath = url;
            localParam = param;
            uuid = task_uuid;
            customPipeCallback = callback;

            existLogFileList = fileList;
            existPhotoFileList = photoFileList;
            existVideoFileList = videoFileList;
        }

        /**
         * The staging directory must be ready first because every zip is written into it; if it is
         * not, nothing is uploaded and the result is ERROR_SYSTEM_NO_FILE. A failed log upload
         * returns at once with that result, so photos and videos are not attempted. After logs
         * succeed, photo and video outcomes are only logged. The finally block runs on every exit,
         * including the early returns, so the game and cloud reports go out with the elapsed time.
         */
        @Override
        public void run() {
            long current = System.currentTimeMillis();
            try {
                if (!prepareUploadDir()) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE, "create enq tapd dir failed");
                    return;
                }

                // checkParamPro already rejects an empty log list, so this branch is only reached
                // if the list handed over is empty.
                if (existLogFileList.size() <= 0) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE, "no log file is existed!");
                } else {
                    LocalTaskResult ret = uploadLog2Cos();
                    taskExecuteResult = ret;
                    if (ret.errorCode != ErrorCode.SUCCESS){
                        return;
                    }
                    LogUtil.d(ConfigConsts.LOG_TAG, "upload all log files to cos success!");
                    if (existPhotoFileList.size() <= 0) {
                        LogUtil.d(ConfigConsts.LOG_TAG, "no photo file is exist!");
                    }else{
                        if (uploadPhoto2Cos()){
                            LogUtil.d(ConfigConsts.LOG_TAG, "upload all photo files to cos success!");
                        } else {
                            LogUtil.d(ConfigConsts.LOG_TAG, "upload all photo files to cos failed!");
                        }
                    }
                    if (existVideoFileList.size() <= 0) {
                        LogUtil.d(ConfigConsts.LOG_TAG, "no video file is exist!");
                    }else{
                        if (uploadVideo2Cos()){
                            LogUtil.d(ConfigConsts.LOG_TAG, "upload all video files to cos success!");
                        } else {
                            LogUtil.d(ConfigConsts.LOG_TAG, "upload all video files to cos failed!");
                        }
                    }
                    // Replaces any failure code that tryGetCosInfo or uploadFile2Cos stored while
                    // photos or videos were processed, so the reported code reflects the log
                    // upload alone.
                    taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd task success!");
                }
            }catch (Exception e) {
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            }finally {
                // Catches Throwable so that a failure in timing, logging, the toast or either
                // report does not escape the pool thread.
                try {
                    taskExecuteTime = System.currentTimeMillis() - current;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                    reportTaskExecuteResult2Cloud();
                } catch (Throwable e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds <external files dir>/TGPA/ENQ/tapdUpload/<OutName>, for example ending in
         * uploadLogFile_<uuid>.zip, and compresses every listed file into that single archive.
         * Returns null when compression reports failure. Callers still check that the returned
         * path exists before they read its size and MD5.
         */
        private String prepareTestFiles2Zip(ArrayList<String> fileList, String OutName) {
            String zipFileName = String.format("%s/%s/%s",
                    FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                    TAPD_UPLOAD_DIR,
                    OutName);

            boolean ret = FileUtil.compressMultiFiles(fileList, zipFileName);
            if (!ret) {
                return null;
            }
            return zipFileName;
        }

        /**
         * An existing directory is cleared, and the method returns true whatever the clear does. A
         * missing directory is created, and the result of that creation decides the return value.
         * Zips left from an earlier run are removed here.
         */
        private boolean prepareUploadDir() {
            String uploadPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), TAPD_UPLOAD_DIR);
            if (FileUtil.checkDirExsits(uploadPath)) {
                FileUtil.clearFiles(uploadPath, 1);
            } else {
                return FileUtil.createDirs(uploadPath);
            }
            return true;
        }

        /**
         * Makes up to three token requests and retries only when tryGetCosInfo returns null, which
         * happens when there is no response or the payload could not be built. The first non-null
         * body is parsed and its result returned without further retries, so a reply with a
         * non-zero code ends the attempts with null. Example: null, null, then a body means three
         * requests and the third body is parsed.
         */
        private CosInfo prepareCosInfo(String outName, long fileSize, String fileMD5) {
            for (int i = 0; i < 3; i++) {
                String szResult = tryGetCosInfo(outName, fileSize,fileMD5);
                if (szResult != null) {
                    // the response carries the cos auth codes, so its body is not logged
                    LogUtil.i(ConfigConsts.LOG_TAG, "remote server response received");
                    return parseGetFileTokenResp(szResult);
                }
                LogUtil.d(ConfigConsts.LOG_TAG, "get tapd cos token response null! times:" + (i + 1));
            }
            LogUtil.e(ConfigConsts.LOG_TAG, "get tapd cos token failed!");
            return null;
        }

        /**
         * Copies the task parameters so that adding filename, filesize and md5 does not change
         * localParam.param, which is reported later. Each zip gets its own request carrying its
         * own size and MD5. If the payload cannot be built, ERROR_PARAM_REQ_INVALID is stored in
         * taskExecuteResult before null is returned.
         */
        private String tryGetCosInfo(String outName, long fileSize, String fileMD5) {
            HashMap<String, String> param = new HashMap<>(localParam.param);
            param.put("filename", outName);
            param.put("filesize",  String.valueOf(fileSize));
            param.put("md5", fileMD5);

            CustomPipeReq req = new CustomPipeReq(param);
            String szRequestPayload = req.generatePostParam();
            if (szRequestPayload == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", szRequestPayload));

            HttpUtil httpUtil = new HttpUtil();
            // Connect timeout 1 s and read timeout 3 s per attempt, so three attempts take a
            // bounded time.
            httpUtil.setmConnectTimeout(1000);
            httpUtil.setmReadTimeout(3000);
            return httpUtil.post(urlPath, szRequestPayload);
        }

        /**
         * url holds the response's cosHost value, which uploadFile2Cos uses directly as the PUT
         * target. accessCode holds the authCodes value passed along with that PUT.
         */
        private static class CosInfo {
            public String url;
            public String accessCode;

            public CosInfo(String urls, String acc) {
                url = urls;
                accessCode = acc;
            }
        }

        /**
         * Expects a body shaped like {code, errmsg, data:{authCodes, cosHost}}. Returns null when
         * TaskConfig cannot parse it, when code is not 0, or when either field is missing or
         * shorter than two characters. A malformed body throws JSONException, which is caught here
         * and also yields null.
         */
        private CosInfo parseGetFileTokenResp(String payload) {
            if (payload == null) {
                return null;
            }
            try {
                TaskConfig config = new TaskConfig();
                JSONObject jsonObject = new JSONObject(payload);
                if (!config.parseJson(jsonObject)) {
                    return null;
                }
                if (config.code != 0) {
                    return null;
                }
                String authCodes = config.data.get("authCodes");
                String cosHost = config.data.get("cosHost");

                if (authCodes == null || authCodes.length() < 2 || cosHost == null || cosHost.length() < 2) {
                    return null;
                }

                return new CosInfo(cosHost, authCodes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Order matters: the zip's size and MD5 are computed before the token request because that
         * request carries them, and they are recorded in reportData whatever happens next. Each
         * failure stage has its own code: ERROR_SYSTEM_COMPRESS, ERROR_HTTP_RESP_NULL or
         * ERROR_HTTP_UPLOAD_TIMEOUT. The zip is deleted only after a successful upload; otherwise
         * it stays in the staging directory until the next run clears it.
         */
        private LocalTaskResult uploadLog2Cos() {
            reportData.put("exsitLogFiles", existLogFileList.toString());

            String outName = String.format("uploadLogFile_%s.zip", uuid);
            String realFileName = prepareTestFiles2Zip(existLogFileList, outName);
            if (!FileUtil.checkFileExsits(realFileName)) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress log files to zip error! filename: " + outName);
                return new LocalTaskResult(ErrorCode.ERROR_SYSTEM_COMPRESS, "zip files error! filename: " + outName);
            }
            long fileSize = FileUtil.getFileSize(realFileName);
            String fileMD5 = CosSigUtil.getFileMD5(realFileName);
            reportData.put("logZipName", outName);
            reportData.put("logZipSize", String.valueOf(fileSize));
            reportData.put("logZipMD5",  fileMD5);

            // 更新当前网络状态
            TransceiverManager.getInstance().refreshNetworkInfo();

            CosInfo cosInfo = prepareCosInfo(outName, fileSize, fileMD5);
            if (cosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get log cosinfo from server failed!");
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "get log cosinfo from server failed!");
            }
            reportData.put("logZipCosPath",  cosInfo.url);
            boolean ret = tryUploadFiles2Cos(realFileName, cosInfo);
            if (!ret) {
                LogUtil.e(ConfigConsts.LOG_TAG, "upload log zip file to cos try 3 times failed! ple manual upload it, path: "
                        + realFileName);
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_UPLOAD_TIMEOUT, "upload log zip file to cos try 3 times failed!");
            }

            FileUtil.deleteFile(realFileName);
            return new LocalTaskResult(ErrorCode.SUCCESS, "upload log zip file to cos success!");
        }

        /**
         * Follows the same zip, token and upload steps as the log upload but returns only a
         * boolean. A false result is logged by run and does not change the task's final code. The
         * zip is kept when the upload fails.
         */
        private boolean uploadPhoto2Cos() {
            reportData.put("exsitPhotoFiles", existPhotoFileList.toString());

            String PhotooutName = String.format("uploadPhotoFile_%s.zip", uuid);
            String PhotorealFileName = prepareTestFiles2Zip(existPhotoFileList, PhotooutName);

            if (!FileUtil.checkFileExsits(PhotorealFileName)) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress photo files to zip error!");
                return false;
            }
            long PhotofileSize = FileUtil.getFileSize(PhotorealFileName);
            String PhotofileMD5 = CosSigUtil.getFileMD5(PhotorealFileName);
            reportData.put("photoZipName", PhotooutName);
            reportData.put("photoZipSize", String.valueOf(PhotofileSize));
            reportData.put("photoZipMD5", PhotofileMD5);

            CosInfo PhotocosInfo = prepareCosInfo(PhotooutName, PhotofileSize, PhotofileMD5);
            if (PhotocosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get photo cosinfo from server failed!");
                return false;
            }
            reportData.put("photoZipCosPath", PhotocosInfo.url);
            boolean Photoret = tryUploadFiles2Cos(PhotorealFileName, PhotocosInfo);
            if (!Photoret) {
                Log.e(ConfigConsts.LOG_TAG, "upload photo zip file to cos try 3 times failed! ple manual upload it, path: " + PhotorealFileName);
                return false;
            }
            FileUtil.deleteFile(PhotorealFileName);
            return true;
        }

        /**
         * Same steps as the photo upload, applied to the video list and the videoZip keys of
         * reportData.
         */
        private boolean uploadVideo2Cos(){
            reportData.put("exsitVideoFiles", existVideoFileList.toString());

            String VideooutName = String.format("uploadVideoFile_%s.zip", uuid);
            String VideorealFileName = prepareTestFiles2Zip(existVideoFileList, VideooutName);
            if (!FileUtil.checkFileExsits(VideorealFileName)) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress video files to zip error!");
                return false;
            }
            long VideofileSize = FileUtil.getFileSize(VideorealFileName);
            String VideofileMD5 = CosSigUtil.getFileMD5(VideorealFileName);
            reportData.put("videoZipName", VideooutName);
            reportData.put("videoZipSize", String.valueOf(VideofileSize));
            reportData.put("videoZipMD5", VideofileMD5);

            CosInfo VideocosInfo = prepareCosInfo(VideooutName, VideofileSize, VideofileMD5);
            if (VideocosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get video cos info from server failed!");
                return false;
            }
            reportData.put("videoZipCosPath", VideocosInfo.url);
            boolean Videoret = tryUploadFiles2Cos(VideorealFileName, VideocosInfo);
            if (!Videoret) {
                Log.e(ConfigConsts.LOG_TAG, "upload video zip file to cos try 3 times failed! ple manual upload it, path: " + VideorealFileName);
                return false;
            }
            FileUtil.deleteFile(VideorealFileName);
            return true;
        }

        /**
         * Up to three PUTs that reuse the same CosInfo, with no delay between them and no new
         * token requested in between.
         */
        private boolean tryUploadFiles2Cos(String uploadFileName, CosInfo cosInfo) {
            for (int i = 0; i < 3; i++) {
                if (uploadFile2Cos(uploadFileName, cosInfo)) {
                    return true;
                }
                LogUtil.e(ConfigConsts.LOG_TAG, "upload files to cos failed! times: " + (i + 1));
            }
            return false;
        }

        /**
         * Both timeouts are 3 s. putFile's return value is read as a status: 0 means no response,
         * 200 means success, and any other value, for example 403 or 500, is recorded as
         * ERROR_AUTH_COS. Each failed attempt overwrites taskExecuteResult.
         */
        private boolean uploadFile2Cos(String uploadFileName, CosInfo cosInfo) {
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setmReadTimeout(1000 * 3);
            httpUtil.setmConnectTimeout(1000 * 3);
            int ret = httpUtil.putFile(cosInfo.url, cosInfo.accessCode, uploadFileName);
            if (ret == 0) {
                LogUtil.d(ConfigConsts.LOG_TAG, "cosServer resp is null");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "cosServer resp is null");
                return false;
            }
            if (ret == 200) {
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file to cos ok");
                return true;
            }else{
                LogUtil.e(ConfigConsts.LOG_TAG, "cosServer response: auth fail");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_AUTH_COS, "cosServer response: auth fail");
            }
            return false;
        }

        /**
         * Copies reportData and adds the task's identity, its JSON parameters, the uuid, the final
         * code and the elapsed time. executeResult is a small JSON string holding only the result
         * code. The same map is sent twice under localTaskApiTapd, through ReportBase.report and
         * report2SelfServer. Any Throwable is only logged.
         */
        public void reportTaskExecuteResult2Cloud() {
            try {
                HashMap<String, String> dbMap = new HashMap<>(reportData);
                dbMap.put("type", localParam.type);
                dbMap.put("cmd", localParam.cmd);
                dbMap.put("name", localParam.name);
                dbMap.put("param", LocalTaskParam.generateJsonStr(localParam));
                dbMap.put("taskUuid", uuid);
                dbMap.put("invokeCode", "");
                dbMap.put("executeCode", taskExecuteResult.errorCode.getKeyStr());
                dbMap.put("executeTime", String.valueOf(taskExecuteTime));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", taskExecuteResult.errorCode.getKeyStr());
                dbMap.put("executeResult", jsonObject.toString());

                ReportBase.report("localTaskApiTapd", dbMap);
                ReportBase.getInstance().report2SelfServer("localTaskApiTapd", dbMap);
            } catch (Throwable e) {
                LogUtil.d(ConfigConsts.LOG_TAG, "report task execute result exception!");
            }
        }

        /**
         * Runs before the cloud report. When the control config allows it, shows a toast, then
         * sends
         * {"localTaskApi":{"data":{"result":code},"code":code,"msg":desc,"param":...,"cmd":...}}
         * as a string to notifySystemInfo. A null callback is only logged, and exceptions are
         * swallowed after a log line.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                boolean showToast = TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable();
                if (showToast) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject responseDataJson = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                JSONObject localJson = new JSONObject();
                dataJsonObject.put("result", taskExecuteResult.errorCode.getKeyStr());
                localJson.put("data", dataJsonObject);
                localJson.put("code", taskExecuteResult.errorCode.getKeyStr());
                localJson.put("msg", taskExecuteResult.errorDesc);

                localJson.put("param", LocalTaskParam.generateJsonStr(localParam));
                localJson.put("cmd", localParam.cmd);
                responseDataJson.put("localTaskApi", localJson);

                if (customPipeCallback != null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "callback data for game data: " + responseDataJson.toString());
                    customPipeCallback.notifySystemInfo(responseDataJson.toString());
                }else{
                    LogUtil.e(ConfigConsts.LOG_TAG, "callback data for game failed, callback is null!");
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            }
        }

        /**
         * Posted to the main looper because run executes on a pool thread and a Toast must be
         * shown from the UI thread. The message uses the numeric key, for example "tapd result:
         * <key>, desc: <desc>". Locale.ENGLISH fixes how the %d number is formatted.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String szShowMsg = String.format(Locale.ENGLISH,
                            "tapd result: %d, desc: %s",
                            taskResult.errorCode.getKey(),
                            taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), szShowMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Holds the parsed token response. code starts at -1 and is overwritten only when parsing
     * reaches it, and data collects the string form of every non-null entry of the response's data
     * object.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";

        HashMap<String, String> data = new HashMap<>();

        /**
         * code, errmsg and data must all be present, because getInt, getString and getJSONObject
         * throw when a key is absent; parsing then returns false and may leave fields partly
         * filled. Null-valued entries in data are skipped, and other values are stored as strings,
         * so a numeric entry such as 5 becomes "5".
         */
        boolean parseJson(JSONObject object) {
            try {
                code = object.getInt("code");
                message = object.getString("errmsg");
                JSONObject jsonObject = object.getJSONObject("data");
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!jsonObject.isNull(key)) {
                        data.put(key, jsonObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
            return true;
        }
    }
}
