/*
 * Runs an embedded media driver and one Aeron client, with a publication and a subscription on the
 * same channel and stream, so every message it publishes also reaches its own poll loop. start()
 * must run before publish(), since it creates the publication. A dedicated thread polls,
 * reassembles fragments, reads the SBE header and hands the body to the OnFragment registered for
 * that templateId. Handlers publish replies from that thread while callers may publish from
 * others, so publish() owns the shared encoder and buffer under its lock. close() stops and joins
 * the poll thread before closing the Aeron resources.
 */
package com.aldefen.net.server;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.OnFragment;
import com.aldefen.net.sbe.MessageHeaderDecoder;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.server.logic.fragment.EmptyExternalResponseMessageOnFragment;
import com.aldefen.net.server.logic.fragment.ExternalResponseMessageOnFragment;
import com.aldefen.net.server.logic.fragment.RequestMessageOnFragment;
import com.aldefen.net.server.logic.fragment.ResponseMessageOnFragment;
import com.aldefen.net.server.logic.fragment.SendMessageOnFragment;
import com.aldefen.net.server.logic.fragment.UserRequestMessageOnFragment;

import io.aeron.Aeron;
import io.aeron.FragmentAssembler;
import io.aeron.Publication;
import io.aeron.Subscription;
import io.aeron.driver.MediaDriver;
import io.aeron.driver.ThreadingMode;
import io.aeron.logbuffer.Header;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.agrona.CloseHelper;
import org.agrona.DirectBuffer;
import org.agrona.ExpandableArrayBuffer;
import org.agrona.collections.Int2ObjectHashMap;
import org.agrona.concurrent.BackoffIdleStrategy;

/**
 * 逻辑服: 内嵌 Aeron MediaDriver, 在 setting 的 channel 与 streamId 上收发 SBE 消息
 */
@Slf4j
public final class NetServer implements AutoCloseable {

    final NetServerSetting setting;
    /** templateId -> OnFragment */
    final Int2ObjectHashMap<OnFragment> onFragmentMap = new Int2ObjectHashMap<>();
    /**
     * Used only on the poll thread inside onFragment, so it needs no lock.
     */
    final MessageHeaderDecoder messageHeaderDecoder = new MessageHeaderDecoder();
    /** publish() 共用, 所以 publish() 是 synchronized */
    final MessageHeaderEncoder messageHeaderEncoder = new MessageHeaderEncoder();
    /**
     * Grows as an encoder writes past its capacity; guarded by publish()'s lock, like the encoder.
     */
    final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer();

    MediaDriver mediaDriver;
    @Getter
    Aeron aeron;
    Subscription subscription;
    Publication publication;
    Thread pollThread;
    /**
     * volatile so the poll thread sees close() clear it and leaves its loop.
     */
    volatile boolean running;

    public NetServer(NetServerSetting setting) {
        // With fluent accessors the setter returns the setting itself, so this stores the caller's
        // setting with netServer pointing back here, before any handler receives it.
        this.setting = setting.netServer(this);
        List<OnFragment> onFragments = List.of(new UserRequestMessageOnFragment(), new RequestMessageOnFragment(),
                new ResponseMessageOnFragment(), new SendMessageOnFragment(),
                new ExternalResponseMessageOnFragment(), new EmptyExternalResponseMessageOnFragment());
        for (OnFragment onFragment : onFragments) {
            // Only handlers in this fixed list are offered the setting.
            if (onFragment instanceof NetServerSettingAware aware) {
                aware.setNetServerSetting(setting);
            }
            // Keyed by templateId; a second handler with the same id would replace the first.
            onFragmentMap.put(onFragment.getTemplateId(), onFragment);
        }
    }

    public void start() {
        // SHARED runs the driver's conductor, sender and receiver on one thread;
        // dirDeleteOnShutdown removes the driver directory when the driver closes.
        mediaDriver = MediaDriver.launchEmbedded(new MediaDriver.Context()
                .threadingMode(ThreadingMode.SHARED).dirDeleteOnShutdown(true));
        // The client attaches to this embedded driver through its directory name.
        aeron = Aeron.connect(new Aeron.Context().aeronDirectoryName(mediaDriver.aeronDirectoryName()));
        // Same channel and streamId as the publication below, so the server also receives what it
        // publishes; the tests rely on that for internal calls.
        subscription = aeron.addSubscription(setting.channel(), setting.streamId());
        publication = aeron.addPublication(setting.channel(), setting.streamId());

        running = true;
        pollThread = new Thread(this::poll, "net-server-poll");
        pollThread.start();
        log.info("NetServer started on {} stream {}", setting.channel(), setting.streamId());
    }

    void poll() {
        // Joins messages split over several fragments, so onFragment always sees one whole SBE
        // message.
        FragmentAssembler fragmentAssembler = new FragmentAssembler(this::onFragment);
        BackoffIdleStrategy idleStrategy = new BackoffIdleStrategy();
        while (running) {
            // Up to 16 fragments per poll. The idle strategy resets after any work and, when poll
            // returns 0, spins, then yields, then parks with growing pauses.
            idleStrategy.idle(subscription.poll(fragmentAssembler, 16));
        }
    }

    void onFragment(DirectBuffer buffer, int offset, int length, Header header) {
        // The header sits at the fragment's offset; its encodedLength tells where the body starts.
        messageHeaderDecoder.wrap(buffer, offset);
        // 2 与 5 发给外部服, 这里没有对应的 OnFragment, 跳过
        OnFragment onFragment = onFragmentMap.get(messageHeaderDecoder.templateId());
        // Messages whose templateId has no handler are dropped without a log line.
        if (onFragment != null) {
            // The sender's blockLength and version are passed on so the decoder can read a body
            // written by another schema version.
            onFragment.process(buffer, offset + messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version(), header);
        }
    }

    /** 编码并发送, 直到 publication 接受 */
    public synchronized <T> void publish(MessageSbe<T> messageSbe, T message) {
        messageSbe.encoder(message, messageHeaderEncoder, buffer);
        int length = messageSbe.limit();
        // offer returns a negative code when it did not take the message (back pressure, not
        // connected and others); the loop retries until it gets a position, so the caller blocks
        // until then.
        while (publication.offer(buffer, 0, length) < 0) {
            Thread.onSpinWait();
        }
        // 清零, 编码器没有写的字段不会带上一条消息的值
        buffer.setMemory(0, length, (byte) 0);
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        // Null when start() never ran. The join waits out the current poll, so no handler is still
        // publishing when the publication closes.
        if (pollThread != null) {
            pollThread.join();
        }
        // Closed in dependency order: publication and subscription, then the client that owns
        // them, then the driver.
        CloseHelper.closeAll(publication, subscription, aeron, mediaDriver);
    }
}
