/*
 * Wraps a native LevelDB key-value store behind a long handle: create opens it with an Options
 * object, the put, get and delete methods pass that handle and raw key bytes to JNI, and iteration
 * goes through an inner iterator holding its own native handle. String methods encode with the
 * platform default charset. keys and keyStrings open a fresh iterator, drain it and close it,
 * holding the store's lock while they do.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Keyvalue store with leveldb.
 *
 */
public class LevelDB implements AutoCloseable {

  static {
    // Loaded once when the class initializes; every native method below needs this library.
    System.loadLibrary("leveldb_jni");
  }

  private native long nativeCreateInstance(final String path, Options options);

  private native void nativeDestroyInstance(final long handle);

  private native void nativePut(final long handle, final byte[] key, final byte[] value);

  private native byte[] nativeGet(final long handle, final byte[] key);

  private native void nativeDelete(final long handle, final byte[] key);

  private native long nativeNewIterator(final long handle);

  private native void nativeDestroyIterator(final long handle);

  private native boolean nativeIteratorHasNext(final long handle);

  private native Map.Entry<byte[], byte[]> nativeIteratorNext(final long handle);

  private native void nativeClose(final long handle);
  /**
   * Native store handle from nativeCreateInstance; close resets it to 0.
   */
  public long handle;

  // 安全なクローズ
  public final void close() {
    // Closes the native store, then zeroes the handle so any later call, including finalize,
    // passes 0 rather than the old value.
    nativeClose(handle);
    handle = 0;
  }

  // 保険
  @Override
  public final void finalize() {
    // Runs at garbage collection and destroys the store with whatever handle is current, which is
    // 0 after close.
    nativeDestroyInstance(handle);
  }

  // ファクトリ
  public static LevelDB create(final String path, final Options options) {
    final LevelDB ldb = new LevelDB();
    // This handle is the one every instance method passes back to native code.
    ldb.handle = ldb.nativeCreateInstance(path, options);
    return ldb;
  }

  public final void putString(final String key, final String value) {
    // Both strings are encoded with the platform default charset, so getString and keyStrings
    // decode them back correctly only under the same charset.
    this.nativePut(handle, key.getBytes(), value.getBytes());
  }

  public final String getString(final String key) {
    final byte[] result = this.nativeGet(handle, key.getBytes());
    // A null native result is passed through as null instead of being decoded.
    return (result != null) ? new String(result) : null;
  }

  public final byte[] getBytes(final byte[] key) {
    return this.nativeGet(handle, key);
  }

  public final void deleteByString(final String key) {
    this.nativeDelete(handle, key.getBytes());
  }

  public final void deleteBytes(final byte[] key) {
    this.nativeDelete(handle, key);
  }

  /**
   * Takes a fresh native iterator over all entries, keeps keys in the order it yields them and
   * frees the iterator; synchronized on this store.
   */
  public final synchronized ArrayList<byte[]> keys() {
    final ArrayList<byte[]> retval = new ArrayList<byte[]>();
    final Iterator<Map.Entry<byte[], byte[]>> itr = this.iterator();
    while (itr.hasNext()) {
      retval.add(itr.next().getKey());
    }
    ((LevelDBIterator) itr).close();
    return retval;
  }

  /**
   * Same walk as keys, decoding each key with the platform default charset.
   */
  public final synchronized ArrayList<String> keyStrings() {
    final ArrayList<String> retval = new ArrayList<String>();
    final Iterator<Map.Entry<byte[], byte[]>> itr = this.iterator();
    while (itr.hasNext()) {
      final byte[] bytes = itr.next().getKey();
      retval.add(new String(bytes));
    }
    ((LevelDBIterator) itr).close();
    return retval;
  }

  public final Iterator<Map.Entry<byte[], byte[]>> iterator() {
    final long handle_iterator = nativeNewIterator(handle);
    // A zero native iterator handle yields null instead of an iterator.
    if (0 != handle_iterator) {
      return new LevelDBIterator(handle_iterator);
    }
    return null;
  }

  /**
   * These static forwarders call the private natives on a given store; the inner iterator uses
   * them with its outer instance.
   */
  public static void destroyIterator(final LevelDB db, final long handle) {
    db.nativeDestroyIterator(handle);
  }

  public static boolean iteratorHasNext(final LevelDB db, final long handle) {
    return db.nativeIteratorHasNext(handle);
  }

  public static Map.Entry<byte[], byte[]> iteratorNext(final LevelDB db, final long handle) {
    return db.nativeIteratorNext(handle);
  }

  // イテレータクラス
  public class LevelDBIterator implements Iterator<Map.Entry<byte[], byte[]>> {

    /**
     * Native iterator handle, separate from the store handle; close sets it to 0.
     */
    public long handle;

    public LevelDBIterator(final long handle) {
      this.handle = handle;
    }

    @Override
    public final boolean hasNext() {
      return iteratorHasNext(LevelDB.this, handle);
    }

    @Override
    public final Map.Entry<byte[], byte[]> next() {
      return iteratorNext(LevelDB.this, handle);
    }

    /**
     * Frees the native iterator now; a later finalize then passes 0 to the native destroy.
     */
    public final void close() {
      destroyIterator(LevelDB.this, handle);
      handle = 0;
    }

    /**
     * Frees the native iterator unless close already did.
     */
    @Override
    public final void finalize() {
      destroyIterator(LevelDB.this, handle);
    }
  }

  // レベルデービーのステータス
  public enum Status {
    Ok, NotFound, Corruption, NotSupported, InvalidArgument, IOError;
  }

  // レベルデービー圧縮タイプ
  public enum CompressionType {
    /**
     * Ordinals matter: Options.compression stores the ordinal, so 1 selects SnappyCompression.
     */
    NoCompression, SnappyCompression
  }

  /**
   * Fixed settings handed whole to nativeCreateInstance; only create_if_missing is chosen by the
   * caller, and the rest are constants set in the constructor.
   */
  public static class Options {

    final boolean create_if_missing;

    final boolean error_if_exists;

    final boolean paranoid_checks;

    final long write_buffer_size;

    final int max_open_files;

    final long block_size;

    final int block_restart_interval;

    final long max_file_size;

    final int compression;

    public Options(final boolean createIfMissing) {
      create_if_missing = createIfMissing;
      // raiseerror if exist(if true)
      error_if_exists = false;
      // skip checksum(if false)
      paranoid_checks = false;
      // 4M
      write_buffer_size = 4 * 1024 * 1024;
      // max(file handles) = max_open_files - 10
      max_open_files = 1000;
      // 4K
      block_size = 4096;
      // keyはpackingされたblock_restart_interval毎にrestard_pointが更新される
      block_restart_interval = 16;
      // 2M
      max_file_size = 2 * 1024 * 1024;
      // Google Snappy compression(=CompressionType.SnappyCompression.ordinal())
      compression = 1;
    }
  }

  public static class OptionsBuilder {
  }
}
