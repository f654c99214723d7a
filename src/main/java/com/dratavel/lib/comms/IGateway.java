/*
 * Segment-level transport that can be started and stopped, sends a message's segments under a
 * message ID, hands out its segmenter, and accepts segment listeners through ISegmentProvider.
 */
package com.dratavel.lib.comms;

public interface IGateway extends ISegmentProvider
{
    public void start() throws CommsException;
    public void stop() throws CommsException;
    public void sendSegments(int messageID, Segment[] segments) throws CommsException;
    public IMessageSegmenter getMessageSegmenter();
}
