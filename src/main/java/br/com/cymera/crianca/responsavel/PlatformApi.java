/*
 * Static wrappers around newer Android platform calls. Each one takes its receiver as an argument
 * and makes a single call. They cover building a MediaRecorder with a context, expedited jobs,
 * ContentInfo builders with their flags, link URI and extras, rounded window corners, and install
 * sessions that need no user action.
 */
package br.com.cymera.crianca.responsavel;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class PlatformApi {
    public static MediaRecorder newMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }

    public static void setJobExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    public static MediaRecorder newConversaRecorder(ConversaRespActivity activity) {
        return new MediaRecorder(activity);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData data, int flags) {
        return new ContentInfo.Builder(data, flags);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        // Index 0 is RoundedCorner.POSITION_TOP_LEFT; the result is null when the display reports
        // no rounded corner there.
        return insets.getRoundedCorner(0);
    }

    public static void setNoUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        // Index 1 is RoundedCorner.POSITION_TOP_RIGHT, and it is null in the same case.
        return insets.getRoundedCorner(1);
    }

}
