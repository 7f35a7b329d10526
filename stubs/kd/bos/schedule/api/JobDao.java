/*
 * Stand-in for the scheduler's job store: keeps the jobs in memory.
 */
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobDao {

    private final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();

    public JobInfo get(String jobId) {
        return jobs.get(jobId);
    }

    public void save(JobInfo jobInfo) {
        jobs.put(jobInfo.getId(), jobInfo);
    }

    public void delete(String jobId) {
        jobs.remove(jobId);
    }
}
