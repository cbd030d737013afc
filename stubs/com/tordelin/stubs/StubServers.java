// Stand-in starter for a local run, not part of the program: the servers the core node needs and the protocol plug-in stand-in.
package com.tordelin.stubs;

import com.tordelin.model.archives.PrtlTypeEnum;

import java.io.IOException;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

import redis.embedded.RedisServer;

/**
 * Stand-in starter, not part of the program: runs on this machine the servers the core node needs
 * (ZooKeeper and Kafka from spring-kafka-test's embedded broker, Redis from embedded-redis) and
 * exports the protocol plug-in stand-in ({@link ProtocolStandIn}) over Dubbo for every protocol type.
 */
public class StubServers {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker broker = start(9092, 2181, 6379);
        ProtocolStandIn.export(broker.getZookeeperConnectionString(), PrtlTypeEnum.values());
        System.out.println("Stand-ins ready: ZooKeeper 127.0.0.1:2181, Kafka 127.0.0.1:9092, Redis 127.0.0.1:6379, "
                + "protocol plug-in stand-in in ZooKeeper. Ctrl-C stops them.");
        Thread.currentThread().join();
    }

    /**
     * Starts ZooKeeper, Kafka and Redis on the given ports (0 for Kafka and ZooKeeper: any free port).
     */
    public static EmbeddedKafkaBroker start(int kafkaPort, int zkPort, int redisPort) throws IOException {
        // Dubbo registers a provider at the machine's network address unless it skips every
        // interface; it then registers 127.0.0.1, so nothing leaves this machine.
        System.setProperty("dubbo.network.interface.ignored", ".*");
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(kafkaPort).zkPort(zkPort);
        broker.afterPropertiesSet();
        new RedisServer(redisPort).start();
        return broker;
    }
}
