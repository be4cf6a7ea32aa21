/*
 * Uploads a timebag's media to OSS with STS credentials and an OSS server callback.
 * doUploadFile2OSS picks video or photos, and photos go one at a time through
 * callUploadfile2ossRecursively. Each file passes through callUploadfile2oss, which builds the
 * object key and callback variables, and then through uploadfile2oss, which creates a fresh
 * OSSClient and starts an asynchronous put. Completions are posted to the main thread, while
 * progress is passed on from the thread on which the SDK reports it. Wrapper callbacks rescale
 * byte progress into file count, one-based index and percent.
 */
package com.cyrator.timeeggs.galaxy.network.oss;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * OSS操作存对象存储
 * 鉴权采用服务端下发的STS临时凭证
 */

public class OSSUtil {
    private static final String TAG = "OSSUtil";

    public static final String TAG_REG = "jt";
    /**
     * Matches the prefix made by generateFilePrename, for example "jt_w1080_h1920".
     */
    public static final String REG_JT = TAG_REG + "_w\\d+_h\\d+";

    /**
     * 上传Timebag中各种媒体文件至OSS
     *
     * @return 上传任务；无需上传或无可上传文件时为null
     */
    public static OSSAsyncTask doUploadFile2OSS(JTTimebag tt, final String strToken, final OSSFinishedCallback callback) {
        // Video wins over photos, so a timebag with both uploads only the video. With no media the
        // callback gets success code 17000 at once. If media exists but neither local check
        // matches, null is returned and the callback is never called.
        Log.d(TAG, "doUploadFile2OSS: ");
        //视频的优先级比多图高
        if (!tt.hasMedia()) {//就无需处理
            callback.onFinished(new JTResponse(true, "17000", "no media needs to upload"));
            return null;
        } else if (tt.hasLocalVideo()) {//存在本地视频文件，就上传视频
            final String VIDEO_BUCKET_NAME = OSSConfig.getOSSBucketName(OSSConfig.OSS_TIMEEGG_VIDEO_BK);
            // The tag "video" ends the object name, as in ..._T_video.mp4.
            return callUploadfile2oss(VIDEO_BUCKET_NAME, CurrentUser.userID+"", strToken, tt.getVideoLocalPath(), "video", new OSSFinishedCallback() {
                @Override
                public void onFinished(JTResponse response) {
                    callback.onFinished(response);

                }

                @Override
                public void onProgress(int fileCount,int fileIndex,int percent) {

                }
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Byte progress becomes a single-file percent: 512 of 2048 bytes gives 25.0,
                    // reported as onProgress(1, 1, 25).
                    Double dNew = currentSize*1.0/totalSize*100;
                    callback.onProgress(1,1,dNew.intValue());
                }

            });
        } else if (tt.hasLocalPhoto()) {//存在图片，就逐张上传图片
            final String IMAGE_BUCKET_NAME = OSSConfig.getOSSBucketName(OSSConfig.OSS_TIMEEGG_IMAGE_BK);
            ArrayList<String> localimagepaths = tt.getPhotoesLocalPath();
            int Taskcount=localimagepaths.size();
            // The returned task is the first photo's upload only; later uploads start from
            // completion callbacks, and their tasks are not handed back.
            return callUploadfile2ossRecursively(Taskcount, 0, IMAGE_BUCKET_NAME, strToken, localimagepaths, callback);
        } else {
            return null;
        }

    }

    /**
     * 同时发起多个文件的上传，暂未加入并发控制
     *
     * @param strBucketName
     * @param strToken
     * @param strLocalfilepaths
     * @param callback
     */
    private static void callUploadfile2ossFor(final String strBucketName, final String strToken, final ArrayList<String> strLocalfilepaths, final OSSFinishedCallback callback) {
        // This copy of the paths works as a countdown: each finished upload removes its path, and
        // the batch is complete when the copy is empty.
        final ArrayList<String> results = new ArrayList<String>();
        results.addAll(strLocalfilepaths);
        final int Taskcount = strLocalfilepaths.size();
        int index = 0;
        for (final String imagepath : strLocalfilepaths) {
            final int finalCurrentIndex = index + 1;
            // All uploads start at once. The zero-based index is the file tag and index+1 is the
            // progress position, so with three files the second reports onProgress(3, 2, percent).
            callUploadfile2oss(strBucketName, CurrentUser.userID+"", strToken, imagepath, index + "", new OSSFinishedCallback() {
                @Override
                public void onFinished(JTResponse response) {
                    Log.d(TAG, "onFinished: " + imagepath);
                    results.remove(imagepath);
                    // Each failure is passed on as it arrives. The success code 170001 is sent
                    // only by a successful completion that finds the list empty.
                    if (!response.success) {
                        callback.onFinished(response);
                    } else {
                        if (results.isEmpty()) {
                            //表示都完成了。
                            callback.onFinished(new JTResponse(true, "170001", "image(s) uploaded successfully"));
                        }
                    }
                }

                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Double dNew = currentSize*1.0/totalSize*100;
                    callback.onProgress(Taskcount, finalCurrentIndex,dNew.intValue());
                }
                @Override
                public void onProgress(int fileCount,int fileIndex, int percent) {

                }

            });
            index++;

        }


    }


    /**
     * 逐个上传文件，上一个成功后再上传下一个
     */
    private static OSSAsyncTask callUploadfile2ossRecursively(final int taskCount, final int currentIndex, final String strBucketName, final String strToken, final ArrayList<String> strLocalfilepaths, final OSSFinishedCallback callback) {
        // The caller's list is consumed: each step removes its head, so it ends empty after full
        // success and still holds the untried paths after a failure. An empty list reports success
        // code 170001.
        if (strLocalfilepaths.size() <= 0) {
            //表示都完成了。
            callback.onFinished(new JTResponse(true, "170001", "image(s) uploaded successfully"));
            return null;
        } else {

            final String onePath = strLocalfilepaths.get(0);
            // remove(Object) drops the first equal element, which is the one just read from index
            // 0, so a duplicate path is uploaded once per occurrence.
            strLocalfilepaths.remove(onePath);
            final int finalCurrentIndex = currentIndex + 1;
            // currentIndex is the zero-based file tag and finalCurrentIndex is the one-based
            // progress position, so photo 2 of 3 at 40% reports onProgress(3, 2, 40).
            return callUploadfile2oss(strBucketName, CurrentUser.userID+"", strToken, onePath, currentIndex + "", new OSSFinishedCallback() {
                @Override
                public void onFinished(JTResponse response) {
                    Log.d(TAG, "onFinished: " + onePath);
                    if (!response.success) {
                        callback.onFinished(response);
                    } else {
                        // The next file starts only after this one succeeds, and because
                        // onFinished is posted to the main thread, it is started from there. A
                        // failure ends the chain and is passed on unchanged.
                        callUploadfile2ossRecursively(taskCount, currentIndex + 1, strBucketName, strToken, strLocalfilepaths, callback);
                    }
                }

                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Double dNew = currentSize*1.0/totalSize*100;
                    callback.onProgress(taskCount, finalCurrentIndex,dNew.intValue());

                }
                @Override
                public void onProgress(int fileCount,int currentIndex, int percent) {

                }

            });
        }


    }


    /**
     * Builds the name from the dimension prefix, the timestamp and the tag. With userID 42, token
     * abc, tag 0 and a 1080x1920 jpg at timestamp T, the key is 42/abc/jt_w1080_h1920_T_0.jpg. The
     * callback variables get the name without its extension, and the extension separately. The
     * bucket name goes to getOSSCallbackVars as its lookup key.
     */
    private static OSSAsyncTask callUploadfile2oss(String strBucketName, String strOwnerId, String strToken, String strLocalfilepath, String strFiletag, OSSFinishedCallback callback) {
        Log.d(TAG, "callUploadfile2oss: ");
        final String strFilename = generateFilename(strFiletag);
        Log.d(TAG, "strFilename: " + strFilename);
        final String strFinalFilename = generateFilePrename(strLocalfilepath) + "_" + strFilename;
        Log.d(TAG, "uploadTEGVideo2OSS: " + strLocalfilepath);

        final String FILENAME_EXT = Util.getFilenameExt(strLocalfilepath);
        return OSSUtil.uploadfile2oss(strBucketName, generateOSSObjectKey(strOwnerId, strToken, strFinalFilename + "." + FILENAME_EXT), strLocalfilepath, getOSSCallbackVars(strBucketName, strOwnerId, strToken, strFinalFilename, FILENAME_EXT), callback);

    }

    /**
     * OSS API测试调试入口
     */
    private static void call_uploadfile2oss4Test() {
        final String strTestlocalfilepath = "/storage/emulated/0/DCIM/Camera/20180515_163001.mp4";
        // Sends a fixed local file to the test bucket; the callback only logs successful
        // responses.
        uploadfile2oss4Test(CurrentUser.userID+"", "android_testyolktoken", strTestlocalfilepath, "1", new OSSFinishedCallback() {
            @Override
            public void onFinished(JTResponse response) {
                if (response.success) {
                    Log.d(TAG, "uploadfile2oss4Test:response.msg:" + response.msg);
                }
            }

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
            @Override
            public void onProgress(int fileCount,int fileIndex, int percent) {
            }

        });
    }


    /**
     * 这个是OSS TEST Bucket专用的,测试使用，用于post/timegg/feedback/user 上传测试。
     *
     * @param strOwnerId
     * @param strToken
     * @param strLocalfilepath
     * @param strFiletag
     * @param callback
     */
    private static void uploadfile2oss4Test(String strOwnerId, String strToken, String strLocalfilepath, String strFiletag, OSSFinishedCallback callback) {
        Log.d(TAG, "uploadfile2oss4Test: " + strLocalfilepath);
        final String TEST_BUCKET_NAME = OSSConfig.getOSSBucketName(OSSConfig.OSS_TEST_BK);
        final String strFilename = generateFilename(strFiletag);
        final String FILENAME_EXT = Util.getFilenameExt(strLocalfilepath);
        Log.d(TAG, "strFilename: " + strFilename);

        // Unlike callUploadfile2oss, this name has no jt_w_h prefix, and the returned task is
        // dropped.
        OSSUtil.uploadfile2oss(TEST_BUCKET_NAME, generateOSSObjectKey(strOwnerId, strToken, strFilename + "." + FILENAME_EXT), strLocalfilepath, getOSSCallbackVars(TEST_BUCKET_NAME, strOwnerId, strToken, strFilename, FILENAME_EXT), callback);

    }

    /**
     * 具体处理OSS 异步上传业务callback.
     */
    private static OSSAsyncTask uploadfile2oss(String strBucketName, String strOss_objectkey, String strlocalfilepath, HashMap<String, String> servercallbackvars, OSSFinishedCallback OSSFinishedCallback) {

        // An empty path returns null without starting an upload or calling the callback.
        if (TextUtils.isEmpty(strlocalfilepath)) {
            return null;
        }
        Log.d(TAG, "bucketName: " + strBucketName);
        Log.d(TAG, "objectKey: " + strOss_objectkey);
        Log.d(TAG, "localfilepath: " + strlocalfilepath);

        // 初始化OSSClient
        OSS oss = initOSSClient();//采用OSSAuthCredentialsProviderByTEG 的动态授权模式。
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(strBucketName, strOss_objectkey, strlocalfilepath);
        // With the callback param, OSS POSTs the callbackBody to the app server after storing the
        // object, with each ${x:...} filled from the callback vars. The server's reply becomes the
        // callback return body read in onSuccess.
        put.setCallbackParam(getOSSCallbackParams());
        put.setCallbackVars(servercallbackvars);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                String strUploadFilepath = request.getUploadFilePath();
                // This integer percent is only logged: 300 of 1000 bytes gives 30, and a totalSize
                // of zero would throw ArithmeticException here. Progress is passed on directly,
                // not posted to the main thread.
                Long nProgress = 100L * currentSize / totalSize;
                if (OSSFinishedCallback != null) {
                    Log.d(TAG, "PutObjectA : " + android.os.Process.myTid() + "." + nProgress + "%." + strUploadFilepath + ". currentSize: " + currentSize + ". totalSize: " + totalSize + ". ");
                    OSSFinishedCallback.onProgress(request, currentSize, totalSize);
                }

            }
        });

        // asyncPutObject returns at once and the SDK calls onSuccess or onFailure later. Both post
        // onFinished through a main-looper Handler, so callers always get it on the main thread.
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG, "PutObject:UploadSuccess");
                String serverCallbackReturnJson = result.getServerCallbackReturnBody();


                Log.d(TAG, "servercallback:serverCallbackReturnJson:" + serverCallbackReturnJson);
                // success reflects the parsed reply from the app server, so an object that OSS
                // stored can still be reported as a failure.
                final JTResponse response = new JTResponse(serverCallbackReturnJson);
                Log.d(TAG, "onSuccess: response.success:" + response.success);
                if (OSSFinishedCallback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onFinished: response");
                            OSSFinishedCallback.onFinished(response);
                        }
                    });

                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.d(TAG, "PutObject:onFailure");
                // The result starts as a generic 7999. A client exception changes it to 7001 and a
                // service exception to 7002. When both are present, the service code and message
                // win because they are applied last.
                JTResponse errorresult = new JTResponse(false, "7999", "");
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    String exceptionmsg = clientException.getLocalizedMessage();
                    clientException.printStackTrace();
                    errorresult.success = false;
                    errorresult.code = "7001";
                    errorresult.msg = clientException.getLocalizedMessage();
                }
                if (serviceException != null) {//这里就没有具体分类了
                    // 服务异常
                    Log.e(TAG, "ErrorCode:" + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId:" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage:" + serviceException.getRawMessage());
                    errorresult.success = false;
                    errorresult.code = "7002";
                    errorresult.msg = serviceException.getLocalizedMessage();

                }
                if (OSSFinishedCallback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onFinished: response");
                            OSSFinishedCallback.onFinished(errorresult);
                        }
                    });
                }
            }
        });
        return task;
    }


    //构造OSS一次性Client
    private static OSS initOSSClient() {
        // A new provider and client for every upload means that each upload asks the app server
        // for a fresh STS token.
        final OSSAuthCredentialsProviderByTEG oSSAuthCredentialsProviderByTEG = new OSSAuthCredentialsProviderByTEG();//获取临时授权


        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are 45 seconds, with up to five concurrent requests and no automatic retry, so
        // a failed put goes straight to onFailure.
        conf.setConnectionTimeout(45000); // 连接超时
        conf.setSocketTimeout(45000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(0); // 失败后最大重试次数

        // 仅在Debug时才写入日志
        if (GalaxyApplication.isDebug) {
            OSSLog.enableLog();
        }
        OSS oss = new OSSClient(GalaxyApplication.getContext(), OSSConfig.EndPoint, oSSAuthCredentialsProviderByTEG, conf);

        Log.d(TAG, "initOSSClient:finished ");
        return oss;
    }

    private static HashMap<String, String> getOSSCallbackParams() {
        /** 配置 OSS 回调地址*/
        final String OSS_CALLBACK_URL = GalaxyApplication.getServerURL()+"/m/oss-callback";
        return new HashMap<String, String>() {
            {
                put("callbackUrl", OSS_CALLBACK_URL);
                // OSS fills each ${x:name} placeholder from the matching x: entry of
                // getOSSCallbackVars, so the two sets of keys must stay in step.
                put("callbackBody", "bucket=${x:bucket}&filename=${x:filename}&ext=${x:ext}&ownerid=${x:ownerid}&eggyolk_token=${x:eggyolk_token}");
                put("callbackBodyType", "application/x-www-form-urlencoded");
            }
        };
    }

    /**
     * 对oss 上传回调时指定 形参进行赋值。
     *
     * @param strobjectkey
     * @param strownerid
     * @param strtoken
     * @param strfilename
     * @param strfileext
     * @return
     */
    private static HashMap<String, String> getOSSCallbackVars(String strobjectkey, String strownerid, String strtoken, String strfilename, String strfileext) {
        HashMap<String, String> params = new HashMap<>();
        // The first argument is a bucket name used as a lookup key. The TimeEgg image bucket maps
        // to "images" in OSSConfig, while for the post image bucket the lookup returns null and
        // its own name is sent.
        String oss_BucketName = OSSConfig.getOSSBucketName(strobjectkey);
        if (oss_BucketName == null) {//如果从OSSConfig中找不到对应的配置，就直接用原始的bucket的名称。
            oss_BucketName = strobjectkey;
        }
        params.put("x:bucket", oss_BucketName);
        params.put("x:filename", strfilename);
        params.put("x:ext", strfileext);
        params.put("x:ownerid", strownerid);
        params.put("x:eggyolk_token", strtoken);
        return params;
    }

    private static String generateOSSObjectKey(String userid, String strosstoken, String strfileName) {
        // Joins owner, token and file name with slashes, as in 42/abc/name.jpg, so the token forms
        // one folder level of the key.
        return userid + "/" + strosstoken + "/" + strfileName;
    }

    private static String generateFilename(String strfiletype) {
        // The timestamp comes first and then the tag, as in T_video or T_0, so files of one batch
        // differ by tag even when timestamps match.
        return DateUtil.getTimestamp() + "_" + strfiletype;
    }

    private static String generateFilePrename(String strfilepath) {
        int[] arrayWH = MediaUtil.getPicWidthHeight(strfilepath);
        // The first two entries of MediaUtil's array are used as width and height. Locale.ENGLISH
        // keeps the digits ASCII so that REG_JT can match them.
        return String.format(Locale.ENGLISH, TAG_REG + "_w%d_h%d", arrayWH[0], arrayWH[1]);
    }


}
