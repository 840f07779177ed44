/*
 * Handler for one SBE template; NetServer finds it by getTemplateId() and passes the body offset
 * just past the header.
 */
package com.aldefen.net.common;

import io.aeron.logbuffer.Header;

import org.agrona.DirectBuffer;

/**
 * 按 SBE 消息头的 templateId 接收消息
 */
public interface OnFragment {

    void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header);

    int getTemplateId();
}
