/*
 * Hands out Dubbo client proxies for protocol plugins, one per protocol type. Each proxy is cached
 * in SiteInfo.protocolPlugin, so the remote reference is built only on the first request. A cache
 * miss builds a reference to IProtocol whose group is the protocol type's name, using the injected
 * application and registry settings plus the configured load-balance strategy and version.
 */
package com.tordelin.core.protocol;

import com.tordelin.core.SiteInfo;
import com.tordelin.model.archives.PrtlTypeEnum;
import com.tordelin.protocol.IProtocol;

import java.util.Optional;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @ClassName ProtocolService
 * @Description 规约插件服务
 * <p>
 * 处理规约插件的相关操作
 */
@Service("protocolService")
public class ProtocolService {

    private static final Logger log = LoggerFactory.getLogger(ProtocolService.class);

    @Autowired
    private RegistryConfig registryConfig;

    @Autowired
    private ApplicationConfig applicationConfig;

    @Value("${protocol.dispatch.strategy:roundrobin}")
    private String strategy;

    /**
     * The default * lets the reference accept providers of any version.
     */
    @Value("${protocol.dispatch.version:*}")
    private String version;

    public IProtocol getProtocolPlugin(PrtlTypeEnum prtlType) {

        // A cached proxy is returned as is, with no further checks.
        Optional<IProtocol> iProtocolOp = Optional.ofNullable(SiteInfo.protocolPlugin.get(prtlType));
        if (iProtocolOp.isPresent()) {
            log.debug("[核心]发现规约插件[{}],准备调用插件", prtlType);
            return iProtocolOp.get();
        }

        log.info("[核心]节点第一次调用规约插件[{}],准备初始化插件,调度策略[{}],调度版本[{}]", prtlType, strategy, version);

        IProtocol iProtocol;
        try {
            iProtocol = getNewDubboClient(prtlType.toString(), SiteInfo.protocolPluginTimeOut);
            // The proxy is cached only after creation succeeds; on failure null is returned and
            // nothing is stored, so the next call tries again and callers must handle null.
            SiteInfo.protocolPlugin.put(prtlType, iProtocol);
            return iProtocol;
        } catch (Exception e) {
            log.error("[核心]节点初始化规约插件[{}]失败,失败原因:", prtlType, e);
            return null;
        }

    }

    private IProtocol getNewDubboClient(String group, int timeOut) {
        ReferenceConfig<IProtocol> reference = new ReferenceConfig<>();
        // The bootstrap is the process-wide Dubbo singleton, so every plugin reference shares the
        // same application settings.
        DubboBootstrap bootstrap = DubboBootstrap.getInstance();
        bootstrap.application(applicationConfig);
        reference.setBootstrap(bootstrap);
        reference.setRegistry(registryConfig);
        reference.setInterface(IProtocol.class);
        // Retries are disabled, so a failed or timed-out call is not repeated on another provider.
        reference.setRetries(0);
        //1. 多协议处理
        reference.setGroup(group);
        //2. 多版本处理
        reference.setVersion(version);
        //3. 负载均衡策略
        reference.setLoadbalance(strategy);
        // The timeout is configured in seconds and converted to milliseconds, e.g. 30 becomes
        // 30000.
        reference.setTimeout(timeOut * 1000);
        return reference.get();
    }


}
