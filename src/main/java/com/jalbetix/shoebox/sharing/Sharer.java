package com.jalbetix.shoebox.sharing;

import android.content.Context;

import com.jalbetix.shoebox.data.Upload;

public class Sharer {
    public static void share(Context context, ShareType type, String source, Upload upload) {
    }
}
