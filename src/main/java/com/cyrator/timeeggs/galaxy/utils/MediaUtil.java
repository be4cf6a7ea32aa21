/*
 * Pictures and videos: showing images and avatars with Glide, the Aliyun OSS processing suffixes
 * that ask the image host for a smaller picture or a video frame, bitmaps from drawables and
 * views, picking photos and videos from the device (behind the runtime permission checks) and
 * reading a picked file's path, size and EXIF position.
 * The photo picker answers the calling activity with request code 21793 and the chosen file
 * paths as the ArrayList<String> extra "intent_img_list_select".
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.oss.OSSUtil;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtil {
    private static final String TAG = "MediaUtil";

    private static final int REQUEST_CODE_PHOTOS = 21793;
    private static final String EXTRA_PHOTOS = "intent_img_list_select";
    private static final int MAX_PHOTOS = 9;

    //region Glide

    /**
     * Glide refuses to start a load for a destroyed activity.
     */
    private static boolean canLoad(Activity activity) {
        return activity != null && !activity.isDestroyed();
    }

    /**
     * The default avatar while loading, on failure and for an empty URL.
     */
    private static RequestOptions withDefaultAvatar(RequestOptions options) {
        return options.placeholder(R.drawable.avart_default)
                .error(R.drawable.avart_default)
                .fallback(R.drawable.avart_default);
    }

    public static void showAvart(Activity activity, String url, ImageView imageView) {
        showAvart(activity, url, imageView, null);
    }

    /**
     * A round avatar; the default avatar while loading and when there is none.
     */
    public static void showAvart(Activity activity, String url, ImageView imageView, RequestListener<Drawable> listener) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(isEmptyURL(url) ? null : url)
                .apply(withDefaultAvatar(RequestOptions.circleCropTransform()))
                .listener(listener)
                .into(imageView);
    }

    public static void showAvart(Activity activity, Uri uri, ImageView imageView) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(uri)
                .apply(withDefaultAvatar(RequestOptions.circleCropTransform()))
                .into(imageView);
    }

    /**
     * An avatar cropped to the view's square instead of a circle.
     */
    public static void showAvart_square(Activity activity, String url, ImageView imageView) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(isEmptyURL(url) ? null : url)
                .apply(withDefaultAvatar(RequestOptions.centerCropTransform()))
                .into(imageView);
    }

    /**
     * A square avatar kept in the disk cache in both its source and its cropped form, for lists
     * that show the same users again and again.
     */
    public static void showAvart_Cache_NonCircle(Activity activity, String url, ImageView imageView) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(isEmptyURL(url) ? null : url)
                .apply(withDefaultAvatar(RequestOptions.centerCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL)))
                .into(imageView);
    }

    /**
     * A drawable resource, round like an avatar.
     */
    public static void showLogo(Activity activity, int resID, ImageView imageView) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(resID)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);
    }

    /**
     * A picture scaled as the view's scaleType says. An empty URL clears the view.
     */
    public static void showImage(Activity activity, String url, ImageView imageView) {
        showImage(activity, url, imageView, null);
    }

    /**
     * As showImage; the progress bar, if any, is hidden when the picture arrives or fails.
     */
    public static void showImage(Activity activity, String url, ImageView imageView, ProgressBar progressBar) {
        showImage(activity, url, imageView, progressBar, new RequestOptions());
    }

    /**
     * A picture cropped to fill the view.
     */
    public static void showImage_square(Activity activity, String url, ImageView imageView, ProgressBar progressBar) {
        showImage(activity, url, imageView, progressBar, RequestOptions.centerCropTransform());
    }

    private static void showImage(Activity activity, String url, ImageView imageView, ProgressBar progressBar, RequestOptions options) {
        if (!canLoad(activity)) return;
        if (isEmptyURL(url)) {
            Glide.with(activity).clear(imageView);
            imageView.setImageDrawable(null);
            hide(progressBar);
            return;
        }
        Glide.with(activity)
                .load(url)
                .apply(options)
                .listener(progressListener(progressBar))
                .into(imageView);
    }

    /**
     * A picture with Glide's default handling and no placeholder.
     */
    public static void showDeafultImage(Activity activity, String url, ImageView imageView) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(isEmptyURL(url) ? null : url)
                .into(imageView);
    }

    /**
     * Loads a picture into the cache without showing it; the listener gets the result.
     */
    public static void downLoadImg(Activity activity, String url, RequestListener<Drawable> listener) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(url)
                .listener(listener)
                .preload();
    }

    /**
     * As downLoadImg, cropped round like an avatar.
     */
    public static void downLoadAvart(Activity activity, String url, RequestListener<Drawable> listener) {
        if (!canLoad(activity)) return;
        Glide.with(activity)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .listener(listener)
                .preload();
    }

    private static RequestListener<Drawable> progressListener(final ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                hide(progressBar);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                hide(progressBar);
                return false;
            }
        };
    }

    private static void hide(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private static boolean isEmptyURL(String url) {
        return TextUtils.isEmpty(url) || url.equalsIgnoreCase("null");
    }

    //endregion

    //region OSS processing suffixes

    /**
     * The suffix that asks the image host for a picture about as wide as the size flag says:
     * SIZE_XS a quarter of the screen width, SIZE_S half, SIZE_M the whole width, SIZE_XL twice.
     */
    public static String getOSSCMD(Context context, String sizeFlag, String url) {
        return getOSSCMD(context, sizeFlag, url, "image");
    }

    /**
     * type "video" asks for a still frame of the video instead.
     */
    public static String getOSSCMD(Context context, String sizeFlag, String url, String type) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int size = screenWidth;
        if ("SIZE_XS".equalsIgnoreCase(sizeFlag)) {
            size = screenWidth / 4;
        } else if ("SIZE_S".equalsIgnoreCase(sizeFlag)) {
            size = screenWidth / 2;
        } else if ("SIZE_XL".equalsIgnoreCase(sizeFlag)) {
            size = screenWidth * 2;
        }
        return getOSSCMD(url, size, type);
    }

    public static String getOSSCMD(String url, int size) {
        return getOSSCMD(url, size, "image");
    }

    /**
     * The suffix for a picture (or, for type "video", a video frame) at most size pixels wide and
     * high. Empty for anything that is not on a web host or already has a processing suffix.
     */
    public static String getOSSCMD(String url, int size, String type) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http") || url.contains("x-oss-process")) {
            return "";
        }
        size = Math.max(1, Math.min(size, 4096));
        String separator = url.contains("?") ? "&" : "?";
        if ("video".equalsIgnoreCase(type)) {
            return separator + "x-oss-process=video/snapshot,t_0,f_jpg,m_fast,w_" + size;
        }
        return separator + "x-oss-process=image/resize,m_lfit,w_" + size + ",h_" + size;
    }

    public static boolean isGifURL2(String url) {
        return "gif".equalsIgnoreCase(getURLExt(url));
    }

    /**
     * A 360° panorama: a file uploaded by the app carries its size in its name ("jt_w4096_h2048"),
     * and an equirectangular panorama is twice as wide as high.
     */
    public static boolean is360Picture(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Matcher matcher = Pattern.compile(OSSUtil.TAG_REG + "_w(\\d+)_h(\\d+)").matcher(url);
        if (!matcher.find()) return false;
        try {
            long w = Long.parseLong(matcher.group(1));
            long h = Long.parseLong(matcher.group(2));
            return h > 0 && w == 2 * h;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String getURLExt(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    //endregion

    //region Bitmaps

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG bytes of the drawable (e.g. a share thumbnail).
     */
    public static byte[] drawableToByteArray(Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(drawable);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Draws a view that is not on screen (e.g. a map marker layout) at its wanted size.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static MediaController getMediaController(Context context) {
        return new MediaController(context);
    }

    //endregion

    //region Local files

    /**
     * {width, height} of a picture file, {0, 0} when it cannot be read.
     */
    public static int[] getPicWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }

    /**
     * Where and when a photo was taken, from its EXIF (WGS-84, provider "wgs84ll"); null when the
     * photo has no position. The time is the EXIF date, else the file's date.
     */
    public static Location getlocation(String path) {
        if (TextUtils.isEmpty(path)) return null;
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLong = new float[2];
            if (!exif.getLatLong(latLong)) {
                return null;
            }
            Location location = new Location("wgs84ll");
            location.setLatitude(latLong[0]);
            location.setLongitude(latLong[1]);
            long time = new File(path).lastModified();
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(dateTime)) {
                try {
                    time = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).parse(dateTime).getTime();
                } catch (ParseException e) {
                    // keep the file's date
                }
            }
            location.setTime(time);
            return location;
        } catch (Exception e) {
            Log.w(TAG, "getlocation: " + e.getMessage());
            return null;
        }
    }

    /**
     * The file path of a picture the picker returned (data.getData()).
     */
    public static String handleImageOnKitkat(Activity activity, Intent data) {
        return getPath(activity, data == null ? null : data.getData(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The file path of a video the picker returned (data.getData()).
     */
    public static String handleVideoOnKitkat(Activity activity, Intent data) {
        return getPath(activity, data == null ? null : data.getData(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Media documents and downloads are looked up in their providers, other content uris by their
     * _data column, file uris by their path. When the provider gives no file path, the content is
     * copied into the app's cache and that copy's path is returned. "" when nothing works.
     */
    private static String getPath(Context context, Uri uri, Uri mediaContentUri) {
        if (uri == null) return "";
        String path = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String id = docId.substring(docId.indexOf(':') + 1);
                    path = queryPath(context, mediaContentUri, MediaStore.MediaColumns._ID + "=?", new String[]{id});
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    path = queryPath(context, contentUri, null, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                path = queryPath(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        } catch (Exception e) {
            Log.w(TAG, "getPath: " + e.getMessage());
        }
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            path = copyToCache(context, uri);
        }
        return path == null ? "" : path;
    }

    private static String queryPath(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
        if (cursor == null) return null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        if (TextUtils.isEmpty(name)) name = "media";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String type = context.getContentResolver().getType(uri);
        if (!name.contains(".") && type != null && type.contains("/")) {
            name = name + "." + type.substring(type.indexOf('/') + 1);
        }
        File dir = new File(context.getCacheDir(), "picked");
        File file = new File(dir, System.currentTimeMillis() + "_" + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) return null;
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "copyToCache: " + e.getMessage());
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                // nothing more to do
            }
        }
    }

    //endregion

    //region Pickers

    /**
     * Asks for the album permissions, then opens the system picker for one picture; the activity
     * gets the result under requestCode (read it with handleImageOnKitkat).
     */
    public static PermissionHandler openAlbumWithPermission(final Activity activity, final int requestCode) {
        PermissionHandler handler = new PermissionHandler(activity, new PermissionHandler.CallbackListener() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, requestCode);
            }
        });
        handler.checkForAlbum();
        return handler;
    }

    /**
     * Asks for the media permission, then opens the system picker for one video; the activity
     * gets the result under requestCode (read it with handleVideoOnKitkat).
     */
    public static PermissionHandler openAlbumVideoWithPermission(final Activity activity, final int requestCode) {
        PermissionHandler handler = new PermissionHandler(activity, new PermissionHandler.CallbackListener() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                activity.startActivityForResult(intent, requestCode);
            }
        });
        handler.checkForReadMedia();
        return handler;
    }

    /**
     * Photo picker for adding to the countChosen photos already chosen (9 in all at most). The
     * activity gets only the new paths.
     */
    public static PermissionHandler openClbumWithPermissionvoid(Activity activity, int countChosen, boolean isMultiple) {
        return openPhotoPicker(activity, new ArrayList<String>(), MAX_PHOTOS - countChosen, isMultiple);
    }

    /**
     * Photo picker that extends the chosen list (9 in all at most). The activity gets the whole
     * list: the chosen paths followed by the new ones.
     */
    public static PermissionHandler openClbumWithPermissionvoid(Activity activity, ArrayList<String> chosen, boolean isMultiple) {
        ArrayList<String> list = chosen == null ? new ArrayList<String>() : new ArrayList<String>(chosen);
        return openPhotoPicker(activity, list, MAX_PHOTOS - list.size(), isMultiple);
    }

    private static PermissionHandler openPhotoPicker(final Activity activity, final ArrayList<String> chosen, final int maxCount, final boolean isMultiple) {
        PermissionHandler handler = new PermissionHandler(activity, new PermissionHandler.CallbackListener() {
            @Override
            public void onGranted() {
                if (maxCount <= 0) return;
                if (activity instanceof FragmentActivity) {
                    Bundle args = new Bundle();
                    args.putStringArrayList("Chosen", chosen);
                    args.putInt("MaxCount", maxCount);
                    args.putBoolean("IsMultiple", isMultiple);
                    PhotoPickerFragment fragment = new PhotoPickerFragment();
                    fragment.setArguments(args);
                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                            .add(fragment, PhotoPickerFragment.class.getName()).commitAllowingStateLoss();
                } else {
                    Log.w(TAG, "openPhotoPicker: needs a FragmentActivity");
                }
            }
        });
        handler.checkForAlbum();
        return handler;
    }

    /**
     * Invisible helper that runs the system picker, turns the picked pictures into file paths and
     * answers its activity with request code 21793 and the extra "intent_img_list_select".
     */
    public static class PhotoPickerFragment extends Fragment {
        private static final int REQUEST_PICK = 1;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getArguments().getBoolean("IsMultiple", true));
                startActivityForResult(intent, REQUEST_PICK);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Activity activity = getActivity();
            if (activity == null) return;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) return;

            ArrayList<Uri> uris = new ArrayList<Uri>();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }

            ArrayList<String> result = getArguments().getStringArrayList("Chosen");
            if (result == null) result = new ArrayList<String>();
            int maxCount = getArguments().getInt("MaxCount", MAX_PHOTOS);
            int added = 0;
            for (Uri uri : uris) {
                if (added >= maxCount) break;
                String path = getPath(activity, uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (!TextUtils.isEmpty(path)) {
                    result.add(path);
                    added++;
                }
            }
            if (added == 0) return;

            Intent answer = new Intent();
            answer.putExtra(EXTRA_PHOTOS, result);
            try {
                activity.createPendingResult(REQUEST_CODE_PHOTOS, answer, PendingIntent.FLAG_ONE_SHOT)
                        .send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "PhotoPicker: " + e.getMessage());
            }
        }
    }

    //endregion
}
