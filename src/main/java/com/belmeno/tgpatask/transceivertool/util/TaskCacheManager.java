/*
 * One process-wide ConcurrentHashMap maps task id to task type, so threads add and remove without
 * extra locking; init empties it.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The tasks the task server handed out and that have not finished yet, by task id.
 */
public class TaskCacheManager {
    private static final TaskCacheManager INSTANCE = new TaskCacheManager();

    private final ConcurrentHashMap<String, String> tasks = new ConcurrentHashMap<>();

    public static TaskCacheManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        tasks.clear();
    }

    public void addTask(String taskId, String taskType) {
        // Adding an existing id replaces its type; a null id or type throws, as ConcurrentHashMap
        // takes no nulls.
        tasks.put(taskId, taskType);
    }

    public void delTask(String taskId) {
        tasks.remove(taskId);
    }
}
