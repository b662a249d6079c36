/*
 * Declares sending one ProtocolMessage object to the IDE client.
 */
package com.e1c.g5rt.debugger.adapter.interfaces;

import com.e1c.g5rt.debugger.adapter.protocol.ProtocolMessage;

public interface IIdeProtocolOutput
{
    /**
     * Отправляет сообщение клиенту (IDE).
     */
    void send(ProtocolMessage message);
}
