/*
 * Runs a TCP server on port 8080 that lets other devices push one message per connection to this
 * device. start() binds and accepts on a background thread and gives each accepted socket its own
 * worker thread. The worker reads a 4-byte command, parses the fields that command expects, and
 * passes a DeviceProfile, DeviceTransmission or plain values to the DeviceServerInterface
 * listener. Images are decoded from the trailing bytes, and audio or video bytes are copied to a
 * file. stop() clears mServerRunning and closes the server socket, which unblocks accept() and
 * ends the loop; that flag is shared between the caller's thread and the accept thread.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Owns one listening socket plus its accept thread, and reports server lifecycle and every parsed
 * incoming message to a single listener.
 */
public class DeviceServer {

    private static final String TAG = "DeviceServer";

    /**
     * Receiver of all callbacks. It may be null: every dispatch checks for null first and then
     * drops the message. The image branches also cast it to Context, so for those messages it must
     * be a Context.
     */
    private DeviceServerInterface mListener;

    /**
     * Null until the accept thread has bound it, so stop() before a successful bind finds null and
     * does nothing. stop() closes it from another thread to break the blocking accept().
     */
    private ServerSocket mServerSocket;
    /**
     * Set to true only after the bind succeeded, and read as the accept-loop condition. stop()
     * clears it before closing the socket, so the resulting accept() exception is not treated as a
     * failure that needs another stop().
     */
    private boolean mServerRunning;

    /**
     * Every method here is invoked from the accept thread or a per-connection worker thread, never
     * from the caller of start(). Implementations must do their own thread switching before
     * touching UI.
     */
    public interface DeviceServerInterface {

        void onDeviceServerConnected();
        void onDeviceServerDisconnected();

        void onCommandHandshakeReceived(DeviceProfile sourceProfile);
        void onCommandHandshakeResponseReceived(DeviceProfile sourceProfile);
        void onCommandHandshakeProfileReceived(DeviceProfile sourceProfile, DeviceTransmission profileImageTransmission);
        void onCommandHandshakeProfileResponseReceived(DeviceProfile sourceProfile, DeviceTransmission profileImageTransmission);
        void onCommandPingReceived(DeviceProfile sourceProfile);
        void onCommandPingResponseReceived(DeviceProfile sourceProfile);
        void onCommandProfileChangedReceived(DeviceProfile sourceProfile);
        void onCommandProfileImageChangedReceived(DeviceProfile sourceProfile, DeviceTransmission profileImageTransmission);
        void onCommandProfileAndProfileImageChangedReceived(DeviceProfile sourceProfile, DeviceTransmission profileImageTransmission);

        void onTextReceived(DeviceProfile sourceProfile, DeviceTransmission textTransmission);
        void onImageReceived(DeviceProfile sourceProfile, DeviceTransmission imageTransmission);
        void onAudioReceived(DeviceProfile sourceProfile, DeviceTransmission audioFileTransmission);
        void onVideoReceived(DeviceProfile sourceProfile, DeviceTransmission videoFileTransmission);
        void onKnockReceived(DeviceProfile sourceProfile);
        void onCommandPositionChangedReceived(String deviceID, float positionX, float positionY);
        void onTransmissionReceived(DeviceProfile sourceProfile, DeviceTransmission transmission);
        void onCommandExtraReceived(String deviceID, String infoString);

        void onCommandBindForInteractionReceived(String deviceID, boolean success);
        void onCommandBindForInteractionResponseReceived(String deviceID, boolean success, String boundDeviceIDs);
        void onCommandAcceptForInteractionReceived(String deviceID, boolean success, String boundDeviceIDs);
        void onCommandReadyForInteractionReceived(String deviceID, boolean success);
        void onCommandAllDevicesReady(String deviceID);

    }

    /**
     * Only stores the listener; no socket is opened until start().
     */
    public DeviceServer(DeviceServerInterface listener) {
        mListener = listener;
        mServerSocket = null;
        mServerRunning = false;
    }

    /**
     * Returns immediately. Binding happens asynchronously, so isServerRunning() can still be false
     * just after this call, and a bind failure is reported only through the log.
     */
    public void start() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The int-only constructor binds the wildcard address, so any interface can
                    // reach port 8080. If the port is taken, the exception goes to the outer catch
                    // while mServerRunning is still false, so no callback fires.
                    mServerSocket = new ServerSocket(8080);
                    mServerRunning = true;

                    if (mListener != null) {
                        // Fires only after a successful bind, on the accept thread.
                        mListener.onDeviceServerConnected();
                    }

                    while (mServerRunning) {

                        // Blocks until a peer connects. When stop() closes mServerSocket, this
                        // throws, and control leaves the loop through the outer catch.
                        final Socket socket = mServerSocket.accept();

                        // A separate thread per connection keeps a long file transfer from
                        // delaying the next accept().
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // Try-with-resources closes the socket when the handler returns or
                                // throws. The peer then sees the connection end, and there is no
                                // reply: dos is created but nothing is written to it.
                                try (socket) {
                                    InputStream is = socket.getInputStream();
                                    OutputStream os = socket.getOutputStream();

                                    DataInputStream dis = new DataInputStream(is);
                                    DataOutputStream dos = new DataOutputStream(os);

                                    byte[] command = new byte[4];
                                    // Blocks until exactly four bytes arrive. If the peer
                                    // disconnects sooner, an EOFException is thrown and only
                                    // logged below.
                                    dis.readFully(command);

                                    // Commands are tested in this order, and the first match wins.
                                    // An unmatched command falls off the chain, and the socket
                                    // closes without any callback.
                                    if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_HANDSHAKE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // Reads the handshake form of the profile rather than the
                                        // full fromStream form. The sender must write the same
                                        // form, or every field read after it is misaligned.
                                        profile.handshakeFromStream(dis);
                                        // The address comes from the socket's remote end, not from
                                        // the payload, so it reflects where the message actually
                                        // came from.
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onCommandHandshakeReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_HANDSHAKE_RESPONSE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onCommandHandshakeResponseReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_HANDSHAKE_PROFILE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // Profile-with-image messages carry the full profile via
                                        // fromStream, then transmission metadata, then the encoded
                                        // image bytes.
                                        profile.fromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        // The transmission is marked as incoming and as already
                                        // delivered, since its bytes are read on this connection.
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        // Decodes from the raw stream rather than dis. This works
                                        // because DataInputStream keeps no buffer of its own, so
                                        // the raw stream is positioned right after the metadata
                                        // that fromStream consumed. The image bytes run to the end
                                        // of the connection.
                                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                        // If the bytes do not decode, decodeStream returns null
                                        // and the message is dropped without a callback. A null
                                        // listener also skips the file write.
                                        if (bitmap != null && mListener != null) {
                                            // writeBitmap needs a Context, so the listener object
                                            // itself is used. The callback runs after the write
                                            // returns.
                                            transmission.writeBitmap((Context) mListener, bitmap);
                                            mListener.onCommandHandshakeProfileReceived(profile, transmission);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_HANDSHAKE_PROFILE_RESPONSE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.fromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        // Same layout and handling as the handshake-profile
                                        // branch; only the callback differs.
                                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                        if (bitmap != null && mListener != null) {
                                            transmission.writeBitmap((Context) mListener, bitmap);
                                            mListener.onCommandHandshakeProfileResponseReceived(profile, transmission);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_PING)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // Ping carries just the handshake-form profile, and
                                        // nothing follows it.
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onCommandPingReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_PING_RESPONSE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onCommandPingResponseReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_PROFILE_CHANGED)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // A profile change sends the full profile with no
                                        // transmission or image.
                                        profile.fromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onCommandProfileChangedReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_PROFILE_IMAGE_CHANGED)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // Unlike the combined-change branch below, an image-only
                                        // change sends the short handshake-form profile ahead of
                                        // the transmission and image.
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        // write image to file

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                        if (bitmap != null && mListener != null) {
                                            transmission.writeBitmap((Context) mListener, bitmap);
                                            mListener.onCommandProfileImageChangedReceived(profile, transmission);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_PROFILE_AND_PROFILE_IMAGE_CHANGED)) {
                                        
                                        DeviceProfile profile = new DeviceProfile();
                                        // The full profile, transmission metadata and image follow
                                        // in that order.
                                        profile.fromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        // write image to file

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                        if (bitmap != null && mListener != null) {
                                            transmission.writeBitmap((Context) mListener, bitmap);
                                            mListener.onCommandProfileAndProfileImageChangedReceived(profile, transmission);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_TEXT)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        // No image or file follows the text transmission. Its
                                        // outgoing and delivered flags stay as fromStream or the
                                        // DeviceTransmission defaults leave them.
                                        transmission.fromStream(dis);
                                        
                                        if (mListener != null) {
                                            mListener.onTextReceived(profile, transmission);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_IMAGE)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        // Same framing as the profile image: handshake profile,
                                        // transmission metadata, then encoded image bytes until
                                        // the stream ends.
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        // write image to file
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                        if (bitmap != null && mListener != null) {
                                            transmission.writeBitmap((Context) mListener, bitmap);
                                            mListener.onImageReceived(profile, transmission);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_AUDIO)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        // write audio file

                                        try (OutputStream fos = new FileOutputStream(transmission.getFilename())) {
                                            byte[] buffer = new byte[1024];
                                            int read;

                                            while (true) {

                                                // read can return fewer bytes than the buffer holds,
                                                // even before the end, which is why only read bytes
                                                // are written. A 2500-byte file might arrive as
                                                // 1024, 1024 and 452, followed by -1.
                                                read = is.read(buffer, 0, buffer.length);
                                                if (read == -1) {
                                                    break;
                                                }
                                                fos.write(buffer, 0, read);
                                            }

                                            // The stream is flushed before try-with-resources
                                            // closes it at the end of this block.
                                            fos.flush();
                                        }

                                        // Called after the file is closed, so the listener sees a
                                        // complete file.
                                        if (mListener != null) {
                                            mListener.onAudioReceived(profile, transmission);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_VIDEO)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        transmission.fromStream(dis);
                                        transmission.setOutgoing(false);
                                        transmission.setDelivered(true);

                                        // write video file

                                        try (OutputStream fos = new FileOutputStream(transmission.getFilename())) {
                                            byte[] buffer = new byte[1024];
                                            int read;

                                            while (true) {

                                                read = is.read(buffer, 0, buffer.length);
                                                if (read == -1) {
                                                    break;
                                                }
                                                fos.write(buffer, 0, read);
                                            }

                                            fos.flush();
                                        }

                                        if (mListener != null) {
                                            mListener.onVideoReceived(profile, transmission);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_KNOCK)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        // A knock carries only the sender's handshake-form
                                        // profile.
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        if (mListener != null) {
                                            mListener.onKnockReceived(profile);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_POSITION_CHANGED)) {

                                        // No profile precedes this payload: a modified-UTF-8 id,
                                        // then two 4-byte big-endian floats, in this order.
                                        String deviceID = dis.readUTF();
                                        float percentX = dis.readFloat();
                                        float percentY = dis.readFloat();

                                        if (mListener != null) {
                                            // percentX and percentY go straight through as the
                                            // callback's positionX and positionY.
                                            mListener.onCommandPositionChangedReceived(deviceID, percentX, percentY);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_BIND_FOR_INTERACTION)) {

                                        String deviceID = dis.readUTF();
                                        // The boolean read here is named lastDevice, but it is
                                        // passed as the callback's success argument.
                                        boolean lastDevice = dis.readBoolean();

                                        if (mListener != null) {
                                            mListener.onCommandBindForInteractionReceived(deviceID, lastDevice);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_BIND_FOR_INTERACTION_RESPONSE)) {

                                        String deviceID = dis.readUTF();
                                        boolean lastDevice = dis.readBoolean();
                                        // A second UTF string follows the boolean. It is forwarded
                                        // unparsed as boundDeviceIDs.
                                        String deviceIDs = dis.readUTF();

                                        if (mListener != null) {
                                            mListener.onCommandBindForInteractionResponseReceived(deviceID, lastDevice, deviceIDs);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_ACCEPT_FOR_INTERACTION)) {

                                        String deviceID = dis.readUTF();
                                        boolean lastDevice = dis.readBoolean();
                                        // Same wire layout as the bind response: id, boolean,
                                        // id-list string.
                                        String deviceIDs = dis.readUTF();

                                        if (mListener != null) {
                                            mListener.onCommandAcceptForInteractionReceived(deviceID, lastDevice, deviceIDs);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_READY_FOR_INTERACTION)) {

                                        String deviceID = dis.readUTF();
                                        // Same layout as the bind request: an id followed by one
                                        // boolean.
                                        boolean lastDevice = dis.readBoolean();

                                        if (mListener != null) {
                                            mListener.onCommandReadyForInteractionReceived(deviceID, lastDevice);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_ALL_DEVICES_READY)) {

                                        // Only the device id is sent with this command.
                                        String deviceID = dis.readUTF();

                                        if (mListener != null) {
                                            mListener.onCommandAllDevicesReady(deviceID);
                                        }

                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_TRANSMISSION_RECEIVED)) {

                                        DeviceProfile profile = new DeviceProfile();
                                        profile.handshakeFromStream(dis);
                                        profile.setIPAddress(socket.getInetAddress().getHostAddress());

                                        DeviceTransmission transmission = new DeviceTransmission();
                                        // Acknowledges a transmission: handshake profile plus
                                        // transmission metadata, with no payload bytes and no flag
                                        // changes.
                                        transmission.fromStream(dis);

                                        if (mListener != null) {
                                            mListener.onTransmissionReceived(profile, transmission);
                                        }
                                    } else if (DeviceManagerService.isCommand(command, DeviceManagerService.COMMAND_SEND_EXTRA)) {

                                        // Two UTF strings, the device id first and then free-form
                                        // text that is forwarded as is.
                                        String deviceID = dis.readUTF();
                                        String infoString = dis.readUTF();

                                        if (mListener != null) {
                                            mListener.onCommandExtraReceived(deviceID, infoString);
                                        }
                                    }

                                } catch (Exception e) {
                                    // A failure on one connection is only logged. It does not
                                    // affect the accept loop or other worker threads.
                                    Log.e(TAG, e.toString());
                                }

                            }
                        }).start();
                    }

                } catch (Exception e) {
                    // This catch sees a bind failure, with the flag still false, or an accept()
                    // failure. After stop(), the flag is false, so only an unexpected accept()
                    // error while running triggers the cleanup below.
                    Log.e(TAG, e.toString());
                    if (mServerRunning) {
                        // Closes the socket and sends onDeviceServerDisconnected for a failure
                        // that stop() did not cause.
                        stop();
                    }
                }

            }
        }).start();
    }

    /**
     * Safe to call from any thread, and it returns without waiting for the accept thread to
     * finish. Worker threads for open connections keep running until their peers finish.
     */
    public void stop() {

        try {
            if (mServerSocket != null) {
                // The flag must be cleared before close(), so the accept thread's catch sees false
                // and does not call stop() again.
                mServerRunning = false;
                mServerSocket.close();

                if (mListener != null) {
                    // Fires only when a socket existed, so calling stop() before any successful
                    // bind reports nothing.
                    mListener.onDeviceServerDisconnected();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            if (mListener != null) {
                // The listener is told about the disconnect even if close() failed, because the
                // loop flag is already cleared.
                mListener.onDeviceServerDisconnected();
            }
        }
    }

    /**
     * True from a successful bind until stop() runs. It does not report whether any client is
     * connected.
     */
    public boolean isServerRunning() {
        return mServerRunning;
    }
}
