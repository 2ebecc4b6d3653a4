/*
 * Process-wide singleton that encrypts strings with a StringCipher before putting them in the
 * SECURE_STORAGE section of KeyValueStore, and decrypts them on the way out. The cipher is built
 * once, together with the singleton, from ConfigManager's context or, failing that, the
 * application context. Every operation catches and logs its exceptions, and reads return null on
 * failure. getJson parses the decrypted string of getSecureString into a JSONObject.
 */
package abbi.io.abbisdk;

import android.content.Context;

import org.json.JSONObject;

public class SecureStorage {

    // secure storage wrapper
    // It's used for storing and retrieving encrypted data from storage
    private static SecureStorage instance;

    /**
     * This initializer runs inside the private constructor, so getContext is first called during
     * the first getInstance call.
     */
    private StringCipher cipher = new StringCipher(getContext());

    // ensures only one instance is created
    private SecureStorage() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one cipher.
     */
    public static synchronized SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }

    private Context getContext(){
        Context ctx = ConfigManager.getInstance().getContext();
        if(ctx==null){
            ctx = ABBI.getApp().getApplicationContext();
        }
        return ctx;
    }

    public String getSecureString(String key) {
        try {

            // The stored value is the ciphertext written by saveSecureString; a value that is not
            // a String fails the cast and reaches the catch.
            String data = (String) KeyValueStore.getInstance().get(KeyValueStore.SECURE_STORAGE, key);

            return cipher.decrypt(data);
        } catch (Exception e) {
            SdkLog.error("get secured string "+key + e.getLocalizedMessage());
        }

        return null;
    }

    public void saveSecureString(String key, String data) {
        try {
            KeyValueStore.getInstance().put(KeyValueStore.SECURE_STORAGE, key, cipher.encrypt(data));
        } catch (Exception e) {
            SdkLog.error("save secured string "+key + e.getLocalizedMessage());
        }
    }

    public JSONObject getJson(String key){

        JSONObject jsonObject = null;

        try {

            String data = getSecureString(key);
            // A value that does not parse as a JSON object is logged below, and null is returned.
            jsonObject = new JSONObject(data);

        } catch (Exception e) {
            SdkLog.error("getJsonFromFile "+e.getMessage());
        }
        return jsonObject;
    }

    public void deleteSecureString(String key) {
        try {
            // Only the stored ciphertext is removed, so this path never touches the cipher.
            KeyValueStore.getInstance().remove(KeyValueStore.SECURE_STORAGE, key);
        } catch (Exception e) {
            SdkLog.error("delete secured string "+key + e.getLocalizedMessage());
        }
    }
}
