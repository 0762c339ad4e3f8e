/*
 * Stand-in for the networked infrared remote-control device that ApiDemos drives, not the device:
 * it stores and learns no codes. It listens on TCP port 5000 of this machine, takes one connection
 * at a time, reads one frame, prints it with whether its check or sum matches, and answers with
 * short ASCII replies made from the frame. Start it with: java stubs/IrDevice.java
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IrDevice {

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket sck = server.accept()) {
					serve(new DataInputStream(sck.getInputStream()), sck.getOutputStream());
				} catch (Exception e) {
					System.out.println("connection ended: " + e);
				}
			}
		}
	}

	// 0x50 0xFA cmd addr 0x00 check: two replies, one on receipt and one with the result.
	// 0x50 0xFD, 512 bytes of irc, low and high byte of their signed sum: one reply.
	static void serve(DataInputStream in, OutputStream out) throws Exception {
		byte[] frame = new byte[516];
		in.readFully(frame, 0, 2);
		if (frame[1] == (byte) 0xFA) {
			in.readFully(frame, 2, 4);
			boolean ok = (frame[2] ^ frame[3] ^ frame[4]) == frame[5];
			System.out.println("command " + hex(frame, 0, 6) + (ok ? "check ok" : "check bad"));
			String tag = hex(frame, 2, 2).trim();
			out.write(("ACK " + tag).getBytes());
			out.flush();
			Thread.sleep(300);
			out.write(((ok ? "OK " : "ERR ") + tag).getBytes());
		} else if (frame[1] == (byte) 0xFD) {
			in.readFully(frame, 2, 514);
			long chkSum = 0;
			for (int i = 2; i < 514; i++)
				chkSum += frame[i];
			boolean ok = frame[514] == (byte) chkSum && frame[515] == (byte) (chkSum >> 8);
			System.out.println("irc " + hex(frame, 0, 2) + "... " + hex(frame, 514, 2) + (ok ? "sum ok" : "sum bad"));
			out.write((ok ? "IRC OK" : "IRC ERR").getBytes());
		} else {
			System.out.println("unknown frame " + hex(frame, 0, 2));
		}
	}

	static String hex(byte[] bytes, int from, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + count; i++)
			s.append(String.format("%02X ", bytes[i]));
		return s.toString();
	}
}
