-- KEYS[1]: the hash. -1 when it is missing, else its number of fields.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return -1
end
return redis.call('HLEN', KEYS[1])
