package com.branovik.hearbysee.http;

import android.support.annotation.Keep;

@Keep
public class ThemeDataType$ErrorMsg
{
    public String code;
    public String msg;
}
