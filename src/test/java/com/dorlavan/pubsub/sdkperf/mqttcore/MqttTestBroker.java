package com.dorlavan.pubsub.sdkperf.mqttcore;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * An embedded MQTT broker on a free loopback port, for the tests.
 */
public class MqttTestBroker implements AutoCloseable
{
    private final Server _server = new Server();
    private final Properties _config = new Properties();
    private final int _port;

    public MqttTestBroker(Properties extra) throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            _port = s.getLocalPort();
        }
        _config.setProperty("host", "127.0.0.1");
        _config.setProperty("port", Integer.toString(_port));
        _config.setProperty("allow_anonymous", "true");
        _config.setProperty("persistence_enabled", "false");
        _config.setProperty("data_path", Files.createTempDirectory("moquette").toString());
        _config.setProperty("telemetry_enabled", "false");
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
    }

    public void stop()
    {
        _server.stopServer();
    }

    public int numConnected()
    {
        return _server.listConnectedClients().size();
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
