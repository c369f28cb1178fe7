/*
 * Copies game data files that were placed in the public Download folder into app-specific
 * directories. It handles two sets of files: the OBB file goes to the app's OBB directory, and the
 * pak files are found through version_mapping in a PufferFileList.json.png manifest. Both handlers
 * first read a persisted flag from TransmissionData and skip the work if it is set. Otherwise they
 * pass a path list to processTransmissionFile, which copies on a background thread and strips the
 * .png or .gsst suffix from each name. The handlers' wrapper callbacks set the flag only when
 * every listed file was copied, then forward the counts to the caller's callback.
 */
package com.bradetro.studio.transmission;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransmissionReceiver {

    private static final String TAG = "TransReceiver";

    /**
     * 拷贝单个文件
     */
    private static boolean copyFile(File source, File target) {
        // Copies in 1 KB chunks and overwrites any existing target. Any exception is logged and
        // turned into false, and a target file that was already opened stays behind with whatever
        // was written to it.
        try {
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error copying file", e);
            return false;
        }
    }

    /**
     * 从/storage/emulated/0/Download/main.xxx.obb.gsst 拷贝到应用的obb目录
     */
    public static void handleReceivedObbFile(Context context, FileProcessingCallback callback) {
        // 首先检查 obb_file_copied 状态, 根据这个值判断obb文件是否已经拷贝过
        boolean copied = TransmissionData.getObbFileCopied(context);

        // 如果未拷贝, 全部拷贝成功后更新为true
        // 如果拷贝了, 直接返回不再拷贝
        if (!copied) {
            // The flag is only set in the completion callback below, so until one full copy
            // succeeds, every call tries again.
            Log.d(TAG, "OBB file copied status is false, preparing to mark as true");
        } else {
            // 文件已经拷贝过, 跳过拷贝
            callback.onSuccess(0, 0);
            Log.d(TAG, "File already copied (obb_file_copied is true), skipping");
            // In the skip path, onSuccess(0, 0) runs synchronously on the caller's thread, not on
            // the main looper.
            return;
        }

        // 获取版本号
        int versionCode = TransmissionData.getAppVersionCode(context);

        // 指定要处理的文件 - main.versionCode.packageName.obb
        String fileName = "main." + versionCode + "." + context.getPackageName()+".obb";
        // With version code 7 the target name is main.7.<package>.obb and the source is
        // main.7.<package>.obb.gsst. processTransmissionFile strips the .gsst suffix again when
        // naming the copy.
        String uriName = fileName + ".gsst";
        String obbPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + uriName;
        String targetDir = context.getObbDir().getAbsolutePath();

        // 创建文件列表
        List<String> fileUris = new ArrayList<>();
        // There is always exactly one entry, so the flag can only be set on a 1/1 result.
        fileUris.add(obbPath);

        Log.d(TAG, "OBB file path: " + obbPath);
        Log.d(TAG, "Target obb directory: " + targetDir);

        // 处理文件
        processTransmissionFile(context, fileUris, targetDir,
                new FileProcessingCallback() {
                    @Override
                    public void onSuccess(int successCount, int totalCount) {
                        // 全部拷贝成功后，标记obb_file_copied为true
                        if (totalCount > 0 && successCount == totalCount) {
                            // The flag is set only when there was at least one file and none
                            // failed. A missing source or a failed copy leaves it false.
                            boolean marked = TransmissionData.setObbFileCopied(context, true);
                            if (marked) {
                                Log.d(TAG, "Successfully marked obb_file_copied as true");
                            } else {
                                Log.e(TAG, "Failed to mark obb_file_copied as true");
                            }
                        }
                        // This is forwarded whether or not marking worked. It runs on the main
                        // thread because processTransmissionFile posts its result there.
                        callback.onSuccess(successCount, totalCount);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // An error never sets the flag, so the next call retries.
                        callback.onError(errorMessage);
                    }
                });
    }

    /**
     * 将Download文件夹中的PufferFileList.json.png及其version_mapping中列出的*.pak.png文件拷贝到目标目录
     * 如果传入的文件列表不为空，则直接拷贝列表中的文件
     */
    public static void handleReceivedPakFiles(Context context, List<String> fileUris, String targetDir,
                                              FileProcessingCallback callback) {
        // 首先检查 pak_file_copies 状态, 根据这个值判断pak文件是否已经拷贝过
        boolean copies = TransmissionData.getPakFileCopies(context);

        if (!copies) {
            Log.d(TAG, "Pak file copied status is false, preparing to mark as true");
        } else {
            // pak文件已经拷贝过，跳过拷贝
            callback.onSuccess(0, 0);
            Log.d(TAG, "File already copied (pak_file_copies is true), skipping");
            return;
        }

        // A null list is replaced. An empty list from the caller is filled in place, so the
        // caller's list object ends up holding the found paths.
        if (fileUris == null) {
            fileUris = new ArrayList<>();
        }

        // 如果列表为空，则读取PufferFileList.json.png从Download文件夹
        if (fileUris.isEmpty()) {
            // With no explicit list, the file set is discovered from the manifest in the public
            // Download folder.
            String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File pufferFileList = new File(downloadPath, "PufferFileList.json.png");

            Log.d(TAG, "Reading PufferFileList.json.png from: " + pufferFileList.getAbsolutePath());

            // The manifest itself goes first in the list and is copied as PufferFileList.json,
            // because the .png suffix is removed.
            if (pufferFileList.exists()) {
                // 添加PufferFileList.json.png到文件列表
                fileUris.add(pufferFileList.getAbsolutePath());

                try {
                    // 读取文件内容
                    BufferedReader reader = new BufferedReader(new FileReader(pufferFileList));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which still leaves valid JSON for
                        // the parser.
                        content.append(line);
                    }
                    reader.close();

                    // 解析JSON
                    com.google.gson.JsonObject jsonObject = gson.fromJson(content.toString(), com.google.gson.JsonObject.class);

                    // 检查是否有version_mapping字段
                    if (jsonObject != null && jsonObject.has("version_mapping")) {
                        // getAsJsonObject throws if version_mapping is not a JSON object. The
                        // catch below then logs it, and only the manifest stays in the list.
                        com.google.gson.JsonObject versionMapping = jsonObject.getAsJsonObject("version_mapping");

                        // 遍历version_mapping中的每个键值对
                        Set<Map.Entry<String, com.google.gson.JsonElement>> entries = versionMapping.entrySet();
                        Log.d(TAG, "Found " + entries.size() + " entries in version_mapping");
                        for (Map.Entry<String, com.google.gson.JsonElement> entry : entries) {
                            // Keys are ignored and only the values name files. A value that is not
                            // a string throws and ends the loop, and paths already added are kept.
                            String value = entry.getValue().getAsString();

                            // 拼接文件路径：/storage/emulated/0/Download/value.pak.png
                            String pakFilePath = downloadPath + "/" + value + ".pak.png";
                            // A value of abc gives Download/abc.pak.png, which is later copied as
                            // abc.pak.
                            File pakFile = new File(pakFilePath);

                            // 文件必须位于Download目录内
                            if (!isInsideDirectory(new File(downloadPath), pakFile)) {
                                // A value such as ../x resolves to Download's parent folder and is
                                // skipped here.
                                Log.w(TAG, "File outside Download directory ignored: " + pakFilePath);
                                continue;
                            }

                            // 检查文件是否存在
                            if (pakFile.exists()) {
                                // Only existing files enter the list. A listed pak that is missing
                                // does not count toward totalCount, so it cannot stop the flag
                                // from being set.
                                fileUris.add(pakFilePath);
                                Log.d(TAG, "Added file to list: " + pakFilePath);
                            } else {
                                Log.w(TAG, "File not found: " + pakFilePath);
                            }
                        }

                        Log.d(TAG, "Total files added to list: " + fileUris.size());
                    } else {
                        Log.w(TAG, "PufferFileList.json.png does not contain version_mapping");
                    }
                } catch (Exception e) {
                    // After a parse failure the list still holds the manifest. If that single copy
                    // succeeds (1/1), the pak flag gets set.
                    Log.e(TAG, "Error reading PufferFileList.json.png", e);
                }
            } else {
                // With no manifest the list stays empty, so the result is (0, 0) and the flag
                // remains false.
                Log.w(TAG, "PufferFileList.json.png not found in Download directory");
            }
        }

        // 处理文件
        processTransmissionFile(context, fileUris, targetDir,
                new FileProcessingCallback() {
                    @Override
                    public void onSuccess(int successCount, int totalCount) {
                        // 全部拷贝成功后，标记pak_file_copies为true
                        if (totalCount > 0 && successCount == totalCount) {
                            // The all-or-nothing rule is the same as for the OBB flag.
                            boolean marked = TransmissionData.setPakFileCopies(context, true);
                            if (marked) {
                                Log.d(TAG, "Successfully marked pak_file_copies as true");
                            } else {
                                Log.e(TAG, "Failed to mark pak_file_copies as true");
                            }
                        }
                        callback.onSuccess(successCount, totalCount);
                        Log.d(TAG, "File processing completed: " + successCount + "/" + totalCount + " files copied");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The message may be null when the underlying exception had none.
                        callback.onError(errorMessage);
                        Log.e(TAG, "File processing error: " + errorMessage);
                    }
                });
    }

    /**
     * 回调接口用于文件处理结果
     */
    public interface FileProcessingCallback {
        /**
         * successCount counts files actually copied. totalCount is the size of the list passed in,
         * including sources that did not exist.
         */
        void onSuccess(int successCount, int totalCount);

        void onError(String errorMessage);
    }

    /**
     * 在后台线程中将列表中的文件拷贝到目标目录
     */
    public static void processTransmissionFile(Context context, List<String> fileUris, String targetDir,
                                               FileProcessingCallback callback) {
        // Each call starts a new thread and returns at once. Results arrive later through the
        // callback.
        new Thread(() -> {
            try {
                // 对文件uri进行处理
                int totalFiles = fileUris.size();

                // The empty-list result is delivered directly on this worker thread, unlike the
                // posted results below.
                if (totalFiles == 0) {
                    // 没有文件需要处理
                    if (callback != null) {
                        callback.onSuccess(0, 0);
                    }
                    return;
                }

                // 创建目标目录
                File targetDirFile = new File(targetDir);
                if (!targetDirFile.exists()) {
                    // The result of mkdirs is not checked. If the directory cannot be created,
                    // this shows up as failed copies.
                    targetDirFile.mkdirs();
                }

                // 拷贝文件
                int successCount = 0;

                // 处理本地文件 到指定拷贝目录
                for (String fileUri : fileUris) {
                    Log.d(TAG, "Processing file: " + fileUri);
                    File sourceFile = new File(fileUri);
                    // 去掉文件名的.png后缀
                    String fileName = sourceFile.getName();
                    // PufferFileList.json.png (23 characters) loses its last 4 characters and
                    // becomes PufferFileList.json. Only one suffix is removed, and .png is tested
                    // before .gsst.
                    if (fileName.endsWith(".png")) {
                        String newFileName = fileName.substring(0, fileName.length() - 4);
                        Log.d(TAG, "Removed .png suffix: " + fileName + " -> " + newFileName);
                        fileName = newFileName;
                    } else if (fileName.endsWith(".gsst")) {
                        String newFileName = fileName.substring(0, fileName.length() - 5);
                        Log.d(TAG, "Removed .gsst suffix: " + fileName + " -> " + newFileName);
                        fileName = newFileName;
                    }
                    // Two sources that end up with the same name write to the same target, and the
                    // later copy overwrites the earlier one.
                    File targetFile = new File(targetDir, fileName);

                    // A missing source counts in totalFiles but not in successCount, so the result
                    // is partial.
                    if (sourceFile.exists()) {
                        if (copyFile(sourceFile, targetFile)) {
                            successCount++;
                            Log.d(TAG, "Successfully copied: " + sourceFile.getName() + " to " + targetDir + " as " + fileName);
                        } else {
                            Log.e(TAG, "Failed to copy: " + sourceFile.getName());
                        }
                    } else {
                        Log.w(TAG, "Source file not found: " + fileUri);
                    }
                }

                // 在主线程回调操作结果
                if (callback != null) {
                    // The lambda needs an effectively final copy of the counter.
                    int finalSuccessCount = successCount;
                    // The result is posted to the main looper, so caller callbacks and flag
                    // updates run on the main thread.
                    new Handler(context.getMainLooper()).post(() -> {
                        callback.onSuccess(finalSuccessCount, totalFiles);
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Error processing transmission file", e);
                if (callback != null) {
                    // The message is read before posting, and it can be null.
                    String message = e.getMessage();
                    new Handler(context.getMainLooper()).post(() -> {
                        callback.onError(message);
                    });
                }
            }
        }).start();
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the prefix test.
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling such as Download2/x is not treated as
            // inside Download. The base directory itself also fails this test.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * 读取文件内容为字符串
     */
    private static String readFileContent(File file) throws IOException {
        // Lines are joined without newlines, the same way as in the manifest reader above.
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        return content.toString();
    }

    // 传输数据实体类
    private static class TransmissionJson {
        private List<FileInfo> files;

        public List<FileInfo> getFiles() {
            return files;
        }

        public void setFiles(List<FileInfo> files) {
            this.files = files;
        }
    }

    // 传输文件实体类
    private static class FileInfo {
        private String fileUri;

        public String getFileUri() {
            return fileUri;
        }

        public void setFileUri(String fileUri) {
            this.fileUri = fileUri;
        }

        private String size;

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }
    }

    /**
     * One shared Gson instance parses the manifest as an untyped JsonObject.
     */
    private static final Gson gson = new Gson();


    private static final String TRANSMISSION_JSON = "transmission.json";
}
