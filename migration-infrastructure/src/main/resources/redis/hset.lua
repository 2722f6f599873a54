-- KEYS[1]: the hash, KEYS[2]: the field, KEYS[3]: the value. -1 when the hash is missing, else HSET's answer.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return -1
end
return redis.call('HSET', KEYS[1], KEYS[2], KEYS[3])
