/*
 * Walks the network interfaces in enumeration order and returns the text form of the first IPv4
 * address that is not loopback, or null when there is none or the interfaces cannot be read.
 */
package cn.net.dorrifen.image.client.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机IP获取工具类
 */
public class GetIpUtil
{
	/**
	 * 获取本机网卡上第一个非回环的IPv4地址
	 * @return IP地址字符串，没有时返回null
	 */
	public static String getFirstNoLoopbackAddress()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
				{
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
					{
						return addr.getHostAddress();
					}
				}
			}
		}
		catch (SocketException e)
		{
			// 无法读取网卡信息时视为没有地址
		}
		return null;
	}
}
