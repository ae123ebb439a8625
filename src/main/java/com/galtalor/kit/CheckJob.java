/*
 * Runs a scheduled background job and posts tap-to-open notifications on the "oizi" channel.
 * onStartJob passes the service and its JobParameters to a TaskRunnable of kind 0 on a new thread.
 * It returns true because the work continues after the method returns. showNotification is public,
 * so code run by that task can call it on this service. Each notification it posts carries a
 * public version with only a fixed title, so its text stays off a locked screen.
 */
package com.galtalor.kit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import unnamed.TaskRunnable;

public class CheckJob extends JobService {
    public static final int DEFAULT_ID = 0;

    /**
     * Channel creation runs on every call, and re-creating an existing id keeps the user's
     * settings.
     */
    public final void showNotification(int id, String title, String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating the channel right before notify means the channel exists even on the first call
        // after install.
        manager.createNotificationChannel(new NotificationChannel("oizi", "오이지 답", NotificationManager.IMPORTANCE_DEFAULT));
        // The lock screen only shows the app name
        manager.notify(id, new Notification.Builder(this, "oizi")
            .setSmallIcon(R.drawable.ic_fg)
            .setContentTitle(title)
            .setContentText(text)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(new Notification.Builder(this, "oizi").setSmallIcon(R.drawable.ic_fg).setContentTitle("오이지").build())
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build());
    }

    /**
     * The system calls this on the main thread, so the work is moved to its own thread.
     */
    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        // Kind 0 selects the job's branch in TaskRunnable; the JobParameters go with it so the job
        // can later be reported as finished.
        new Thread(new TaskRunnable(this, jobParameters, 0)).start();
        // True tells JobScheduler the job is still running after this returns; it stays active
        // until jobFinished is called for these parameters.
        return true;
    }

    /**
     * Returning false asks the system not to reschedule a job that it stopped early.
     */
    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
