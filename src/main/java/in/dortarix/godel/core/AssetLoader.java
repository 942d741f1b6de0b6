package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.util.FileUtils;
import in.dortarix.godel.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the SDK's files: the copy in internal storage (app_dortarix) when there is one, else the one
 * bundled under assets/dortarix.
 */
public class AssetLoader {

    private static final String TAG = AssetLoader.class.getName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static AssetLoader instance;

    public static AssetLoader getInstance() {
        // The class lock makes concurrent first calls share one instance.
        synchronized (AssetLoader.class) {
            if (instance == null) {
                instance = new AssetLoader();
            }
            return instance;
        }
    }

    public String readAsset(String fileName, Context context) {
        // Existence alone decides: an internal copy wins even if older than the bundled file.
        byte[] bytes = FileUtils.getInternalFile(fileName, context).exists()
                ? FileUtils.readInternalBytes(fileName, context)
                : FileUtils.readAssetBytes(fileName, context);
        // Read as UTF-8 whatever the device's default charset.
        return new String(bytes, UTF_8);
    }

    /**
     * With decode set, the file is one kept encoded (Hasher.encode). This build has no decoder for
     * it, so nothing usable is read and the caller's own fallback applies.
     */
    public String readAsset(String fileName, Context context, boolean decode) {
        if (decode) {
            Logger.logDebug(TAG, "No decoder for " + fileName);
            // Callers get "" rather than null, so a null check alone does not catch it.
            return "";
        }
        return readAsset(fileName, context);
    }

    public String readBundledAsset(String fileName, Context context) {
        // Ignores any internal copy and reads the bundled file.
        return new String(FileUtils.readAssetBytes(fileName, context), UTF_8);
    }

    public void writeToInternalStorage(String fileName, byte[] bytes, Context context) {
        try {
            // Replaces the whole file; on failure the error is only logged and the caller learns
            // nothing.
            FileOutputStream out = new FileOutputStream(FileUtils.getInternalFile(fileName, context));
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            Logger.logError(TAG, "Could not write " + fileName, e);
        }
    }
}
