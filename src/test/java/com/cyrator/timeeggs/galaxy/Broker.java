package com.cyrator.timeeggs.galaxy;

import java.net.Socket;

/** Starts Debian's mosquitto on the port the app's broker setting names (loopback only). */
public class Broker {
    public static Process start() throws Exception {
        Process p = new ProcessBuilder("mosquitto", "-p", "18830").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 18830)) {
                return p;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        p.destroy();
        throw new IllegalStateException("mosquitto did not start");
    }
}
