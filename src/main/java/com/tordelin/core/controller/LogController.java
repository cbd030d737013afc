/*
 * Exposes GET endpoints under /log that set the logging level at runtime through LogChgUtil.
 * /debug, /info, /error and /off each call one LogChgUtil method and answer true whenever that
 * call returns, since nothing is checked afterwards. /get returns whatever level string
 * LogChgUtil.getLevel gives.
 */
package com.tordelin.core.controller;

import com.tordelin.utils.LogChgUtil;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Description: 日志输出控制接口</p> /log/debug
 */
@RestController
@RequestMapping("/log")
public class LogController {


    @RequestMapping(value = "/debug",method = RequestMethod.GET)
    @ResponseBody
    public boolean setLogDebug() {
        LogChgUtil.logDebug();
        return true;
    }

    @RequestMapping(value = "/info",method = RequestMethod.GET)
    @ResponseBody
    public boolean setLogInfo() {
        LogChgUtil.logInfo();
        return true;
    }

    @RequestMapping(value = "/error",method = RequestMethod.GET)
    @ResponseBody
    public boolean setLogError() {
        LogChgUtil.logError();
        return true;
    }

    @RequestMapping(value = "/off",method = RequestMethod.GET)
    @ResponseBody
    public boolean setLogOff() {
        LogChgUtil.logOff();
        return true;
    }

    @RequestMapping(value = "/get",method = RequestMethod.GET)
    @ResponseBody
    public String getLogLevel() {
        return LogChgUtil.getLevel();
    }
}
