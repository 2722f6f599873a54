/*
 * Wraps one injected RocketMQ producer and a set of push consumers, so callers send and receive
 * plain string bodies under short topic names that finalTopic always prefixes. send publishes with
 * a small retry loop. listener builds, starts and stores a consumer in the consumers map, keyed by
 * prefixed topic. getOffset and rebalance look consumers up in that map, so they need an earlier
 * listener call for the same topic; otherwise the null lookup fails and surfaces as
 * ErrorException. shutdown stops every stored consumer when the bean is destroyed.
 */
package com.garridor.migration.infrastructure.service.rocketmq;

import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.vo.rocketmq.RocketProperties;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.store.ReadOffsetType;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RocketMQService {
    private final static Logger log = LoggerFactory.getLogger(RocketMQService.class);

    private final String TOPIC_PREFIX = "garridor-migration";

    private final RocketProperties properties;

    private final DefaultMQProducer producer;

    /**
     * Holds one consumer per prefixed topic; a second listener call for the same topic replaces
     * the stored entry.
     */
    private final ConcurrentMap<String, DefaultMQPushConsumer> consumers = new ConcurrentHashMap<>();

    public RocketMQService(RocketProperties rocketProperties, DefaultMQProducer producer) {
        this.properties = rocketProperties;
        this.producer = producer;
    }

    public boolean send(String topic, String body) {
        // Passes an empty tag, which the three-argument send also uses for a null or empty tag.
        return send(topic, "", body);
    }

    public boolean send(String topic, String tag, String body) {
        // A null or empty topic throws before anything else, while an empty body returns false
        // without contacting the broker.
        ErrorException.assertEq(StringUtils.isNotEmpty(topic), "Topic不能为空");

        if (StringUtils.isEmpty(body)) {
            return false;
        }

        String finalTopic = finalTopic(topic);

        // Allows at most two attempts: the first failure pauses one second and drops the counter
        // to 1, then a second failure pauses again, reaches 0 and leaves the loop returning false.
        AtomicInteger retry = new AtomicInteger(2);
        while (true) {
            try {
                log.info("发送RocketMQ消息, Topic: [{}]", finalTopic);

                // Arguments are topic, tags, keys and body; the body is encoded with the platform
                // default charset, which the listener's new String(byte[]) also uses to decode.
                producer.send(new Message(
                        finalTopic,
                        Optional.ofNullable(tag).filter(StringUtils::isNotEmpty).orElse(""),
                        "",
                        body.getBytes()
                ));

                return true;
            } catch (Throwable e) {
                log.error("发送RocketMQ消息失败, Topic: [{}], Msg: [{}], Retry: [{}]", finalTopic, body, retry.get(), e);

                LockSupport.parkNanos(Duration.ofSeconds(1L).toNanos());

                if (retry.decrementAndGet() <= 0) {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Each call creates and starts a separate consumer in consumerGroup, with a null or empty
     * subExpression widened to "*", meaning every tag. The predicate's result decides
     * acknowledgment: true commits the message, while false or any thrown error asks for
     * redelivery.
     */
    public void listener(String topic, String consumerGroup, String subExpression, Predicate<String> predicate) {
        String finalTopic = finalTopic(topic);

        String finalSubExpression = Optional.ofNullable(subExpression).filter(StringUtils::isNotEmpty).orElse("*");

        try {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerGroup);
            consumer.setNamesrvAddr(properties.getEndpoints());
            consumer.setConsumeThreadMin(5);
            consumer.setConsumeThreadMax(5);
            // A batch size of 1 lets msgs hold at most one message, which is why only the first
            // element is read.
            consumer.setConsumeMessageBatchMaxSize(1);
            // This start position only applies when the group has no stored offset for a queue.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
            // Caps redelivery of a message the predicate keeps rejecting at six attempts.
            consumer.setMaxReconsumeTimes(6);

            consumer.subscribe(finalTopic, finalSubExpression);

            consumer.registerMessageListener(new Listener() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    try {
                        MessageExt msg = msgs.stream().findFirst().orElse(null);
                        if (Objects.isNull(msg)) {
                            // An empty list or an empty body is acknowledged as success, so it is
                            // never redelivered.
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }

                        String body = new String(msg.getBody());
                        if (StringUtils.isEmpty(body)) {
                            log.warn("接收到RocketMQ消息, Topic: [{}], Tags: [{}], Key: [{}], Msg: [{}]", msg.getTopic(), msg.getTags(), msg.getKeys(), "空消息");
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }

                        log.info("接收到RocketMQ消息, Topic: [{}], Tags: [{}], Key: [{}], Msg: [{}]", msg.getTopic(), msg.getTags(), msg.getKeys(), body);

                        return predicate.test(body) ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    } catch (Throwable e) {
                        log.error("处理RocketMQ消息失败", e);
                    }

                    // Reached only when decoding, logging or the predicate threw.
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
            });

            consumer.start();

            // The consumer is stored only after start succeeds; any failure while building it is
            // rethrown as ErrorException naming the topic.
            consumers.put(finalTopic, consumer);
        } catch (Throwable e) {
            throw ErrorException.error("创建RocketMQ消费者失败, Topic: [" + finalTopic + "]", e);
        }
    }

    /**
     * The consumer registered by listener is an anonymous instance of this empty abstract type.
     */
    public abstract static class Listener implements MessageListenerConcurrently {

    }

    /**
     * Builds one entry per subscribed queue from its id, the broker's maximum offset and the
     * committed offset read from the offset store, so backlog is maxOffset minus readOffset. A
     * failure on any queue aborts the whole call.
     */
    public TopicOffset getOffset(String topic) {
        try {
            String finalTopic = finalTopic(topic);

            DefaultMQPushConsumer defaultMQPushConsumer = consumers.get(finalTopic);

            Set<MessageQueue> messageQueues = defaultMQPushConsumer.fetchSubscribeMessageQueues(finalTopic);
            List<TopicOffset.QueueOffset> offsets = messageQueues.stream().map(queue -> {
                try {
                    return TopicOffset.QueueOffset.builder()
                            .queueId(queue.getQueueId())
                            .maxOffset(defaultMQPushConsumer.maxOffset(queue))
                            .readOffset(defaultMQPushConsumer.getOffsetStore().readOffset(queue, ReadOffsetType.READ_FROM_STORE))
                            .build();
                } catch (Throwable ex) {
                    throw ErrorException.error("获取RocketMQ消费者偏移量失败, Topic: [" + topic + "], QueueId: [" + queue.getQueueId() + "]", ex);
                }
            }).collect(Collectors.toList());

            return TopicOffset.builder()
                    .topic(finalTopic)
                    .queueOffsets(offsets)
                    .build();
        } catch (Throwable ex) {
            throw ErrorException.error("获取RocketMQ消费者偏移量失败, Topic: [" + topic + "]", ex);
        }
    }

    @Deprecated
    public void rebalance(String topic) {
        try {
            String finalTopic = finalTopic(topic);

            DefaultMQPushConsumer defaultMQPushConsumer = consumers.get(finalTopic);

            // Reaches through the consumer's internal client factory to trigger a rebalance
            // immediately instead of waiting for the periodic one.
            defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().rebalanceImmediately();
        } catch (Throwable ex) {
            throw ErrorException.error("RocketMQ消费者重新平衡失败, Topic: [" + topic + "]", ex);
        }
    }

    /**
     * For example, "orders" becomes "garridor-migration-orders". Passing an already prefixed name
     * would prefix it twice.
     */
    private String finalTopic(String topic) {
        return TOPIC_PREFIX + "-" + topic;
    }

    @PreDestroy
    public void shutdown() {
        log.warn("销毁RocketMQ Consumer...");
        for (DefaultMQPushConsumer consumer : consumers.values()) {
            // Each consumer waits up to one minute for in-flight messages, and consumers stop one
            // after another, so shutdown can take that long per consumer.
            consumer.setAwaitTerminationMillisWhenShutdown(Duration.ofMinutes(1).toMillis());
            consumer.shutdown();
        }
        log.warn("销毁RocketMQ 完成...");
    }
}
