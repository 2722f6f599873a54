package com.garridor.stubs;

import java.io.File;
import java.util.List;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Starts a real RocketMQ name server and broker in this JVM, on loopback, sized for a small
 * machine, with the program's topics made up front so that its consumers find them at start.
 * The broker needs --add-opens java.base/java.nio=ALL-UNNAMED --add-opens
 * java.base/sun.nio.ch=ALL-UNNAMED on Java 17.
 */
public class RocketMQLauncher {

    public static final List<String> TOPICS = List.of("garridor-migration-baidu_drive_migrate_topic",
            "garridor-migration-url_migrate_topic", "garridor-migration-migrate_status_topic");

    private final NamesrvController namesrv;
    private final BrokerController broker;

    /**
     * Answers once both serve; the name server's address is 127.0.0.1:namesrvPort.
     */
    public RocketMQLauncher(int namesrvPort, int brokerPort, File storeDir) throws Exception {
        // as BrokerStartup does: without it the broker registers in the old form, and the name server drops its topics
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(storeDir, "namesrv/kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(storeDir, "namesrv/namesrv.properties").getPath());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(brokerPort);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(new File(storeDir, "broker").getPath());
        store.setStorePathCommitLog(new File(storeDir, "broker/commitlog").getPath());
        store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(30000 * 20);
        store.setMaxHashSlotNum(10000);
        store.setMaxIndexNum(40000);
        store.setHaListenPort(brokerPort + 1);
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("RocketMQ broker failed to initialize");
        }
        for (String topic : TOPICS) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.start();
    }
}
