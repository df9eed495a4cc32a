/*
 * Stand-in for gpvpn, the app's native VPN engine, which cannot be had here. It opens no tunnel:
 * connect reads the profile's "remote HOST PORT" line and reports connecting and connected through
 * BelraRixVpnService.report; stop reports that the engine stopped. Built by the pom with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject current;

static void report(JNIEnv *env, jobject service, const char *line) {
    jclass type = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, type, "report", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, service, method, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_br_com_belrarix_bombash_VpnCore_connect(JNIEnv *env, jclass type, jobject service, jstring configuration) {
    char host[256] = "", port[16] = "1194", line[320];
    const char *text = configuration == NULL ? NULL : (*env)->GetStringUTFChars(env, configuration, NULL);
    for (const char *at = text; at != NULL && *at; at = strchr(at, '\n')) {
        while (*at == '\n' || *at == '\r' || *at == ' ' || *at == '\t') at++;
        if (strncmp(at, "remote", 6) == 0 && (at[6] == ' ' || at[6] == '\t')) { sscanf(at + 6, "%255s %15s", host, port); break; }
    }
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, configuration, text);
    if (!*host) { report(env, service, "Perfil sem servidor remoto."); return; }
    if (current != NULL) (*env)->DeleteGlobalRef(env, current);
    current = (*env)->NewGlobalRef(env, service);
    snprintf(line, sizeof line, "Conectando a %s:%s", host, port);
    report(env, service, line);
    snprintf(line, sizeof line, "Conectada a %s:%s", host, port);
    report(env, service, line);
}

JNIEXPORT void JNICALL Java_br_com_belrarix_bombash_VpnCore_stop(JNIEnv *env, jclass type) {
    if (current == NULL) return;
    report(env, current, "Desconectada");
    (*env)->DeleteGlobalRef(env, current);
    current = NULL;
}
