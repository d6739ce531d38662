/*
 * Runs the application's update check when the system starts this job and keeps the job open until
 * the check reports back or the job is stopped.
 */
package com.evneza.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

// 后台更新检查；检查未成功时请求系统重新调度。
public final class AppUpdateJobService extends JobService {
    private Runnable detach;
    private boolean active;

    @Override public boolean onStartJob(JobParameters parameters) {
        active = true;
        detach = ((EvneZaApplication) getApplication()).updates().check(false, success -> {
            // Guards against calling jobFinished twice or after onStopJob.
            if (active) {
                active = false;
                jobFinished(parameters, !success);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        active = false;
        if (detach != null) detach.run();
        return true;
    }
}
