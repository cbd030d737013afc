/*
 * Switches the root log level at run time by casting the SLF4J root logger to its Logback type,
 * which requires Logback as the SLF4J backend.
 */
package com.tordelin.utils;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * 运行中修改根日志级别
 */
public class LogChgUtil {

    private static Logger root() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    public static void logDebug() {
        root().setLevel(Level.DEBUG);
    }

    public static void logInfo() {
        root().setLevel(Level.INFO);
    }

    public static void logError() {
        root().setLevel(Level.ERROR);
    }

    public static void logOff() {
        root().setLevel(Level.OFF);
    }

    public static String getLevel() {
        // Logback prints level names in upper case, such as DEBUG or OFF.
        return root().getLevel().toString();
    }
}
