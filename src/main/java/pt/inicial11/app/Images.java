/*
 * Loads remote images into ImageViews through two background threads, a bounded queue and a memory
 * cache sized in bytes. load turns the URL into an absolute https address, stores it as the view's
 * tag and either shows a cached bitmap or queues fetch. fetch downloads the body up to a byte
 * limit, decodes it downsampled, caches it and posts it back only if the view's tag still holds
 * the same address. cancel clears tags through a view tree so pending results for recycled views
 * are dropped.
 */
package pt.inicial11.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Images {
  /**
   * Both the declared Content-Length and the bytes actually read are checked against this 8 MiB
   * cap.
   */
  private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
  private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
    2, 2, 30L, TimeUnit.SECONDS,
    new LinkedBlockingDeque<>(64), new ThreadPoolExecutor.DiscardOldestPolicy());
  private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(cacheSize()) {
    // Counts bitmap bytes, so the cache limit is a memory budget rather than an entry count.
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  private Images() {}

  private static int cacheSize() {
    long memory = Runtime.getRuntime().maxMemory();
    // One twelfth of the heap, kept between 2 and 8 MiB; example: a 256 MiB heap gives about 21
    // MiB, capped to 8 MiB.
    return (int) Math.max(2 * 1024 * 1024L, Math.min(8 * 1024 * 1024L, memory / 12));
  }

  private static String absolute(String raw) {
    if (raw == null) return "";
    String value = raw.trim();
    if (value.isEmpty()) return "";
    if (value.startsWith("https://")) return value;
    if (value.startsWith("http://")) return "https://" + value.substring(7);
    if (value.startsWith("//")) return "https:" + value;
    return "https://portal.example" + (value.startsWith("/") ? value : "/" + value);
  }

  static void load(String url, ImageView target) {
    load(url, target, 960);
  }

  static void load(String url, ImageView target, int maxPixels) {
    if (target == null) return;
    String source = absolute(url);
    // The tag marks which address this view currently wants; fetch and the posted callback compare
    // against it.
    target.setTag(source);
    target.setImageDrawable(null);
    if (source.isEmpty()) return;
    Bitmap cached = CACHE.get(source);
    if (cached != null) {
      target.setImageBitmap(cached);
      return;
    }
    // Requests below 128 pixels are raised to 128.
    int decodeLimit = Math.max(128, maxPixels);
    EXECUTOR.execute(() -> fetch(source, decodeLimit, target));
  }

  private static void fetch(String source, int maxPixels, ImageView target) {
    HttpURLConnection connection = null;
    try {
      // Skips the download when the view was given another image or cancelled while the job was
      // queued.
      if (!source.equals(target.getTag())) return;
      connection = (HttpURLConnection) new URL(source).openConnection();
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(15000);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("User-Agent", "11Inicial Android");
      int status = connection.getResponseCode();
      int declaredLength = connection.getContentLength();
      if (status < 200 || status >= 300 || declaredLength > MAX_RESPONSE_BYTES) return;
      byte[] bytes;
      try (InputStream input = new BufferedInputStream(connection.getInputStream());
           ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, declaredLength))) {
        byte[] buffer = new byte[8192];
        int read;
        int bytesRead = 0;
        while ((read = input.read(buffer)) != -1) {
          bytesRead += read;
          if (bytesRead > MAX_RESPONSE_BYTES) return;
          output.write(buffer, 0, read);
        }
        bytes = output.toByteArray();
      }
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes in RGB_565, two bytes per pixel, which halves memory against ARGB_8888 but drops
      // alpha.
      options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPixels);
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (bitmap == null) return;
      CACHE.put(source, bitmap);
      // The bitmap is cached even when the view has moved on, so a later load of the same address
      // is served from memory.
      target.post(() -> {
        if (source.equals(target.getTag())) target.setImageBitmap(bitmap);
      });
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  static void cancel(View view) {
    if (view instanceof ImageView) view.setTag(null);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) cancel(group.getChildAt(index));
    }
  }

  private static int sampleSize(int width, int height, int maxPixels) {
    int sample = 1;
    int largest = Math.max(width, height);
    while (largest / (sample * 2) >= maxPixels) sample *= 2;
    return sample;
  }
}
