/*
 * Numbers live in a concurrent map; unset names report the initial value, and a modify stores the
 * integer part of the JSON number.
 */
package com.garridor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ECI scaling service: keeps the group number of each serviceName, starting at
 * the initial number, and answers GetEciGroupNumber and ModifyEciGroupNumber as {code, data}.
 */
public class EciServer extends StubServer {

    private final Map<String, Integer> numbers = new ConcurrentHashMap<>();
    private final int initial;

    public EciServer(int initial) {
        this.initial = initial;
    }

    public int number(String serviceName) {
        return numbers.getOrDefault(serviceName, initial);
    }

    public void setNumber(String serviceName, int number) {
        numbers.put(serviceName, number);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<?, ?> request = GSON.fromJson(body(exchange), Map.class);
        String serviceName = String.valueOf(request.get("serviceName"));
        switch (exchange.getRequestURI().getPath()) {
            case "/api/GetEciGroupNumber":
                json(exchange, Map.of("code", 200, "data", Map.of("number", number(serviceName))));
                break;
            case "/api/ModifyEciGroupNumber":
                setNumber(serviceName, ((Number) request.get("number")).intValue());
                json(exchange, Map.of("code", 200));
                break;
            default:
                json(exchange, Map.of("code", 404, "message", "unknown api"));
        }
    }
}
