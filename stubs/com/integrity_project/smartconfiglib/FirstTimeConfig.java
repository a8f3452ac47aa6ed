// Stand-in for a device vendor's SmartConfig library (not served by any registry), used so the
// app's code can run here: it sends the Wi-Fi settings in one UDP datagram ("ssid\npassword")
// and waits for the switch's ack string.
package com.integrity_project.smartconfiglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class FirstTimeConfig {

	private final FirstTimeConfigListener mListener;
	private final String mSsidPassword;
	private final String mGatewayIpAddress;
	private final String mSsid;
	private final String mAckString;
	private final int mNotifyListenerPort;
	private final int mLocalPort;
	private final int mWaitForAckSocketTimeout;

	private DatagramSocket mSocket;
	private boolean mStopped = false;

	public FirstTimeConfig(FirstTimeConfigListener listener, String ssidPassword, byte[] encryptionKey,
			String gatewayIpAddress, String ssid, String ackString, int notifyListenerPort, int localPort,
			int waitForAckSocketTimeout) throws Exception {
		// encryptionKey: the app passes none here, so it is not used
		mListener = listener;
		mSsidPassword = ssidPassword;
		mGatewayIpAddress = gatewayIpAddress;
		mSsid = ssid;
		mAckString = ackString;
		mNotifyListenerPort = notifyListenerPort;
		mLocalPort = localPort;
		mWaitForAckSocketTimeout = waitForAckSocketTimeout;
	}

	public void transmitSettings() throws Exception {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				transmit();
			}
		});
		thread.start();
	}

	public void stopTransmitting() throws Exception {
		synchronized (this) {
			mStopped = true;
			if (mSocket != null) {
				mSocket.close();
			}
		}
	}

	private void transmit() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(mNotifyListenerPort);
			synchronized (this) {
				if (mStopped) {
					return;
				}
				mSocket = socket;
			}
			socket.setSoTimeout(mWaitForAckSocketTimeout);
			byte[] settings = (mSsid + "\n" + mSsidPassword).getBytes(StandardCharsets.UTF_8);
			// This stub sends the settings once, as plain UTF-8 text in a single datagram, and
			// then only listens; the SmartConfig library keeps transmitting until it is stopped,
			// so here one lost datagram ends in FTC_TIMEOUT.
			socket.send(new DatagramPacket(settings, settings.length,
					InetAddress.getByName(mGatewayIpAddress), mLocalPort));

			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (text.equals(mAckString)) {
					break;
				}
			}
			report(FirstTimeConfigListener.FtcEvent.FTC_SUCCESS, null);
		} catch (SocketTimeoutException e) {
			report(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, e);
		} catch (Exception e) {
			report(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private void report(FirstTimeConfigListener.FtcEvent event, Exception ex) {
		synchronized (this) {
			if (mStopped) {
				return;
			}
		}
		mListener.onFirstTimeConfigEvent(event, ex);
	}
}
