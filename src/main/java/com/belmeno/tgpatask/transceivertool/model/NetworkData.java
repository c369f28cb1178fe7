/*
 * A plain holder with public, changeable fields. When mResult is false the probe got no reply, and
 * the two times are whatever the caller passed.
 */
package com.belmeno.tgpatask.transceivertool.model;

/**
 * One UDP probe sample: whether the reply came back, the time the send took and the round trip,
 * in milliseconds.
 */
public class NetworkData {
    public boolean mResult;
    public long mSendTime;
    public long mRecvTime;

    public NetworkData(boolean result, long sendTime, long recvTime) {
        mResult = result;
        mSendTime = sendTime;
        mRecvTime = recvTime;
    }
}
