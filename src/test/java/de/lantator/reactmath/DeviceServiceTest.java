package de.lantator.reactmath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device service on one phone with no Wi-Fi, against a peer at 127.0.0.1: the test holds port
 * 8080 there to read what the service sends, and hands the service what its server would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

	/** The bound client: records each callback of the connection. */
	static class Client extends ContextWrapper implements DeviceManagerServiceConnection.DeviceManagerServiceConnectionInterface {
		/**
		 * Holds the last profile and transmission per callback. Boolean arguments are appended to
		 * the key, as in "devicefalse" for the last listed device or "allacceptedtrue". A later
		 * call with the same key replaces the earlier record.
		 */
		final Map<String, DeviceProfile> profiles = new HashMap<String, DeviceProfile>();
		final Map<String, DeviceTransmission> transmissions = new HashMap<String, DeviceTransmission>();
		/**
		 * The extra text itself, which record has no slot for.
		 */
		String extra;

		Client() {
			super(Phone.app());
		}

		private void record(String call, DeviceProfile profile, DeviceTransmission transmission) {
			profiles.put(call, profile);
			transmissions.put(call, transmission);
		}

		public void onTransmissionReceived(DeviceProfile p, DeviceTransmission t) { record("transmission", p, t); }
		public void onDeviceRequest(DeviceProfile p, DeviceTransmission t, boolean hasNext) { record("device" + hasNext, p, t); }
		public void onDeviceArrived(DeviceProfile p, DeviceTransmission t) { record("arrived", p, t); }
		public void onDeviceDeparted(DeviceProfile p) { record("departed", p, null); }
		public void onDeviceManagerServiceConnected() { record("connected", null, null); }
		public void onDeviceManagerServiceDisconnected() { record("disconnected", null, null); }
		public void onPingResponseReceived(DeviceProfile p) { record("ping", p, null); }
		public void onMyProfileReceived(DeviceProfile p, DeviceTransmission t) { record("myprofile", p, t); }
		public void onProfileChanged(DeviceProfile p) { record("profile", p, null); }
		public void onProfileImageChanged(DeviceProfile p, DeviceTransmission t) { record("profileimage", p, t); }
		public void onProfileAndProfileImageChanged(DeviceProfile p, DeviceTransmission t) { record("profileandimage", p, t); }
		public void onTextReceived(DeviceProfile p, DeviceTransmission t) { record("text", p, t); }
		public void onImageReceived(DeviceProfile p, DeviceTransmission t) { record("image", p, t); }
		public void onAudioReceived(DeviceProfile p, DeviceTransmission t) { record("audio", p, t); }
		public void onVideoReceived(DeviceProfile p, DeviceTransmission t) { record("video", p, t); }
		public void onKnockReceived(DeviceProfile p) { record("knock", p, null); }
		public void onPositionChanged(DeviceProfile p) { record("position", p, null); }
		public void onBoundForInteractionChanged(DeviceProfile p) { record("bound", p, null); }
		public void onBoundForInteractionResponseChanged(DeviceProfile p) { record("boundresponse", p, null); }
		public void onAcceptedForInteractionChanged(DeviceProfile p) { record("accepted", p, null); }
		public void onAllDevicesAccepted(boolean all) { record("allaccepted" + all, null, null); }
		public void onReadyForInteractionChanged(DeviceProfile p) { record("ready", p, null); }
		public void onAllDevicesReady(DeviceProfile p) { record("allready", p, null); }
		public void onExtraReceived(DeviceProfile p, String e) { record("extra", p, null); extra = e; }
	}

	private DeviceManagerService service;
	private Client client;
	private DeviceManagerServiceConnection connection;
	private DeviceProfile peer;
	private ServerSocket wire;
	private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

	@Before
	public void connect() throws Exception {
		wire = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						// Each connection is read to its end, so one queue entry is one whole
						// message, and it is added only after the sender closes the socket.
						try (Socket socket = wire.accept()) {
							sent.add(socket.getInputStream().readAllBytes());
						}
					}
				} catch (IOException e) {
					// the wire is closed
				}
			}
		}.start();

		// The id "service-phone" appears again below, as the input of the md5 hash that forms this
		// phone's device id.
		service = Phone.startDeviceService("service-phone");
		// Marks an activity as being in front, since the service reads this flag.
		MyApplication.activityResumed();
		client = new Client();
		connection = new DeviceManagerServiceConnection(client);
		connection.bindToService();
		// Nothing below works until the bind completes, hence the wait for the connected record.
		Phone.waitFor(() -> client.profiles.containsKey("connected"), 5000);

		peer = new DeviceProfile();
		peer.setDeviceID("peer");
		peer.setIPAddress("127.0.0.1");
		peer.setUsername("Pia");
		// Handing the peer's handshake to the service makes the peer a known device. The service
		// answers on the wire, and that answer is taken here so that every test's first next()
		// returns its own message.
		service.onCommandHandshakeProfileReceived(peer, new DeviceTransmission());
		Phone.waitFor(() -> client.profiles.containsKey("arrived"), 5000);
		assertArrayEquals(DeviceManagerService.COMMAND_HANDSHAKE_PROFILE_RESPONSE, command(next()));
	}

	@After
	public void close() throws IOException {
		// Closing the socket ends the accept thread through its IOException.
		wire.close();
		connection.unbindFromService();
	}

	private byte[] next() throws InterruptedException {
		// Waits at most five seconds for the next message and fails the test if none came.
		byte[] message = sent.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing sent", message);
		return message;
	}

	private static byte[] command(byte[] message) {
		// Every message starts with a four-byte command; copyOf pads a shorter message with zeros.
		return Arrays.copyOf(message, 4);
	}

	private static DeviceTransmission received(DeviceTransmission transmission) {
		DeviceTransmission copy = new DeviceTransmission(transmission);
		copy.setDeviceID("peer");
		return copy;
	}

	@Test
	public void receivedMessagesReachTheClientAndTransmissionsAreStoredAndAcknowledged() throws Exception {
		// The kinds are received in this order, and the stored list checked below must keep it.
		String[] kinds = { "text", "image", "audio", "video" };
		for (String kind : kinds) {
			DeviceTransmission transmission = new DeviceTransmission();
			transmission.setDeviceID("peer");
			transmission.setText("a " + kind);
			transmission.setFilename(new File(Phone.app().getFilesDir(), kind).getPath());
			if (kind.equals("text"))
				service.onTextReceived(peer, transmission);
			else if (kind.equals("image"))
				service.onImageReceived(peer, transmission);
			else if (kind.equals("audio"))
				service.onAudioReceived(peer, transmission);
			else
				service.onVideoReceived(peer, transmission);

			// Each received transmission is acknowledged at once. After the command come a
			// handshake profile and the transmission, which must carry the same UUID and be marked
			// delivered.
			byte[] ack = next();
			assertArrayEquals(kind, DeviceManagerService.COMMAND_SEND_TRANSMISSION_RECEIVED, command(ack));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ack, 4, ack.length - 4));
			// The profile is read only to move the stream on to the transmission.
			new DeviceProfile().handshakeFromStream(in);
			DeviceTransmission acknowledged = new DeviceTransmission();
			acknowledged.fromStream(in);
			assertEquals(transmission.getUUID(), acknowledged.getUUID());
			assertTrue(acknowledged.isDelivered());

			Phone.waitFor(() -> client.profiles.containsKey(kind), 5000);
			assertEquals("Pia", client.profiles.get(kind).getUsername());
			assertEquals("a " + kind, client.transmissions.get(kind).getText());
		}

		ArrayList<DeviceTransmission> stored = new ArrayList<DeviceTransmission>();
		// Offset 0 with limit 10 returns the newest rows oldest first, so the four appear in the
		// order received, all incoming and delivered.
		connection.getTransmissionsList(stored, 0, 10, true);
		assertEquals(4, stored.size());
		for (int i = 0; i < 4; i++) {
			assertEquals("a " + kinds[i], stored.get(i).getText());
			assertTrue(!stored.get(i).isOutgoing() && stored.get(i).isDelivered());
		}

		service.onKnockReceived(peer);
		service.onCommandPositionChangedReceived("peer", 0.25f, 0.75f);
		service.onCommandExtraReceived("peer", "R;1;2+3");
		// Only the extra, the last of the three calls, is awaited. The knock and position records
		// are then expected to be present already.
		Phone.waitFor(() -> client.profiles.containsKey("extra"), 5000);
		assertEquals("Pia", client.profiles.get("knock").getUsername());
		// The position's y value of 0.75 is compared with no tolerance.
		assertEquals(0.75f, client.profiles.get("position").getPosition().y, 0);
		assertEquals("R;1;2+3", client.extra);
		assertEquals("peer", client.profiles.get("extra").getDeviceID());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachSendCallPutsItsCommandOnTheWire() throws Exception {
		connection.requestMyProfile();
		connection.requestConnectedDevices();
		// "devicefalse" records the last device in the list, which here is the peer.
		Phone.waitFor(() -> client.profiles.containsKey("devicefalse"), 5000);
		// This phone's device id is the md5 hash of the id given to startDeviceService.
		assertEquals(DeviceManagerService.md5Hash("service-phone"), client.profiles.get("myprofile").getDeviceID());
		assertEquals("Pia", client.profiles.get("devicefalse").getUsername());

		// the peer selects this phone and answers its selection, so readiness goes to it too
		service.onCommandBindForInteractionReceived("peer", true);
		service.onCommandBindForInteractionResponseReceived("peer", true, DeviceManagerService.md5Hash("service-phone"));
		Phone.waitFor(() -> client.profiles.containsKey("allacceptedtrue"), 5000);
		// The service answers the selection first and then sends its acceptance, and they are read
		// off the wire in that order.
		assertArrayEquals(DeviceManagerService.COMMAND_BIND_FOR_INTERACTION_RESPONSE, command(next()));
		assertArrayEquals(DeviceManagerService.COMMAND_ACCEPT_FOR_INTERACTION, command(next()));

		// Renaming the own profile means the profile change calls carry the name "Mo", which is
		// checked at the end.
		DeviceProfile me = client.profiles.get("myprofile");
		me.setUsername("Mo");
		// Each send below adds its expected command. The order on the wire is not assumed; only
		// the set of commands is checked.
		List<byte[]> expected = new ArrayList<byte[]>();
		connection.sendText(peer, "hello");
		expected.add(DeviceManagerService.COMMAND_SEND_TEXT);
		File image = new File(Phone.app().getFilesDir(), "image.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A real 40 by 30 PNG, so its size can be checked after decoding on the wire.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		connection.sendImage(peer, image.getPath());
		expected.add(DeviceManagerService.COMMAND_SEND_IMAGE);
		connection.sendAudio(peer, file("audio"));
		expected.add(DeviceManagerService.COMMAND_SEND_AUDIO);
		connection.sendVideo(peer, file("video"));
		expected.add(DeviceManagerService.COMMAND_SEND_VIDEO);
		connection.sendKnock(peer);
		expected.add(DeviceManagerService.COMMAND_SEND_KNOCK);
		connection.positionChanged(peer, new PointF(0.1f, 0.2f));
		expected.add(DeviceManagerService.COMMAND_POSITION_CHANGED);
		connection.bindForInteraction(peer, true);
		expected.add(DeviceManagerService.COMMAND_BIND_FOR_INTERACTION);
		connection.bindForInteractionResponse(peer, true);
		expected.add(DeviceManagerService.COMMAND_BIND_FOR_INTERACTION_RESPONSE);
		connection.readyForInteraction(true);
		expected.add(DeviceManagerService.COMMAND_READY_FOR_INTERACTION);
		connection.sendExtra(peer, "C;1;2;300");
		expected.add(DeviceManagerService.COMMAND_SEND_EXTRA);
		connection.profileChanged(me);
		expected.add(DeviceManagerService.COMMAND_PROFILE_CHANGED);
		connection.profileImageChanged(me, file("me"));
		expected.add(DeviceManagerService.COMMAND_PROFILE_IMAGE_CHANGED);
		connection.profileAndProfileImageChanged(me, file("me2"));
		expected.add(DeviceManagerService.COMMAND_PROFILE_AND_PROFILE_IMAGE_CHANGED);
		// The client's record for the last call shows that the sends have been handled before the
		// queue is read.
		Phone.waitFor(() -> client.profiles.containsKey("profileandimage"), 5000);

		List<String> commands = new ArrayList<String>();
		// Exactly as many messages are read as sends were made. Commands are kept as text because
		// byte arrays compare by reference.
		for (int i = 0; i < expected.size(); i++) {
			byte[] message = next();
			commands.add(Arrays.toString(command(message)));
			if (Arrays.equals(DeviceManagerService.COMMAND_SEND_IMAGE, command(message))) {
				// after the header the image itself, decoded back to its size
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(message, 4, message.length - 4));
				new DeviceProfile().handshakeFromStream(in);
				new DeviceTransmission().fromStream(in);
				Bitmap sentImage = BitmapFactory.decodeStream(in);
				assertNotNull("no image after the header", sentImage);
				assertEquals(40, sentImage.getWidth());
				assertEquals(30, sentImage.getHeight());
			}
		}
		for (byte[] command : expected)
			assertTrue(Arrays.toString(command), commands.remove(Arrays.toString(command)));
		assertEquals("Mo", client.profiles.get("profile").getUsername());

		// the sent text is stored as an outgoing transmission to the peer
		ArrayList<DeviceTransmission> stored = new ArrayList<DeviceTransmission>();
		connection.getTransmissionsList(stored, 0, 1, true);
		assertEquals("peer", stored.get(0).getDeviceID());
	}

	/**
	 * Writes three bytes to a file of that name in the app's files directory and returns its path.
	 */
	private String file(String name) throws IOException {
		File file = new File(Phone.app().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		return file.getPath();
	}

	@Test
	public void readingTheProfileImageLeavesNoFileOpen() throws Exception {
		DeviceProfile profile = new DeviceProfile();
		profile.setProfileImageFilename(file("me.png"));
		// Counts the process's open descriptors through /proc/self/fd, which needs Linux. Fifty
		// reads must add fewer than ten, so leaving a descriptor open on each read fails the test.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			profile.readProfileBitmap(Phone.app(), null);
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void transmissionsArePagedNewestFirstAndKeptInOrder() throws Exception {
		ArrayList<DeviceTransmission> list = new ArrayList<DeviceTransmission>();
		// A fresh table yields an empty page.
		connection.getTransmissionsList(list, 0, 10, true);
		assertTrue(list.isEmpty());
		for (int i = 1; i <= 30; i++) {
			DeviceTransmission transmission = new DeviceTransmission();
			transmission.setText("t" + i);
			// The rows go in through the adapter directly, t1 first, so t30 is the newest.
			connection.mDatabaseAdapter.insertOrUpdateTransmission(transmission);
		}
		// The first page is the ten newest rows, t21 to t30, oldest first.
		connection.getTransmissionsList(list, 0, 10, true);
		assertEquals(texts(21, 30), texts(list));
		// Passing the id of the oldest loaded row with true fetches the ten rows before it and
		// puts them in front, giving t11 to t20 followed by t21 to t30.
		connection.getTransmissionsList(list, list.get(0).getID(), 10, true);
		assertEquals(texts(11, 30), texts(list));
		// newer rows are the newest page, appended
		connection.getTransmissionsList(list, 20, 3, false);
		// After id 20 with limit 3 the result is t28 to t30, not t21 to t23, placed after the
		// twenty rows already loaded.
		assertEquals(texts(11, 30) + texts(28, 30), texts(list));
	}

	/**
	 * Builds the expected text in the same form as texts(list), e.g. texts(28, 30) gives "t28 t29
	 * t30 ".
	 */
	private static String texts(int from, int to) {
		StringBuilder texts = new StringBuilder();
		for (int i = from; i <= to; i++)
			texts.append("t").append(i).append(' ');
		return texts.toString();
	}

	private static String texts(List<DeviceTransmission> list) {
		StringBuilder texts = new StringBuilder();
		for (DeviceTransmission transmission : list)
			texts.append(transmission.getText()).append(' ');
		return texts.toString();
	}

	@Test
	public void aFailedPingMakesTheDeviceDepart() throws Exception {
		// A failed ping to the peer's address removes the peer. The client records departed with
		// the peer's id, and the device request that follows records no last device.
		service.onCommandPingFailed("127.0.0.1");
		connection.requestConnectedDevices();
		Phone.waitFor(() -> client.profiles.containsKey("departed"), 5000);
		assertEquals("peer", client.profiles.get("departed").getDeviceID());
		assertTrue(!client.profiles.containsKey("devicefalse"));
	}
}
