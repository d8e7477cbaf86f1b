package com.tallevex.carmen.jobs;

/**
 * Priority values for the jobs that are to be executed.
 */
public class Priority {
    /**
     * Passed to Params; the job queue runs higher values first.
     */
    public static int HIGH = 1000;
}
