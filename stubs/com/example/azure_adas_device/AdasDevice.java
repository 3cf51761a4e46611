/*
 * Stand-in for the in-car driver-assistance box ("Azure ADAS Device") at the far end of the
 * app's Bluetooth link, and for the phone radio's discovery, which Robolectric lacks.
 * Its state comes from a properties file: stubs/adas-device.properties, or -Dadas.device=FILE.
 */
package com.example.azure_adas_device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AdasDevice extends Thread {
	static final String NAME = "Azure ADAS Device";
	static final int PIPE = 1024;
	static final String[] SETTINGS = { "language", "voice", "start_speed", "record", "sensitivity", "bluetooth" };

	/** Readings, settings and flags; the box answers from them as they are at each command. */
	public final Properties state;
	private final byte[] frames;
	private final List<Integer> units = new ArrayList<Integer>();
	private int unit = 0;

	public AdasDevice(Properties state) throws IOException {
		this.state = state;
		frames = Files.readAllBytes(Paths.get(state.getProperty("frames")));
		for (int i = 0; i + 4 < frames.length; i++) {
			if (frames[i] == 0 && frames[i + 1] == 0 && frames[i + 2] == 0 && frames[i + 3] == 1 && (frames[i + 4] & 0x1f) == 9) {
				units.add(i);
			}
		}
		units.add(frames.length);
		setDaemon(true);
	}

	public static Properties load() throws IOException {
		Properties state = new Properties();
		InputStream in = new FileInputStream(System.getProperty("adas.device", "stubs/adas-device.properties"));
		try {
			state.load(in);
		} finally {
			in.close();
		}
		return state;
	}

	int get(String key) {
		return Integer.parseInt(state.getProperty(key).trim());
	}

	boolean flag(String key) {
		return Boolean.parseBoolean(state.getProperty(key));
	}

	/** The radio's part: while the app discovers, reports this box when it is present, then the end of discovery. */
	public void discover(Context context) {
		if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			return;
		}
		if (flag("present")) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
			shadowOf(device).setName(NAME);
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** Waits for the socket that the app connects, then answers each command on it. */
	@Override
	public void run() {
		try {
			while (MainActivity._socket == null) {
				sleep(10);
			}
			ShadowBluetoothSocket socket = shadowOf(MainActivity._socket);
			InputStream in = socket.getOutputStreamSink();
			OutputStream out = socket.getInputStreamFeeder();
			while (true) {
				int cmd = ByteBuffer.wrap(take(in, 8)).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
				byte[] payload = take(in, cmd == 0 ? 8 : cmd == 1 ? 4 : 0);
				if (cmd == 1 && payload[0] == 2) {
					payload = take(in, 8);
				}
				take(in, 4);
				byte[] answer = answer(cmd, payload);
				if (answer != null && !flag("silent")) {
					ByteBuffer frame = ByteBuffer.allocate(answer.length + 16).order(ByteOrder.LITTLE_ENDIAN);
					frame.putInt(0x5a5a5a5a).putInt(cmd).putInt(answer.length).put(answer).putInt(0x7f7f7f7f);
					send(out, frame.array());
				}
			}
		} catch (IOException e) {
			// the link is closed
		} catch (InterruptedException e) {
		}
	}

	/*
	 * The link's pipes wake a waiting side only once a second, so the box reads what has come
	 * and writes no more than the app's side has room for (RFCOMM's flow control), and never waits in them.
	 */
	private static byte[] take(InputStream in, int n) throws IOException, InterruptedException {
		byte[] b = new byte[n];
		for (int got = 0; got < n; ) {
			if (in.available() == 0) {
				sleep(1);
			} else {
				got += in.read(b, got, n - got);
			}
		}
		return b;
	}

	private static void send(OutputStream out, byte[] data) throws IOException, InterruptedException {
		InputStream app = MainActivity._socket.getInputStream();
		for (int off = 0; off < data.length; ) {
			int n = Math.min(PIPE - app.available(), data.length - off);
			if (n <= 0) {
				sleep(1);
			} else {
				out.write(data, off, n);
				off += n;
			}
		}
	}

	/** The payload that answers a command, or null for none. A set's payload is its 8 setting bytes. */
	protected byte[] answer(int cmd, byte[] payload) {
		switch (cmd) {
		case 0:
			if (flag("unusable")) {
				return new byte[4];
			}
			return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putShort((short) get("speed"))
					.putShort((short) get("temperature")).putFloat(Float.parseFloat(state.getProperty("oil")))
					.putShort((short) get("rpm")).put((byte) get("left")).put((byte) get("right"))
					.put((byte) get("language")).array();
		case 1:
			if (payload.length == 4) {
				byte[] settings = new byte[8];
				for (int i = 0; i < 6; i++) {
					settings[i] = (byte) get(SETTINGS[i]);
					settings[7] ^= settings[i];
				}
				return settings;
			}
			byte xor = 0;
			for (int i = 0; i < 6; i++) {
				xor ^= payload[i];
			}
			if (xor != payload[7]) {
				return null;
			}
			for (int i = 0; i < 6; i++) {
				state.setProperty(SETTINGS[i], String.valueOf(payload[i]));
			}
			return new byte[4];
		case 2:
			int i = unit;
			unit = (unit + 1) % (units.size() - 1);
			return Arrays.copyOfRange(frames, units.get(i), units.get(i + 1));
		case 3:
			return state.getProperty("firmware").getBytes(StandardCharsets.US_ASCII);
		default:
			return null;
		}
	}
}
