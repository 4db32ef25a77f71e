/*
 * Schedules a one-off job that the system must run within three seconds; when it runs, it clears
 * the stored "enabled" flag and starts BlackHoleService with the reason "Boot".
 */
package com.lanrorex.firewall.service.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.service.BlackHoleService;

public class JobBoot extends JobService {

    public static void schedule(Context context) {

        ComponentName serviceName = new ComponentName(context, JobBoot.class);
        JobInfo.Builder builder;

        builder = new JobInfo.Builder(JobManager.Constants.ID_BOOT, serviceName);
        builder.setOverrideDeadline(3 * 1000); // 3 seconds

        // Below API level M the job is never scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        // Any other job ID reaching this service does nothing and is reported finished.
        if (params.getJobId() == JobManager.Constants.ID_BOOT) {
            new TinyDB(this).putBoolean("enabled", false);
            BlackHoleService.start("Boot", this);
        }

        // Returning false tells the system the work is already done, so no jobFinished call
        // follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job stopped early.
        return false;
    }
}
