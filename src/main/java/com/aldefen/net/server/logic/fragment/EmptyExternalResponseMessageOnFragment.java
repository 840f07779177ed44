/*
 * Decodes an empty-payload response from an external service and completes the pending future that
 * matches its future id. A zero error code maps to one shared success object; any other code gets
 * a fresh object carrying the code and message. setNetServerSetting must run before process, since
 * process uses the future manager it stores.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.OnFragment;
import com.aldefen.net.framework.communication.FutureManager;
import com.aldefen.net.framework.protocol.EmptyExternalResponseMessage;
import com.aldefen.net.sbe.EmptyExternalResponseMessageDecoder;
import com.aldefen.net.server.NetServerSetting;
import com.aldefen.net.server.NetServerSettingAware;

import io.aeron.logbuffer.Header;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.agrona.DirectBuffer;

/**
 * 返回空数据
 */
public final class EmptyExternalResponseMessageOnFragment implements OnFragment, NetServerSettingAware {

    /**
     * Rewrapped over each fragment, so two threads calling process at once would share its read
     * position.
     */
    final EmptyExternalResponseMessageDecoder decoder = new EmptyExternalResponseMessageDecoder();
    FutureManager futureManager;

    @Override
    public void setNetServerSetting(NetServerSetting netServerSetting) {
        this.futureManager = netServerSetting.futureManager();
    }

    /**
     * OK 没有错误
     */
    static final EmptyExternalResponseMessage success = new EmptyExternalResponseMessage();

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        int errorCode = decoder.errorCode();

        final EmptyExternalResponseMessage externalResponseMessage;
        // Zero means no error, so every successful reply hands back the same static instance, and
        // anything done to it is seen by all receivers.
        if (errorCode == 0) {
            // OK [不存在错误] 的情况下
            externalResponseMessage = success;
        } else {
            // 有错误
            externalResponseMessage = new EmptyExternalResponseMessage();
            // The error message is read only on this branch; code 1001, for example, yields a new
            // object holding 1001 and the decoded text.
            externalResponseMessage.setErrorCode(errorCode);
            externalResponseMessage.setErrorMessage(decoder.errorMessage());
        }

        // remove takes the future out of the manager, so it is completed at most once here; when
        // remove returns null, the reply is dropped.
        CompletableFuture<Object> future = futureManager.remove(decoder.futureId());

        if (Objects.nonNull(future)) {
            future.complete(externalResponseMessage);
        }
    }

    @Override
    public int getTemplateId() {
        return EmptyExternalResponseMessageDecoder.TEMPLATE_ID;
    }
}
