-- KEYS[1]: the stock. -1 when it is missing, -2 when nothing is left, else the stock after DECR.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return -1
end
if tonumber(redis.call('GET', KEYS[1])) <= 0 then
    return -2
end
return redis.call('DECR', KEYS[1])
