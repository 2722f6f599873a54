/*
 * Sums per-queue max and read offsets into topic-wide totals, with the unread count as their
 * difference; a null queue list is treated as empty, so every total is then zero.
 */
package com.garridor.migration.infrastructure.vo.rocketmq;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
public class TopicOffset {

  @Getter
  private final String topic;
  private final List<QueueOffset> queueOffsets;

  /**
   * Reducing an empty list yields an empty Optional, which becomes 0.
   */
  public long getReadOffset() {
    return getQueueOffsets()
      .stream()
      .map(QueueOffset::getReadOffset)
      .reduce(Long::sum)
      .orElse(0L);
  }

  public long getMaxOffset() {
    return getQueueOffsets()
      .stream()
      .map(QueueOffset::getMaxOffset)
      .reduce(Long::sum)
      .orElse(0L);
  }

  public List<QueueOffset> getQueueOffsets() {
    return Optional.ofNullable(queueOffsets).orElseGet(Collections::emptyList);
  }

  public long getUnreadOffset() {
    // For example, queues (max 100, read 60) and (max 50, read 50) give 150 - 110 = 40.
    return getMaxOffset() - getReadOffset();
  }

  @Builder
  @Getter
  public static class QueueOffset {

    private final int queueId;

    /**
     * 消息队列中的最大读取位置
     */
    private final long maxOffset;

    /**
     * 消息最新的消费位置
     */
    private final long readOffset;

  }

}
