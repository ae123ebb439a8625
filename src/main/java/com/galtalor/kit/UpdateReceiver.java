/*
 * Turns PackageInstaller status broadcasts from an app-update session into one notification with
 * id 3. A success status posts a "done" notice that includes the version from the "ver" extra. A
 * pending-user-action status wraps the installer's confirmation intent in a PendingIntent, so
 * tapping the notice opens the install prompt. Both cases use id 3, so a later status replaces the
 * notice already shown instead of adding another.
 */
package com.galtalor.kit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import unnamed.IntentExtras;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any status but these two, including the -999 default for a missing extra, posts nothing.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        // A notification channel must exist before notify can post to it, so it is created on
        // every broadcast.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("oizi", "오이지 답", NotificationManager.IMPORTANCE_DEFAULT));
        // The shared builder holds the icon and auto-cancel setting that both cases keep.
        Notification.Builder builder = new Notification.Builder(context, "oizi")
            .setSmallIcon(R.drawable.ic_fg)
            .setAutoCancel(true);
        // The success branch takes its title from the optional "ver" extra.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // A missing "ver" extra gives an empty string, so the title still reads cleanly
            // without a version.
            String version = intent.getStringExtra("ver");
            manager.notify(3, builder.setContentTitle("오이지 " + (version != null ? version : "") + "로 업데이트됐어요").setContentText("새 버전이 설치됐어요").build());
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user's confirmation
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getWrappedIntent(intent) : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent there is nothing for a tap to open, so nothing is
            // posted.
            if (confirm == null) {
                return;
            }
            // The installer screen starts outside an activity task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 8 together with FLAG_UPDATE_CURRENT makes a later prompt reuse the same
            // PendingIntent and replace its intent. FLAG_IMMUTABLE keeps that intent from being
            // changed by the app that sends it.
            manager.notify(3, builder.setContentTitle("오이지 업데이트 준비됨").setContentText("탭해서 설치해 주세요(다음부터는 자동)").setContentIntent(PendingIntent.getActivity(context, 8, confirm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
    }
}
