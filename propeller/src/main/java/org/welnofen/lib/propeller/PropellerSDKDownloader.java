package org.welnofen.lib.propeller;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * PropellerSDKDownloader
 * <p/>
 * Asynchronous file downloader from URL path to File. Expects multiple download items be passed to
 * execute() which are downloaded one after another and separately progressed. The onProgress listener
 * is passed the individual download item, and the onCompleted listener is last passed list of all
 * the specified items; item.completed() should be checked from either listener to tell if a given
 * item has completed successfully.
 *
 * @hide
 */

class PropellerSDKDownloader extends AsyncTask<PropellerSDKDownloader.PropellerSDKDownloaderItem, PropellerSDKDownloader.PropellerSDKDownloaderItem, PropellerSDKDownloader.PropellerSDKDownloaderItem[]> {
    /**
     * Size in bytes of the single chunk buffer reused for every item's copy.
     */
    private final static int IO_STREAM_BUFFER_SIZE = 1024;

    /**
     * When false, an item whose destination already exists as a file is skipped and left not
     * completed.
     */
    private boolean mOverwrite;
    private PropellerSDKDownloaderListener mListener;

    public PropellerSDKDownloader(final boolean overwrite, final PropellerSDKDownloaderListener listener) {
        mOverwrite = overwrite;
        mListener = listener;
    }

    @Override
    protected PropellerSDKDownloaderItem[] doInBackground(PropellerSDKDownloaderItem... items) {
        if (items == null) {
            return null;
        }

        // One buffer is shared across all items because they are downloaded one after another on
        // the same background thread.
        final byte[] data = new byte[IO_STREAM_BUFFER_SIZE];

        // Position of the current item in the execute() arguments; it counts skipped items too, so
        // it always matches the array index.
        int progressIndex = -1;
        for (final PropellerSDKDownloaderItem item : items) {
            ++progressIndex;

            final String sourcePath = item.mSourceUrlPath;
            final File destinationFile = item.mDestinationFile;

            // Skip the item if input source or destination is invalid as this is a one-to-one process

            if (TextUtils.isEmpty(sourcePath) || destinationFile == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid downloader source or destination path");
                continue;
            }

            // Check to see if destination file already exists and handle it appropriately

            if (destinationFile.exists() && destinationFile.isFile()) {
                if (mOverwrite) {
                    if (!destinationFile.delete()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to remove existing file");
                        continue;
                    }
                } else {
                    continue;
                }
            }

            // Prepare the destination file for writing proactively

            final File destinationFileParent = destinationFile.getParentFile();
            // A parent that already exists skips mkdirs() and goes straight to the writeability
            // check.
            if (!destinationFileParent.exists() && !destinationFileParent.mkdirs()) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to create destination file parent directories");
                continue;
            } else if (!destinationFileParent.canWrite()) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Parent directory is not writeable");
                continue;
            }

            try {
                // The boolean result is ignored; an existing file is fine since the output stream
                // below truncates it.
                destinationFile.createNewFile();
            } catch (IOException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                continue;
            }

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(destinationFile);
            } catch (FileNotFoundException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                continue;
            }

            // Prepare the connection to the source URL path safely

            URL url = null;
            try {
                url = new URL(sourcePath);
            } catch (MalformedURLException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                close(output);
                continue;
            }

            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                // A non-HTTP scheme such as file: makes this cast throw ClassCastException, which
                // is not caught here.
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();
            } catch (IOException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                close(output);
                continue;
            }

            // Copy the response into the destination file, publishing progress per chunk

            try {
                input = connection.getInputStream();
                // Content length is -1 when the server does not report it, and the int can also
                // overflow for bodies over 2 GB.
                final int size = connection.getContentLength();
                int cursor = 0;
                int read = 0;

                // Index is only set once the transfer starts, so earlier failures leave it at -1.
                item.mIndex = progressIndex;
                while ((read = input.read(data)) != -1) {
                    output.write(data, 0, read);

                    cursor += read;
                    // With unknown length progress stays at 0 for every chunk and only jumps to 1
                    // at the end.
                    if (size == -1) {
                        item.mProgress = 0;
                    } else {
                        // Example: 512 of 2048 bytes read gives 0.25; the clamp covers servers
                        // that send more than they announced.
                        item.mProgress = (float)cursor / (float)size;
                        if (item.mProgress > 1f) {
                            item.mProgress = 1f;
                        }
                    }

                    // The same item object is published each chunk, so a listener reading it later
                    // may see newer progress values.
                    publishProgress(item);
                }

                // Guarantees a final progress of 1 once the stream ends, including an empty body
                // where the loop never ran.
                if (item.mProgress < 1f) {
                    item.mProgress = 1f;
                    publishProgress(item);
                }

                // Set only after the full stream was read without an IOException; a failure leaves
                // a partial file behind.
                item.mCompleted = true;
            } catch (IOException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
            } finally {
                // The HTTP connection itself is never disconnected; only the two streams are
                // closed.
                if (output != null) {
                    close(output);
                }

                if (input != null) {
                    close(input);
                }
            }
        }

        // Returns the same array passed in, with per-item state updated; it is null only when
        // execute() got null.
        return items;
    }

    private static void close(final Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
        }
    }

    @Override
    protected void onProgressUpdate(PropellerSDKDownloaderItem... item) {
        // Runs on the UI thread; only the single published item is passed on.
        if (mListener != null) {
            mListener.onProgress(item[0]);
        }
    }

    @Override
    protected void onPostExecute(PropellerSDKDownloaderItem[] result) {
        // result is null when execute() was given a null array.
        if (mListener != null) {
            mListener.onCompleted(result);
        }
    }

    /**
     * PropellerSDKDownloaderItem
     * <p/>
     * Holder for a single URL download input source and file output destination. Its index,
     * progress and completion state are updated by the downloader as the download proceeds.
     */
    public static class PropellerSDKDownloaderItem {
        private String mSourceUrlPath;
        private File mDestinationFile;
        /**
         * -1 until the downloader starts transferring this item.
         */
        private int mIndex;
        /**
         * Fraction from 0 to 1, written by the background thread and read from listener callbacks.
         */
        private float mProgress;
        private boolean mCompleted;

        public PropellerSDKDownloaderItem(final String sourceUrlPath, final File destinationFile) {
            mSourceUrlPath = sourceUrlPath;
            mDestinationFile = destinationFile;
            mIndex = -1;
            mProgress = 0f;
            mCompleted = false;
        }

        public String sourceUrlPath() {
            return mSourceUrlPath;
        }

        public File destinationFile() {
            return mDestinationFile;
        }

        public int index() {
            return mIndex;
        }

        public float progress() {
            return mProgress;
        }

        public boolean completed() {
            return mCompleted;
        }
    }

    /**
     * PropellerSDKDownloaderListener
     * <p/>
     * Empty abstract class listener of available download progress and completion callbacks to
     * override as necessary.
     */
    public static abstract class PropellerSDKDownloaderListener {
        /**
         * Called on the UI thread once per chunk plus once more if the final value was below 1.
         */
        public void onProgress(final PropellerSDKDownloaderItem item) {
            // do nothing
        }

        /**
         * Receives every item, including skipped and failed ones; check completed() on each.
         */
        public void onCompleted(final PropellerSDKDownloaderItem...items) {
            // do nothing
        }
    }
}
