-- KEYS[1]: the counter. -1 when it is missing, else the counter after INCR.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return -1
end
return redis.call('INCR', KEYS[1])
