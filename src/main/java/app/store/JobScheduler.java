/*
 * Contract for scheduling delayed, constrained jobs by tag, and for starting them.
 */
package app.store;

import jobs.Job;
import jobs.JobConfig;

public interface JobScheduler {
    void schedule(long delay, Job.Constraints constraints, String tag);
    void start();
    JobConfig getConfig();
}
