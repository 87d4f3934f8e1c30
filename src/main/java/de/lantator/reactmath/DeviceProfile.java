/*
 * Holds one device's network state, interaction flags, account data and game counters, and
 * converts that data between binary streams, a private profile file, Android Bundles and other
 * DeviceProfile instances. Each stream writer has a matching reader that must keep the exact same
 * field order: the short handshake is extended by the full handshake with interaction flags and
 * bound IDs, and toFullStream/fromFullStream append the account fields after the full handshake.
 * File paths are built from the app's files directory and mDeviceID, and every file read or write
 * here first checks the target with isInsideFilesDir. Handshake merges only take effect when both
 * profiles carry the same device ID.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DeviceProfile implements Serializable {
    /**
     * Fixed version for Java serialization; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = "DeviceProfile";


    /**
     * Codes stored in mNationality; its default of 0 equals NATIONALITY_ENGLISH.
     */
    public final static int NATIONALITY_ENGLISH  = 0;
    public final static int NATIONALITY_GERMAN   = 1;

    /**
     * Codes stored in mSex, which starts as SEX_BOTH.
     */
    public final static int SEX_BOTH = 0;
    public final static int SEX_MALE = 1;
    public final static int SEX_FEMALE = 2;

    /**
     * Apart from zero, the values are distinct powers of two (1, 2, 4), so several of them can be
     * OR-ed into one int mask without overlapping.
     */
    public final static int BOUND_FI_NULL = 0;
    public final static int BOUND_FI_BOUND = 1;
    public final static int BOUND_FI_ACCEPTED = 2;
    public final static int BOUND_FI_READY = 4;

    /**
     * Sole key compared by handshakeEquals and the base of every file name built below; starts
     * empty, so an unset ID produces names like "/.PROFILE".
     */
    private String mDeviceID = "";
    private String mIPAddress = "";
    private int mPort = 0;
    private int mSignalStrength = 0;
    private int mBatteryLevel = 0;
    /**
     * Defaults to the middle of a unit square; setPosition and the copy/update methods store the
     * given PointF reference, so two profiles can end up sharing and mutating one object.
     */
    private PointF mPosition = new PointF(0.5f, 0.5f);
    /**
     * Holds wall-clock milliseconds when filled by setCurrentTime; otherwise whatever the sender
     * or caller supplied.
     */
    private long mTime = 0;
    /**
     * These four flags travel only in the full handshake, the Bundle form and fromFullProfile,
     * never in the short handshake.
     */
    private boolean mBoundForInteraction = false;
    private boolean mAcceptedForInteraction = false;
    private boolean mReadyForInteraction = false;
    private boolean mAllDevicesAccepted = false;
    /**
     * Kept and transmitted as one opaque string; nothing here splits or parses it.
     */
    private String mBoundDeviceIDs = "";

    private int mSex = SEX_BOTH;
    /**
     * Zero until set; getAge then returns the whole current calendar year as the age.
     */
    private int mBirthYear = 0;
    private String mUsername = "";
    private String mEmail = "";
    private String mPassword = "";
    private String mFirstname = "";
    private String mLastname = "";
    private int mNationality = 0;

    /**
     * Used as a complete file path by readProfileBitmap and writeProfileBitmap, and sent in both
     * handshake forms.
     */
    private String mProfileImageFilename = "";


    /**
     * Package-private game state; none of the stream, file, Bundle or copy methods in this class
     * carry these fields, so they stay local to the instance.
     */
    int mGameState = 0;
    int mGameLevel = 0;
    int mGameScore = 0;
    int mGameBestScore = 0;
    int mGameBestLevel = 0;
    int mGameScoreEarned = 0;
    long mGameTime = 0;
    long mGameStartTime = 0;
    String mChoice = "";
    String mGameSeqA = "";
    String mGameSeqB = "";
    String mGameSeqC = "";
    String mGameSeqD = "";
    String mGameSeqResult = "";

    /**
     * Reads the Parcelable stored under "ImageBitmap"; a missing key yields null.
     */
    public static Bitmap getImageFromBundle(Bundle bundle) {
        return (Bitmap) bundle.getParcelable("ImageBitmap");
    }
    public static void putImageToBundle(Bundle bundle, Bitmap ImageBitmap) {
        bundle.putParcelable("ImageBitmap", ImageBitmap);
    }

    /**
     * Companion pair for the audio file name under the key "AudioFilename"; a missing key returns
     * null.
     */
    public static String getAudioFilenameFromBundle(Bundle bundle) {
        return bundle.getString("AudioFilename");
    }
    public static void putAudioFilenameToBundle(Bundle bundle, String AudioFilename) {
        bundle.putString("AudioFilename", AudioFilename);
    }

    /**
     * Same pattern as the audio helpers, using the key "VideoFilename".
     */
    public static String getVideoFilenameFromBundle(Bundle bundle) {
        return bundle.getString("VideoFilename");
    }
    public static void putVideoFilenameToBundle(Bundle bundle, String VideoFilename) {
        bundle.putString("VideoFilename", VideoFilename);
    }

    public DeviceProfile() {
    }

    /**
     * Fills every non-game field from the Bundle; a missing string key leaves that field null
     * instead of empty, and a missing number or flag becomes 0 or false.
     */
    public DeviceProfile(Bundle bundle) {
        fromBundle(bundle);
    }


    public String getDeviceID() {
        return mDeviceID;
    }
    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
    }

    public String getIPAddress() {
        return mIPAddress;
    }
    public void setIPAddress(String iPAddress) {
        this.mIPAddress = iPAddress;
    }

    public int getPort() {
        return mPort;
    }
    public void setPort(int port) {
        this.mPort = port;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }
    public void setSignalStrength(int signalStrength) {
        this.mSignalStrength = signalStrength;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }
    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public PointF getPosition() {
        return mPosition;
    }
    public void setPosition(PointF position) {
        this.mPosition = position;
    }

    public long getTime() {
        return mTime;
    }
    public void setTime(long time) {
        this.mTime = time;
    }

    /**
     * Stamps the profile with System.currentTimeMillis(), the epoch-based wall clock, which can
     * jump if the device clock changes.
     */
    public void setCurrentTime() {
        mTime = System.currentTimeMillis();
    }

    public boolean isBoundForInteraction() {
        return mBoundForInteraction;
    }
    public void setBoundForInteraction(boolean boundForInteraction) {
        this.mBoundForInteraction = boundForInteraction;
    }

    public boolean isAcceptedForInteraction() {
        return mAcceptedForInteraction;
    }
    public void setAcceptedForInteraction(boolean acceptedForInteraction) {
        this.mAcceptedForInteraction = acceptedForInteraction;
    }

    public boolean isReadyForInteraction() {
        return mReadyForInteraction;
    }
    public void setReadyForInteraction(boolean readyForInteraction) {
        this.mReadyForInteraction = readyForInteraction;
    }

    public void toggleBoundForInteraction() {
        mBoundForInteraction = !mBoundForInteraction;
    }

    public void toggleAcceptedForInteraction() {
        mAcceptedForInteraction = !mAcceptedForInteraction;
    }

    public void toggleReadyForInteraction() {
        mReadyForInteraction = !mReadyForInteraction;
    }


    public boolean isAllDevicesAccepted() {
        return mAllDevicesAccepted;
    }
    public void setAllDevicesAccepted(boolean allDevicesAccepted) {
        this.mAllDevicesAccepted = allDevicesAccepted;
    }


    public String getBoundDeviceIDs() {
        return mBoundDeviceIDs;
    }
    public void setBoundDeviceIDs(String boundDeviceIDs) {
        this.mBoundDeviceIDs = boundDeviceIDs;
    }


    public int getSex() {
        return mSex;
    }
    public void setSex(int sex) {
        this.mSex = sex;
    }


    public int getBirthYear() {
        return mBirthYear;
    }
    public void setBirthYear(int birthYear) {
        this.mBirthYear = birthYear;
    }


    /**
     * Subtracts the birth year from the current calendar year and ignores month and day, so
     * someone born 30 years before this year reads 30 for the whole year, even before their
     * birthday.
     */
    public int getAge() {
        Calendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        return year - getBirthYear();
    }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { this.mUsername = username; }

    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) { this.mEmail = email; }

    public String getPassword() {
        return mPassword;
    }
    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getFirstname() {
        return mFirstname;
    }
    public void setFirstname(String firstname) {
        this.mFirstname = firstname;
    }

    public String getLastname() { return mLastname; }
    public void setLastname(String lastname) { this.mLastname = lastname; }


    public int getNationality() {
        return mNationality;
    }
    public void setNationality(int nationality) {
        this.mNationality = nationality;
    }

    // HANDSHAKE

    public boolean handshakeEquals(DeviceProfile profile) {
        // Identity is decided only by an exact, case-sensitive match of the device ID; no other
        // field is compared.
        return getDeviceID().contentEquals(profile.getDeviceID());
    }

    /**
     * On a matching ID, copies the changing state plus all interaction flags and the bound IDs;
     * sex, birth year, account fields, IP and port stay unchanged, and a mismatched ID makes the
     * call do nothing.
     */
    public void updateFromFullHandshake(DeviceProfile profile) {
        if (handshakeEquals(profile)) {
            setSignalStrength(profile.getSignalStrength());
            setBatteryLevel(profile.getBatteryLevel());
            setPosition(profile.getPosition());
            setTime(profile.getTime());
            setProfileImageFilename(profile.getProfileImageFilename());
            setBoundForInteraction(profile.isBoundForInteraction());
            setAcceptedForInteraction(profile.isAcceptedForInteraction());
            setReadyForInteraction(profile.isReadyForInteraction());
            setAllDevicesAccepted(profile.isAllDevicesAccepted());
            setBoundDeviceIDs(profile.getBoundDeviceIDs());
        }
    }

    /**
     * Same merge as updateFromFullHandshake, but leaves the four interaction flags and the bound
     * IDs untouched, matching what the short handshake carries.
     */
    public void updateFromHandshake(DeviceProfile profile) {
        if (handshakeEquals(profile)) {
            setSignalStrength(profile.getSignalStrength());
            setBatteryLevel(profile.getBatteryLevel());
            setPosition(profile.getPosition());
            setTime(profile.getTime());
            setProfileImageFilename(profile.getProfileImageFilename());
        }
    }

    /**
     * The order here is the wire format and must match handshakeFromFullStream; note the flags go
     * bound, accepted, all-accepted, ready, which differs from the field declaration order.
     * writeUTF throws if a string encodes to more than 65535 bytes.
     */
    public void handshakeToFullStream(DataOutputStream das) throws IOException {
        das.writeUTF(getDeviceID());
        das.writeInt(getSignalStrength());
        das.writeInt(getBatteryLevel());
        das.writeFloat(getPosition().x);
        das.writeFloat(getPosition().y);
        das.writeLong(getTime());

        das.writeInt(getSex());
        das.writeInt(getBirthYear());
        das.writeUTF(getProfileImageFilename());

        das.writeBoolean(isBoundForInteraction());
        das.writeBoolean(isAcceptedForInteraction());
        das.writeBoolean(isAllDevicesAccepted());
        das.writeBoolean(isReadyForInteraction());
        das.writeUTF(getBoundDeviceIDs());
    }

    /**
     * Overwrites the device ID as well, so it decodes into a fresh or scratch profile; merging
     * into a known profile is left to updateFromFullHandshake afterwards.
     */
    public void handshakeFromFullStream(DataInputStream dis) throws IOException {
        setDeviceID(dis.readUTF());
        setSignalStrength(dis.readInt());
        setBatteryLevel(dis.readInt());
        // Java evaluates arguments left to right, so x is read before y, mirroring the write
        // order.
        setPosition(new PointF(dis.readFloat(), dis.readFloat()));
        setTime(dis.readLong());

        setSex(dis.readInt());
        setBirthYear(dis.readInt());
        setProfileImageFilename(dis.readUTF());

        setBoundForInteraction(dis.readBoolean());
        setAcceptedForInteraction(dis.readBoolean());
        setAllDevicesAccepted(dis.readBoolean());
        setReadyForInteraction(dis.readBoolean());
        setBoundDeviceIDs(dis.readUTF());
    }

    /**
     * Writes the first nine values of the full handshake and stops there; a reader using the full
     * variant on this data would misread the next bytes as flags.
     */
    public void handshakeToStream(DataOutputStream das) throws IOException {
        das.writeUTF(getDeviceID());
        das.writeInt(getSignalStrength());
        das.writeInt(getBatteryLevel());
        das.writeFloat(getPosition().x);
        das.writeFloat(getPosition().y);
        das.writeLong(getTime());

        das.writeInt(getSex());
        das.writeInt(getBirthYear());
        das.writeUTF(getProfileImageFilename());
    }

    /**
     * Must be paired with handshakeToStream; reads exactly the nine values it writes, in the same
     * order.
     */
    public void handshakeFromStream(DataInputStream dis) throws IOException {
        setDeviceID(dis.readUTF());
        setSignalStrength(dis.readInt());
        setBatteryLevel(dis.readInt());
        setPosition(new PointF(dis.readFloat(), dis.readFloat()));
        setTime(dis.readLong());

        setSex(dis.readInt());
        setBirthYear(dis.readInt());
        setProfileImageFilename(dis.readUTF());
    }


    /**
     * The full record is the full handshake followed by the account fields; toFile stores exactly
     * this layout, so any change here also breaks reading existing profile files.
     */
    public void toFullStream(DataOutputStream das) throws IOException {
        handshakeToFullStream(das);

        das.writeUTF(getUsername());
        das.writeUTF(getEmail());
        das.writeUTF(getPassword());
        das.writeUTF(getFirstname());
        das.writeUTF(getLastname());
        das.writeInt(getNationality());
    }

    /**
     * Mirror of toFullStream; on an IOException partway through, the fields read so far stay
     * overwritten.
     */
    public void fromFullStream(DataInputStream dis) throws IOException {
        handshakeFromFullStream(dis);

        setUsername(dis.readUTF());
        setEmail(dis.readUTF());
        setPassword(dis.readUTF());
        setFirstname(dis.readUTF());
        setLastname(dis.readUTF());
        setNationality(dis.readInt());
    }

    /**
     * Short record: short handshake plus the username only; email, password, names and nationality
     * are not sent.
     */
    public void toStream(DataOutputStream das) throws IOException {
        handshakeToStream(das);

        das.writeUTF(getUsername());
    }

    /**
     * Must be paired with toStream and reads the username last.
     */
    public void fromStream(DataInputStream dis) throws IOException {
        handshakeFromStream(dis);

        setUsername(dis.readUTF());
    }


    /**
     * Builds "<filesDir>/<deviceID>.PROFILE", so device ID "abc" gives ".../files/abc.PROFILE". An
     * ID containing "../" can resolve outside that directory and is refused with false.
     * createNewFile does nothing for an existing file, and FileOutputStream then truncates it
     * before the full record is written.
     */
    public boolean toFile(Context userContext) {
        String profFilename = userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".PROFILE");
        try {
            File profFile = new File(profFilename);
            if (!isInsideFilesDir(userContext, profFile)) {
                return false;
            }
            profFile.createNewFile();
            try (DataOutputStream das = new DataOutputStream(new FileOutputStream(profFile))) {
                toFullStream(das);
                das.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the file through the current mDeviceID, so the ID must be set before the call; the
     * read then overwrites every field, including the ID, from the file. Returns false if the file
     * is absent, outside the files directory or fails to read.
     */
    public boolean fromFile(Context userContext) {
        String profFilename = userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".PROFILE");
        File profFile = new File(profFilename);
        if (profFile.isFile() && isInsideFilesDir(userContext, profFile)) {
            try (DataInputStream dis = new DataInputStream(new FileInputStream(profFile))) {
                fromFullStream(dis);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Creates a new Bundle and fills it with the same keys as addToBundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        addToBundle(bundle);
        return bundle;
    }

    /**
     * Every key is prefixed "DeviceProfile_" so the profile can share a Bundle with other entries;
     * unlike the streams, this form also carries IP address and port.
     */
    public void addToBundle (Bundle bundle) {
        bundle.putString("DeviceProfile_DeviceID", getDeviceID());
        bundle.putString("DeviceProfile_IPAddress", getIPAddress());
        bundle.putInt("DeviceProfile_Port", getPort());
        bundle.putInt("DeviceProfile_SignalStrength", getSignalStrength());
        bundle.putInt("DeviceProfile_BatteryLevel", getBatteryLevel());
        bundle.putFloat("DeviceProfile_Position.x", getPosition().x);
        bundle.putFloat("DeviceProfile_Position.y", getPosition().y);
        bundle.putLong("DeviceProfile_Time", getTime());
        bundle.putBoolean("DeviceProfile_BoundForInteraction", isBoundForInteraction());
        bundle.putBoolean("DeviceProfile_AcceptedForInteraction", isAcceptedForInteraction());
        bundle.putBoolean("DeviceProfile_AllDevicesAccepted", isAllDevicesAccepted());
        bundle.putBoolean("DeviceProfile_ReadyForInteraction", isReadyForInteraction());
        bundle.putString("DeviceProfile_BoundDeviceIDs", getBoundDeviceIDs());

        bundle.putInt("DeviceProfile_Sex", getSex());
        bundle.putInt("DeviceProfile_BirthYear", getBirthYear());
        bundle.putString("DeviceProfile_ProfileImageFilename", getProfileImageFilename());

        bundle.putString("DeviceProfile_Username", getUsername());
        bundle.putString("DeviceProfile_Email", getEmail());
        bundle.putString("DeviceProfile_Password", getPassword());
        bundle.putString("DeviceProfile_Firstname", getFirstname());
        bundle.putString("DeviceProfile_Lastname", getLastname());
        bundle.putInt("DeviceProfile_Nationality", getNationality());
    }

    /**
     * Reads the keys written by addToBundle; it has the same missing-key behaviour as the Bundle
     * constructor, which delegates here.
     */
    public void fromBundle(Bundle bundle) {
        setDeviceID(bundle.getString("DeviceProfile_DeviceID"));
        setIPAddress(bundle.getString("DeviceProfile_IPAddress"));
        setPort(bundle.getInt("DeviceProfile_Port"));
        setSignalStrength(bundle.getInt("DeviceProfile_SignalStrength"));
        setBatteryLevel(bundle.getInt("DeviceProfile_BatteryLevel"));
        setPosition(new PointF(bundle.getFloat("DeviceProfile_Position.x"), bundle.getFloat("DeviceProfile_Position.y")));
        setTime(bundle.getLong("DeviceProfile_Time"));
        setBoundForInteraction(bundle.getBoolean("DeviceProfile_BoundForInteraction"));
        setAcceptedForInteraction(bundle.getBoolean("DeviceProfile_AcceptedForInteraction"));
        setAllDevicesAccepted(bundle.getBoolean("DeviceProfile_AllDevicesAccepted"));
        setReadyForInteraction(bundle.getBoolean("DeviceProfile_ReadyForInteraction"));
        setBoundDeviceIDs(bundle.getString("DeviceProfile_BoundDeviceIDs"));

        setSex(bundle.getInt("DeviceProfile_Sex"));
        setBirthYear(bundle.getInt("DeviceProfile_BirthYear"));
        setProfileImageFilename(bundle.getString("DeviceProfile_ProfileImageFilename"));

        setUsername(bundle.getString("DeviceProfile_Username"));
        setEmail(bundle.getString("DeviceProfile_Email"));
        setPassword(bundle.getString("DeviceProfile_Password"));
        setFirstname(bundle.getString("DeviceProfile_Firstname"));
        setLastname(bundle.getString("DeviceProfile_Lastname"));
        setNationality(bundle.getInt("DeviceProfile_Nationality"));
    }


    /**
     * Copies every non-game field, including IP, port and interaction state; the position PointF
     * is shared, not duplicated.
     */
    public void fromFullProfile(DeviceProfile profile) {
        setDeviceID(profile.getDeviceID());
        setIPAddress(profile.getIPAddress());
        setPort(profile.getPort());
        setSignalStrength(profile.getSignalStrength());
        setBatteryLevel(profile.getBatteryLevel());
        setPosition(profile.getPosition());
        setTime(profile.getTime());
        setBoundForInteraction(profile.isBoundForInteraction());
        setAcceptedForInteraction(profile.isAcceptedForInteraction());
        setAllDevicesAccepted(profile.isAllDevicesAccepted());
        setReadyForInteraction(profile.isReadyForInteraction());
        setBoundDeviceIDs(profile.getBoundDeviceIDs());

        setSex(profile.getSex());
        setBirthYear(profile.getBirthYear());
        setProfileImageFilename(profile.getProfileImageFilename());

        setUsername(profile.getUsername());
        setEmail(profile.getEmail());
        setPassword(profile.getPassword());
        setFirstname(profile.getFirstname());
        setLastname(profile.getLastname());
        setNationality(profile.getNationality());
    }

    /**
     * Like fromFullProfile but keeps this profile's four interaction flags and its bound IDs.
     */
    public void fromProfile(DeviceProfile profile) {
        setDeviceID(profile.getDeviceID());
        setIPAddress(profile.getIPAddress());
        setPort(profile.getPort());
        setSignalStrength(profile.getSignalStrength());
        setBatteryLevel(profile.getBatteryLevel());
        setPosition(profile.getPosition());
        setTime(profile.getTime());

        setSex(profile.getSex());
        setBirthYear(profile.getBirthYear());
        setProfileImageFilename(profile.getProfileImageFilename());

        setUsername(profile.getUsername());
        setEmail(profile.getEmail());
        setPassword(profile.getPassword());
        setFirstname(profile.getFirstname());
        setLastname(profile.getLastname());
        setNationality(profile.getNationality());
    }


    /**
     * Starts from the caller's default and replaces it only when the stored path is a regular file
     * inside the files directory. BitmapFactory.decodeStream returns null for undecodable data, so
     * the result can be null even when a default was given.
     */
    public Bitmap readProfileBitmap(Context userContext, Bitmap bitmapDefault) {
        Bitmap bitmap = bitmapDefault;
        File bmFile = new File(getProfileImageFilename());
        if (bmFile.isFile() && isInsideFilesDir(userContext, bmFile)) {
            try (FileInputStream fis = new FileInputStream(bmFile)) {
                bitmap = BitmapFactory.decodeStream(fis, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 100 into the stored image path; a path outside the files
     * directory makes this return silently.
     */
    public void writeProfileBitmap(Context userContext, Bitmap bitmap) {
        try {
            File bmFile = new File(getProfileImageFilename());
            if (!isInsideFilesDir(userContext, bmFile)) {
                return;
            }
            bmFile.createNewFile();
            OutputStream fos = new FileOutputStream(bmFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to the ID-derived default path but does not update mProfileImageFilename, so
     * readProfileBitmap finds the image only after the caller sets that filename to
     * getDefaultProfileImageFilename.
     */
    public void writeNewProfileBitmap(Context userContext, Bitmap bitmap) {
        try {
            File bmFile = new File(getDefaultProfileImageFilename(userContext));
            if (!isInsideFilesDir(userContext, bmFile)) {
                return;
            }
            bmFile.createNewFile();
            OutputStream fos = new FileOutputStream(bmFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
     * separator rejects siblings such as ".../files2" and the files directory itself, and any
     * IOException is treated as outside.
     */
    private static boolean isInsideFilesDir(Context userContext, File file) {
        try {
            String base = userContext.getApplicationContext().getFilesDir().getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Derived as "<filesDir>/<deviceID>.PROFILEIMAGE", sitting next to the .PROFILE file for the
     * same ID.
     */
    public String getDefaultProfileImageFilename(Context userContext) {
        return userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".PROFILEIMAGE");
    }

    public String getProfileImageFilename() {
        return mProfileImageFilename;
    }

    public void setProfileImageFilename(String profileImageFilename) {
        this.mProfileImageFilename = profileImageFilename;
    }


    /**
     * Paths for image, audio and video media follow the same "<filesDir>/<deviceID>.<SUFFIX>"
     * pattern; these getters only build strings and perform no containment check.
     */
    public String getImagePath(Context userContext) {
        return userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".IMAGE");
    }

    public String getAudioPath(Context userContext) {
        return userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".AUDIO");
    }

    public String getVideoPath(Context userContext) {
        return userContext.getApplicationContext().getFilesDir().getAbsolutePath().concat("/" + getDeviceID() + ".VIDEO");
    }

}
