/*
 * Builds, serializes and parses the datagrams exchanged with a device over UDP. Each packet is a
 * SYNC byte, then a big-endian int uniqueID, a short messageId, three single bytes (code, retry
 * count, ack flags), a 2-byte payload length and the payload. The static factories fill in the
 * code and payload and take the next id from a shared counter; toBytes writes the layout and
 * fromBytes reads it back into the fields. address and addressPort are not part of the bytes.
 */
package com.quatezo.switcher.android.network;

import android.util.Log;

import com.quatezo.switcher.android.network.request.SendAccountDetailsToDeviceRequest;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Header fields are public, so callers may set uniqueID, address and the rest directly before
 * sending.
 */
public class SWUdpPakcet {

    /*==========================================
    =               CONSTS
    =========================================*/
    public static final int MESSAGE_CODE_ERROR = 100;
    public static final int MESSAGE_CODE_SERVER_ERROR = 101;
    public static final int MESSAGE_CODE_HELLO = 201;
    public static final int MESSAGE_CODE_SWITCH_ID = 202;
    public static final int MESSAGE_CODE_CREDENTIALS = 203;
    public static final int MESSAGE_CODE_CONNECTING = 204;
    /**
     * An ACK carries the acknowledged message id as its 2-byte payload.
     */
    public static final int MESSGAE_CODE_ACK = 205;

    /*------------------------------------------------------------------------*/

    /*==========================================
    =               FIELDS
    =========================================*/
    static final String TAG = "SWUdpPacket";
    static final int SYNC = 0x55;
    /**
     * Shared by every factory method; a short increments from 32767 to -32768.
     */
    static short nextMessageId = 1;
    public InetAddress address;
    public short addressPort;
    public int uniqueID;
    public short messageId;
    public byte messageCode;
    public byte retryCount;
    public byte ackFlags;
    public byte[] data;

    /*------------------------------------------------------------------------*/

    /*==========================================
    =         SPECIFIC PAKCETES CREATION
    =========================================*/

    // creates a credentials packet
    public static SWUdpPakcet createCredentialsPacket(String email, String password, String appToken,
                                                      String switchID, int uniqueID) {
        SWUdpPakcet packet = new SWUdpPakcet();

        // create the send account details request
        SendAccountDetailsToDeviceRequest requestData =
                new SendAccountDetailsToDeviceRequest(email, password,
                        appToken, switchID);

        // convert the request to a json
        Gson gson = new Gson();
        String jsonStr = gson.toJson(requestData);
        // Encoded as UTF-8, so the payload length counts bytes rather than characters.
        byte[] dataBytes = jsonStr.getBytes(Charset.forName("utf8"));

        // uniqueID is not set here and stays at its default of 0 unless it is assigned afterwards.
        packet.messageCode = (byte) MESSAGE_CODE_CREDENTIALS;
        packet.data = dataBytes;
        packet.messageId = nextMessageId++;
        // An ack flag of 1 is set on both credentials and ACK packets built here.
        packet.ackFlags = 1;
        packet.retryCount = 0;

        return packet;
    }

    /*------------------------------------------------------------------------*/

    // creates an ACK for a specific message
    public static SWUdpPakcet createACK(short messageID) {
        SWUdpPakcet packet = new SWUdpPakcet();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataout = new DataOutputStream(bos);

        try {
            // DataOutputStream writes big-endian, so acknowledging id 5 gives the payload {0x00,
            // 0x05}.
            dataout.writeShort(messageID);
            packet.messageCode = (byte) MESSGAE_CODE_ACK;
            packet.data = bos.toByteArray();
            // The ACK takes a fresh id of its own; the acknowledged id travels only in the
            // payload.
            packet.messageId = nextMessageId++;
            packet.ackFlags = 1;
            packet.retryCount = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return packet;
    }

    /*------------------------------------------------------------------------*/

    // adds retry count to packet
    public static SWUdpPakcet addRetry(SWUdpPakcet packet) {
        // Changes the packet passed in and returns the same object; the byte goes from 127 to -128
        // on the next increment.
        packet.retryCount += 1;
        return packet;
    }

    /*------------------------------------------------------------------------*/

    /*==========================================
     =               CTOR
     =========================================*/

    public SWUdpPakcet() {
        data = null;
    }

    /*------------------------------------------------------------------------*/

    public SWUdpPakcet(byte[] incomingData) {
        // fromBytes sets the fields from the received bytes.
        fromBytes(incomingData);
    }
    /*------------------------------------------------------------------------*/

    /*==========================================
     =        PUBLIC INSTANCE METHODS
     =========================================*/

    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataout = new DataOutputStream(bos);

        try {
            // write(int) emits only the low byte, here the single SYNC marker.
            dataout.write(SYNC);
            dataout.writeInt(uniqueID);
            dataout.writeShort(messageId);
            dataout.writeByte(messageCode);
            dataout.writeByte(retryCount);
            dataout.writeByte(ackFlags);
            // A null payload is written as length 0 with no payload bytes; for example, a 3-byte
            // payload gives a 12-byte header followed by 3 bytes, 15 in all.
            if (data != null) {
                dataout.writeShort(data.length);
                dataout.write(data);
            } else {
                dataout.writeShort(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null rather than a partial array when writing fails.
            return null;
        }

        byte[] sendData = bos.toByteArray();
        return sendData;
    }

    /*------------------------------------------------------------------------*/

    // create a packet out of an input packet byutes
    public void fromBytes(byte[] packetBytes) {

        // if data too short
        final int MIN_DATA_LENGTH = 11;
        // Input shorter than this is ignored, and every field keeps its previous value.
        if (packetBytes.length < MIN_DATA_LENGTH) {
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(packetBytes);
        DataInputStream inputStream = new DataInputStream(bais);

        // extract the fields from the received data
        try {
            // read out the SYNC
            if (inputStream.read() == SYNC) {
                uniqueID = inputStream.readInt();
                messageId = inputStream.readShort();
                messageCode = inputStream.readByte();
                retryCount = inputStream.readByte();
                ackFlags = inputStream.readByte();
                // Read unsigned, so the length ranges from 0 to 65535.
                int messageSize = inputStream.readUnsignedShort();
                data = new byte[messageSize];
                // if the message is not empty
                if (messageSize != 0) {
                    // readFully throws EOFException when fewer payload bytes arrive than the
                    // length claims, which leads to the reset in the catch below.
                    inputStream.readFully(data, 0, messageSize);
                }
            } else {
                Log.e(TAG, "First packet's data is not SYNC (" + SYNC + ").");
            }
        } catch (IOException e) {
            // After a read failure, code, id and payload are cleared, while fields read before the
            // failure keep their values.
            messageCode = 0;
            messageId = 0;
            data = null;
            e.printStackTrace();
        }
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =                UTILITY
 =========================================*/

    public static int readByteUnsignedValue(byte b) {
        // Converts a signed byte to 0–255: for example -1 becomes 255 and -128 becomes 128, while
        // 0 to 127 are returned unchanged.
        int u = b;
        if (u < 0) {
            u += 256;
        }

        return u;
    }

    /*------------------------------------------------------------------------*/

}
