/*
 * STAND-IN for the push server, which cannot be had: a plain server on 127.0.0.1 that speaks the
 * packets of the PushProtocol stand-in (layout in its comments). It registers a device with a new
 * session, answers a login with the body PushConnectionThread.reportPushStatus reads (action 0,
 * sequence, code 0, a segment with the server's time, the server's time in seconds), echoes
 * heartbeats, answers tag/alias requests with code 0, and pushes messages to the connected clients.
 */
package standin;

import cn.jpush.android.service.PushProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServerStandIn implements Runnable {
	private final ServerSocket serverSocket;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	// the actions of the packets received, in order
	public final List<Integer> received = new CopyOnWriteArrayList<>();
	private long nextSessionId = 1000;

	public PushServerStandIn() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "push-server-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				clients.add(client);
				Thread thread = new Thread(() -> serve(client));
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket client) {
		byte[] buf = new byte[8192];
		try {
			while (true) {
				PushProtocol.readPacket(client, buf);
				int action = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
				int sequence = ((buf[6] & 0xFF) << 24) | ((buf[7] & 0xFF) << 16) | ((buf[8] & 0xFF) << 8) | (buf[9] & 0xFF);
				received.add(action);
				synchronized (client) {
					answer(client, action, sequence, PushProtocol.readLong(buf, 10));
				}
			}
		} catch (IOException closed) {
			clients.remove(client);
		}
	}

	private synchronized void answer(Socket client, int action, int sequence, long sessionId) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		if (action == PushProtocol.REGISTER) {
			body.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
			PushProtocol.writePacket(client, action, sequence, nextSessionId++, bytes.toByteArray());
		} else if (action == PushProtocol.LOGIN) {
			long now = System.currentTimeMillis() / 1000L;
			byte[] segment = String.valueOf(now).getBytes(StandardCharsets.UTF_8);
			body.writeShort(0);
			body.writeInt(sequence);
			body.writeShort(0);
			body.writeShort(segment.length);
			body.write(segment);
			body.writeInt((int) now);
			PushProtocol.writePacket(client, action, sequence, sessionId, bytes.toByteArray());
		} else if (action == PushProtocol.HEARTBEAT) {
			PushProtocol.writePacket(client, action, sequence, sessionId, new byte[0]);
		} else if (action == PushProtocol.TAG_ALIAS) {
			body.writeShort(0);
			PushProtocol.writePacket(client, action, sequence, sessionId, bytes.toByteArray());
		}
	}

	// Sends a message to every connected client
	public void push(String message) throws IOException {
		for (Socket client : clients) {
			synchronized (client) {
				PushProtocol.writePacket(client, PushProtocol.MESSAGE, 0, 0, message.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Socket client : clients)
			client.close();
	}
}
