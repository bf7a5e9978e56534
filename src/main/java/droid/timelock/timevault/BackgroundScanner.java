/*
 * Fetches a plain-text list of image URLs over HTTP. Each non-blank line whose file name is not
 * yet in the local background folder becomes a not-downloaded BackgroundItem. A non-200 response,
 * a bad URL or any I/O error gives an empty list, just like a folder that already has everything.
 */
package droid.timelock.timevault;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import backgrounds.BackgroundItem;
import velrezo.applock.TimeBackGroundsActivity;

/**
 * Reads the background catalogue (one image URL per line, at the background_catalog_url setting)
 * and lists the images not yet downloaded. Runs on the caller's thread.
 */
public class BackgroundScanner {

    public ArrayList<BackgroundItem> loadBackgrounds(TimeBackGroundsActivity activity) {
        ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(activity.getString(R.string.background_catalog_url));
            connection = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read limits bound how long the calling thread can block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ArrayList<BackgroundItem>();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines, including lines that are only spaces, are skipped.
                if (line.length() == 0) {
                    continue;
                }
                // Only the URL's last segment is checked. For example, .../bg/sky.jpg counts as
                // downloaded if backgroundPath/sky.jpg exists, and two URLs ending in sky.jpg
                // depend on the same local file.
                File downloaded = new File(TimeBackGroundsActivity.backgroundPath, new File(line).getName());
                if (!downloaded.exists()) {
                    items.add(new BackgroundItem(line, null, false));
                }
            }
            reader.close();
        } catch (Exception e) {
            // Items gathered before the failure are discarded.
            return new ArrayList<BackgroundItem>();
        } finally {
            // The connection is released on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return items;
    }
}
