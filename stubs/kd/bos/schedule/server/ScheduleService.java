/*
 * Stand-in for the scheduler service: one instance holding the job and plan stores. It keeps jobs
 * and plans; it fires nothing.
 */
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.ScheduleDao;

public final class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static final class ObjectFactory {

        private final ScheduleDao scheduleDao = new ScheduleDao();
        private final JobDao jobDao = new JobDao();

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }

        public JobDao getJobDao() {
            return jobDao;
        }
    }
}
