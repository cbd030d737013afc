/*
 * After injection, builds an identifier from the local host address and the server port, and
 * exposes it through the bean named groupId.
 */
package com.tordelin.core.kafka;

import java.net.InetAddress;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("groupId")
public class GroupID
{
	private static final Logger log = LoggerFactory.getLogger(GroupID.class);
	
	@Value("${server.port}")
	private int portServer;
	private String groupId;
	
	@PostConstruct
	private void initGroupId()
	{
		// If the address lookup throws, the address part stays empty and the id is just a hyphen
		// followed by the port.
		String machineIp = "";
		try
		{
			InetAddress addr = InetAddress.getLocalHost();
			machineIp = addr.getHostAddress();
			log.info("[核心]获取得到的服务器本机IP地址为[{}]",machineIp);
		}
		catch (Exception e)
		{
			log.error("[核心]获取服务器本机IP地址出错", e);
		}
		// For host address A and port 8080 the result is A-8080.
		groupId = String.format("%s-%s", machineIp, portServer);
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}
}
