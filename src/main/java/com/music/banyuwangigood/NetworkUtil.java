package com.music.banyuwangigood;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil
{
	private NetworkUtil() {}
	/**
	 * True when the device has a network interface that is up and is not the loopback.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are none, which counts as no
			// network.
			while ((interfaces != null) && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {return true;}
			}
		}
		catch (SocketException ignored) {}
		return false;
	}
}
