/*
 * Holds the state shared by one probe task and the gate methods a runner calls before and after
 * executeTask. That state is the status and error code, both stored as integer keys, and the
 * parameter and result maps. Subclasses fill data and result and set status and errorCode. The
 * base class only counts runs, checks parameters and turns the last status into a report.
 */
package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.util.HashMap;

/**
 * A probe task run by TransceiverManager's task thread: checkState, checkExecuteNum and
 * checkPramaResult gate executeTask, then reportResult. A task leaves reportResult in a final
 * state (DONE or FAILED) unless it asked to be run again (REDO), which at most
 * ConfigConsts.MAX_EXECUTE_COUNT runs allow.
 */
public abstract class TNetCommandTask {
    public int status = TaskStatus.TODO.getKey();
    public long taskID = 0;
    public String name = "";
    public String taskScene = "";
    public String type = "";
    public String tag = ConfigConsts.LOG_TAG;
    /**
     * data holds the input parameters as text. result collects the fields reported for this task,
     * and reportResult adds event_code to it.
     */
    public HashMap<String, String> data = new HashMap<String, String>();
    public HashMap<String, String> result = new HashMap<String, String>();
    public int errorCode = ErrorCode.SUCCESS.getKey();

    /**
     * Counts the runs made through checkExecuteNum and is never reset. A REDO task therefore fails
     * once it reaches the limit: with a maximum of N, the (N+1)th call sets FAILED.
     */
    private int executeNum = 0;

    public abstract boolean checkParamValid();

    public abstract void executeTask();

    /** False for a task already in a final state; otherwise it is now DOING. */
    public boolean checkState() {
        // A final task is not run again, and its status is left unchanged.
        if (status == TaskStatus.DONE.getKey() || status == TaskStatus.FAILED.getKey()) {
            return false;
        }
        // A REDO task also becomes DOING here, so the next reportResult can finish it unless
        // executeTask asks for REDO again.
        status = TaskStatus.DOING.getKey();
        return true;
    }

    /** Counts this run; past the maximum the task fails. */
    public boolean checkExecuteNum() {
        executeNum++;
        if (executeNum > ConfigConsts.MAX_EXECUTE_COUNT) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            return false;
        }
        return true;
    }

    /**
     * A false answer from checkParamValid makes the task FAILED with ERROR_PARAM_TASK_INVALID, so
     * reportResult still reports it.
     */
    public boolean checkPramaResult() {
        if (!checkParamValid()) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }

    /**
     * A task that returned without a state (a refused task type) ends by its error code; a final
     * result goes to the reporter and to the SDK's server (task/report_data).
     */
    public void reportResult() {
        // A task that set only an error code ends according to that code. For example, status
        // DOING with errorCode 1011 ends FAILED, and DOING with 0 ends DONE.
        if (status == TaskStatus.TODO.getKey() || status == TaskStatus.DOING.getKey()) {
            status = errorCode == ErrorCode.SUCCESS.getKey() ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        }
        // A REDO task reports nothing yet; its result is reported only after a later run finishes
        // it.
        if (status == TaskStatus.REDO.getKey()) {
            return;
        }
        // event_code is the numeric ErrorCode key as text and overwrites any earlier value.
        result.put("event_code", String.valueOf(errorCode));
        ReportBase.report(type, result);
        ReportBase.getInstance().report2SelfServer(type, result);
    }
}
