/*
 * Stand-in for the relay board's presence announcements, which ListActivity listens for on UDP
 * port 5555. It sends the ids it is given once, as ListActivity parses them: "wifi" + the ids
 * separated by commas + "#", to 127.0.0.1:5555. Run it again to announce again.
 *
 * Usage: java stubs/PresenceAnnouncer.java ID [ID ...]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class PresenceAnnouncer {
	public static void main(String[] args) throws Exception {
		String message = "wifi" + String.join(",", args) + "#";
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 5555));
		}
		System.out.println("sent " + message + " to 127.0.0.1:5555");
	}
}
