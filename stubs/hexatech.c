/*
 * Stand-in for the native tunnel engine libHexatech, whose real code and VPN servers can't be
 * had. It drives HexatechVpnService's callbacks in the engine's order (key exchange results,
 * network setup, tun, protected socket, status) and, while connected and awake, echoes what the
 * device writes to the tun back into it, as a loopback in place of the server, counting bytes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

#define STATUS_CONNECTED 1
#define STATUS_DISCONNECTING 3
#define STATUS_DISCONNECTED 4

static volatile int status = STATUS_DISCONNECTED;
static volatile int stopping;
static volatile int sleeping;
static volatile long long sent;
static volatile long long received;
static int sock = -1;

static void call(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
    (*env)->CallVoidMethodV(env, self, m, args);
    va_end(args);
}

static void state_changed(JNIEnv *env, jobject self, int s)
{
    status = s;
    call(env, self, "stateChanged", "(I)V", s);
}

static jobject field(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig));
}

static jint int_field(JNIEnv *env, jobject self, const char *name)
{
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static jstring random_hex(JNIEnv *env)
{
    unsigned char bytes[16];
    char hex[33];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = fread(bytes, 1, sizeof bytes, f);
    fclose(f);
    (void) got;
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", bytes[i]);
    return (*env)->NewStringUTF(env, hex);
}

static void log_line(JNIEnv *env, jobject self, const char *text, jstring server)
{
    jstring path = field(env, self, "logFilePath", "Ljava/lang/String;");
    if (!path) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    FILE *f = fopen(p, "a");
    if (f) {
        fprintf(f, "%s %s key exchange port %d connect port %d\n", text, s,
                int_field(env, self, "keyExchangePort"), int_field(env, self, "connectPort"));
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, server, s);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_initVPN(JNIEnv *env, jobject self)
{
    const char *str = "Ljava/lang/String;";
    stopping = 0;
    sleeping = 0;
    sent = received = 0;
    call(env, self, "create", "()V");
    jstring key = field(env, self, "keyExchangePublicKey", str);
    jstring server = field(env, self, "serverAddress", str);
    if (!key || !server) {
        jstring message = (*env)->NewStringUTF(env, key ? "no server address" : "no key exchange public key");
        call(env, self, "keyExchangeFailed", "(IILjava/lang/String;)V", 1, key ? 2 : 1, message);
        state_changed(env, self, STATUS_DISCONNECTED);
        return;
    }
    log_line(env, self, "connecting to", server);
    jint now = (jint) time(NULL);
    if (!field(env, self, "secretKey", str) || int_field(env, self, "keyExchangeExpirationTime") < now) {
        call(env, self, "saveKeyExchangeResults", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
             now + 24 * 60 * 60, random_hex(env), random_hex(env), key, random_hex(env));
    }

    call(env, self, "preUp", "()V");
    call(env, self, "setNetwork", "(IBI)V", 0x0A080002, (jbyte) 24, 0x0A080001);
    jintArray dns = (*env)->NewIntArray(env, 1);
    jint dns4 = 0x0A080001;
    (*env)->SetIntArrayRegion(env, dns, 0, 1, &dns4);
    call(env, self, "setDNS", "([I)V", dns);
    jbyte ip6[16] = {(jbyte) 0xfd}, gateway6[16] = {(jbyte) 0xfd};
    ip6[15] = 2;
    gateway6[15] = 1;
    jbyteArray ip = (*env)->NewByteArray(env, 16), gateway = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, ip, 0, 16, ip6);
    (*env)->SetByteArrayRegion(env, gateway, 0, 16, gateway6);
    call(env, self, "setNetworkv6", "([BB[B)V", ip, (jbyte) 64, gateway);
    call(env, self, "setDNSv6", "([B)V", gateway);
    call(env, self, "postUp", "()V");
    if ((*env)->ExceptionCheck(env)) return;  /* no tun: the caller sees the exception */

    jmethodID tunFd = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "tunFd", "()I");
    int tun = (*env)->CallIntMethod(env, self, tunFd);
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    call(env, self, "fdProtect", "(I)V", sock);
    state_changed(env, self, STATUS_CONNECTED);

    char buffer[2048];
    while (!stopping) {
        ssize_t n = sleeping ? 0 : read(tun, buffer, sizeof buffer);
        if (n > 0) {
            sent += n;
            if (write(tun, buffer, n) == n) received += n;
        } else {
            usleep(10000);
        }
    }
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_nativeDisconnect(JNIEnv *env, jobject self)
{
    state_changed(env, self, STATUS_DISCONNECTING);
    call(env, self, "destroy", "()V");
    state_changed(env, self, STATUS_DISCONNECTED);
    if (sock >= 0) close(sock);
    sock = -1;
    stopping = 1;
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_sleep(JNIEnv *env, jobject self, jboolean isSleeping)
{
    sleeping = isSleeping;
}

JNIEXPORT jint JNICALL Java_tech_zenvirex_HexatechVpnService_nativeStatus(JNIEnv *env, jobject self)
{
    return status;
}

JNIEXPORT jlong JNICALL Java_tech_zenvirex_HexatechVpnService_totalSentBytes(JNIEnv *env, jobject self)
{
    return sent;
}

JNIEXPORT jlong JNICALL Java_tech_zenvirex_HexatechVpnService_totalReceivedBytes(JNIEnv *env, jobject self)
{
    return received;
}
