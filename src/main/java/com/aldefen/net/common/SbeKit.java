/*
 * Copies the shared fields between CommonMessage beans and SBE composites: the message-common part
 * (cmdMerge, futureId) and, separately, the user-identity part (userId). The two parts are split
 * so a codec can call one without the other. @UtilityClass turns these methods into static ones,
 * so callers use SbeKit.encoderMessageCommon(...) directly.
 */
package com.aldefen.net.common;

import com.aldefen.net.framework.protocol.CommonMessage;
import com.aldefen.net.sbe.MessageCommonDecoder;
import com.aldefen.net.sbe.MessageCommonEncoder;
import com.aldefen.net.sbe.UserIdentityDecoder;
import com.aldefen.net.sbe.UserIdentityEncoder;

import lombok.experimental.UtilityClass;

/**
 * 消息公共实体与用户身份实体的编解码
 */
@UtilityClass
public class SbeKit {

    public void encoderMessageCommon(CommonMessage message, MessageCommonEncoder encoder) {
        // Each encoder setter returns the encoder, so both fields are written in one chain.
        encoder.cmdMerge(message.getCmdMerge()).futureId(message.getFutureId());
    }

    public void encoderUserIdentity(CommonMessage message, UserIdentityEncoder encoder) {
        encoder.userId(message.getUserId());
    }

    public void decoderMessageCommon(CommonMessage message, MessageCommonDecoder decoder) {
        message.setCmdMerge(decoder.cmdMerge());
        message.setFutureId(decoder.futureId());
    }

    public void decoderUserIdentity(CommonMessage message, UserIdentityDecoder decoder) {
        message.setUserId(decoder.userId());
    }
}
