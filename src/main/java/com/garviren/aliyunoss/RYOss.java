/*
 * Bridges JavaScript calls from a Weex page to the Aliyun OSS Android SDK, covering upload,
 * download, metadata lookup, listing and deletion of objects. init must run first: it builds the
 * shared client and records docPath, the local base folder used for resumable-upload records and
 * as the root for downloaded files. Each other method checks its required keys, starts one
 * asynchronous SDK request and stores the request's handle in task, so cancelRequest can stop the
 * latest one. Progress goes to JavaScript through invokeAndKeepAlive, and the final reply is
 * either status true or a code/msg pair. The private js* helpers turn SDK result objects into
 * JSON.
 */
package com.garviren.aliyunoss;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Weex module exposing Aliyun OSS object operations.
 */
public class RYOss extends WXModule    {

    /**
     * Set only by init, and only when both stsServer and endPoint are given; every other JS method
     * calls it, so init has to have run with those keys first.
     */
    private OSS client;
    /**
     * Size limit in megabytes that decides between a single put and a resumable upload. The
     * default 10 gives 10 * 1024 * 1024 = 10,485,760 bytes. A maxSize passed to uploadObject is
     * stored here and also applies to later uploads that omit it.
     */
    private long maxSize = 10;
    /**
     * Local base directory set by init. Resumable-upload records go under its cacheDir subfolder,
     * and downloads are written beneath it using the caller's relative path.
     */
    private String docPath;
    /**
     * Handle of the most recently started request. Every operation overwrites it, so cancelRequest
     * can reach only the last request started.
     */
    private OSSAsyncTask task;
    /**
     * Creates the OSS client from stsServer and endPoint; docPath is required.
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject params, final JSCallback callback) {
        // If either key is missing, init does nothing and never invokes the callback.
        if (params.containsKey("stsServer") && params.containsKey("endPoint")){
            String stsServer = params.getString("stsServer");
            String endPoint = params.getString("endPoint");
            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(stsServer);

            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
            conf.setSocketTimeout(15 * 1000); // socket超时，15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
            // The client is built from the context, endPoint, credential provider and the settings above.
            client = new OSSClient(mWXSDKInstance.getContext(), endPoint, credentialProvider, conf);
            //docPath为分片上传所需要的本地路径。
            if (params.containsKey("docPath")){
                // Kept as given. Other paths are built by appending "/" and a name, so a trailing
                // separator here only yields a doubled slash.
                docPath = params.getString("docPath");
                //创建文件夹
                File folder = new File(docPath);
                // mkdirs also creates missing parents, and its boolean result is not checked.
                if(!folder.exists()){
                    folder.mkdirs();
                }
            } else {
                // This error reply is the only time init invokes the callback; a successful init
                // sends nothing back. The client built above stays in place even when this error
                // is reported.
                JSONObject json = new JSONObject();
                json.put("code", 911);
                json.put("msg", "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
                callback.invoke(json);
            }
        }
    }
    /**
     * Uploads the local file at path to bucket/key, and returns without any reply if any of the
     * three keys is missing. Files up to maxSize MB go through one put request unless isMultiple
     * is set; all others go through a resumable upload. Both routes send repeated progress events
     * and then one final reply.
     */
    @JSMethod(uiThread = false)
    public void uploadObject(JSONObject params, final JSCallback callback) {
        if(params.containsKey("bucket") && params.containsKey("key") && params.containsKey("path")){
            // 初始化参数
            String bucket = params.getString("bucket");
            final String key = params.getString("key");
            String path = params.getString("path");
            // getBooleanValue reads an absent key as false, so omitting isMultiple allows the
            // single-put route.
            boolean isMultiple = params.getBooleanValue("isMultiple");
            if (params.containsKey("maxSize")) {
                maxSize = params.getLongValue("maxSize");
            }
            File file = new File(path);
            // With maxSize 10, a 5 MB file without isMultiple takes the put branch, while a 12 MB
            // file, or any file with isMultiple true, goes resumable. A path that does not exist
            // has File.length 0, so it also takes the put branch.
            if (file.length() <= maxSize * 1024 * 1024 && ! isMultiple) {
                PutObjectRequest put = new PutObjectRequest(bucket, key, path);

                // 创建上传请求，上传文件到指定的存储空间（bucketName）并将其命名为key。
                // 可以设置上传进度回调。
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        JSONObject obj = new JSONObject();
                        // Upload progress events carry exactly this eventType string, and
                        // JavaScript listeners must compare against it as written. Download
                        // progress uses a different string.
                        obj.put("eventType", "onProgresss");
                        obj.put("key", key);
                        obj.put("currentSize", currentSize);
                        obj.put("totalSize", totalSize);
                        // invokeAndKeepAlive leaves the Weex callback usable, so later progress
                        // events and the final invoke still reach JavaScript. A plain invoke would
                        // end the callback after one message.
                        callback.invokeAndKeepAlive(obj);
                    }
                });
                task = client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", true);
                        obj.put("key", key);
                        callback.invoke(obj);

                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        JSONObject obj = new JSONObject();
                        // code holds the service error code, or null when only a client-side error
                        // (for example a network failure) occurred. msg comes from the service
                        // exception when there is one, otherwise from the client exception.
                        obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                        obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                        callback.invoke(obj);
                    }
                });
            } else {
                //创建分片上传的断点记录文件路径。
                String recordDirectory = docPath + "/cacheDir";
                //创建文件夹
                File folder = new File(recordDirectory);
                // If docPath was never set, string concatenation gives the relative folder
                // "null/cacheDir".
                if(!folder.exists()){
                    folder.mkdirs();
                }
                // 分片上传
                ResumableUploadRequest request = new ResumableUploadRequest(bucket,
                        key,
                        path,
                        recordDirectory
                );
                // The part size is handed to the SDK as a long byte count; without it the SDK's
                // own default part size applies.
                if (params.containsKey("partSize")) {
                    request.setPartSize(params.getLongValue("partSize"));
                }
                request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    @Override
                    public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                        JSONObject obj = new JSONObject();
                        obj.put("eventType", "onProgresss");
                        obj.put("key", key);
                        obj.put("currentSize", currentSize);
                        obj.put("totalSize", totalSize);
                        callback.invokeAndKeepAlive(obj);
                    }
                });
                // The resumable request writes its progress record into recordDirectory, so a
                // later upload of the same file and key can resume from that record.
                task =  client.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", true);
                        obj.put("key", key);
                        callback.invoke(obj);
                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        JSONObject obj = new JSONObject();
                        obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                        obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                        callback.invoke(obj);
                    }
                });
            }

        }
    }

    /**
     * Cancels the request whose handle is in task, then clears task so a repeated call does
     * nothing. No reply is sent through this method's callback.
     */
    @JSMethod(uiThread = false)
    public void cancelRequest(JSONObject params, final JSCallback callback) {
        if (task != null) {
            task.cancel();
            task = null;
        }

    }

    /**
     * Fetches only the object's metadata, without its body. On success the metadata is returned
     * under result.metaData, built by jsHeadObjectResult.
     */
    @JSMethod(uiThread = false)
    public void headObject(JSONObject params, final JSCallback callback) {
        if (params.containsKey("bucket") && params.containsKey("key")){
            String bucket = params.getString("bucket");
            final String key = params.getString("key");
            // 创建HeadObjectRequest对象。
            HeadObjectRequest head = new HeadObjectRequest(bucket, key);
            task =  client.asyncHeadObject(head, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
                @Override
                public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                    JSONObject metaData = jsHeadObjectResult(result);
                    JSONObject obj = new JSONObject();
                    obj.put("status", true);
                    obj.put("key", key);
                    obj.put("result", metaData);
                    callback.invoke(obj);
                }

                @Override
                public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    JSONObject obj = new JSONObject();
                    obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                    obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                    callback.invoke(obj);
                }
            });

        }
    }

    /**
     * Downloads bucket/key into docPath/path, where path is relative to docPath. Before any
     * request is made, a path that would resolve outside docPath is refused with code 911.
     */
    @JSMethod(uiThread = false)
    public void downloadObject(JSONObject params, final JSCallback callback) {
        if(params.containsKey("bucket") && params.containsKey("key") && params.containsKey("path")){
            String bucket = params.getString("bucket");
            final String key = params.getString("key");
            final String path = params.getString("path");
            // For example, "img/a.jpg" passes this check, while "../a.jpg" resolves above docPath
            // after canonicalisation and is refused.
            if (!isInsideDocPath(new File(docPath + "/" + path))) {
                JSONObject json = new JSONObject();
                json.put("code", 911);
                json.put("msg", "path必须位于docPath目录内");
                callback.invoke(json);
                return;
            }
            GetObjectRequest get = new GetObjectRequest(bucket, key);
            // 设置下载进度回调。

            get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
                @Override
                public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                    JSONObject obj = new JSONObject();
                    // Download progress uses "onProgress", which is not the same string as the
                    // upload events.
                    obj.put("eventType", "onProgress");
                    obj.put("key", key);
                    obj.put("currentSize", currentSize);
                    obj.put("totalSize", totalSize);
                    callback.invokeAndKeepAlive(obj);
                }
            });
            task = client.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // The response's content length decides how many bytes the loop below must
                    // read.
                    long length = result.getContentLength();
                    // The object is written to the file as it is read, through one small buffer,
                    // so its size is bound by neither memory nor an int.
                    byte[] buffer = new byte[8192];
                    // A long counter, so objects larger than Integer.MAX_VALUE bytes can still be
                    // counted.
                    long readCount = 0;
                        //文件写入目录
                        String filePath = docPath+"/"+path;
                        // This is the same docPath + "/" + path that isInsideDocPath accepted
                        // before the request started.
                        File outFile = new File(filePath);
                        //判断父目录是否存在
                        File newFolder = outFile.getParentFile();
                        // Creating the parent folders lets nested targets such as "a/b/c.jpg" be
                        // written on the first download.
                        if(!newFolder.exists()){
                            newFolder.mkdirs();
                        }
                        // try-with-resources closes both streams, whether the copy succeeds or
                        // fails, before any reply is sent.
                        try (InputStream content = result.getObjectContent();
                             FileOutputStream outStream = new FileOutputStream(filePath)) {
                            // A single read may return fewer bytes than asked for, so reads repeat
                            // until length bytes are counted; an early end of stream is a failure.
                            while(readCount < length){
                                // At most the remaining bytes are asked for, so no more than
                                // length bytes are written.
                                int read = content.read(buffer, 0, (int) Math.min(buffer.length, length - readCount));
                                if (read == -1) {
                                    throw new EOFException("下载内容不完整");
                                }
                                // For a length of 20,000, the reads ask for 8192, 8192 and then
                                // 3616 bytes. After the third write readCount equals length and
                                // the loop ends.
                                outStream.write(buffer, 0, read);
                                readCount += read;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed read or write is reported instead of success.
                            JSONObject obj = new JSONObject();
                            // This failure reply carries only msg, with no code key, unlike the
                            // SDK failure replies.
                            obj.put("msg", e.getLocalizedMessage());
                            callback.invoke(obj);
                            // Returning here prevents the success reply below from also being
                            // sent.
                            return;
                        }
                    // The reply gives the file relative to the "_doc" alias that init's message
                    // ties docPath to. For example, path "img/a.jpg" is reported as
                    // "_doc/img/a.jpg".
                    String localPath = "_doc/" + path;
                    JSONObject obj = new JSONObject();
                    obj.put("status", true);
                    obj.put("key", key);
                    obj.put("path", localPath);
                    callback.invoke(obj);
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    JSONObject obj = new JSONObject();
                    obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                    obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                    callback.invoke(obj);
                }
            });

        }
    }

    /**
     * Lists objects in a bucket, and returns without any reply when bucket is missing. Each
     * optional filter is set on the request only when its key is present, so the SDK's defaults
     * apply otherwise.
     */
    @JSMethod(uiThread = false)
    public void listObject(JSONObject params, final JSCallback callback) {
        if (! params.containsKey("bucket")) {
            return;
        }
        String bucket = params.getString("bucket");
        // 创建ListObjectsRequest对象。
        ListObjectsRequest listObjects = new ListObjectsRequest(bucket);
        // 设置列举条件。
        if (params.containsKey("prefix")) {
            listObjects.setPrefix(params.getString("prefix"));
        }
        if (params.containsKey("delimiter")) {
            listObjects.setDelimiter(params.getString("delimiter"));
        }
        if (params.containsKey("marker")) {
            listObjects.setMarker(params.getString("marker"));
        }
        if (params.containsKey("maxKeys")) {
            // getIntValue reads the value as an int before it is applied as the page size.
            listObjects.setMaxKeys(params.getIntValue("maxKeys"));
        }
        if (params.containsKey("encodingType")) {
            listObjects.setEncodingType(params.getString("encodingType"));
        }
        task = client.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                // The reply lists only object keys under contents, without sizes or dates; see
                // jsListObjectResult.
                JSONObject res = jsListObjectResult(result);
                JSONObject obj = new JSONObject();
                obj.put("status", true);
                obj.put("result", res);
                callback.invoke(obj);

            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                JSONObject obj = new JSONObject();
                obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                callback.invoke(obj);

            }
        });
    }

    /**
     * Deletes one object and echoes its key back on success. Missing bucket or key means no
     * request and no reply.
     */
    @JSMethod(uiThread = false)
    public void deleteObject(JSONObject params, final JSCallback callback) {
        if (params.containsKey("bucket") && params.containsKey("key")){
            String bucket = params.getString("bucket");
            final String key = params.getString("key");
            DeleteObjectRequest delete = new DeleteObjectRequest(bucket, key);
            task = client.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                @Override
                public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", true);
                    obj.put("key", key);
                    callback.invoke(obj);
                }

                @Override
                public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    JSONObject obj = new JSONObject();
                    obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                    obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                    callback.invoke(obj);
                }
            });
        }
    }


    /**
     * Deletes every key in keyList with one batch request, and returns a deleteList and a
     * failedList.
     */
    @JSMethod(uiThread = false)
    public void deleteObjects(JSONObject params, final JSCallback callback) {
        if (params.containsKey("bucket") && params.containsKey("keyList")){
            String bucket = params.getString("bucket");
            JSONArray array = params.getJSONArray("keyList");
            final List<String> keyList  = new ArrayList<String>();
            for (int i=0; i < array.size(); i++) {
                // getString converts each array element to a String, so numeric keys arrive as
                // their text.
                keyList.add(array.getString(i));
            }
            // In quiet mode the service reply omits successfully deleted keys, so the deleted list
            // can be null. jsDeleteObjectList turns that into an empty array.
            Boolean quiet = true;
            // 创建DeleteMultipleObjectRequest对象，从指定存储空间中删除多个文件。
            DeleteMultipleObjectRequest deletes = new DeleteMultipleObjectRequest(
                    bucket,
                    keyList,
                    quiet
            );
            task =  client.asyncDeleteMultipleObject(deletes, new OSSCompletedCallback<DeleteMultipleObjectRequest, DeleteMultipleObjectResult>() {
                @Override
                public void onSuccess(DeleteMultipleObjectRequest request, DeleteMultipleObjectResult result) {
                    JSONObject res = jsDeleteMultipleObjectResult(result);
                    JSONObject obj = new JSONObject();
                    obj.put("status", true);
                    obj.put("result", res);
                    callback.invoke(obj);
                }

                @Override
                public void onFailure(DeleteMultipleObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    JSONObject obj = new JSONObject();
                    obj.put("code", serviceException == null ? null : serviceException.getErrorCode());
                    obj.put("msg", (serviceException == null ? clientException : serviceException).getLocalizedMessage());
                    callback.invoke(obj);
                }
            });
        }
    }

    /**
     * Decides containment by comparing canonical paths, which resolve ".", ".." and symbolic
     * links. The trailing separator keeps a sibling such as "/data/doc2/x" from matching the base
     * "/data/doc". Any IOException during resolution counts as outside.
     */
    private boolean isInsideDocPath(File file) {
        try {
            // File normalises away the appended "/", so base is the canonical docPath without a
            // trailing separator, except at a filesystem root.
            String base = new File(docPath + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the object's HTTP metadata into a flat JSON object. lastModified is read from a Date,
     * so the metadata must carry a Last-Modified value.
     */
    private JSONObject jsObjectMetadata(ObjectMetadata metadata) {
        JSONObject objectMetadata = new JSONObject();
        objectMetadata.put("etag",metadata.getETag());
        objectMetadata.put("contentEncoding", metadata.getContentEncoding());
        objectMetadata.put("cacheControl", metadata.getCacheControl());
        objectMetadata.put("rawExpiresValue", metadata.getRawExpiresValue());
        objectMetadata.put("contentDisposition", metadata.getContentDisposition());
        objectMetadata.put("contentLength", metadata.getContentLength());
        objectMetadata.put("contentMD5", metadata.getContentMD5());
        objectMetadata.put("contentType", metadata.getContentType());
        // Date.getTime gives milliseconds since the epoch, a number that JavaScript's Date
        // constructor accepts directly.
        objectMetadata.put("lastModified", metadata.getLastModified().getTime());
        objectMetadata.put("objectType", metadata.getObjectType());
        objectMetadata.put("rawExpiresValue", metadata.getRawExpiresValue());
        return objectMetadata;
    }
    /**
     * Wraps the converted metadata under a single metaData key, so the JavaScript shape is
     * result.metaData.
     */
    private JSONObject jsHeadObjectResult(HeadObjectResult result) {
        JSONObject objectMetadata = jsObjectMetadata(result.getMetadata());
        JSONObject headObjectResult = new JSONObject();
        headObjectResult.put("metaData", objectMetadata);
        return headObjectResult;
    }

    /**
     * Copies the common prefixes unchanged. When a delimiter such as "/" was set, these are the
     * folder-like groups at the listed level.
     */
    private JSONArray jsCommonPrefixList(List<String> commonPrefixList) {
        JSONArray scriptCommonPrefixList = new JSONArray();
        for (String prefix : commonPrefixList)
            scriptCommonPrefixList.add(prefix);
        return scriptCommonPrefixList;
    }

    /**
     * Keeps only each summary's key and drops size, ETag and modification time.
     */
    private JSONArray jsContentList(List<OSSObjectSummary> summaryList) {
        JSONArray scriptContentList = new JSONArray();
        for (OSSObjectSummary summary : summaryList) {
            scriptContentList.add(summary.getKey());
        }
        return scriptContentList;
    }

    /**
     * Builds the listing reply. While isTruncated is true, passing nextMarker back as marker in
     * the next listObject call fetches the following page.
     */
    private JSONObject jsListObjectResult(ListObjectsResult result) {
        JSONArray scriptCommonPrefixList = jsCommonPrefixList(result.getCommonPrefixes());
        JSONArray scriptContentList = jsContentList(result.getObjectSummaries());

        JSONObject listObjectResult = new JSONObject();
        listObjectResult.put("bucketName", result.getBucketName());
        listObjectResult.put("commonPrefixes", scriptCommonPrefixList);
        listObjectResult.put("contents", scriptContentList);
        listObjectResult.put("delimiter", result.getDelimiter());
        listObjectResult.put("isTruncated", result.isTruncated());
        listObjectResult.put("marker", result.getMarker());
        listObjectResult.put("maxKeys", result.getMaxKeys());
        listObjectResult.put("nextMarker", result.getNextMarker());
        listObjectResult.put("prefix", result.getPrefix());
        return listObjectResult;
    }

    /**
     * A null list becomes an empty array, so JavaScript always receives an array.
     */
    private JSONArray jsDeleteObjectList(List<String> deleteObject) {
        JSONArray scriptDeleteObjectList = new JSONArray();
        if (deleteObject == null) {
            return scriptDeleteObjectList;
        }
        for (String item : deleteObject) {
            scriptDeleteObjectList.add(item);
        }
        return scriptDeleteObjectList;
    }

    /**
     * Like the deleted list, a null failure list becomes an empty array rather than a missing
     * value.
     */
    private JSONArray jsFailedObjectList(List<String> deleteFailedObject) {
        JSONArray scriptDeleteFailedObjectList = new JSONArray();
        if (deleteFailedObject == null) {
            return scriptDeleteFailedObjectList;
        }
        for (String item : deleteFailedObject) {
            scriptDeleteFailedObjectList.add(item);
        }
        return scriptDeleteFailedObjectList;
    }


    /**
     * Combines the two lists; a key appears in failedList only when the service reported it there.
     */
    private JSONObject jsDeleteMultipleObjectResult(DeleteMultipleObjectResult result) {
        JSONArray scriptDeleteList = jsDeleteObjectList(result.getDeletedObjects());
        JSONArray scriptFailedList = jsFailedObjectList(result.getFailedObjects());
        JSONObject deleteMultipleObjectResult = new JSONObject();
        deleteMultipleObjectResult.put("deleteList", scriptDeleteList);
        deleteMultipleObjectResult.put("failedList", scriptFailedList);
        return deleteMultipleObjectResult;
    }

}
