/*
 * Keeps a daily housekeeping job running through JobScheduler. schedule computes the delay to the
 * next 08:00 and registers the job with a four-hour window and a network requirement, and
 * onStartJob cleans the database, runs the professional check, then calls schedule again so the
 * cycle repeats. cancel removes the pending job by the same ID, and both only act on API level M
 * and above.
 */
package com.lanrorex.firewall.service.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.database.Database;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class JobHousekeeping extends JobService {
  public static void cancel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
      jobScheduler.cancel(JobManager.Constants.ID_HOUSEKEEPING);
    }
  }


  public static void schedule(Context context) {
    ComponentName serviceComponent = new ComponentName(context, JobHousekeeping.class);

    // Next run at 08:00, today if still ahead, otherwise tomorrow
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    // At 09:30 the target becomes tomorrow 08:00; at 07:15 it stays today 08:00.
    if (calendar.get(Calendar.HOUR_OF_DAY) >= 8)
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 8);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);

    long pending = calendar.getTimeInMillis() - new Date().getTime();

    JobInfo.Builder builder = new JobInfo.Builder(JobManager.Constants.ID_HOUSEKEEPING, serviceComponent);
    builder.setMinimumLatency(pending);
    // The override deadline lets the job run by 12:00 even if no network is available.
    builder.setOverrideDeadline(pending + TimeUnit.HOURS.toMillis(4));
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
      jobScheduler.schedule(builder.build());
    }
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    if (params.getJobId() == JobManager.Constants.ID_HOUSEKEEPING) {
      Database.get(this).cleanDB(this);

      CheckActivity.checkProfessional(this, null);

      // Each run is one-shot, so without rescheduling here housekeeping would stop after one day.
      schedule(this);
    }

    // False reports that all work finished synchronously in this call.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
