/*
 * Moves bytes between storage and memory. It reads files from the app-private "dortarix" directory
 * or the "dortarix/" asset folder into byte arrays, and it compresses or expands byte arrays with
 * gzip. Both readers copy through copyStream and turn every failure into a RuntimeException after
 * logging it. getInternalFile maps a name to its file on disk and inserts a version string into
 * the names of a fixed set of files. Any read failure other than a missing file calls
 * deleteCorruptFile, which removes the internal file, marks DeviceInfo disabled and reports an
 * analytics event.
 */
package in.dortarix.godel.util;

import android.content.Context;

import in.dortarix.godel.Resources2;
import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils {
    private static String TAG = FileUtils.class.toString();

    /**
     * Reads a file from the app-private "dortarix" directory; every failure is rethrown as
     * RuntimeException.
     */
    public static byte[] readInternalBytes(String fileName, Context context) {
        // A missing file is only logged and rethrown; any other read failure deletes the file as
        // corrupt before rethrowing.
        try {
            File file = getInternalFile(fileName, context);
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos = copyStream(baos, in);
            baos.close();
            in.close();
            return baos.toByteArray();
        }
        catch (FileNotFoundException e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            deleteCorruptFile(fileName, context);
            throw new RuntimeException(e);
        } catch (Exception e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            deleteCorruptFile(fileName, context);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from the APK assets. On a read failure it calls deleteCorruptFile with the same name,
     * which acts on the internal-storage file of that name, not on the asset.
     */
    public static byte[] readAssetBytes(String fileName, Context context) {
        try {
            InputStream in = context.getAssets().open("dortarix/" + fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos = copyStream(baos, in);
            baos.close();
            in.close();
            return baos.toByteArray();
        } catch (FileNotFoundException e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            deleteCorruptFile(fileName, context);
            throw new RuntimeException(e);
        } catch (Exception e) {
            Logger.logError(TAG, "Could not read " + fileName, e);
            deleteCorruptFile(fileName, context);
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the whole stream to baos in 4096-byte chunks and returns the same object; it closes
     * neither stream.
     */
    private static ByteArrayOutputStream copyStream(ByteArrayOutputStream baos, InputStream in) throws IOException {
        final int size = 4096;
        byte[] buffer = new byte[size];
        int read;
        while ((read = in.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos;
    }

    /**
     * Returns true only if the file existed and File.delete succeeded. A missing file is logged
     * and returns false with no other effect.
     */
    public static boolean deleteCorruptFile(String fileName, Context context) {
        boolean deleted = false;
        File file = getInternalFile(fileName, context);
        // The disable and the analytics event come before the delete, so both happen even if the
        // delete fails.
        if(file.exists()){
            Logger.logVerbose(TAG, "Deleting " + fileName + " from internal storage");
            Logger.logErrorLocal(TAG, "FILE CORRUPTED. DISABLING GODEL");
            DeviceInfo.getInstance().setDisabled(true);
            AnalyticsEvent event = new AnalyticsEvent()
                    .withCategory(AnalyticsEvent.EventCategory.GODEL)
                    .withAction(AnalyticsEvent.EventAction.FALLBACK)
                    .setLabel("file_corrupted")
                    .setValue(fileName);
            Analytics.getInstance().trackEvent(event);

            deleted = file.delete();
        }else{
            Logger.logDebug(TAG, fileName + " not found");
        }

        return deleted;
    }

    public static File getInternalFile(String fileName, Context context){
        Logger.logDebug(TAG, "Context while reading Internal Storage :" + context);
        List<String> ornamentFiles = new ArrayList<String>() {{
            add("asset_metadata.json");
            add("acs.jsa");
            add("uber.jsa");
            add("uber_html.jsa");
            add("config.jsa");
            add("config.gen.jsa");
        }};

        // Names in the list get the godel_remotes_version string inserted before the first dot.
        // With version V, "config.gen.jsa" becomes "config-V.gen.jsa" and "acs.jsa" becomes
        // "acs-V.jsa"; any other name is used unchanged.
        if(ornamentFiles.contains(fileName)) {
            int index = fileName.indexOf(".");
            if (index == -1)
                index = fileName.length();
            String prefix = fileName.substring(0, index);
            String suffix = fileName.substring(index);
            fileName = prefix + "-" + context.getString(Resources2.Strings.godel_remotes_version) + suffix;
        }
        Logger.logVerbose(TAG, "Getting file from internal storage. Filename: " + fileName);
        // getDir creates the private "dortarix" directory if needed, so the returned File may
        // point to a file that does not exist yet.
        return new File(context.getDir("dortarix", Context.MODE_PRIVATE), fileName);
    }

    public static byte[] gzip(byte[] sourceBytes) {
        try {
            // The input length only sets the starting size of the buffer; ByteArrayOutputStream
            // grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(sourceBytes.length);
            GZIPOutputStream zos = new GZIPOutputStream(baos);
            zos.write(sourceBytes);
            baos.close();
            zos.close();
            // toByteArray is taken after zos.close, which writes the last compressed block and the
            // gzip trailer into baos. Closing a ByteArrayOutputStream has no effect, so baos still
            // accepts those bytes.
            byte[] compressed = baos.toByteArray();
            Logger.logDebug(TAG, "Gzipping complete");
            return compressed;
        } catch (IOException e) {
            Logger.logError(TAG, "Could not gzip", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the decompressed data in 1024-byte chunks until the end of the stream. Bytes that are
     * not valid gzip raise an IOException, which is rethrown as a RuntimeException.
     */
    public static byte[] gunzip(byte[] sourceBytes) {
        final int size = 1024;
        byte[] buffer = new byte[size];
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(sourceBytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPInputStream zis = new GZIPInputStream(bais, size);
            int read = 0;
            while ((read = zis.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            byte[] decompressed = baos.toByteArray();
            zis.close();
            bais.close();
            baos.close();
            return decompressed;
        } catch (IOException e) {
            Logger.logError(TAG, "Error while gunzipping", e);
            throw new RuntimeException(e);
        }
    }
}
