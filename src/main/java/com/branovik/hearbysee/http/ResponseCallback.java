/*
 * Base for request callbacks, typed by the parsed result. postSuccess parses the body on the
 * calling thread and then posts onSuccess to the main looper through a shared handler; postFailure
 * posts onFailure the same way. Subclasses supply only the parsing and the two handlers.
 * StringCallback reads the body as text, and BitmapCallback decodes it into a Bitmap, downsampled
 * when a target size is set.
 */
package com.branovik.hearbysee.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public abstract class ResponseCallback<T> {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract T parseResponse(Call call, Response response);

    public void postSuccess(byte cmd, String tag, Call call, Response response) {
        Object result;
        try {
            result = parseResponse(call, response);
        } catch (RuntimeException e) {
            // A body that can't be read or decoded is a failure of the request.
            postFailure(cmd, call, e);
            return;
        }
        // The tag is passed through unchanged; JsonResponseCallback treats it as the session
        // value.
        mainHandler.post(new SuccessRunnable(this, cmd, tag, result));
    }

    public void postFailure(byte cmd, Call call, Exception error) {
        mainHandler.post(new FailureRunnable(this, cmd, call, error));
    }

    public void onProgress(float percent, long total) {
    }

    public abstract void onSuccess(byte cmd, String tag, T response);

    public abstract void onFailure(byte cmd, Call call, Exception e);

    public static abstract class StringCallback extends ResponseCallback<String> {
        @Override
        public String parseResponse(Call call, Response response) {
            String str = null;
            try {
                str = response.body().string();
            } catch (IOException e) {
                // Wrapping the IOException in a RuntimeException lets postSuccess catch it and
                // report the request as failed.
                throw new RuntimeException("failure", e);
            }
            return str;
        }
    }

    public static abstract class BitmapCallback extends ResponseCallback<Bitmap> {
        private int reqWidth;
        private int reqHeight;

        private Bitmap decodeSampledBitmap(Response response) {
            byte[] byt = null;
            try {
                byt = response.body().bytes();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            //设置仅返回图片的大小信息
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(byt, 0, byt.length, options);

            int rawWidth = options.outWidth;
            int rawHeight = options.outHeight;
            int inSampleSize = 1;
            // Example: a 1600x1200 image with a 400x400 target gives ratios 4 and 3, so
            // inSampleSize becomes 4 and the decode is 400x300; ratios of 1 or below keep the full
            // size.
            int widthRatio = (int) Math.floor((float) rawWidth / this.reqWidth);
            int heightRatio = (int) Math.floor((float) rawHeight / this.reqHeight);
            //如果任一比例大于1，取较大者
            if (widthRatio > 1 || heightRatio > 1) {
                inSampleSize = Math.max(widthRatio, heightRatio);
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory
                    .decodeByteArray(byt, 0, byt.length, options);
            if (bitmap == null) {
                throw new RuntimeException("Failed to decode stream.");
            }
            return bitmap;
        }

        @Override
        public Bitmap parseResponse(Call call, Response response) {
            // With no target size, the stream is decoded at full size and try-with-resources
            // closes the body; decodeStream returns null for data it cannot decode, and that null
            // is passed on as the result.
            if (reqWidth == 0 || reqHeight == 0) {
                try (ResponseBody body = response.body()) {
                    return BitmapFactory.decodeStream(body.byteStream());
                }
            } else {
                return (Bitmap) decodeSampledBitmap(response);
            }
        }
    }
}
