/*
 * Every request under /api/v1/activations is refused with 403 after its body is read.
 */
package com.syleren.a2.stubs;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the activation server at https://activation.example. It is a licence server: it
 * always refuses. A code exchange is answered 403 DEVICE_CODE_INVALID and a confirmation 403
 * DEVICE_DISABLED, the error form SiyiActivation reads. It counts the calls it refused.
 */
public final class ActivationServer {
    public static volatile int refused;

    private ActivationServer() {}

    public static void start() throws Exception {
        HttpsOrigins.route("/api/v1/activations", exchange -> {
            exchange.getRequestBody().readAllBytes();
            refused++;
            String code = exchange.getRequestURI().getPath().endsWith("/confirm") ? "DEVICE_DISABLED" : "DEVICE_CODE_INVALID";
            HttpsOrigins.answer(exchange, 403, "application/json",
                    ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
        });
    }
}
