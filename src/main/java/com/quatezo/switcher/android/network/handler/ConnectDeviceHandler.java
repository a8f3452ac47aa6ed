/*
 * Pairs a new switch with the phone's Wi-Fi network and the user's account. doRequest starts a
 * background thread that listens on a UDP port, then builds a FirstTimeConfig from the phone's
 * gateway IP and current SSID and starts broadcasting the Wi-Fi settings. When the device sends a
 * HELLO datagram, the handler replies to that sender with the account credentials. A later
 * SWITCH_ID datagram stores the switch token, reports success and ends the loop. cancel,
 * notifyError and FirstTimeConfig error or timeout events stop the listening thread through a
 * shared volatile flag and socket.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.SWUdpPakcet;
import com.quatezo.switcher.android.network.response.GetSwitchListResponse;
import com.quatezo.switcher.android.service.SwitchManager;
import com.quatezo.switcher.android.util.CwcWifiManager;
import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ConnectDeviceHandler extends BaseNetworkHandler<GetSwitchListResponse> implements
		FirstTimeConfigListener {

	///////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////
	private static final String TAG = "ConnectDeviceHandler";
	
	protected static final int CODE_CORRUPTED_MSG = -2000;
	protected static final int CODE_NON_NUMBER_ERROR_CODE = -2001;
	protected static final int CODE_SUCCESS = 0;
	
	private static final boolean SHOW_EXCEPTION_DETAILS_IN_ERROR_DIALOG = false;
	
	///////////////////////////////////////////////////////
	// Configuration constants
	//////////////////////////////////////////////////////
	private byte[] mFirstConfigEncryptionKey;
	/**
	 * These are read once in the constructor from string and integer resources, and all but the
	 * UDP settings are handed unchanged to FirstTimeConfig.
	 */
	private String mFirstConfigAckString;
	private int mFirstConfigNotifyListenerPort;
	private int mFirstConfigLocalPort;
	private int mFirstConfigWaitForAckSocketTimeout;	
	private int mUdpPort;
	private int mWaitForDeviceIPTimeout;
	
	///////////////////////////////////////////////////////
	// Members 
	//////////////////////////////////////////////////////
	private CwcWifiManager mCwcWifiManager; 
	private FirstTimeConfig mFirstTimeConfigInstance;
	private String mWifiPassword;
	/**
	 * This flag ends the receive loop. It is volatile because cancel, notifyError and the
	 * FirstTimeConfig callback set it from threads other than the listener.
	 */
	private volatile boolean mIsQuitUdpServerLoop = false; 
	/**
	 * This flag tells the listening thread that cancel closed its socket, so the exception that
	 * follows is not reported as a second error.
	 */
	private volatile boolean mIsCancelled = false;
	/**
	 * The listening thread creates this socket, and other threads close it to break a blocking
	 * receive.
	 */
	private volatile DatagramSocket mOpenSocket;
	/**
	 * The HELLO datagram whose source address and port become the target of every reply. It is
	 * null until a HELLO arrives.
	 */
	private DatagramPacket mHelloPacket = null;
	/**
	 * This holds the highest message id accepted so far, and a datagram is processed only if its
	 * id is greater. For example, ids 1, 1, 2 process 1, drop the second 1, then process 2. It is
	 * reset to 0 when the loop ends.
	 */
	private int mLastMessageId = 0;
	
	/**
	 * The notify helpers check for this type with instanceof, so a plain NetworkHandlerListener
	 * still works but receives no switch-found or device-error callbacks.
	 */
	public interface ConnectDeviceHandlerListener extends NetworkHandlerListener {

		void onSwitchFound(ConnectDeviceHandler connectDeviceHandler);
		
		void onSwitchRegistering(ConnectDeviceHandler connectDeviceHandler);
		
	}
	
	public ConnectDeviceHandler(Context context, String ssidPassword,
			NetworkHandlerListener listener) {
		super(context, listener);
		mWifiPassword = ssidPassword;
		
		initConstantsFromResourceFile(context);
	}
	
	private void initConstantsFromResourceFile(Context context){
		Resources resources = context.getResources();
		String encryptionKey = resources.getString(R.string.connect_device_first_config_encryption_key).trim();
		// The key is trimmed, so a blank resource yields a null key rather than an empty byte
		// array.
		mFirstConfigEncryptionKey = encryptionKey.isEmpty() ? null: encryptionKey.getBytes();
		mFirstConfigAckString = resources.getString(R.string.connect_device_first_config_ack_string);
		mFirstConfigNotifyListenerPort = resources.getInteger(R.integer.connect_device_first_config_notify_listener_port);
		mFirstConfigLocalPort = resources.getInteger(R.integer.connect_device_first_config_local_port);	
		mFirstConfigWaitForAckSocketTimeout = resources.getInteger(R.integer.connect_device_first_config_wait_for_ack_socket_timeout);
		mUdpPort = resources.getInteger(R.integer.connect_device_udp_port);
		mWaitForDeviceIPTimeout = resources.getInteger(R.integer.connect_device_wait_for_device_ip_timeout);
	}

	@Override
	protected CwcRequestHandler<GetSwitchListResponse> createRequestHandler() {
		// There is no HTTP request handler, because pairing runs over UDP and FirstTimeConfig
		// inside doRequest.
		return null;
	}

	@Override
	protected void doRequest() {
		// Any broadcast from an earlier attempt is stopped before the field is replaced below.
		stopTransmission();
		try {
			// The listening thread starts before the settings broadcast begins, so the port is
			// being opened while the device is configured.
			waitForDeviceMessage();
			mFirstTimeConfigInstance = getFirstTimeConfigInstance(mWifiPassword, this);
			transmitSettings();

		} catch (Exception e) {
			// This catches a missing gateway IP or SSID, or a failing broadcast. notifyError also
			// stops the listening thread that was already started.
			Log.e(TAG, "Failed configuring device", e);
			notifyError(getContext().getString(R.string.connectDeviceError),
					getContext().getString(R.string.connectDeviceInternalError),
					e);
		}
	}
	
	private void transmitSettings() throws Exception{
		if(null != mFirstTimeConfigInstance){
			Log.d(TAG, "Transmit settings");
			mFirstTimeConfigInstance.transmitSettings();
		}
	}
	
	private void stopTransmission(){
		if(null != mFirstTimeConfigInstance){
			try{
				Log.d(TAG, "Stop transmittings");
				mFirstTimeConfigInstance.stopTransmitting();
			}catch(Exception ex){
				Log.e(TAG, "Failed stopping transmission", ex);
			}
		}
	}
	
	private FirstTimeConfig getFirstTimeConfigInstance(String ssidPassword, FirstTimeConfigListener listener) throws Exception{
		// The gateway is checked first, then the SSID, and either being null aborts with an
		// exception that doRequest reports.
		String gatewayIpAddress = getWiFiManagerInstance().getGatewayIpAddress();
		if(gatewayIpAddress == null){
			throw new Exception("Unable to get phone's IP address");
		}
		
		String ssid = getWiFiManagerInstance().getCurrentSSID();
		if(ssid == null){
			throw new Exception("Unable to get WIFI SSID");
		} 
		
		Log.d(TAG, "Creating firstTimeConfig: ssid=" + ssid + ", gateway IP: " + gatewayIpAddress);
		
		return new FirstTimeConfig(listener, ssidPassword, mFirstConfigEncryptionKey, gatewayIpAddress, ssid, mFirstConfigAckString,
				mFirstConfigNotifyListenerPort, mFirstConfigLocalPort, mFirstConfigWaitForAckSocketTimeout);
	}
	
	/**
	 * The manager is created lazily, and one instance is kept per handler.
	 */
	public CwcWifiManager getWiFiManagerInstance(){
		if(null == mCwcWifiManager){
			mCwcWifiManager = new CwcWifiManager(getContext());
		}
		return mCwcWifiManager;
	}
	
	@Override
	public void cancel() {
		// The flag is set before the socket is closed, so the listening thread's catch block sees
		// it and stays silent.
		mIsCancelled = true;
		super.cancel();
		stopTransmission();
		stopWaitingForDeviceMessage();
	}
	
	@Override
	protected void notifyError(String title, String message) {
		// After the base notification, broadcasting and listening both stop. This also runs on the
		// listening thread when it reports its own failure.
		super.notifyError(title, message);
		stopTransmission();
		stopWaitingForDeviceMessage();
	}
	
	private void notifyError(String title, String message, Exception ex) {
		notifyError(title, message);
	}

	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception ex) {
		try{
			ex.printStackTrace();
		}catch(Exception unimportant){}
		
		// Success only logs, because pairing completes on the SWITCH_ID datagram. On error or
		// timeout, closing the socket makes receive throw. The thread's catch then reports a
		// timeout error (mIsCancelled is false), and its finally stops transmission.
		switch(event){
			case FTC_SUCCESS:
				Log.d(TAG, "Succefully configured device");
				break;
			case FTC_ERROR:
				Log.d(TAG, "Error configuring device");
				stopWaitingForDeviceMessage();
				break;
			case FTC_TIMEOUT:
				Log.d(TAG, "Timeout configuring device");
				stopWaitingForDeviceMessage();
				break;		
		}
	}
	
	private void stopWaitingForDeviceMessage(){
		Log.d(TAG, "Stop waiting for device UDP message");
		mIsQuitUdpServerLoop = true;
		// A local copy is taken so that the thread's finally setting the field to null cannot
		// cause a NullPointerException between the check and close.
		DatagramSocket socket = mOpenSocket;
		if(socket != null){
			socket.close();
		}
	}
	
	private void waitForDeviceMessage(){
		// A new try starts with the loop open, also on a handler that has run before.
		mIsQuitUdpServerLoop = false;
		mIsCancelled = false;
		Runnable udpWaitTask = new Runnable() {
			
			@Override
			public void run() {
				try
				{
					// This binds the fixed port from resources. If the port is busy the
					// constructor throws, and the catch block reports an error.
					mOpenSocket = new DatagramSocket(mUdpPort);
					// If no datagram arrives within this many milliseconds, receive throws
					// SocketTimeoutException, which ends the loop and is reported as a timeout.
					mOpenSocket.setSoTimeout(mWaitForDeviceIPTimeout);
					byte[] buf = new byte[1024];
					
					while (!mIsQuitUdpServerLoop)
					{
						DatagramPacket packetFromSwitch = new DatagramPacket(buf, buf.length);
						Log.d(TAG, "Waiting for UDP message");
						mOpenSocket.receive(packetFromSwitch);
						
						Log.d(TAG, "Received UDP message (length: " + packetFromSwitch.getData().length);
						SWUdpPakcet msg = new SWUdpPakcet(packetFromSwitch.getData());
						
						// Resent datagrams carry an id already seen and are skipped here.
						if (msg.messageId > mLastMessageId)
						{
							mLastMessageId = msg.messageId;
							
							// The code byte is read as unsigned, so values above 127 match their
							// case constants.
							switch (SWUdpPakcet.readByteUnsignedValue(msg.messageCode))
							{
							
							// switcher sent a Hello message
							case SWUdpPakcet.MESSAGE_CODE_HELLO: {						
								Log.d(TAG, "Received HELLO message, Switch IP address=" + packetFromSwitch.getAddress().toString());
					
								SWUdpPakcet cwcPacket = createCredentialsPackage();
								// The packet must be stored before sending, because
								// sendSWUdpPacket takes its target from it and sends nothing while
								// it is null.
								mHelloPacket = packetFromSwitch;
								sendSWUdpPacket(cwcPacket);
								notifyOnSwitchFound();
							}
							break;
					
							// switcher sent its switch ID
							case SWUdpPakcet.MESSAGE_CODE_SWITCH_ID: {						
								// The payload starts with an 8-byte big-endian long. A shorter
								// payload throws EOFException, which ends the loop with an error
								// report.
								DataInputStream stream = new DataInputStream(new ByteArrayInputStream(msg.data));
								long switchId = stream.readLong();
								Log.d(TAG, "Received Switcher message. Switch ID=" + switchId);
								SwitchManager.getInstance().setActiveSwitchToken(getContext(), String.valueOf(switchId));
								// Success is reported before the ACK is sent, and the flag set
								// below stops the loop after this iteration.
								notifySuccessfullResponse(null);
								sendSWUdpPacket(SWUdpPakcet.createACK(msg.messageId));
								mIsQuitUdpServerLoop = true;
							}	 						
							break;
					
							// SWITCHER SAYS error
							case SWUdpPakcet.MESSAGE_CODE_ERROR:	 
							{
								Log.w(TAG, "Switcher reports on error !");
								// The device's error is passed to the listener, but the loop keeps
								// waiting for further datagrams.
								notifyOnSwitchError();
							}
							break;
					
							// SWITCHER SAYS Server error
							case SWUdpPakcet.MESSAGE_CODE_SERVER_ERROR:	 
							{
								Log.w(TAG, "Switcher reports on Server error !");
								notifyOnSwitchError();
							}							
							break;
					
							default:
								Log.w(TAG, "Unknown UDP packet was received!");
							}
						}else{
							Log.d(TAG, "Received message with older message-id, Ignoring...");
						}
					}
				}catch (Exception ex)
				{
					Log.d(TAG, "Failure during wait for UDP message from device or send TCP message to device", ex);
					// cancel() closed the socket: the listener has its cancel already.
					if (!mIsCancelled) {
						notifyError(getContext().getString(R.string.connectDeviceError),
								getContext().getString(R.string.connection_udpaddr_timeout), ex);
					}
				}finally
				{
	                // This runs on every exit. It releases the port for the next attempt, stops
	                // broadcasting, and resets the id counter so a new attempt accepts id 1 again.
	                if (mOpenSocket != null) { mOpenSocket.close(); mOpenSocket = null;}
					stopTransmission();
					mLastMessageId = 0;
				}
				
				
			}
		};
		
		// doRequest returns at once, and all UDP work and its callbacks run on this thread.
		Thread thread = new Thread(udpWaitTask);
		thread.start();
	}
	
	private void sendSWUdpPacket(SWUdpPakcet packet) throws IOException
	{
		if(null == mHelloPacket){
			Log.e(TAG,  "No target to send udp packet. 'hello' message was not detected yet.");
			return;
		}
		// Each packet is sent twice. toBytes is called again for each copy so that it reflects
		// SWUdpPakcet.addRetry applied after the previous send.
		for (int i = 0; i < 2; i++)
		{			
			byte[] outBuf = packet.toBytes();
			DatagramPacket outPacket = new DatagramPacket(outBuf, outBuf.length, mHelloPacket.getAddress(),
					mHelloPacket.getPort());
			mOpenSocket.send(outPacket);
			SWUdpPakcet.addRetry(packet);
		}
	}
	
	private SWUdpPakcet createCredentialsPackage() throws UnsupportedEncodingException{
		// The credentials come from the stored account preferences plus the server domain.
		return SWUdpPakcet.createCredentialsPacket(Preferences.getAccountPId(getContext()),
				Preferences.getAccountPassword(getContext()), 
				getServerDomain(),
				Preferences.getAccountId(getContext()),
				-1);
	}
	
	///////////////////////////////////////////////////////
	// Notify user helpers
	//////////////////////////////////////////////////////
	private void notifyOnSwitchFound(){
		NetworkHandlerListener listener = getListener();
		if (listener != null && listener instanceof ConnectDeviceHandlerListener)
		{
			((ConnectDeviceHandlerListener) listener).onSwitchFound(this);
		}
	}
	
	@SuppressWarnings("unused")
	private void notifyOnSwitchRegistering(){
		NetworkHandlerListener listener = getListener();
		if (listener != null && listener instanceof ConnectDeviceHandlerListener)
		{
			((ConnectDeviceHandlerListener) listener).onSwitchRegistering(this);
		}
	}
	
	/**
	 * Device-side errors reach only a ConnectDeviceHandlerListener, as onError with fixed title
	 * and message strings.
	 */
	private void notifyOnSwitchError(){
		NetworkHandlerListener listener = getListener();
		if (listener != null && listener instanceof ConnectDeviceHandlerListener)
		{
			((ConnectDeviceHandlerListener) listener).onError(getContext().getString(R.string.ftc_title), getContext().getString(R.string.ftc_error));
		}		
	}

}
