// Stand-in for the Wi-Fi switch (a device) in the app's connect exchange, used so the app's code
// can run here: it takes the SmartConfig datagram, acks it, says HELLO to the app, registers
// itself with the server using the credentials the app sends, and reports its switch id.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SwitchStandIn {

	private static final int SYNC = 0x55;
	private static final int HELLO = 201, SWITCH_ID = 202, CREDENTIALS = 203, ACK = 205;

	private final int mLocalPort, mNotifyPort, mAppUdpPort;
	private final String mAckString;

	public SwitchStandIn(int localPort, int notifyPort, int appUdpPort, String ackString) {
		mLocalPort = localPort;
		mNotifyPort = notifyPort;
		mAppUdpPort = appUdpPort;
		mAckString = ackString;
	}

	public static void main(String[] args) throws Exception {
		String ints = "src/main/res/values/integers.xml";
		SwitchStandIn device = new SwitchStandIn(
				Integer.parseInt(ServerStandIn.readResource(ints, "integer", "connect_device_first_config_local_port")),
				Integer.parseInt(ServerStandIn.readResource(ints, "integer", "connect_device_first_config_notify_listener_port")),
				Integer.parseInt(ServerStandIn.readResource(ints, "integer", "connect_device_udp_port")),
				ServerStandIn.readResource("src/main/res/values/strings_server.xml", "string",
						"connect_device_first_config_ack_string"));
		while (true) {
			try {
				device.runOnce();
			} catch (IOException e) {
				log("exchange failed: " + e);
			}
		}
	}

	private static void log(String line) {
		System.out.println("[switch] " + line);
	}

	public void runOnce() throws IOException {
		InetAddress app;
		try (DatagramSocket config = new DatagramSocket(mLocalPort)) {
			log("waiting for SmartConfig on UDP port " + mLocalPort);
			DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
			config.receive(in);
			String ssid = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\n", 2)[0];
			app = in.getAddress();
			log("got Wi-Fi settings for ssid " + ssid + " from " + app.getHostAddress() + ", sending ack");
			byte[] ack = mAckString.getBytes(StandardCharsets.UTF_8);
			config.send(new DatagramPacket(ack, ack.length, app, mNotifyPort));
		}

		try (DatagramSocket socket = new DatagramSocket()) {
			// HELLO until the app answers with its credentials (its socket may open a moment later)
			socket.setSoTimeout(300);
			long deadline = System.currentTimeMillis() + 15000;
			DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
			Packet credentials = null;
			while (credentials == null) {
				if (System.currentTimeMillis() > deadline) {
					throw new SocketTimeoutException("no credentials from the app");
				}
				log("sending HELLO to port " + mAppUdpPort);
				byte[] hello = toBytes(1, HELLO, new byte[0]);
				socket.send(new DatagramPacket(hello, hello.length, app, mAppUdpPort));
				try {
					socket.receive(in);
					Packet p = Packet.parse(in);
					if (p != null && p.code == CREDENTIALS) {
						credentials = p;
					}
				} catch (SocketTimeoutException e) {
					// resend
				}
			}
			JsonObject json = JsonParser.parseString(new String(credentials.data, StandardCharsets.UTF_8)).getAsJsonObject();
			log("got credentials for " + json.get("accountPid").getAsString() + ", registering");
			long switchId = register(json);
			log("registered as switch " + switchId + ", sending SWITCH_ID");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new DataOutputStream(bos).writeLong(switchId);
			byte[] id = toBytes(2, SWITCH_ID, bos.toByteArray());
			socket.send(new DatagramPacket(id, id.length, in.getAddress(), in.getPort()));

			// wait for the app's ACK; the repeat of the credentials packet (same messageId) is ignored
			socket.setSoTimeout(5000);
			while (true) {
				socket.receive(in);
				Packet p = Packet.parse(in);
				if (p != null && p.code == ACK) {
					log("got ACK, done");
					return;
				}
			}
		}
	}

	private static long register(JsonObject credentials) throws IOException {
		JsonObject body = new JsonObject();
		body.add("accountPid", credentials.get("accountPid"));
		body.add("password", credentials.get("password"));
		URL url = new URL("http://" + credentials.get("serverDomain").getAsString() + "/api/switch/register");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			JsonObject answer = JsonParser.parseString(
					new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (answer.get("errorCode").getAsInt() != 0) {
				throw new IOException("register failed: " + answer);
			}
			return answer.get("switchId").getAsLong();
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] toBytes(int messageId, int code, byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(SYNC);
		out.writeInt(0); // uniqueID
		out.writeShort(messageId);
		out.writeByte(code);
		out.writeByte(0); // retryCount
		out.writeByte(1); // ackFlags
		out.writeShort(data.length);
		out.write(data);
		return bos.toByteArray();
	}

	private static class Packet {
		int code;
		byte[] data;

		static Packet parse(DatagramPacket datagram) throws IOException {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength()));
			if (datagram.getLength() < 11 || in.read() != SYNC) {
				return null;
			}
			Packet p = new Packet();
			in.readInt(); // uniqueID
			in.readShort(); // messageId
			p.code = in.readUnsignedByte();
			in.readByte(); // retryCount
			in.readByte(); // ackFlags
			p.data = new byte[in.readUnsignedShort()];
			in.readFully(p.data);
			return p;
		}
	}
}
