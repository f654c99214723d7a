/*
 * Converts an IMessage to an array of Segment objects and back, either direction able to fail with
 * CommsException.
 */
package com.dratavel.lib.comms;

public interface IMessageSegmenter 
{
    public Segment[] toSegments(IMessage aMessage) throws CommsException;
    public IMessage reassemble(Segment[] aSegments) throws CommsException;
}
