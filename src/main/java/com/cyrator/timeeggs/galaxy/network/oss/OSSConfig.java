/*
 * Maps logical bucket keys to real OSS bucket names and holds the OSS endpoint. Callers pass one
 * of the OSS_*_BK constants to getOSSBucketName, which looks it up in the map chosen by
 * getOSSBuckets. Three per-environment maps exist, but the lookup always uses the PRD map. The
 * maps are built once with double-brace initialisation and are only read afterwards.
 */
package com.cyrator.timeeggs.galaxy.network.oss;

import java.util.HashMap;

/**
 * 阿里OSS系统配置
 */
public class OSSConfig {
    public static final String EndPoint = "https://oss-cn-hangzhou.aliyuncs.com";

    public static final String OSS_TEST_BK = "OSS_TEST_BUCKET";
    public static final String OSS_TIMEEGG_IMAGE_BK = "OSS_TIMEEGG_IMAGE_BUCKET";//TimeEgg图片Bucket
    public static final String OSS_TIMEEGG_VIDEO_BK = "OSS_TIMEEGG_VIDEO_BUCKET";//TimeEgg视屏Bucket
    public static final String OSS_POST_IMAGE_BK = "OSS_POST_IMAGE_BUCKET";//Post图片Bucket
    public static final String OSS_POST_VIDEO_BK = "OSS_POST_VIDEO_BUCKET";//Post视屏Bucket
    public static final String OSS_FEEDBACK_IMAGE_BK = "OSS_FEEDBACK_IMAGE_BUCKET";//Feedback图片Bucket
    public static final String OSS_USER_IMAGE_BK = "OSS_USER_IMAGE_BUCKET";//User图片Bucket
    public static final String OSS_ABUSE_TICKET_BK = "OSS_ABUSE_TICKET_BUCKET";//举报Bucket

    /**
     * Every key in this map points to the same bucket name.
     */
    private static final HashMap<String, String> OSSBUCKETS_DEV = new HashMap<String, String>() {
        {
            put(OSS_TEST_BK, "exampleco-mars");

            put(OSS_TIMEEGG_IMAGE_BK, "exampleco-mars");
            put(OSS_TIMEEGG_VIDEO_BK, "exampleco-mars");
            put(OSS_POST_IMAGE_BK, "exampleco-mars");
            put(OSS_POST_VIDEO_BK, "exampleco-mars");
            put(OSS_FEEDBACK_IMAGE_BK,"exampleco-mars");
            put(OSS_USER_IMAGE_BK,"exampleco-mars");
            put(OSS_ABUSE_TICKET_BK,"exampleco-mars");
        }
    };
    private static final HashMap<String, String> OSSBUCKETS_STA = new HashMap<String, String>() {
        {
            put(OSS_TEST_BK, "exampleco-mars");

            put(OSS_TIMEEGG_IMAGE_BK, "exampleco-mars");
            put(OSS_TIMEEGG_VIDEO_BK, "exampleco-mars");
            put(OSS_POST_IMAGE_BK, "exampleco-mars");
            put(OSS_POST_VIDEO_BK, "exampleco-mars");
            put(OSS_FEEDBACK_IMAGE_BK,"exampleco-mars");
            put(OSS_USER_IMAGE_BK,"exampleco-mars");
            put(OSS_ABUSE_TICKET_BK,"exampleco-mars");
        }
    };
    private static final HashMap<String, String> OSSBUCKETS_PRD = new HashMap<String, String>() {
        {
            put(OSS_TEST_BK, "exampleco-test");

            put(OSS_TIMEEGG_IMAGE_BK, "exampleco-timeegg-img");
            put(OSS_TIMEEGG_VIDEO_BK, "exampleco-timeegg-video");
            // These two entries are keyed by bucket names, not by constants: getOSSCallbackVars
            // looks up the bucket name itself, so an upload to the TimeEgg image bucket sends
            // "images" as x:bucket, and the video bucket sends "video".
            put("exampleco-timeegg-img", "images");
            put("exampleco-timeegg-video", "video");

            put(OSS_POST_IMAGE_BK, "exampleco-post-img");
            put(OSS_POST_VIDEO_BK, "exampleco-post-video");
            put(OSS_FEEDBACK_IMAGE_BK,"exampleco-feedback-img");
            put(OSS_USER_IMAGE_BK,"exampleco-user-img");
            put(OSS_ABUSE_TICKET_BK,"exampleco-abuse-ticket");
        }
    };


    /**
     * Outer map from environment label to bucket map; getOSSBuckets reads only the "PRD" entry.
     */
    private static final HashMap<String, HashMap<String, String>> OSSBUCKETS = new HashMap<String, HashMap<String, String>>() {
        {
            put("DEV", OSSBUCKETS_DEV);
            put("STA", OSSBUCKETS_STA);
            put("PRD", OSSBUCKETS_PRD);
        }
    };

    /**
     * 返回OSS BucketName,外用函数
     * @param OSSBK_NAME
     * @return
     */
    public static String getOSSBucketName(String OSSBK_NAME){
        // HashMap.get returns null for an unknown key, and getOSSCallbackVars relies on that null
        // to fall back to the name it was given.
        return getOSSBuckets().get(OSSBK_NAME);
    }

    private static HashMap<String, String> getOSSBuckets() {
        // The environment is fixed to "PRD" here.
        return OSSBUCKETS.get("PRD");
    }

}
