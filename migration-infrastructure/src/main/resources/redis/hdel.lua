-- KEYS[1]: the hash, KEYS[2]: the field. -1 when the hash is missing, else HDEL's answer.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return -1
end
return redis.call('HDEL', KEYS[1], KEYS[2])
