/*
 * Pairs an ErrorCode constant with free text. Both fields are public, can be changed after
 * construction, and neither is checked for null.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

/**
 * Outcome of a local task: its code and a description for the game.
 */
public class LocalTaskResult {
    public ErrorCode errorCode;
    public String errorDesc;

    public LocalTaskResult(ErrorCode errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
