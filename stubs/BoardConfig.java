/*
 * Stand-in for the relay board's UDP configuration port, which myauth and mysmart send to from
 * local port 6666. It is bound to 127.0.0.1:83 (a port below 1024: run it as root) and answers
 * the sender:
 *   0xF3 (query)              -> 41 bytes: 0-2 board id, 3 authorised flag (always 0 here),
 *                                4-7 remote id, 12-20 remote password, 24-27 local id,
 *                                32-40 local password
 *   0xF2 (myauth's settings)  -> keeps remote id/password and local id/password for the next
 *                                query, answers one byte
 *   0xF4 (mysmart's settings) -> answers one byte
 * A 0xF2 or 0xF4 packet whose last byte is not the sum of the bytes before it, mod 256, gets no
 * answer.
 *
 * Usage: java stubs/BoardConfig.java [BOARD_ID_HEX]   (three bytes, default 000001)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BoardConfig {
	static final byte[] remoteId = field("7168", 4);
	static final byte[] remotePwd = field("000000000", 9);
	static final byte[] localId = field("7169", 4);
	static final byte[] localPwd = field("000000000", 9);

	public static void main(String[] args) throws Exception {
		String boardHex = args.length > 0 ? args[0] : "000001";
		byte[] board = new byte[3];
		for (int i = 0; i < 3; i++) {
			board[i] = (byte) Integer.parseInt(boardHex.substring(2 * i, 2 * i + 2), 16);
		}
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 83))) {
			System.out.println("board " + boardHex + " on 127.0.0.1:83");
			byte[] buf = new byte[512];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				byte[] answer = answer(data, board);
				System.out.printf("<- %02X, %d bytes: %s%n", data[0] & 0xff, data.length, answer == null ? "no answer" : "answered");
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			}
		}
	}

	static byte[] answer(byte[] data, byte[] board) {
		int command = data[0] & 0xff;
		if (command == 0xf3) {
			byte[] answer = new byte[41];
			System.arraycopy(board, 0, answer, 0, 3);
			System.arraycopy(remoteId, 0, answer, 4, 4);
			System.arraycopy(remotePwd, 0, answer, 12, 9);
			System.arraycopy(localId, 0, answer, 24, 4);
			System.arraycopy(localPwd, 0, answer, 32, 9);
			return answer;
		}
		if (command != 0xf2 && command != 0xf4) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < data.length - 1; i++) {
			sum += data[i];
		}
		if ((byte) sum != data[data.length - 1]) {
			return null;
		}
		if (command == 0xf2) {
			// F2, then five fields each led by its length: authorisation code, remote id, remote
			// password, local id, local password; then the DHCP/PASS flags, the device type, the checksum
			int at = 1;
			byte[][] fields = new byte[5][];
			for (int f = 0; f < 5; f++) {
				int len = data[at] & 0xff;
				fields[f] = Arrays.copyOfRange(data, at + 1, at + 1 + len);
				at += 1 + len;
			}
			put(fields[1], remoteId);
			put(fields[2], remotePwd);
			put(fields[3], localId);
			put(fields[4], localPwd);
			System.out.println("   kept remote id " + text(remoteId) + ", local id " + text(localId)
					+ ", flags " + data[at] + ", device type " + data[at + 1]);
		} else {
			System.out.printf("   up %02X, down %02X, %d:%02d to %d:%02d, enabled %d%n", data[2], data[4],
					data[5], data[6], data[7], data[8], data[9]);
		}
		return new byte[] { data[0] };
	}

	static byte[] field(String value, int size) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), size);
	}

	static void put(byte[] value, byte[] slot) {
		Arrays.fill(slot, (byte) 0);
		System.arraycopy(value, 0, slot, 0, Math.min(value.length, slot.length));
	}

	static String text(byte[] slot) {
		return new String(slot, StandardCharsets.US_ASCII).trim();
	}
}
