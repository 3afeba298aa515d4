/*
 * Holders that the JSON parser fills from backend answers. @Keep stops code shrinking from
 * removing or renaming them, so their field names keep matching the JSON keys.
 */
package com.branovik.hearbysee.http;

import android.support.annotation.Keep;

@Keep
public class ThemeDataType
{
    @Keep
    public static class ErrorMsg
    {
        public String code;
        public String msg;
    }

    @Keep
    public static class User
    {
        public String userId;
        public String userImage;
        public String userNickname;
        public String userEmail;
        public String userPhone;
        public String userSex;
        public Integer userLoginType;
    }
}
