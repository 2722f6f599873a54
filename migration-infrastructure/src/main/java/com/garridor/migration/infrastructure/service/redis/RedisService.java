/*
 * Wraps one shared Lettuce connection, with UTF-8 string keys and raw byte values, to give list,
 * sorted-set, hash, string, counter and lock operations keyed by RedisKey. Counter and hash-length
 * operations call Lua scripts by the SHA1 digests loaded in the constructor. When a script returns
 * -1 the key is treated as missing: the caller's supplier fills it under a lock held by syncSet,
 * and the script runs again. The lock is a separate "lock"-suffixed key set with NX and an expiry.
 * A "Penetration"-suffixed marker records that a supplier produced nothing, so hlen can return 0
 * without asking again.
 */
package com.garridor.migration.infrastructure.service.redis;

import static com.garridor.migration.infrastructure.common.exception.ErrorException.assertEq;
import static com.garridor.migration.infrastructure.common.exception.ErrorException.error;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisClient;
import io.lettuce.core.ScoredValue;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.SetArgs;
import io.lettuce.core.Value;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
public class RedisService {

    private static final Logger log = LoggerFactory.getLogger(RedisService.class);

    /**
     * Used only by getConnection to open or reopen the shared connection.
     */
    private final RedisClient redisClient;

    /**
     * Volatile so the unsynchronized first check in getConnection sees a connection published by
     * another thread.
     */
    private volatile StatefulRedisConnection<String, byte[]> statefulRedisConnection;

    /**
     * Monitor that makes connection creation happen on one thread at a time, so concurrent callers
     * do not each open a connection.
     */
    private final Object statefulRedisConnectionLock = new Object();

    /**
     * SCRIPT LOAD digests that later EVALSHA calls send in place of the script text.
     */
    private final String decrScriptSha;
    private final String incrScriptSha;
    private final String addScriptSha;
    private final String hsetScriptSha;
    private final String hdelScriptSha;
    private final String hlenScriptSha;

    /**
     * Loading the scripts opens the connection during construction, so an unreachable server or a
     * failed script load aborts creation of the bean.
     */
    public RedisService(RedisClient redisClient) {
        this.redisClient = redisClient;
        this.decrScriptSha = loadScript("redis/decr.lua");
        this.incrScriptSha = loadScript("redis/incr.lua");
        this.addScriptSha = loadScript("redis/add.lua");
        this.hsetScriptSha = loadScript("redis/hset.lua");
        this.hdelScriptSha = loadScript("redis/hdel.lua");
        this.hlenScriptSha = loadScript("redis/hlen.lua");
    }

    /**
     * Reads the classpath resource fully, registers it with SCRIPT LOAD and returns its SHA1
     * digest. Any failure is rethrown with the resource path in the message.
     */
    private String loadScript(String uri) {
        try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream(uri)) {
            byte[] script = StreamUtils.copyToByteArray(stream);
            return getConnection().sync().scriptLoad(script);
        } catch (Throwable ex) {
            throw error("Redis script load failed, Script: [" + uri + "]", ex);
        }
    }

    /**
     * A null key or an empty map is a no-op. Because the map is keyed by score, two members with
     * the same score cannot be passed in one call.
     */
    public void zadd(RedisKey<?> key, Map<Double, String> scoredVal) {
        if (Objects.isNull(key) || Objects.isNull(scoredVal) || scoredVal.isEmpty()) {
            return;
        }
        try {
            // Each entry becomes a ScoredValue of its score and the UTF-8 bytes of its member. The
            // raw array is created because generic arrays cannot be built directly.
            ScoredValue<byte[]>[] scoredValues = scoredVal.entrySet()
                    .stream()
                    .map(entry -> ScoredValue.fromNullable(entry.getKey(),
                            entry.getValue().getBytes(StandardCharsets.UTF_8))).toArray(ScoredValue[]::new);
            getConnection().sync().zadd(key.toString(), scoredValues);
        } catch (Throwable ex) {
            log.error("Redis zadd [{}] failed.", key, ex);
            throw error("Redis zadd [" + key + "] failed.", ex);
        }
    }

    /**
     * ZRANK returns the 0-based rank, or null when the member is absent, which is mapped to -1. A
     * null val fails inside the try and is rethrown as an error.
     */
    public long zrank(RedisKey<?> key, String val) {
        try {
            Long zrank = getConnection().sync().zrank(key.toString(), val.getBytes(StandardCharsets.UTF_8));
            return Objects.nonNull(zrank) ? zrank : -1;
        } catch (Throwable ex) {
            log.error("Redis zadd [{}] failed.", key, ex);
            throw error("Redis zadd [" + key + "] failed.", ex);
        }
    }

    public void rpush(RedisKey<?> key, String value, Duration duration) {
        rpush(key, Collections.singleton(value), duration);
    }

    /**
     * The TTL is applied only when the list did not exist before the push. Pushing to an existing
     * list keeps its remaining expiry rather than extending it. An empty or null collection writes
     * nothing.
     */
    public void rpush(RedisKey<?> key, Collection<String> values, Duration duration) {
        try {
            if (CollectionUtils.isEmpty(values)) {
                return;
            }
            byte[][] bytes = values.stream().map(value -> value.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
            if (exists(key)) {
                getConnection().sync().rpush(key.toString(), bytes);
                return;
            }
            getConnection().sync().rpush(key.toString(), bytes);
            expire(key, duration);
        } catch (Throwable ex) {
            log.error("Redis rpush [{}] failed.", key, ex);
            throw error("Redis rpush [" + key + "] failed.", ex);
        }
    }

    public String lpop(RedisKey<?> key) {
        return lpop(key, null, null);
    }

    /**
     * On an empty pop, the supplier's values are pushed with the given TTL and the pop is tried
     * once more. If the supplier gives nothing, rpush is a no-op and "" is returned. The
     * single-argument overload passes nulls, so it never refills.
     */
    public String lpop(RedisKey<?> key, Supplier<Collection<String>> consumer, Duration duration) {
        try {
            byte[] val = getConnection().sync().lpop(key.toString());
            if (Objects.isNull(val) && Objects.nonNull(consumer)) {
                rpush(key, consumer.get(), duration);
                val = getConnection().sync().lpop(key.toString());
            }
            return Objects.isNull(val) ? "" : new String(val, StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            log.error("Redis lpop [{}] failed.", key, ex);
            throw error("Redis lpop [" + key + "] failed.", ex);
        }
    }

    /**
     * Length of a hash that is loaded on demand. Example: the script gives -1 and there is no
     * marker. The supplier returns {a=1,b=2}, those fields are written, and the second script call
     * returns 2. If the supplier returns an empty map, the marker is set and 0 is returned.
     */
    public long hlen(RedisKey<?> key, Supplier<Map<String, String>> valCal, Duration duration) {
        AtomicLong answer = new AtomicLong();
        answer.set(hlen(key));
        if (answer.get() == -1L) {
            // A live marker means a recent load found no data, so 0 is returned without calling
            // the supplier.
            if (checkPenetration(key)) {
                answer.set(0);
            } else {
                // If the lock is not won, syncSet returns false without running the lambda. The
                // re-read below may then still give -1, which becomes 0.
                syncSet(key, () -> {
                    Map<String, String> value = valCal.get();
                    if (value == null || value.isEmpty()) {
                        markPenetration(key);
                    } else {
                        hset(key, value, duration);
                    }
                });
                answer.set(hlen(key));
                // 缓存击穿
                if (answer.get() == -1L) {
                    answer.set(0L);
                }
            }
        }
        return answer.get();
    }

    public boolean checkPenetration(RedisKey<?> key) {
        // The marker key is the same key with a "Penetration" suffix, so each hash has its own
        // marker.
        RedisKey<?> penetrationKey = key.toBuilder().suffix("Penetration").build();
        return exists(penetrationKey);
    }

    public void markPenetration(RedisKey<?> key) {
        // nextInt(5, 10) excludes the upper bound, so the marker lives 5 to 9 seconds, spreading
        // out when different markers expire.
        RedisKey<?> penetrationKey = key.toBuilder().suffix("Penetration").build();
        set(penetrationKey, "", Duration.ofSeconds(RandomUtils.nextInt(5, 10)));
    }

    /**
     * Integer result of the hlen script. Callers read -1 as "key missing".
     */
    private Long hlen(RedisKey<?> key) {
        return getConnection().sync().evalsha(hlenScriptSha, ScriptOutputType.INTEGER, key.toString());
    }

    /**
     * Removes a field through the hdel script and returns the script's integer result as is.
     */
    public Long hdel(RedisKey<?> key, String field) {
        return getConnection().sync()
                .evalsha(hdelScriptSha, ScriptOutputType.INTEGER, key.toString(), field);
    }

    /**
     * Writes one field through the script. When the script reports -1, only the supplier's full
     * map is written under the lock, with the TTL. The method returns true in every path that does
     * not throw.
     */
    public boolean hset(RedisKey<?> key, Supplier<Map<String, String>> valCal, String field, String value,
                        Duration duration) {
        long result = hset(key, field, value);
        if (result == -1) {
            syncSet(key, () -> hset(key, valCal.get(), duration));
        }
        return true;
    }

    private Long hset(RedisKey<?> key, String field, String value) {
        return getConnection().sync()
                .evalsha(hsetScriptSha, ScriptOutputType.INTEGER, key.toString(), field, value);
    }

    /**
     * Adds val through the script. On -1 the supplier's value is stored under the lock and then
     * read back, so this path returns the stored value with val not added. If the lock is not won,
     * the result is 0.
     */
    public BigDecimal add(RedisKey<?> key, Supplier<BigDecimal> valCal, BigDecimal val, Duration duration) {
        AtomicReference<BigDecimal> answer = new AtomicReference<>();
        answer.set(add(key, val, duration));
        if (answer.get().compareTo(BigDecimal.valueOf(-1)) == 0) {
            boolean syncSetAnswer = syncSet(key, () -> {
                BigDecimal value = valCal.get();
                assertEq(Objects.nonNull(value), "sync set value can't be empty, set fail.");
                set(key, value.toPlainString(), duration);
                answer.set(value);
            });
            if (syncSetAnswer) {
                // A missing or blank stored value reads as 0 instead of failing the BigDecimal
                // parse.
                BigDecimal value = Optional.ofNullable(get(key))
                        .filter(StringUtils::isNotBlank)
                        .map(BigDecimal::new)
                        .orElse(BigDecimal.ZERO);
                answer.set(value);
            } else {
                answer.set(BigDecimal.ZERO);
            }
        }
        return answer.get();
    }

    /**
     * Sends the increment as a plain decimal string and the TTL in whole seconds. The script's
     * bulk reply is decoded with the platform charset and parsed as BigDecimal.
     */
    private BigDecimal add(RedisKey<?> key, BigDecimal val, Duration duration) {
        try {
            byte[] bytes = getConnection().sync()
                    .evalsha(addScriptSha, ScriptOutputType.VALUE, key.toString(), val.toPlainString(),
                            String.valueOf(duration.getSeconds()));
            return new BigDecimal(new String(bytes));
        } catch (Throwable ex) {
            throw error("Redis add [" + key + "] failed.", ex);
        }
    }

    /**
     * A script result of -1 is treated as "key missing": the stock is loaded under the lock, then
     * the script runs again. If the lock is not won, the whole method is re-entered, repeats
     * until some caller fills the key, and gives the answer. Only a final result of -2 is reported as false.
     */
    public boolean decr(RedisKey<?> key, Supplier<Integer> stock, Duration duration) {
        AtomicLong report = new AtomicLong();
        report.set(decr(key));
        if (report.get() == -1L) {
            // 如果没有同步成功
            if (!syncSet(key, () -> {
                Object value = stock.get();
                // A null supplier value fails this assertion. syncSet rethrows it as an error
                // after releasing the lock.
                assertEq(Objects.nonNull(value), "sync set value can't be empty, set fail.");
                set(key, String.valueOf(value), duration);
            })) {
                return decr(key, stock, duration);
            }
            report.set(decr(key));
        }
        return report.get() != -2L;
    }

    /**
     * Integer result of the decr script. The public decr treats -1 as "key missing" and -2 as the
     * only failing result.
     */
    private long decr(RedisKey<?> key) {
        return getConnection().sync().evalsha(decrScriptSha, ScriptOutputType.INTEGER, key.toString());
    }

    /**
     * Returns true at once unless the script reports -1. Otherwise the key is filled under the
     * lock, retrying the whole method when the lock is lost, and the result of the final script
     * call is returned.
     */
    public boolean incr(RedisKey<?> key, Supplier<Integer> stock, Duration duration) {
        if (incr(key)) {
            return true;
        }
        // 如果没有同步成功
        if (!syncSet(key, () -> {
            Object value = stock.get();
            assertEq(Objects.nonNull(value), "sync set value can't be empty, set fail.");
            set(key, String.valueOf(value), duration);
        })) {
            return incr(key, stock, duration);
        }
        return incr(key);
    }

    @CanIgnoreReturnValue
    public boolean incr(RedisKey<?> key) {
        // Any script result other than -1 counts as success. The cast relies on INTEGER output
        // mapping to Long.
        return (Long) getConnection().sync().evalsha(incrScriptSha, ScriptOutputType.INTEGER, key.toString()) != -1L;
    }

    public int infinite() {
        return -999;
    }

    /**
     * A null or empty map returns true without touching Redis. A null field value throws inside
     * the stream and is rethrown as an error. Each successful write resets the hash's TTL.
     */
    public boolean hset(RedisKey<?> key, Map<String, String> values, Duration duration) {
        if (values == null || values.isEmpty()) {
            return true;
        }
        try {
            Map<String, byte[]> byteValues = values.keySet().stream()
                    .collect(Collectors.toMap(Function.identity(), vKey -> values.get(vKey).getBytes(StandardCharsets.UTF_8)));
            getConnection().sync().hset(key.toString(), byteValues);
            expire(key, duration);
            return true;
        } catch (Throwable ex) {
            throw error("Redis key [" + key + "] hset failed.", ex);
        }
    }

    /**
     * Sets the key's expiry. Failures are rethrown with the key in the message.
     */
    public void expire(RedisKey<?> key, Duration duration) {
        try {
            getConnection().sync().expire(key.toString(), duration);
        } catch (Throwable ex) {
            throw error("Redis key [" + key + "] expire failed.", ex);
        }
    }

    /**
     * A null TTL reply becomes 0. Otherwise Redis's own values pass through, such as -2 for a
     * missing key and -1 for a key without expiry.
     */
    public long getTTL(RedisKey<?> key) {
        try {
            return Optional.ofNullable(getConnection().sync().ttl(key.toString())).orElse(0L);
        } catch (Throwable ex) {
            throw error("Redis key [" + key + "] ttl failed.", ex);
        }
    }

    /**
     * Serializes with Gson. A String whose static type is Object comes here and is stored
     * JSON-quoted, while a static String goes to the overload below.
     */
    public boolean set(RedisKey<?> key, Object value, Duration duration) {
        return set(key, GsonUtils.gson.toJson(value), duration);
    }

    /**
     * A null duration stores with no expiry. Otherwise EX uses whole seconds, so a sub-second
     * duration sends EX 0, which Redis rejects and which surfaces as an error. The value is
     * encoded with the platform charset, matching get's decoding.
     */
    public boolean set(RedisKey<?> key, String value, Duration duration) {
        if (Objects.isNull(key)) {
            return false;
        }
        try {
            String reply;
            if (Objects.isNull(duration)) {
                reply = getConnection().sync().set(key.toString(), value.getBytes());
            } else {
                reply = getConnection().sync().set(key.toString(), value.getBytes(), SetArgs.Builder.ex(duration.getSeconds()));
            }
            return reply != null && reply.equals("OK");
        } catch (Throwable ex) {
            throw error("Redis Key [" + key.key() + "] 写入失败.", ex);
        }
    }

    /**
     * A null key is ignored. Failures are rethrown with the key's key() text.
     */
    public void del(RedisKey<?> key) {
        if (Objects.isNull(key)) {
            return;
        }
        try {
            getConnection().sync().del(key.toString());
        } catch (Throwable ex) {
            throw error("Redis Key [" + key.key() + "] 删除失败.", ex);
        }
    }

    /**
     * An empty or missing value gives null instead of a Gson call on "".
     */
    public <R> R get(RedisKey<?> key, Class<R> rClass) {
        return Optional.ofNullable(get(key))
                .filter(StringUtils::isNotEmpty)
                .map(val -> GsonUtils.gson.fromJson(val, rClass))
                .filter(Objects::nonNull)
                .orElse(null);
    }

    /**
     * A null key and a missing key both give "", so callers cannot tell them apart from a stored
     * empty string.
     */
    public String get(RedisKey<?> key) {
        if (Objects.isNull(key)) {
            return "";
        }
        try {
            byte[] val = getConnection().sync().get(key.toString());
            if (Objects.isNull(val)) {
                return "";
            } else {
                return new String(val);
            }
        } catch (Throwable ex) {
            throw error("Redis Key [" + key + "] 读取失败", ex);
        }
    }

    /**
     * Empty strings are dropped before decoding, so the result can be shorter than keys and is not
     * aligned with them by position.
     */
    public <T, R> List<R> get(List<RedisKey<T>> keys, Class<R> rClass) {
        return get(keys).stream()
                .filter(StringUtils::isNotEmpty)
                .map(val -> GsonUtils.gson.fromJson(val, rClass))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * MGET in one round trip. Entries for missing keys are filtered out, so result positions do
     * not match keys positions when any key is absent.
     */
    public <T> List<String> get(List<RedisKey<T>> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            return Collections.emptyList();
        }
        try {
            List<KeyValue<String, byte[]>> keyValues = getConnection().sync()
                    .mget(keys.stream().map(RedisKey::toString).toArray(String[]::new));
            return keyValues.stream()
                    .filter(Value::hasValue)
                    .map(keyValue -> Optional.ofNullable(keyValue.getValue())
                            .map(String::new).orElse(""))
                    .collect(Collectors.toList());
        } catch (Throwable ex) {
            throw error("Redis Key [" + keys.toString() + "] 读取失败", ex);
        }
    }

    /**
     * Returns all fields decoded as UTF-8. Fields with null values are skipped, and a null reply
     * gives an empty map.
     */
    public Map<String, String> getAll(RedisKey<?> key) {
        try {
            Map<String, byte[]> values = getConnection().sync().hgetall(key.toString());
            if (Objects.isNull(values)) {
                return Collections.emptyMap();
            }
            return values.keySet()
                    .stream()
                    .filter(fKey -> Objects.nonNull(values.get(fKey)))
                    .collect(Collectors.toMap(
                            Function.identity(),
                            fKey -> new String(values.get(fKey), StandardCharsets.UTF_8)
                    ));
        } catch (Throwable ex) {
            throw error("Redis Key [" + key + "] 读取失败.", ex);
        }
    }

    /**
     * EXISTS with one key returns a count of 0 or 1.
     */
    public boolean exists(RedisKey<?> key) {
        return getConnection().sync().exists(key.toString()) == 1;
    }

    /**
     * True while the "lock"-suffixed key of key exists, whichever host set it.
     */
    public boolean existsLock(RedisKey<?> key) {
        return getConnection().sync().exists(lockKey(key).toString()) == 1;
    }

    /**
     * Fill-once step used by the loaders. It tries up to 3 times for a 3-second lock and returns
     * false if none succeeds. Under the lock, an existing key skips the callback and counts as
     * success. The lock key is deleted in finally even when the callback throws. It expires after
     * 3 seconds, so a slower callback no longer holds it alone.
     */
    private boolean syncSet(RedisKey<?> key, Runnable valueCall) {
        if (!lock(key, Duration.ofSeconds(3), 3)) {
            return false;
        }
        try {
            if (exists(key)) {
                return true;
            }
            valueCall.run();
            return true;
        } catch (Throwable ex) {
            throw error("Redis sync set failed", ex);
        } finally {
            unlock(key);
        }
    }

    /**
     * An existing key is overwritten with val. A missing key is filled from the supplier under the
     * lock. If the lock is lost, nothing is written.
     */
    public void setIfAbsent(RedisKey<?> key, Supplier<String> valCal, String val, Duration duration) {
        if (exists(key)) {
            set(key, val, duration);
        } else {
            syncSet(key, () -> set(key, valCal.get(), duration));
        }
    }

    /**
     * A blank value triggers a locked load. A null supplier result writes nothing, so the re-read
     * can still return "".
     */
    public String getIfAbsent(RedisKey<?> key, Supplier<?> valCal, Duration duration) {
        String report = get(key);
        if (StringUtils.isBlank(report)) {
            syncSet(key, () -> {
                Object value = valCal.get();
                if (Objects.nonNull(value)) {
                    set(key, String.valueOf(value), duration);
                }
            });
            report = get(key);
        }
        return report;
    }

    /**
     * Each attempt is SET NX EX with this host's address as the value. After a failed attempt it
     * parks one second. Example: retry=3 gives at most 3 attempts and about 3 seconds of waiting.
     * retry of 0 or 1 still makes one attempt. A null key returns false.
     */
    public boolean lock(RedisKey<?> key, Duration duration, int retry) {
        AtomicBoolean answer = new AtomicBoolean(false);
        AtomicInteger count = new AtomicInteger(retry);
        if (Objects.isNull(key)) {
            return answer.get();
        }
        do {
            try {
                count.decrementAndGet();
                String reply = getConnection().sync().set(
                        lockKey(key).toString(),
                        InetAddress.getLocalHost().getHostAddress().getBytes(StandardCharsets.UTF_8),
                        SetArgs.Builder.nx().ex(duration.getSeconds()));
                answer.set(reply != null && reply.equals("OK"));
                if (answer.get()) {
                    break;
                }
                // 等到下一秒重试
                log.warn("Redis lock preemption failed, Key: [{}], RetryCount: [{}] ", key, count.get());
            } catch (Throwable e) {
                log.error("Redis lock failed", e);
                throw error("Redis lock failed", e);
            }
            // Also runs after the last failed attempt, just before the loop condition ends the
            // retries.
            LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());
        } while (count.get() > 0);
        return answer.get();
    }

    /**
     * Deletes the lock key without checking its value, so it removes a lock set by any host.
     */
    public void unlock(RedisKey<?> key) {
        if (Objects.isNull(key)) {
            return;
        }
        try {
            getConnection().sync().del(lockKey(key).toString());
        } catch (Throwable e) {
            log.error("Redis lock failed", e);
            throw error("Redis unlock failed", e);
        }
    }

    /**
     * Lock key is the given key with a "lock" suffix, kept apart from the data key it guards.
     */
    private RedisKey<?> lockKey(RedisKey<?> key) {
        return key.toBuilder().suffix("lock").build();
    }

    /**
     * XX updates only an existing lock, resetting its value to the host address and its expiry on
     * the "lock"-suffixed key that lock() set.
     */
    public boolean reLock(RedisKey<?> key, Duration duration) {
        // A null key returns false without calling Redis.
        if (Objects.isNull(key)) {
            return false;
        }
        try {
            String reply = getConnection().sync().set(
                    lockKey(key).toString(),
                    InetAddress.getLocalHost().getHostAddress().getBytes(StandardCharsets.UTF_8),
                    SetArgs.Builder.xx().ex(duration.getSeconds()));
            return reply != null && reply.equals("OK");
        } catch (Throwable e) {
            log.error("Redis ReLock failed", e);
            throw error("Redis ReLock failed", e);
        }
    }

    /**
     * Double-checked creation. The unlocked check keeps the common path free of locking, and the
     * check inside the monitor stops two threads from both reconnecting. A closed connection is
     * replaced with a new one using a UTF-8 string key codec and a raw byte value codec.
     */
    protected StatefulRedisConnection<String, byte[]> getConnection() {
        try {
            if (Objects.isNull(statefulRedisConnection) || !statefulRedisConnection.isOpen()) {
                synchronized (statefulRedisConnectionLock) {
                    // Warns only when a connection existed and was closed, not on the first
                    // connect.
                    if (Objects.nonNull(statefulRedisConnection) && !statefulRedisConnection.isOpen()) {
                        log.warn("Redis Reconnection...");
                    }
                    if (Objects.isNull(statefulRedisConnection) || !statefulRedisConnection.isOpen()) {
                        statefulRedisConnection = redisClient.connect(RedisCodec.of(StringCodec.UTF8, ByteArrayCodec.INSTANCE));
                    }
                }
            }
            return statefulRedisConnection;
        } catch (Throwable ex) {
            log.error("创建Redis Connection失败...", ex);
            throw error("创建Redis Connection失败...", ex);
        }
    }

}
