-- KEYS[1]: the number, KEYS[2]: the amount to add. "-1" when the number is missing, else the new total.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return '-1'
end
return redis.call('INCRBYFLOAT', KEYS[1], KEYS[2])
