package de.lantator.reactmath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * the purpose of this class is to act as a manager for establishing connections with other devices
 * to send handshakes, messages and all kinds of extras, e.g. images
 */
public class DeviceClient {
    private static final String TAG = "DeviceClient";

    /**
     * The listener doubles as the source of system services and resources. It is cast to
     * DeviceManagerService and to Context below, so it has to be both. Only the ping callback
     * checks it for null.
     */
    private DeviceClientInterface mListener;
    public interface DeviceClientInterface {
        void onCommandPingFailed(String destinationIP);
    }

    public DeviceClient(DeviceClientInterface listener) {
        mListener = listener;
    }

    /**
     * checks equality of two byte arrays with length == 4
     * @param command1  the first byte array containing a command
     * @param command2  the second byte array containing a command
     * @return  true, if all four bytes are equal, false otherwise
     */
    private boolean isCommand(byte[] command1, byte[] command2) {
        return ((command1[0] == command2[0]) && (command1[1] == command2[1]) && (command1[2] == command2[2]) && (command1[3] == command2[3]));
    }

    /**
     * helper function to get the current WIFI signal strength as an integer between 0 and 99
     * @return  the current WIFI signal strength as an integer
     */
    private int getWifiSignalLevel() {
        // mListener is cast to DeviceManagerService here. Every send that stamps the signal
        // strength therefore needs a non-null listener of that type. Any other listener, or null,
        // ends the background thread with an unchecked exception after only the command bytes have
        // gone out.
        WifiManager wifiManager = (WifiManager) ((DeviceManagerService) mListener).getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wifiManager.getConnectionInfo();
        // signal level is a value between 0 and 99
        return WifiManager.calculateSignalLevel(wi.getRssi(), 100);
    }

    /**
     * sends a simple handshake to another device, so this devices appears in the lists of the other device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendHandshake(final String destinationIP, final DeviceProfile profile) {
        // This is logged on the caller's thread before the sending thread starts, so the line
        // appears even when the connection later fails.
        Log.i(TAG, String.format("handshake(%s, %s)", profile.getDeviceID(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    // Every message opens its own connection to port 8080 and only writes; nothing
                    // is read back on this socket. Each call runs on its own thread with its own
                    // connection, so two messages sent back to back to one device may arrive in
                    // either order.
                    DataOutputStream das = new DataOutputStream(socket.getOutputStream());
                    // write(byte[]) sends the whole command array with no length prefix, so the
                    // receiver has to know how many bytes each command takes.
                    das.write(DeviceManagerService.COMMAND_HANDSHAKE);
                    // Signal strength and time are stamped into the caller's profile object right
                    // before serializing. The message then carries the values of the moment it is
                    // sent, and the caller's profile keeps them afterwards. This runs on the
                    // background thread.
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // Handshakes, pings, knocks and media messages use handshakeToStream, while
                    // the profile-carrying messages use toStream. The reader of each command has
                    // to expect the matching format.
                    profile.handshakeToStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends a simple handshake response to another device, so this devices appears in the lists of the other device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendHandshakeResponse(final String destinationIP, final DeviceProfile profile) {
        // Same wire layout as sendHandshake, differing only in the command bytes.
        Log.i(TAG, String.format("handshakeResponse(%s, %s)", profile.getDeviceID(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    DataOutputStream das = new DataOutputStream(socket.getOutputStream());
                    das.write(DeviceManagerService.COMMAND_HANDSHAKE_RESPONSE);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends a handshake with the full profile and the profile image to another device,
     * falling back to the app logo if the profile image cannot be decoded
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission holding the path of the profile image
     */
    public void sendHandshakeProfile(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("handshakeProfile(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_HANDSHAKE_PROFILE);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // The profile handshakes send the full profile via toStream, then the
                    // transmission block, then the image. The plain handshake sends only
                    // handshakeToStream.
                    profile.toStream(das);
                    transmission.toStream(das);
                    das.flush();

                    // The header is flushed before the image is written straight to os, bypassing
                    // das, so the header bytes always precede the PNG data on the wire.
                    Bitmap bitmap = BitmapFactory.decodeFile(transmission.getFilename());
                    if(bitmap != null) {
                        // PNG is lossless, so the quality argument of 100 is ignored. The image is
                        // re-encoded rather than sent as its original file bytes. No length for
                        // these bytes is written here; closing the socket is what ends them.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    } else {
                        // This cast needs the listener to be a Context as well. The logo keeps the
                        // receiver supplied with an image when the stored path does not decode. If
                        // the logo also fails to decode, the message ends right after the header.
                        bitmap = BitmapFactory.decodeResource(((Context) mListener).getResources(), R.drawable.reactlogo);
                        if(bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * answers a profile handshake with the full profile and the profile image of this device,
     * falling back to the app logo if the profile image cannot be decoded
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission holding the path of the profile image
     */
    public void sendHandshakeProfileResponse(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("handshakeProfileResponse(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    // Same layout as sendHandshakeProfile, differing only in the command bytes,
                    // including the logo fallback.
                    das.write(DeviceManagerService.COMMAND_HANDSHAKE_PROFILE_RESPONSE);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.toStream(das);
                    transmission.toStream(das);
                    das.flush();

                    Bitmap bitmap = BitmapFactory.decodeFile(transmission.getFilename());
                    if(bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    } else {
                        bitmap = BitmapFactory.decodeResource(((Context) mListener).getResources(), R.drawable.reactlogo);
                        if(bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * pings another device
     * this is a simple test if the IP address of the other device is still up and working
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendPing(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("ping(%s, %s)", profile.getDeviceID(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    DataOutputStream das = new DataOutputStream(socket.getOutputStream());
                    // Same layout as a handshake: command bytes followed by handshakeToStream.
                    das.write(DeviceManagerService.COMMAND_PING);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    // Only the ping reports failure to the listener; the other senders just print
                    // the stack trace. UnknownHostException is an IOException too, so an address
                    // that cannot be resolved counts as a failed ping, just like a refused or
                    // dropped connection.
                    if(mListener != null)
                        mListener.onCommandPingFailed(destinationIP);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * answers a ping of another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendPingResponse(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("ping(%s, %s)", profile.getDeviceID(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    DataOutputStream das = new DataOutputStream(socket.getOutputStream());
                    das.write(DeviceManagerService.COMMAND_PING_RESPONSE);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    // A failed ping response is only printed; the listener is not told.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends this device's profile to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendProfile(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("sendProfile(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_PROFILE_CHANGED);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // Only the full profile is sent here, with no transmission block and no image.
                    profile.toStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the profile image of this device to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices to check from where the image is in this device's file system
     */
    public void sendProfileImage(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendProfileImage(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_PROFILE_IMAGE_CHANGED);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // The image message carries the profile in handshake form, then the
                    // transmission block, then the PNG.
                    profile.handshakeToStream(das);
                    transmission.toStream(das);
                    das.flush();

                    // Unlike the profile handshakes, there is no logo fallback here. If the file
                    // does not decode, the message ends right after the header.
                    Bitmap bitmap = BitmapFactory.decodeFile(transmission.getFilename());
                    if(bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends both, this device's profile and this device's profile image, to another device
     * @param destinationIP the IP of the other device to send the profile to
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices to check from where the image is in this device's file system
     */
    public void sendProfileAndProfileImage(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendProfileAndProfileImage(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_PROFILE_AND_PROFILE_IMAGE_CHANGED);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // The full profile comes first, then the transmission block, then the PNG.
                    // Without a decodable file, the receiver gets the profile and transmission
                    // only.
                    profile.toStream(das);
                    transmission.toStream(das);
                    das.flush();

                    Bitmap bitmap = BitmapFactory.decodeFile(transmission.getFilename());
                    if(bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends text to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices containing the text
     */
    public void sendText(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendText(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_TEXT);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    // Nothing follows the transmission block for text; the socket closes right
                    // after it.
                    transmission.toStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends an image to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices to check from where the image is in this device's file system
     */
    public void sendImage(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendImage(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_IMAGE);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    transmission.toStream(das);
                    das.flush();

                    Bitmap bitmap = BitmapFactory.decodeFile(transmission.getFilename());
                    if(bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends an audio file to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices to check from where the audio file is in this device's file system
     */
    public void sendAudio(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendAudio(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_AUDIO);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    transmission.toStream(das);
                    das.flush();

                    // Audio goes out as the raw file bytes, copied unchanged in chunks of up to
                    // 1024 bytes, whereas images are re-encoded as PNG. An empty file sends only
                    // the header. The file is opened only after the header was flushed.
                    try (InputStream fis = new FileInputStream(transmission.getFilename())) {
                        byte[] buffer = new byte[1024];
                        while(true) {
                            int readCount = fis.read(buffer, 0, buffer.length);
                            // For a non-empty buffer, read returns at least one byte or -1 at end of
                            // file, so every pass either copies data or ends the loop.
                            if(readCount == -1) {
                                break;
                            }

                            os.write(buffer, 0, readCount);
                        }
                    }

                    os.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends a video file to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     * @param transmission  the transmission between both devices to check from where the video file is in this device's file system
     */
    public void sendVideo(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendVideo(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_VIDEO);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    profile.handshakeToStream(das);
                    transmission.toStream(das);
                    das.flush();

                    // Same raw copy as in sendAudio: the video file bytes follow the header
                    // unchanged, up to 1024 at a time.
                    try (InputStream fis = new FileInputStream(transmission.getFilename())) {
                        byte[] buffer = new byte[1024];
                        while(true) {
                            int readCount = fis.read(buffer, 0, buffer.length);
                            if(readCount == -1) {
                                break;
                            }

                            os.write(buffer, 0, readCount);
                        }
                    }

                    os.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends a knock to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendKnock(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("sendKnock(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_KNOCK);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // A knock carries only the command and the handshake-form profile.
                    profile.handshakeToStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the new position of a device to another device
     * @param destinationIP the IP of the destination device
     * @param profile       the profile of this device
     */
    public void sendPosition(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("sendPosition(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_POSITION_CHANGED);
                    // The position message carries no profile block, signal strength or time.
                    // writeUTF sends a two-byte length and then the modified UTF-8 bytes, and each
                    // float takes 4 big-endian bytes. For an ID "abc" that is 2 + 3 + 4 + 4 = 13
                    // bytes after the command.
                    das.writeUTF(profile.getDeviceID());
                    das.writeFloat(profile.getPosition().x);
                    das.writeFloat(profile.getPosition().y);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the new state (binded or unbinded) of a device to another device
     * @param destinationIP         the IP of the destination device
     * @param profile               the profile of this device
     * @param bindForInteraction    boolean that indicates if this device should be binded with the other device
     */
    public void sendBindForInteraction(final String destinationIP, final DeviceProfile profile, final boolean bindForInteraction) {
        Log.i(TAG, String.format("sendBindForInteraction(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_BIND_FOR_INTERACTION);
                    das.writeUTF(profile.getDeviceID());
                    // writeBoolean writes a single byte, 1 for true and 0 for false.
                    das.writeBoolean(bindForInteraction);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the new state (binded or unbinded) of another device to the new host
     * @param destinationIP         the IP of the destination device
     * @param profile               the profile of this device
     * @param bindForInteraction    boolean that indicates if this device should be binded with the other device
     * @param boundDeviceIDs        string that represents the bound devices as a string to deserialize to this host
     */
    public void sendBindForInteractionResponse(final String destinationIP, final DeviceProfile profile, final boolean bindForInteraction, final String boundDeviceIDs) {
        Log.i(TAG, String.format("sendBindForInteractionResponse(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_BIND_FOR_INTERACTION_RESPONSE);
                    das.writeUTF(profile.getDeviceID());
                    das.writeBoolean(bindForInteraction);
                    // writeUTF allows at most 65535 encoded bytes. A longer boundDeviceIDs string
                    // throws UTFDataFormatException, an IOException caught below, after the ID and
                    // the flag have already been written.
                    das.writeUTF(boundDeviceIDs);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends this device's state (accept or deny) for interaction to the host
     */
    public void sendAcceptForInteraction(final String destinationIP, final DeviceProfile profile, final boolean acceptForInteraction, final String boundDeviceIDs) {
        Log.i(TAG, String.format("sendAcceptForInteraction(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_ACCEPT_FOR_INTERACTION);
                    das.writeUTF(profile.getDeviceID());
                    das.writeBoolean(acceptForInteraction);
                    // Same layout as the bind response: ID, one flag byte, then the bound IDs
                    // string, which is under the same 65535-byte writeUTF limit.
                    das.writeUTF(boundDeviceIDs);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the state if a device is ready to another device
     */
    public void sendReadyForInteraction(final String destinationIP, final DeviceProfile profile, final boolean readyForInteraction) {
        Log.i(TAG, String.format("sendReadyForInteraction(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_READY_FOR_INTERACTION);
                    das.writeUTF(profile.getDeviceID());
                    // ID followed by a single flag byte; no profile block is sent.
                    das.writeBoolean(readyForInteraction);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sends the information that all devices are ready to start the interaction
     */
    public void sendAllDevicesReady(final String destinationIP, final DeviceProfile profile) {
        Log.i(TAG, String.format("sendAllDevicesReady(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_ALL_DEVICES_READY);
                    // Only the ID follows the command.
                    das.writeUTF(profile.getDeviceID());
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * acknowledge the reception of a transmission
     */
    public void sendTransmissionReceived(final String destinationIP, final DeviceProfile profile, final DeviceTransmission transmission) {
        Log.i(TAG, String.format("sendTransmissionReceived(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_TRANSMISSION_RECEIVED);
                    profile.setSignalStrength(getWifiSignalLevel());
                    profile.setCurrentTime();
                    // The acknowledgement carries the handshake-form profile and the transmission
                    // block, with no payload after it.
                    profile.handshakeToStream(das);
                    transmission.toStream(das);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * this is for sending extra information as a string to a device
     */
    public void sendExtra(final String destinationIP, final DeviceProfile profile, final String extra) {
        Log.i(TAG, String.format("sendExtra(%s, %s, %s)", profile.getDeviceID(), profile.toString(), destinationIP));
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket(InetAddress.getByName(destinationIP), 8080)) {
                    OutputStream os = socket.getOutputStream();
                    DataOutputStream das = new DataOutputStream(os);
                    das.write(DeviceManagerService.COMMAND_SEND_EXTRA);
                    das.writeUTF(profile.getDeviceID());
                    // The extra string is under the same 65535-byte writeUTF limit. Anything
                    // longer throws before its bytes are written, after the ID has already gone
                    // out.
                    das.writeUTF(extra);
                    das.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
