package com.branovik.hearbysee.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import e.J;
import e.f_2;

import java.io.IOException;

public abstract class ResponseCallback<T> {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract T parseResponse(f_2 call, J response);

    public void postSuccess(byte cmd, String tag, f_2 call, J response) {
        Object result = parseResponse(call, response);
        mainHandler.post(new SuccessRunnable(this, cmd, tag, result));
    }

    public void postFailure(byte cmd, f_2 call, Exception error) {
        mainHandler.post(new FailureRunnable(this, cmd, call, error));
    }

    public void onProgress(float percent, long total) {
    }

    public abstract void onSuccess(byte cmd, String tag, T response);

    public abstract void onFailure(byte cmd, f_2 call, Exception e);

    public static abstract class StringCallback extends ResponseCallback<String> {
        @Override
        public String parseResponse(f_2 call, J response) {
            String str = null;
            try {
                str = response.d().l();
            } catch (IOException e) {
                new RuntimeException("failure");
                str = "";
            }
            return str;
        }
    }

    public static abstract class BitmapCallback extends ResponseCallback<Bitmap> {
        private int reqWidth;
        private int reqHeight;

        private Bitmap decodeSampledBitmap(J response) {
            byte[] byt = null;
            try {
                byt = response.d().h();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            //设置仅返回图片的大小信息
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(byt, 0, byt.length, options);

            int rawWidth = options.outWidth;
            int rawHeigh = options.outHeight;
            int inSampleSize = 1;
            int widthRatio = (int) Math.floor((float) rawWidth / this.reqWidth);
            int heightRatio = (int) Math.floor((float) rawHeigh / this.reqHeight);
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
        public Bitmap parseResponse(f_2 call, J response) {
            if (reqWidth == 0 || reqHeight == 0) {
                return BitmapFactory.decodeStream(response.d().d());
            } else {
                return (Bitmap) decodeSampledBitmap(response);
            }
        }
    }
}
