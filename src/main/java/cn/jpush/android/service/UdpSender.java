/*
 * Sends one UDP datagram built from the mode text's bytes followed by the payload, behind a 2-byte
 * length prefix, to one of two host/port pairs read from ServiceInterface at send time. The mode
 * picks the target: equal to the first table entry means the secondary pair, anything else the
 * primary. If sending fails, the payload is saved as text with its mode in FailedMessageStore, and
 * the socket is always closed.
 */
package cn.jpush.android.service;

import cn.jpush.android.PushConstants;
import cn.jpush.android.util.ByteUtils;
import cn.jpush.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

final class UdpSender implements Runnable {

    final String mode;
    final byte[] payload;
    
    UdpSender(String mode, byte[] payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Timeout is in milliseconds, so 20 seconds; it only bounds blocking receives.
            socket.setSoTimeout(20000);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(mode.getBytes());
            baos.write(payload);
            byte[] message = baos.toByteArray();

            baos = new ByteArrayOutputStream();
            // The prefix counts mode plus payload bytes but not itself: a 4-byte mode and a
            // 10-byte payload give 14.
            baos.write(ByteUtils.intToBytes(message.length, 2));  // 2-byte length prefix
            baos.write(message);
            byte[] data = baos.toByteArray();

            String host;
            int port;
            if (STRINGS[0].equals(mode)) {
                host = ServiceInterface.secondaryHost;
                port = ServiceInterface.secondaryPort;
            } else {
                host = ServiceInterface.primaryHost;
                port = ServiceInterface.primaryPort;
            }        
            DatagramPacket packet = new DatagramPacket(
                data, data.length, InetAddress.getByName(host), port
            );
            socket.send(packet);
        } catch (SocketException e) {
            Logger.resetLogs();
            // Decodes with the platform default charset, the same one getBytes used for the mode.
            String content = new String(payload);
            new StringBuilder(STRINGS[1]).append(content).toString();
            Logger.flushLogs();
            cn.jpush.android.data.FailedMessageStore.add(PushConstants.context, mode, content);
        } catch (IOException e) {
            Logger.resetLogs();
            String content = new String(payload);
            new StringBuilder(STRINGS[1]).append(content).toString();
            Logger.flushLogs();
            cn.jpush.android.data.FailedMessageStore.add(PushConstants.context, mode, content);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
    
    private static final String[] STRINGS;

    // XOR-decoded string table
    static {
        String[] encoded = { "", "" };
        char[] key = { 'e', '\024', '%', '+', '\001' };
        String[] decoded = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            char[] ac = encoded[k].toCharArray();
            for (int j = 0; j < ac.length; j++) {
                // The key repeats every five characters, so character 7 uses key[2].
                ac[j] ^= key[j % 5];
            }
            // Interning lets equal decoded strings share one instance.
            decoded[k] = (new String(ac)).intern();
        }
        STRINGS = decoded;
    }

}
