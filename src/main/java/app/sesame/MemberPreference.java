/*
 * Serves two separate jobs. Static methods read and write login, password and OAuth profile values
 * in the shared SharedPreferences held in preferences, which must be assigned before any call;
 * otherwise they throw RuntimeException. Instances implement FileQueue: write appends entries to a
 * QueueFile, and rollOver copies that file into a batch directory and starts a new empty one.
 * getBatchFiles, removeFiles and getFiles then pick up and delete those rolled files. The instance
 * side needs the four-argument constructor, and it does not touch preferences.
 */
package app.sesame;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

public class MemberPreference implements FileQueue {
    /**
     * Removes every key in the shared preferences, including the stored password and its key.
     * apply() updates memory at once and writes to disk in the background.
     */
    public static void clearPreferences() {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().clear().apply();
        }
    }

    public static void setUserId(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("user_id", s).apply();
        }
    }

    /**
     * Fetches the key stored under alias "Secret" and saves its Base64 form under "Secret" along
     * with the encrypted password. Both go in one edit, so the ciphertext and its key are
     * committed together. The key is fetched before preferences is checked.
     */
    public static void setUserPassword(String s) {
        String s2;
        SecretKey secretkey = CryptoUtils.getSecretKey("Secret");
        if (secretkey != null)
        {
            s2 = CryptoUtils.toBase64(secretkey.getEncoded());
        } else {
            s2 = null;
        }
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("Secret", s2).putString("user_password", CryptoUtils.encrypt(s2, s)).apply();
        }
    }

    /**
     * An empty stored password is returned as "" without decrypting. Otherwise the stored Base64
     * key is decoded and used to decrypt, which only works if both values came from the same
     * setUserPassword call.
     */
    public static String getUserPassword() {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        String s = preferences.getString("user_password", "");
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        String s1 = preferences.getString("Secret", "");
        if (s.isEmpty()) {
            return s;
        } else {
            return CryptoUtils.decrypt(CryptoUtils.decodeKey(s1), s);
        }
    }

    public static void setFacebookOauthEnabled(boolean flag) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putBoolean("EnableFacebookOauth", flag).apply();
            return;
        }
    }

    public static void setGoogleOauthEnabled(boolean flag) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putBoolean("EnableGoogleOauth", flag).apply();
            return;
        }
    }

    /**
     * Empty first name returns just the last name, which may be "". First "X" and last "Y" give "X
     * Y", and first "X" with an empty last name gives "X " with a trailing space.
     */
    public static String getFacebookFullName() {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        if (preferences.getString("FacebookFirstName", "").isEmpty()) {
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            } else {
                return preferences.getString("FacebookLastName", "");
            }
        } else {
            StringBuilder stringbuilder = new StringBuilder();
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            stringbuilder = stringbuilder.append(preferences.getString("FacebookFirstName", "")).append(" ");
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            } else {
                stringbuilder = stringbuilder.append(preferences.getString("FacebookLastName", ""));
                return stringbuilder.toString();
            }
        }
    }

    public static void setFacebookAvatar(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("FacebookOauthAvatar", s).apply();
            return;
        }
    }

    /**
     * Same joining rules as getFacebookFullName, applied to the Google name keys.
     */
    public static String getGoogleFullName() {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        if (preferences.getString("GoogleFirstName", "").isEmpty()) {
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            } else {
                return preferences.getString("GoogleLastName", "");
            }
        } else {
            StringBuilder stringbuilder = new StringBuilder();
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            stringbuilder = stringbuilder.append(preferences.getString("GoogleFirstName", "")).append(" ");
            if (preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            } else {
                stringbuilder = stringbuilder.append(preferences.getString("GoogleLastName", ""));
                return stringbuilder.toString();
            }
        }
    }

    public static void setGoogleAvatar(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("GoogleOauthAvatar", s).apply();
            return;
        }
    }

    public static void setFacebookFirstName(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("FacebookFirstName", s).apply();
            return;
        }
    }

    public static void setFacebookLastName(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("FacebookLastName", s).apply();
            return;
        }
    }

    public static void setGoogleFirstName(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("GoogleFirstName", s).apply();
            return;
        }
    }

    public static void setGoogleLastName(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("GoogleLastName", s).apply();
            return;
        }
    }

    public static void setAuthorization(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("authorization", s).apply();
            return;
        }
    }

    public static void setLoginState(int i) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putInt("LoginState", i).apply();
            return;
        }
    }

    public static void setLoginsProviderName(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("loginsProviderName", s).apply();
            return;
        }
    }

    /**
     * The single null check that the getters and setAutoUnlockEnable below rely on.
     */
    public static SharedPreferences getInstance() {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        return preferences;
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public static String getString(String key, String defaultValue) {
        return getInstance().getString(key, defaultValue);
    }

    public static String getUserId() {
        return getString("user_id", "");
    }

    public static String getAuthorization() {
        return getString("authorization", "");
    }

    public static String getV2IdToken() {
        return getString("V2IdToken", "");
    }

    public static String getLoginsProviderName() {
        return getString("loginsProviderName", "");
    }

    /**
     * Throws like the other setters when preferences is unset, through getInstance.
     */
    public static void setAutoUnlockEnable(boolean enabled) {
        getInstance().edit().putBoolean("auto_unlock_enabled", enabled).apply();
    }

    public static void setOneSignalToken(String s) {
        if (preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        } else {
            preferences.edit().putString("oneSignalToken", s).apply();
            return;
        }
    }

    /**
     * Leaves all queue fields unset; the FileQueue methods need the other constructor.
     */
    public MemberPreference()
    {
    }

    /**
     * s names the queue file inside file, and s1 names the batch directory beside it. Opening
     * QueueFile here can throw IOException. The mkdirs result is not checked.
     */
    public MemberPreference(Context context, File file, String s, String s1)
            throws IOException
    {
        super();
        this.context = context;
        rootDir = file;
        dirName = s1;
        queueFile = new File(rootDir, s);
        queue = new QueueFile(queueFile);
        // The file parameter is reused here to hold the batch directory.
        file = new File(rootDir, dirName);
        dir = file;
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public final void write(byte[] abyte0)
            throws IOException
    {
        // Appends the whole array as one queue entry.
        queue.add(abyte0, abyte0.length);
    }

    @Override
    public final int size()
    {
        // Reports bytes in use in the queue, not the number of entries.
        return queue.usedBytes();
    }

    @Override
    public final boolean hasRoom(int i, int j)
    {
        // Adds 4 to the incoming length i before comparing with limit j. For example 100 used, i =
        // 20 and j = 128 gives 124 <= 128, so true; with j = 120 it is false.
        return queue.usedBytes() + 4 + i <= j;
    }

    @Override
    public final boolean isEmpty2()
    {
        return queue.isEmpty();
    }

    @Override
    public final void rollOver(String s)
            throws IOException
    {
        // The queue is closed first so its file can be read in full. The queue file is deleted in
        // finally even when the copy throws; in that case the exception propagates before the new
        // QueueFile below is opened.
        queue.close();
        File file = queueFile;
        File file1 = new File(dir, s);
        OutputStream outputstream = null;
        FileInputStream fileinputstream = null;
        try
        {
            fileinputstream = new FileInputStream(file);
            outputstream = openOutputStream(file1);
            byte abyte0[] = new byte[1024];
            IoUtils.copyStream(fileinputstream, outputstream, abyte0);
        }
        finally
        {
            IoUtils.closeOrLog(fileinputstream, "Failed to close file input stream");
            IoUtils.closeOrLog(outputstream, "Failed to close output stream");
            file.delete();
        }
        // Opens an empty queue at the same path the old file was deleted from.
        queue = new QueueFile(queueFile);
    }

    /**
     * Public and not final, so a subclass can change where rolled files are written.
     */
    public OutputStream openOutputStream(File file)
            throws IOException
    {
        return new FileOutputStream(file);
    }

    /**
     * The first add succeeds and makes size 1, which sets the flag and breaks. So this returns at
     * most one file, the first one listFiles gives, and an empty list for an empty directory.
     */
    @Override
    public final List<File> getBatchFiles()
    {
        List<File> arraylist = new ArrayList<>();
        File afile[] = dir.listFiles();
        int i = afile.length;
        boolean flag = false;
        for (int j = 0; j < i; j++)
        {
            File file = afile[j];
            boolean flag1 = flag;
            if (arraylist.add(file))
            {
                flag1 = flag;
                if (arraylist.size() > 0)
                {
                    flag1 = true;
                }
            }
            flag = flag1;
            if (flag1)
            {
                break;
            }
        }

        return arraylist;
    }

    @Override
    public final void removeFiles(List<File> list)
    {
        // Logs each name before deleting; a failed delete is not reported.
        for (File file : list)
        {
            IoUtils.logControlled(context, String.format("deleting sent analytics file %s", new Object[] {
                file.getName()
            }));
            file.delete();
        }

    }

    @Override
    public final List<File> getFiles()
    {
        // Arrays.asList gives a fixed-size list backed by the listFiles array.
        return Arrays.asList(dir.listFiles());
    }

    @Override
    public final void deleteAll()
    {
        // A failed close is ignored so the queue file is still deleted. The queue is not reopened,
        // and rolled files in dir are left in place.
        try
        {
            queue.close();
        }
        catch (IOException ioexception) { }
        queueFile.delete();
    }

    /**
     * Shared by every static method and must be assigned before any of them run.
     */
    public static SharedPreferences preferences;
    private Context context;
    private File dir;
    private String dirName;
    private File queueFile;
    private File rootDir;
    private QueueFile queue;
}
