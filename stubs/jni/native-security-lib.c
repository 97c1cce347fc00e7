/*
 * Stand-in for the app's native-security-lib, whose keyFromJNI hands SecurityManager a built-in
 * key. That key is not written here: keyFromJNI returns no key (null), so the key comes from the
 * "zmk" preference of "fox.core.security" alone.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_fox_core_security_SecurityManager_keyFromJNI(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    return NULL;
}
