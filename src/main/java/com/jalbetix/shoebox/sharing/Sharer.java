package com.jalbetix.shoebox.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.Metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an uploaded photo's public page by email, Facebook or Twitter.
 */
public class Sharer {
    private static final String TAG = Sharer.class.getSimpleName();
    private static final String FACEBOOK_SHARE = "https://www.facebook.com/sharer/sharer.php?u=";
    private static final String TWITTER_SHARE = "https://twitter.com/intent/tweet?url=";

    /**
     * Blocking: the share URL may come from the API, so call it off the main thread. The share
     * screen is opened on the main thread; a failed URL request shows a message instead.
     * source names the screen that shared, for Metrics.
     */
    public static void share(final Context context, ShareType type, String source, Upload upload) {
        JSONObject props = new JSONObject();
        try {
            props.put("type", type.name());
            props.put("source", source);
        } catch (JSONException e) {
            ExceptionReporter.reportException(e);
        }

        String url;
        try {
            url = upload.getShareUrl();
        } catch (RuntimeException e) {
            // A RetrofitError when the API can't be reached or refuses.
            Log.e(TAG, "Unable to get the share URL", e);
            ExceptionReporter.reportException(e);
            url = null;
        }
        if (url == null) {
            Metrics.track(Sharer.class, "Share Failed", props);
            runOnMainThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.share_failed, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        Metrics.track(Sharer.class, "Share", props);

        final Intent intent;
        String text = context.getString(R.string.share_text);
        switch (type) {
            case FACEBOOK:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_SHARE + Uri.encode(url)));
                break;
            case TWITTER:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_SHARE + Uri.encode(url) + "&text=" + Uri.encode(text)));
                break;
            default:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, text);
                email.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
                intent = Intent.createChooser(email, context.getString(R.string.share_by_email));
                break;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        runOnMainThread(new Runnable() {
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
