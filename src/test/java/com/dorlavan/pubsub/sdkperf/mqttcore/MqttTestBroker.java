package com.dorlavan.pubsub.sdkperf.mqttcore;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An embedded MQTT broker on a free loopback port, for the tests.
 */
public class MqttTestBroker implements AutoCloseable
{
    private final Server _server = new Server();
    private final Properties _config = new Properties();
    private final int _port;
    private final AtomicInteger _numSubscribes = new AtomicInteger();

    public MqttTestBroker(Properties extra) throws Exception
    {
        // The probe socket is closed before the broker starts so that the broker can bind the same
        // port.
        try (ServerSocket s = new ServerSocket(0))
        {
            _port = s.getLocalPort();
        }
        _config.setProperty("host", "127.0.0.1");
        _config.setProperty("port", Integer.toString(_port));
        _config.setProperty("allow_anonymous", "true");
        _config.setProperty("persistence_enabled", "false");
        // A fresh temporary directory per broker, so brokers never share a data path.
        _config.setProperty("data_path", Files.createTempDirectory("moquette").toString());
        _config.setProperty("telemetry_enabled", "false");
        // Added last, so any key in extra replaces the default set above.
        _config.putAll(extra);
        start();
    }

    public MqttTestBroker() throws Exception
    {
        this(new Properties());
    }

    public void start() throws Exception
    {
        _server.startServer(_config);
        // Registered after startServer. Each subscribe the broker takes raises the shared atomic
        // count that numSubscribes reads, and session loop errors are ignored.
        _server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID()
            {
                return "subscribe-counter";
            }

            @Override
            public void onSessionLoopError(Throwable error)
            {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg)
            {
                _numSubscribes.incrementAndGet();
            }
        });
    }

    public void stop()
    {
        _server.stopServer();
    }

    /**
     * Subscriptions the broker took since it was created.
     */
    public int numSubscribes()
    {
        return _numSubscribes.get();
    }

    public String url()
    {
        return "tcp://127.0.0.1:" + _port;
    }

    @Override
    public void close()
    {
        stop();
    }
}
