/*
 * Stand-in for the cloud message server and the relay board behind it, which RemoteControl talks
 * to over TCP, one JSON object a line. It listens on 127.0.0.1 and plays one board, D<BOARD_ID>,
 * whose state is four bytes: relays 1-8, 9-16, 17-24, then cl.
 *   {"M":"checkin",...}                  -> {"M":"checkinok","ID":"<the ID checked in>"}
 *   {"M":"isOL","ID":"D<id>"}            -> {"M":"isOL","R":{"D<id>":"1"}}, "0" for any other board
 *   {"M":"say","ID":"D<board>","C":"aa02"} -> the board answers with its state, "aa02XXXXXXXX"
 *   {"M":"say","ID":"D<board>","C":"aa01XXXXXXXX"} -> the board takes those bytes as its state
 *   beat and anything else get no answer.
 *
 * Usage: java stubs/MessageServer.java [PORT] [BOARD_ID]   (defaults 8181 and 7168)
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageServer {
	static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"");
	static final byte[] state = new byte[4];
	static String board;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
		board = "D" + (args.length > 1 ? args[1] : "7168");
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("message server on 127.0.0.1:" + port + ", playing board " + board);
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		}
	}

	static void serve(Socket client) {
		try (client;
			 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			 BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				Map<String, String> message = new HashMap<>();
				Matcher m = FIELD.matcher(line);
				while (m.find()) {
					message.put(m.group(1), m.group(2));
				}
				// a checkin carries the device password: show its id only
				System.out.println("<- " + ("checkin".equals(message.get("M")) ? "checkin " + message.get("ID") : line));
				String answer = answer(message);
				if (answer != null) {
					out.write(answer + "\r\n");
					out.flush();
					System.out.println("-> " + answer);
				}
			}
		} catch (IOException e) {
			System.out.println("client gone: " + e.getMessage());
		}
	}

	static String answer(Map<String, String> message) {
		String id = message.get("ID");
		switch (message.getOrDefault("M", "")) {
		case "checkin":
			return "{\"M\":\"checkinok\",\"ID\":\"" + id + "\"}";
		case "isOL":
			return "{\"M\":\"isOL\",\"R\":{\"" + id + "\":\"" + (board.equals(id) ? "1" : "0") + "\"}}";
		case "say":
			String command = message.getOrDefault("C", "");
			if (!board.equals(id)) {
				return null;
			}
			synchronized (state) {
				if (command.equalsIgnoreCase("aa02")) {
					StringBuilder hex = new StringBuilder("aa02");
					for (byte b : state) {
						hex.append(String.format("%02X", b & 0xff));
					}
					return "{\"M\":\"say\",\"ID\":\"" + board + "\",\"C\":\"" + hex + "\"}";
				}
				if (command.regionMatches(true, 0, "aa01", 0, 4) && command.length() == 12) {
					for (int i = 0; i < 4; i++) {
						state[i] = (byte) Integer.parseInt(command.substring(4 + 2 * i, 6 + 2 * i), 16);
					}
					System.out.println("   board state now " + command.substring(4));
				}
			}
			return null;
		default:
			return null;
		}
	}
}
