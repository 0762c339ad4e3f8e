/*
 * Drives a networked device over TCP port 5000 from four buttons: one ends the process, two build
 * a six-byte command frame from the address in the second text field, and one loads a 512-byte
 * file from external storage into a 516-byte frame. Each send opens a new socket to the host typed
 * in the first field, writes the frame, reads one or two replies into a 12-byte buffer and reports
 * the outcome with a toast. The frames are shared fields that are rewritten in place before each
 * write.
 *
 * The sends run in turn on the activity's own network thread, off the UI thread.
 */
package com.example.android.apis;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class ApiDemos extends Activity {

	private Button btn1, btn2, btn3, btn4;
	private EditText txtView, romView;
	Toast toast;
	/** Runs every send, one at a time; its looper also carries the toasts that they show. */
	private HandlerThread netThread;
	private Handler netHandler;
	/**
	 * SendIrCode reassigns all six bytes before every send, so these initial values never reach
	 * the socket.
	 */
	byte[] SendCode1 = { 0x50, (byte) 0xfa, 0x01, 0x01, 0x00, 0x00 };// 发送遥控器

	/**
	 * SendStudyCode overwrites only bytes 3 to 5, so the first three bytes here are carried by
	 * every study frame.
	 */
	byte[] StudyCode = { 0x50, (byte) 0xfa, 0x05, 0x01, 0x00, 0x04 };// 学习遥控器

	byte[] SendIrc = { 0x50, (byte) 0xfd };// 发送irc

	/**
	 * Static, so every instance of the activity shares it; ReadIrc fills all 516 bytes before btn4
	 * writes it.
	 */
	static byte[] IrcBuffer = new byte[516];// 头0x50,0xfd字节,一个512字节irc文件,和的低字节,和的高字节
	final String BIN_FILE = "/tv-on.irc";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		netThread = new HandlerThread("ApiDemos");
		netThread.start();
		netHandler = new Handler(netThread.getLooper());

		btn1 = (Button) findViewById(R.id.Button01);
		btn2 = (Button) findViewById(R.id.Button02);
		btn3 = (Button) findViewById(R.id.Button03);
		btn4 = (Button) findViewById(R.id.Button04);

		txtView = (EditText) findViewById(R.id.EditText01);
		txtView.setText("192.168.1.100");

		romView = (EditText) findViewById(R.id.EditText02);
		romView.setText("1");

		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.exit(1);
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strRom = romView.getText().toString();
				// The later byte cast keeps only the low eight bits, so 257 becomes address 1 and
				// 255 becomes the byte -1.
				final int rom;
				try {
					rom = Integer.parseInt(strRom);
				} catch (NumberFormatException e) {
					Toast t1 = Toast.makeText(getApplicationContext(), "地址错误!", Toast.LENGTH_SHORT);
					t1.show();
					return;
				}
				netHandler.post(new Runnable() {
					public void run() {
						SendIrCode((byte) rom);
					}
				});
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strRom = romView.getText().toString();
				final int rom;
				try {
					rom = Integer.parseInt(strRom);
				} catch (NumberFormatException e) {
					Toast t1 = Toast.makeText(getApplicationContext(), "地址错误!", Toast.LENGTH_SHORT);
					t1.show();
					return;
				}
				netHandler.post(new Runnable() {
					public void run() {
						SendStudyCode((byte) rom);
					}
				});
			}
		});

		btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String strIp = txtView.getText().toString();
				netHandler.post(new Runnable() {
					public void run() {
						try {
							// ReadIrc returns 1 only when the frame was fully built; any other value means
							// no socket is opened.
							if (ReadIrc(IrcBuffer) == 1) {
								try (Socket sck = new Socket(strIp, 5000)) {
									sck.setSoTimeout(3000);
									InputStream in = sck.getInputStream();
									OutputStream out = sck.getOutputStream();

									out.write(IrcBuffer);
									out.flush();

									byte[] buffer = new byte[12];
									// A single read of up to 12 bytes; any positive count is reported as
									// success without looking at the content.
									int temp = in.read(buffer);
									sck.close();

									if (temp <= 0) {
										Toast t1 = Toast.makeText(getApplicationContext(),
												"读发送IRC状态返回码失败!", Toast.LENGTH_SHORT);
										t1.show();
									} else {
										Toast t1 = Toast.makeText(getApplicationContext(),
												"发送irc成功!", Toast.LENGTH_SHORT);
										t1.show();
									}
								}
							} else {
								Toast t1 = Toast
										.makeText(getApplicationContext(), "读IRC文件失败!", Toast.LENGTH_SHORT);
								t1.show();
							}

						} catch (UnknownHostException e) {
							e.printStackTrace();
							Toast t1 = Toast.makeText(getApplicationContext(), "发送irc失败!",
									Toast.LENGTH_SHORT);
							t1.show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast t1 = Toast.makeText(getApplicationContext(), "发送irc失败!",
									Toast.LENGTH_SHORT);
							t1.show();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		netThread.quit();
		super.onDestroy();
	}

	private void SendIrCode(byte Address) {
		String strIp = txtView.getText().toString();

		SendCode1[0] = 0x50;
		SendCode1[1] = (byte) 0xFA;
		SendCode1[2] = 1; // 发送命令
		SendCode1[3] = Address;
		SendCode1[4] = 0x00;
		// The last byte is the XOR of bytes 2 to 4; with address 3 it is 1 ^ 3 ^ 0 = 2.
		SendCode1[5] = (byte) (SendCode1[2] ^ SendCode1[3] ^ SendCode1[4]);

		try (Socket sck = new Socket(strIp, 5000)) {
			// A read that blocks longer than three seconds throws SocketTimeoutException, an
			// IOException, which is reported as a connection failure.
			sck.setSoTimeout(3000);
			InputStream in = sck.getInputStream();
			OutputStream out = sck.getOutputStream();

			byte[] buffer = new byte[12];
			out.write(SendCode1);
			out.flush();

			// Two replies are expected in order; success is shown only when the second read also
			// returns data.
			int temp = in.read(buffer);

			if (temp <= 0) {
				Toast t1 = Toast.makeText(getApplicationContext(),
						"读发送返回码失败!", Toast.LENGTH_SHORT);
				t1.show();

				sck.close();
			} else {
				String stringTemp = new String(buffer, 0, temp);
				System.out.println(stringTemp);
				temp = in.read(buffer);
				if (temp <= 0) {
					Toast t1 = Toast.makeText(getApplicationContext(),
							"读发送结果返回码失败!", Toast.LENGTH_SHORT);
					t1.show();

					sck.close();
				} else {
					String stringTemp1 = new String(buffer, 0, temp);
					System.out.println(stringTemp1);
					sck.close();
					Toast t1 = Toast.makeText(getApplicationContext(), "发送成功!",
							Toast.LENGTH_SHORT);
					t1.show();

				}
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			Toast t1 = Toast.makeText(getApplicationContext(), "发送失败!", Toast.LENGTH_SHORT);
			t1.show();

		} catch (IOException e) {
			e.printStackTrace();
			Toast t1 = Toast.makeText(getApplicationContext(), "连接服务器失败!", Toast.LENGTH_SHORT);
			t1.show();
		}

	}

	private void SendStudyCode(byte Address) {
		String strIp = txtView.getText().toString();

		StudyCode[3] = Address;
		StudyCode[4] = 0x00;
		// Byte 2 is 0x05 here, so address 3 gives 5 ^ 3 ^ 0 = 6.
		StudyCode[5] = (byte) (StudyCode[2] ^ StudyCode[3] ^ StudyCode[4]);

		try (Socket sck = new Socket(strIp, 5000)) {
			// A read that blocks longer than three seconds throws SocketTimeoutException, an
			// IOException, which is reported as a study failure.
			sck.setSoTimeout(3000);
			InputStream in = sck.getInputStream();
			OutputStream out = sck.getOutputStream();

			byte[] buffer = new byte[12];
			out.write(StudyCode);
			int temp = in.read(buffer);

			if (temp <= 0) {
				Toast t1 = Toast.makeText(getApplicationContext(),
						"读学习返回码失败!", Toast.LENGTH_SHORT);
				t1.show();
			} else {
				int temp1 = in.read(buffer);
				sck.close();
				if (temp1 <= 0) {
					Toast t1 = Toast.makeText(getApplicationContext(),
							"读学习结果返回码失败!", Toast.LENGTH_SHORT);
					t1.show();
				} else {
					Toast t1 = Toast.makeText(getApplicationContext(), "学习成功!",
							Toast.LENGTH_SHORT);
					t1.show();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Toast t1 = Toast.makeText(getApplicationContext(), "学习失败!", Toast.LENGTH_SHORT);
			t1.show();

		} catch (IOException e) {
			e.printStackTrace();
			Toast t1 = Toast.makeText(getApplicationContext(), "学习失败!", Toast.LENGTH_SHORT);
			t1.show();
		}
	}

	/*
	 * 读取IRC文件，为了发送到设备中
	 */
	private int ReadIrc(byte[] byBuffer) {
		int iRet = 0;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();

				// A file shorter than 512 bytes leaves the rest as zeros, which are copied and
				// summed like data.
				byte[] buffers = new byte[514];
				FileInputStream is = new FileInputStream(sdCardDir
						.getCanonicalPath() + BIN_FILE);// 读取自定义文件
				is.read(buffers);
				is.close();

				byBuffer[0] = 0x50;
				byBuffer[1] = (byte) 0xfd;

				long chkSum = 0;
				for (int i = 0; i < 512; i++) {
					byBuffer[i + 2] = buffers[i];
					// Java bytes are signed, so 0xFF adds -1; the bytes 0x10 and 0xFF sum to 15.
					chkSum += buffers[i];
				}
				// A negative sum keeps its two's-complement bits, so a sum of -1 gives 0xFF in
				// both bytes.
				byBuffer[514] = (byte) (chkSum & 0xFF); // 和的低字节
				byBuffer[515] = (byte) ((chkSum >> 8) & 0xFF); // 和的高字节
				// Reached only when the card is mounted and the read succeeded; an unmounted card
				// returns 0 with no toast.
				iRet = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast t1 = Toast.makeText(getApplicationContext(), "读SD卡IRC文件失败!",
					Toast.LENGTH_SHORT);
			t1.show();
		}
		return iRet;
	}
}
