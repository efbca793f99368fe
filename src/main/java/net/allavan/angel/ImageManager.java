/*
 * Caches images fetched by URL as app-private files, with a DatabaseHelper table mapping each URL
 * to its file and MIME type. A download inserts a row to get an id, names the file after that id,
 * streams the HTTP body into the file, and only then records the name and type; a failure removes
 * both row and file. loadImage reads through that table, and ImageLoader serves queued requests on
 * one worker thread that starts on demand and ends once the queue stays empty.
 */
package net.allavan.angel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageManager {

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private ImageLoader mImageLoader;
    
    public ImageManager(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(mContext);
    }
    
    @Override
    protected void finalize() throws Throwable {
        mDbHelper.close();
        super.finalize();
    }
    
    /**
     * Returns the stored file name, or null after any exception. id stays 0 if insertCache itself
     * throws, so the catch deletes a row and file only once a row exists.
     */
    private String download(String url) {
        long id = 0;
        String filename = null;
        HttpClient http = null;
        try {
            id = mDbHelper.insertCache(url);
            // Zero-padded to at least six digits: id 42 gives the file "000042", while ids of
            // seven or more digits are written in full.
            filename = String.format("%06d", id);
            HttpGet get = new HttpGet(url);
            http = new DefaultHttpClient();
            HttpResponse res = http.execute(get);
            HttpEntity httpEntity = res.getEntity();
            // A response without a Content-Type header makes getContentType() null, which throws
            // here and sends the download to the catch.
            String mime = httpEntity.getContentType().getValue();
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(httpEntity);
            InputStream is = bufferedEntity.getContent();
            FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_WORLD_READABLE);
            byte[] data = new byte[4096];
            int l;
            while ((l = is.read(data)) > 0) {
                fos.write(data, 0, l);
            }
            is.close();
            fos.close();
            httpEntity.consumeContent();
            // The name and MIME type are recorded only after the file has been fully written and
            // closed.
            mDbHelper.updateCache(id, filename, mime);
        } catch (Exception e) {
            // drop the cache entry and its partial file; null is returned
            if (id > 0) {
                mDbHelper.delete(id);
                mContext.deleteFile(filename);
            }
            filename = null;
        } finally { 
            if (http != null) {
                // Each download builds its own client, so its connection manager is shut down
                // every time, on success or failure.
                http.getConnectionManager().shutdown();
            }
        }
        return filename;
    }
    
    /**
     * Goes to the network even when the URL is already cached; the image is decoded from the file
     * just written, and null means the download failed.
     */
    public Drawable downloadImage(String url) {
        String filename = download(url);
        return (filename != null) ? 
                Drawable.createFromPath(mContext.getFileStreamPath(filename).getAbsolutePath()) : null;
    }
    
    /**
     * Cache-only lookup: a null or empty URL, an unknown URL or a file that fails to decode all
     * give null, which makes the loader fall back to downloadImage.
     */
    public Drawable loadImage(String url) {
        Drawable d = null;
        if (url != null && url.length() >= 1) {
            String file = mDbHelper.getFilename(url);
            if (file != null) {
                try {
                    d = Drawable.createFromPath(mContext.getFileStreamPath(file).getAbsolutePath());
                } catch (Exception e) { ; }
            }
        }
        return d;
    }
    
    /**
     * Files are deleted first because their names come from the rows that deleteCacheByExpire
     * removes afterwards; the cursor is closed before that delete.
     */
    public void cleanup() {
        String filename;
        Cursor c = mDbHelper.getCacheByExpire();
        while (c.moveToNext()) {
            filename = c.getString(c.getColumnIndex("filename"));
            mContext.deleteFile(filename);
        }
        c.close();
        mDbHelper.deleteCacheByExpire();
    }
    
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader();
        }
        return mImageLoader;
    }
    
    public class ImageItem {
        public String mUrl;
        public Message mMsg;
        public ImageItem(String url, Message msg) {
            mUrl = url;
            mMsg = msg;
        }
    }
    
    public class ImageLoader implements Runnable {
        /**
         * The queue's monitor also guards mThread, so adding an item and deciding whether to start
         * a worker happen together.
         */
        private Queue<ImageItem> mQueue = new LinkedList<ImageItem>();
        private Thread mThread = null;
        @Override
        public void run() {
            Drawable d;
            for (;;) {
                ImageItem item = getItem();
                // getItem has already waited once; rechecking under the lock and clearing mThread
                // there means a request arriving now is either picked up by this thread or starts
                // a new one.
                if (item == null) {
                    synchronized (mQueue) {
                        // An item added since the last poll is still served by this thread.
                        if (!mQueue.isEmpty()) continue;
                        mThread = null;
                    }
                    break;
                }
                d = loadImage(item.mUrl);
                if (d == null) {
                    d = downloadImage(item.mUrl); 
                }
                if (item.mMsg != null) {
                    // obj must be a TagDrawable; its drawable, possibly null, is set before
                    // sendToTarget hands the message to its handler.
                    TagDrawable tagDrawable = (TagDrawable)item.mMsg.obj;
                    tagDrawable.drawable = d;
                    item.mMsg.sendToTarget();
                }
            }
        }
        public void requestImage(String url, Message msg) {
            synchronized (mQueue) {
                mQueue.add(new ImageItem(url, msg));
                if (mThread == null) {
                    mThread = new Thread(this);
                    mThread.start();
                }
            }
        }
        /**
         * Counts only queued items; the item being loaded has already been polled, so this can be
         * false while work is still running.
         */
        public boolean isDoing() {
            synchronized (mQueue) {
                return mQueue.size() > 0;
            }
        }
        /**
         * Drops pending items only; the item in progress still finishes and sends its message.
         */
        public void cancelAll() {
            synchronized (mQueue) {
                mQueue.clear();
            }
        }
        /**
         * Polls, and when empty sleeps 50 ms and polls once more, so a request arriving in that
         * window keeps the current thread alive.
         */
        private ImageItem getItem() {
            ImageItem item = null;
            synchronized (mQueue) {
                item = mQueue.poll();
                if (item != null) {
                    return item;
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
            synchronized (mQueue) {
                item = mQueue.poll();
            }
            return item;
        }
        /**
         * Reads mThread without the lock and returns at once when no worker is running.
         */
        public void join() {
            if (mThread != null) {
                try {
                    mThread.join(); 
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }        
        }
    }
    
}
