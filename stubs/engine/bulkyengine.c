/*
 * Stand-in for the engine, libmyproject.so (the game's native code, not to be had here).
 * It implements every native of com.prinenor.engine.BulkyEngineJNI and does one thing with each call:
 * it writes a line to android.util.Log under the tag "BulkyEngine", the method's name and its arguments
 * (numbers, booleans and strings as values, arrays by their elements, other objects by toString()).
 * It renders nothing and calls nothing back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } buf_t;

static void put(buf_t *b, const char *text)
{
    size_t n = strlen(text);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, text, n + 1);
    b->len += n;
}

static void put_object(JNIEnv *env, buf_t *b, jobject o)
{
    if (o == NULL) { put(b, "null"); return; }
    jclass objects = (*env)->FindClass(env, "[Ljava/lang/Object;");
    if ((*env)->IsInstanceOf(env, o, objects)) {
        jsize n = (*env)->GetArrayLength(env, o);
        put(b, "[");
        for (jsize i = 0; i < n; i++) {
            jobject e = (*env)->GetObjectArrayElement(env, o, i);
            if (i > 0) put(b, ", ");
            put_object(env, b, e);
            (*env)->DeleteLocalRef(env, e);
        }
        put(b, "]");
        return;
    }
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, o, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    put(b, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* types: 'i' int, 'z' boolean, 'o' object (strings, arrays and the rest) */
static void log_call(JNIEnv *env, const char *name, const char *types, ...)
{
    buf_t b = { NULL, 0, 0 };
    char number[32];
    va_list ap;
    put(&b, name);
    put(&b, "(");
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) put(&b, ", ");
        if (*t == 'i') { snprintf(number, sizeof number, "%d", va_arg(ap, jint)); put(&b, number); }
        else if (*t == 'z') put(&b, va_arg(ap, int) ? "true" : "false");
        else put_object(env, &b, va_arg(ap, jobject));
    }
    va_end(ap);
    put(&b, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "BulkyEngine");
    jstring msg = (*env)->NewStringUTF(env, b.s);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    free(b.s);
}

#define FN(name) JNICALL Java_com_prinenor_engine_BulkyEngineJNI_##name
#define V0(name) JNIEXPORT void FN(name)(JNIEnv *env, jclass c) { log_call(env, #name, ""); }
#define VI(name) JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jint a) { log_call(env, #name, "i", a); }
#define VZ(name) JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jboolean a) { log_call(env, #name, "z", (int) a); }
#define VO(name) JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jobject a) { log_call(env, #name, "o", a); }
#define VIO(name) JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jint a, jobject b) { log_call(env, #name, "io", a, b); }

V0(onCreate) V0(onStart) V0(onRestart) V0(onResume) V0(onSurfaceCreated) V0(onDrawFrame)
V0(onPause) V0(onStop) V0(onDestroy)
JNIEXPORT void FN(onSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) { log_call(env, "onSurfaceChanged", "ii", w, h); }
VO(onTouchEvent) VO(onTrackballEvent) VIO(onKeyDownEvent) VIO(onKeyUpEvent) VI(onScreenOrientationChanged)
VI(onItemBought) VI(onCurrencyRedeemed)
VO(onSensorAccelerometerEvent) VO(onSensorGyroscopeEvent) VO(onSensorMagneticFieldEvent) VO(onSensorOrientationEvent)
VO(onMediaPlayerPrepared)
V0(onVideoAdWillStart) V0(onVideoAdWillFinish) VZ(onVideoAvailable)
V0(onTweetSuccessful)
JNIEXPORT void FN(fbLoginSuccessful)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) { log_call(env, "fbLoginSuccessful", "ooo", a, b, d); }
VO(fbLoginError) V0(fbLogoutSuccessful) VI(fbGetScoreSuccessful) VO(fbGetScoreError) V0(fbPostScoreSuccessful)
VO(fbPostScoreError) VO(fbRetrieveFriendsScoreListSuccessfull) VO(fbRetrieveFriendsScoreListError)
VO(fbRetrieveFriendsListSuccessfull) VO(fbRetrieveFriendsListError) VZ(fbPublishWallMessageSuccessfull)
VO(fbPublishWallMessageError) VO(fbProfilePictureLoadSuccessfull) VO(fbSendGiftToPlayerSuccessful)
JNIEXPORT void FN(fbSendGiftToPlayerError)(JNIEnv *env, jclass c, jstring a, jstring b) { log_call(env, "fbSendGiftToPlayerError", "oo", a, b); }
VZ(fbPostStorySuccessful) VO(fbPostStoryError) VO(fbReceiveGiftSuccessfull) VO(fbReceiveGiftError)
