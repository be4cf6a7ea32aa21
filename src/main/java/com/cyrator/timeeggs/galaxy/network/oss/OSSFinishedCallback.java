/*
 * Receives upload results: onFinished once per upload or batch, byte progress per request, and
 * count/index/percent progress for multi-file uploads.
 */
package com.cyrator.timeeggs.galaxy.network.oss;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;

public interface OSSFinishedCallback {
        public void onFinished(JTResponse response);
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize);
        public void onProgress(int fileCount,int fileIndex,int percent);//这个函数是多个文件上传时的进度回调
}
