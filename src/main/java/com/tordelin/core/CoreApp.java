package com.tordelin.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * 核心应用主程序
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
@ComponentScan(basePackages = "com.tordelin.*")
public class CoreApp implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(CoreApp.class);

    public static void main(String[] args) {
        // Starts the Spring context; the data source auto-configuration is excluded, so no JDBC
        // data source is built here and the component scan covers every package under com.tordelin.
        SpringApplication.run(CoreApp.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        log.info("[核心]任务调度系统启动中,即将进行初始化");
        log.info("[核心]DEMO--PROJ00000000");
        log.info("[核心]有问题咨询13800000000");
    }

}
