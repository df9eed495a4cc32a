/*
 * Downloads one asset, records its hash against the given metadata, adds its size to a byte
 * counter shared by every task built with the same counter, and stores the bytes in a shared map
 * under the asset key. Any failure is rethrown unchecked, so a failed asset never reaches the map.
 */
package app.dalranex;

import br.com.belrarix.bombash.MainActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class AssetPrefetchTask implements Runnable {

  public final String key;
  public final JSONObject meta;
  public final AtomicLong downloadedBytes;
  public final Map results;

  public AssetPrefetchTask(
      String key,
      JSONObject meta,
      AtomicLong downloadedBytes,
      ConcurrentHashMap results) {
    this.key = key;
    this.meta = meta;
    this.downloadedBytes = downloadedBytes;
    this.results = results;
  }

  @Override
  public final void run() {
    String key = this.key;
    JSONObject meta = this.meta;
    AtomicLong downloadedBytes = this.downloadedBytes;
    Map results = this.results;
    try {
      byte[] data = MainActivity.fetchAsset(key);
      SecurityUtils.recordAssetHash(key, data, meta);
      // The bytes are counted before the check, so an asset that takes the total past 48,000,000
      // is hashed and counted but not stored. For example, 47,000,000 already counted plus
      // 2,000,000 gives 49,000,000, which throws before put.
      if (downloadedBytes.addAndGet((long) data.length) > 48_000_000L) {
        throw new IllegalStateException("Cliente excedeu o limite.");
      }
      results.put(key, data);
    } catch (Exception exception) {
      throw new RuntimeException(exception);
    }
  }
}
