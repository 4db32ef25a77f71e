/*
 * Delegates scheduling and cancelling to JobHousekeeping and holds the job IDs its callers pass to
 * JobScheduler.
 */
package com.lanrorex.firewall.service.jobs;

import android.content.Context;

public class JobManager {
  public static class Constants {
    public static final int ID_BOOT = 400;
    public static final int ID_HOUSEKEEPING = 401;
  }

  public static void cancel(Context context) {
    JobHousekeeping.cancel(context);
  }

  public static void schedule(Context context) {
    JobHousekeeping.schedule(context);
  }
}
