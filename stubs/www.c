/*
 * Stand-in for libwww, the native VPN engine that MyVpnService drives through JNI. The real
 * engine is not in this repository and is not rebuilt; this one lets the service run under
 * Robolectric. It moves no traffic: it appends one line per call to vpn_log.txt in the
 * service's files dir (the engine log that startVpn reads back), and on start it opens a UDP
 * socket, as the engine does for its upstream, and asks MyVpnService.protectSocket to keep it
 * out of the tunnel.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>
#include <sys/socket.h>
#include <netinet/in.h>

static int upstream = -1;

static void append_log(JNIEnv *env, jobject service, const char *line) {
    jmethodID getFilesDir = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service),
                                                "getFilesDir", "()Ljava/io/File;");
    jobject dir = (*env)->CallObjectMethod(env, service, getFilesDir);
    jmethodID getPath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
                                            "getAbsolutePath", "()Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallObjectMethod(env, dir, getPath);
    const char *dirPath = (*env)->GetStringUTFChars(env, path, NULL);
    char file[4096];
    snprintf(file, sizeof file, "%s/vpn_log.txt", dirPath);
    (*env)->ReleaseStringUTFChars(env, path, dirPath);
    FILE *f = fopen(file, "a");
    if (f) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
}

JNIEXPORT void JNICALL
Java_com_zalteno_net_MyVpnService_notifyVpnStarted(JNIEnv *env, jobject service, jint fd, jint mtu) {
    char line[128];
    snprintf(line, sizeof line, "started fd=%d mtu=%d", fd, mtu);
    append_log(env, service, line);
    if (upstream < 0) {
        upstream = socket(AF_INET, SOCK_DGRAM, 0);
    }
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID protect = (*env)->GetStaticMethodID(env, cls, "protectSocket", "(I)Z");
    jboolean protectedOk = (*env)->CallStaticBooleanMethod(env, cls, protect, upstream);
    snprintf(line, sizeof line, "upstream socket %d protected=%s", upstream,
             protectedOk ? "true" : "false");
    append_log(env, service, line);
}

JNIEXPORT void JNICALL
Java_com_zalteno_net_MyVpnService_notifyVpnStopped(JNIEnv *env, jobject service) {
    if (upstream >= 0) {
        close(upstream);
        upstream = -1;
    }
    append_log(env, service, "stopped");
}

JNIEXPORT void JNICALL
Java_com_zalteno_net_MyVpnService_notifyVpnFailed(JNIEnv *env, jobject service, jstring error) {
    const char *text = error ? (*env)->GetStringUTFChars(env, error, NULL) : NULL;
    char line[1024];
    snprintf(line, sizeof line, "failed: %s", text ? text : "(no message)");
    if (text) {
        (*env)->ReleaseStringUTFChars(env, error, text);
    }
    append_log(env, service, line);
}
