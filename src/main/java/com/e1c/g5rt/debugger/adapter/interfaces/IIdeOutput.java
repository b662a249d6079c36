package com.e1c.g5rt.debugger.adapter.interfaces;

/**
 * Sends already serialized text; IIdeProtocolOutput is the typed counterpart.
 */
public interface IIdeOutput
{
    /**
     * Отправляет сообщение клиенту (IDE).
     */
    void send(String message);
}
