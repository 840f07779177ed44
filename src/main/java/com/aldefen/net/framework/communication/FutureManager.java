/*
 * Matches replies to waiting callers by futureId. A caller registers with ofFuture before sending;
 * when a result with that id arrives, complete() removes the entry and completes the future. Each
 * future therefore completes at most once, and a later result with the same id finds nothing and
 * is dropped. A ConcurrentHashMap is used because registration happens on caller threads while
 * completion can run on the NetServer poll thread.
 */
package com.aldefen.net.framework.communication;

import com.aldefen.net.framework.protocol.ExternalResponseMessage;
import com.aldefen.net.framework.protocol.ResponseMessage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * futureId 到等待结果的 future
 */
public final class FutureManager {

    final Map<Long, CompletableFuture<Object>> futureMap = new ConcurrentHashMap<>();

    /** 注册一个 future, 收到同一 futureId 的结果时完成 */
    public CompletableFuture<Object> ofFuture(long futureId) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        // Registering an id that is still present replaces the older future, which complete() can
        // then no longer reach.
        futureMap.put(futureId, future);
        return future;
    }

    /** 没有注册时返回 null */
    public CompletableFuture<Object> remove(long futureId) {
        return futureMap.remove(futureId);
    }

    public void complete(ResponseMessage responseMessage) {
        complete(responseMessage.getFutureId(), responseMessage);
    }

    public void complete(ExternalResponseMessage externalResponseMessage) {
        complete(externalResponseMessage.getFutureId(), externalResponseMessage);
    }

    /** future 已不存在 (超时或已完成) 时丢弃结果 */
    void complete(long futureId, Object message) {
        // Removing before completing means a second result for the same id finds null and is
        // ignored.
        CompletableFuture<Object> future = remove(futureId);
        if (Objects.nonNull(future)) {
            future.complete(message);
        }
    }
}
