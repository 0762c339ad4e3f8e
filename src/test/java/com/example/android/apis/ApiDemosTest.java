/*
 * Robolectric tests that start the ApiDemos activity, fill its two text fields, press one of its
 * buttons and check the toast it shows, plus the exact bytes a one-connection server on loopback
 * port 5000 received. peer() must run before click() so the server is listening when the button
 * connects; its thread stores the received frame in got. click() waits for the toast by polling,
 * and tearDown closes the server so the next test can bind port 5000 again.
 */
package com.example.android.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiDemosTest {

	private ApiDemos activity;
	private ServerSocket peer;
	/**
	 * Written by the peer thread and read by the test thread; volatile makes the stored frame
	 * visible across the two.
	 */
	private volatile byte[] got;
	/**
	 * Toasts already shown when performClick returned; zero means the result toast came later,
	 * from other work.
	 */
	private int shownAtReturn;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ApiDemos.class).setup().get();
	}

	@After
	public void tearDown() throws IOException {
		// Null in tests that never call peer(), which is what makes those connections fail.
		if (peer != null)
			peer.close();
	}

	/**
	 * Plays the device: takes one frame of the given length, then writes each reply after a pause;
	 * a null reply keeps the line silent for five seconds.
	 */
	private void peer(int length, String... replies) throws IOException {
		peer = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket sck = peer.accept()) {
				byte[] frame = new byte[length];
				// readFully blocks until exactly length bytes arrive, so got is either the whole
				// frame or still null.
				new DataInputStream(sck.getInputStream()).readFully(frame);
				got = frame;
				for (String reply : replies) {
					// A null reply waits five seconds and sends nothing; others follow a 300 ms
					// pause.
					Thread.sleep(reply == null ? 5000 : 300);
					if (reply != null)
						sck.getOutputStream().write(reply.getBytes());
				}
			} catch (Exception e) {
			}
		}).start();
	}

	/** Presses the button, then waits up to ten seconds for the toast it ends in; null if none. */
	private String click(int button, String rom) throws InterruptedException {
		((EditText) activity.findViewById(R.id.EditText01)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.EditText02)).setText(rom);
		int shownBefore = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		shownAtReturn = ShadowToast.shownToastCount() - shownBefore;
		// At most 100 polls of 100 ms each, which gives the ten-second limit.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shownBefore; i++)
			Thread.sleep(100);
		return ShadowToast.shownToastCount() > shownBefore ? ShadowToast.getTextOfLatestToast() : null;
	}

	private File ircFile() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), "tv-on.irc");
	}

	@Test
	public void launchShowsTheDefaultsAndFourButtons() {
		assertEquals("192.168.1.100", ((EditText) activity.findViewById(R.id.EditText01)).getText().toString());
		assertEquals("1", ((EditText) activity.findViewById(R.id.EditText02)).getText().toString());
		for (int id : new int[] { R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04 })
			assertTrue(activity.findViewById(id) instanceof Button);
	}

	@Test
	public void exitEndsTheProcessWithStatusOne() {
		// A one-element array lets the anonymous class record the exit code.
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing blocks the exit and propagates out of performClick into the catch
				// below.
				throw new SecurityException();
			}
		});
		try {
			activity.findViewById(R.id.Button01).performClick();
			fail();
		} catch (SecurityException e) {
			assertEquals(1, status[0]);
		} finally {
			// Restores the default so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void sendWritesTheCommandFrameOffTheUiThread() throws Exception {
		peer(6, "ACK", "OK");
		assertEquals("发送成功!", click(R.id.Button02, "3"));
		assertEquals(0, shownAtReturn);
		// The fourth byte is the typed "3". The last byte is the XOR of bytes 2 to 4: 0x01 ^ 0x03
		// ^ 0x00 = 0x02.
		assertArrayEquals(new byte[] { 0x50, (byte) 0xFA, 0x01, 0x03, 0x00, 0x02 }, got);
	}

	@Test
	public void addressThatIsNoNumberIsRefused() throws Exception {
		assertEquals("地址错误!", click(R.id.Button02, ""));
		assertEquals("地址错误!", click(R.id.Button03, "x"));
	}

	@Test
	public void sendWithNobodyListeningFailsToConnect() throws Exception {
		// Nothing listens on port 5000, so the connection is refused.
		assertEquals("连接服务器失败!", click(R.id.Button02, "3"));
	}

	@Test
	public void sendWithoutTheResultReplyFails() throws Exception {
		peer(6, "ACK");
		assertEquals("读发送结果返回码失败!", click(R.id.Button02, "3"));
	}

	@Test
	public void studyWritesTheStudyFrame() throws Exception {
		peer(6, "ACK", "OK");
		assertEquals("学习成功!", click(R.id.Button03, "3"));
		// Same check rule: 0x05 ^ 0x03 ^ 0x00 = 0x06.
		assertArrayEquals(new byte[] { 0x50, (byte) 0xFA, 0x05, 0x03, 0x00, 0x06 }, got);
	}

	@Test
	public void studyWithASilentDeviceTimesOut() throws Exception {
		peer(6, "ACK", null);
		assertEquals("学习失败!", click(R.id.Button03, "3"));
	}

	@Test
	public void fileUploadsTheIrcWithItsSum() throws Exception {
		try (FileOutputStream out = new FileOutputStream(ircFile())) {
			out.write(new byte[] { 0x10, (byte) 0xFF });
		}
		// 516 bytes = 2 header bytes + 512 bytes of file data + 2 sum bytes.
		peer(516, "OK");
		assertEquals("发送irc成功!", click(R.id.Button04, "1"));
		byte[] frame = new byte[516];
		frame[0] = 0x50;
		frame[1] = (byte) 0xFD;
		frame[2] = 0x10;
		frame[3] = (byte) 0xFF;
		// Signed sum of the data: 0x10 + (byte) 0xFF = 16 - 1 = 15, so the low byte is 0x0F and
		// the high byte is 0. The padding zeros add nothing.
		frame[514] = 0x0F;
		assertArrayEquals(frame, got);
	}

	@Test
	public void fileMissingOpensNoConnection() throws Exception {
		// The return value is ignored; the call only ensures no file exists.
		ircFile().delete();
		assertEquals("读IRC文件失败!", click(R.id.Button04, "1"));
	}
}
