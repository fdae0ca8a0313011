// The natives of jp.co.gallarix.hybridapp.LevelDB over leveldb (Debian's libleveldb-dev).
// A store handle is a Store*, an iterator handle an Iter*; 0 stands for "none". Closing a store
// frees its open iterators' native state, so their later destroy only frees the wrapper.
#include <jni.h>

#include <leveldb/db.h>
#include <leveldb/options.h>

#include <memory>
#include <mutex>
#include <set>
#include <string>

namespace {

struct Iter;

struct Store {
    leveldb::DB* db = nullptr;
    std::mutex lock;
    std::set<Iter*> iterators;
};

struct Iter {
    leveldb::Iterator* it = nullptr;
    std::shared_ptr<Store> store;
};

std::shared_ptr<Store>& store(jlong handle) {
    return *reinterpret_cast<std::shared_ptr<Store>*>(handle);
}

std::string bytes(JNIEnv* env, jbyteArray array) {
    jsize length = env->GetArrayLength(array);
    std::string result(static_cast<size_t>(length), '\0');
    env->GetByteArrayRegion(array, 0, length, reinterpret_cast<jbyte*>(&result[0]));
    return result;
}

jbyteArray array(JNIEnv* env, const leveldb::Slice& slice) {
    jbyteArray result = env->NewByteArray(static_cast<jsize>(slice.size()));
    env->SetByteArrayRegion(result, 0, static_cast<jsize>(slice.size()), reinterpret_cast<const jbyte*>(slice.data()));
    return result;
}

void fail(JNIEnv* env, const leveldb::Status& status) {
    env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), status.ToString().c_str());
}

void closeStore(jlong handle) {
    if (handle == 0) {
        return;
    }
    std::shared_ptr<Store>* holder = &store(handle);
    {
        std::lock_guard<std::mutex> guard((*holder)->lock);
        for (Iter* iter : (*holder)->iterators) {
            delete iter->it;
            iter->it = nullptr;
        }
        (*holder)->iterators.clear();
        delete (*holder)->db;
        (*holder)->db = nullptr;
    }
    delete holder;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv* env, jobject, jstring path, jobject options) {
    jclass type = env->GetObjectClass(options);
    leveldb::Options opts;
    opts.create_if_missing = env->GetBooleanField(options, env->GetFieldID(type, "create_if_missing", "Z"));
    opts.error_if_exists = env->GetBooleanField(options, env->GetFieldID(type, "error_if_exists", "Z"));
    opts.paranoid_checks = env->GetBooleanField(options, env->GetFieldID(type, "paranoid_checks", "Z"));
    opts.write_buffer_size = static_cast<size_t>(env->GetLongField(options, env->GetFieldID(type, "write_buffer_size", "J")));
    opts.max_open_files = env->GetIntField(options, env->GetFieldID(type, "max_open_files", "I"));
    opts.block_size = static_cast<size_t>(env->GetLongField(options, env->GetFieldID(type, "block_size", "J")));
    opts.block_restart_interval = env->GetIntField(options, env->GetFieldID(type, "block_restart_interval", "I"));
    opts.max_file_size = static_cast<size_t>(env->GetLongField(options, env->GetFieldID(type, "max_file_size", "J")));
    opts.compression = static_cast<leveldb::CompressionType>(env->GetIntField(options, env->GetFieldID(type, "compression", "I")));

    const char* chars = env->GetStringUTFChars(path, nullptr);
    leveldb::DB* db = nullptr;
    leveldb::Status status = leveldb::DB::Open(opts, chars, &db);
    env->ReleaseStringUTFChars(path, chars);
    if (!status.ok()) {
        return 0;
    }
    auto* holder = new std::shared_ptr<Store>(new Store());
    (*holder)->db = db;
    return reinterpret_cast<jlong>(holder);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv*, jobject, jlong handle) {
    closeStore(handle);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv*, jobject, jlong handle) {
    closeStore(handle);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv* env, jobject, jlong handle, jbyteArray key, jbyteArray value) {
    if (handle == 0) {
        return;
    }
    leveldb::Status status = store(handle)->db->Put(leveldb::WriteOptions(), bytes(env, key), bytes(env, value));
    if (!status.ok()) {
        fail(env, status);
    }
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv* env, jobject, jlong handle, jbyteArray key) {
    if (handle == 0) {
        return nullptr;
    }
    std::string value;
    leveldb::Status status = store(handle)->db->Get(leveldb::ReadOptions(), bytes(env, key), &value);
    if (status.IsNotFound()) {
        return nullptr;
    }
    if (!status.ok()) {
        fail(env, status);
        return nullptr;
    }
    return array(env, value);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv* env, jobject, jlong handle, jbyteArray key) {
    if (handle == 0) {
        return;
    }
    leveldb::Status status = store(handle)->db->Delete(leveldb::WriteOptions(), bytes(env, key));
    if (!status.ok()) {
        fail(env, status);
    }
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv*, jobject, jlong handle) {
    if (handle == 0) {
        return 0;
    }
    std::shared_ptr<Store> owner = store(handle);
    std::lock_guard<std::mutex> guard(owner->lock);
    Iter* iter = new Iter();
    iter->it = owner->db->NewIterator(leveldb::ReadOptions());
    iter->it->SeekToFirst();
    iter->store = owner;
    owner->iterators.insert(iter);
    return reinterpret_cast<jlong>(iter);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv*, jobject, jlong handle) {
    if (handle == 0) {
        return;
    }
    Iter* iter = reinterpret_cast<Iter*>(handle);
    {
        std::lock_guard<std::mutex> guard(iter->store->lock);
        delete iter->it;
        iter->store->iterators.erase(iter);
    }
    delete iter;
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv*, jobject, jlong handle) {
    Iter* iter = reinterpret_cast<Iter*>(handle);
    std::lock_guard<std::mutex> guard(iter->store->lock);
    return iter->it != nullptr && iter->it->Valid();
}

JNIEXPORT jobject JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv* env, jobject, jlong handle) {
    Iter* iter = reinterpret_cast<Iter*>(handle);
    std::lock_guard<std::mutex> guard(iter->store->lock);
    if (iter->it == nullptr || !iter->it->Valid()) {
        env->ThrowNew(env->FindClass("java/util/NoSuchElementException"), "no more entries");
        return nullptr;
    }
    jbyteArray key = array(env, iter->it->key());
    jbyteArray value = array(env, iter->it->value());
    iter->it->Next();
    jclass type = env->FindClass("java/util/AbstractMap$SimpleImmutableEntry");
    jmethodID init = env->GetMethodID(type, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    return env->NewObject(type, init, key, value);
}

}  // extern "C"
