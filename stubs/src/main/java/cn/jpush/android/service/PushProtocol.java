/*
 * STAND-IN for the native push connection library, which cannot be had. Only the calls that
 * PushConnectionThread and PushService make, done in Java over a TCP socket to the push server
 * (here stubs/.../standin/PushServerStandIn).
 *
 * Packets, both ways: a 20-byte header, then the body.
 *   header: [0-1] packet length (header included), [2-3] 0, [4-5] action, [6-9] sequence,
 *           [10-17] session id, [18-19] 0
 *   actions: REGISTER (body: app key, device id, each as 2-byte length + UTF-8; answer body: the
 *            session data, the session id in the header), LOGIN (body: hold data, flag, each as
 *            2-byte length + UTF-8, then the version, 4 bytes; the answer's body is the one
 *            PushConnectionThread.reportPushStatus reads), HEARTBEAT (no body), TAG_ALIAS (body:
 *            alias, tags joined by ',', each as 2-byte length + UTF-8; answer body: a 2-byte code),
 *            MESSAGE (server to client; body: the message text).
 */
package cn.jpush.android.service;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PushProtocol {
	public static final int HEADER_LENGTH = 20;
	public static final int REGISTER = 1;
	public static final int LOGIN = 2;
	public static final int HEARTBEAT = 3;
	public static final int TAG_ALIAS = 4;
	public static final int MESSAGE = 10;

	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, Socket> sockets = new ConcurrentHashMap<>();
	private static final Map<Long, String> errors = new ConcurrentHashMap<>();

	public static long InitConn() {
		long handle = nextHandle.getAndIncrement();
		sockets.put(handle, new Socket());
		return handle;
	}

	public static int Connect(long handle, String host, int port) {
		try {
			sockets.get(handle).connect(new InetSocketAddress(host, port), 10000);
			return 0;
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	public static long Close(long handle) {
		Socket socket = sockets.remove(handle);
		errors.remove(handle);
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ignored) {
		}
		return 0;
	}

	// Registers the app on this device; the session data lands in outBuf's body. Returns the session id, or < 0
	public static long Register(long handle, byte[] outBuf, String appKey, String deviceId) {
		try {
			send(handle, REGISTER, 0, 0, strings(appKey, deviceId));
			read(handle, outBuf, 0);
			return readLong(outBuf, 10);
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	// Logs in with the session; the server's answer lands in outBuf. Returns the answer's result code, or < 0
	public static int LogPushWithBack(long handle, byte[] outBuf, long sessionId, String holdData, String flag, int ver) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(strings(holdData, flag));
			new DataOutputStream(body).writeInt(ver);
			send(handle, LOGIN, 0, sessionId, body.toByteArray());
			read(handle, outBuf, 0);
			return ((outBuf[26] & 0xFF) << 8) | (outBuf[27] & 0xFF);
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	// Waits up to timeoutSeconds for the next packet; its length, -994 on timeout, -1 on a broken connection
	public static int RecvPush(long handle, byte[] buf, int timeoutSeconds) {
		try {
			return read(handle, buf, timeoutSeconds * 1000);
		} catch (SocketTimeoutException e) {
			return -994;
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	public static int Heartbeat(long handle) {
		try {
			send(handle, HEARTBEAT, 0, 0, new byte[0]);
			return 0;
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	public static int SendTagAlias(long handle, int sequence, String alias, String tags) {
		try {
			send(handle, TAG_ALIAS, sequence, 0, strings(alias, tags));
			return 0;
		} catch (IOException | RuntimeException e) {
			return fail(handle, e);
		}
	}

	// The last error on this connection
	public static String GetEsg(long handle) {
		String error = errors.get(handle);
		return error == null ? "" : error;
	}

	private static int fail(long handle, Exception e) {
		errors.put(handle, String.valueOf(e));
		return -1;
	}

	static byte[] strings(String... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String value : values) {
			byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
			out.writeShort(text.length);
			out.write(text);
		}
		return bytes.toByteArray();
	}

	private static void send(long handle, int action, int sequence, long sessionId, byte[] body) throws IOException {
		Socket socket = sockets.get(handle);
		synchronized (socket) {
			writePacket(socket, action, sequence, sessionId, body);
		}
	}

	// Writes one packet; the stand-in server writes its answers through here too
	public static void writePacket(Socket socket, int action, int sequence, long sessionId, byte[] body)
			throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(HEADER_LENGTH + body.length);
		out.writeShort(0);
		out.writeShort(action);
		out.writeInt(sequence);
		out.writeLong(sessionId);
		out.writeShort(0);
		out.write(body);
		out.flush();
	}

	private static int read(long handle, byte[] buf, int timeoutMillis) throws IOException {
		Socket socket = sockets.get(handle);
		socket.setSoTimeout(timeoutMillis);
		return readPacket(socket, buf);
	}

	// Reads one packet into buf; its length
	public static int readPacket(Socket socket, byte[] buf) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readUnsignedShort();
		buf[0] = (byte) (length >> 8);
		buf[1] = (byte) length;
		in.readFully(buf, 2, length - 2);
		return length;
	}

	public static long readLong(byte[] buf, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (buf[offset + i] & 0xFF);
		return value;
	}
}
