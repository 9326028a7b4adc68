/*
 * Stand-in for the native tunnel library hev-socks5-tunnel (libhev-socks5-tunnel.so) that
 * com.fast.voicevpn.service.TProxyService loads: the three instance natives it declares,
 * TProxyStartService(configPath, fd), TProxyStopService() and TProxyGetStats().
 *
 * It reads the YAML file TProxyService writes (tunnel: mtu, socks5: port), then a worker
 * thread reads what arrives on the tun descriptor and counts it as sent (tx) packets and bytes.
 * It forwards nothing to the SOCKS5 server and writes nothing back, so rx stays 0.
 * TProxyGetStats() returns {tx packets, tx bytes, rx packets, rx bytes}.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DEFAULT_MTU 8500
#define IDLE_WAIT_MS 100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;    /* the counters */
static pthread_mutex_t control = PTHREAD_MUTEX_INITIALIZER; /* start and stop */
static pthread_t worker;
static int running;
static int tun_fd = -1;
static int wake_pipe[2] = { -1, -1 };
static int mtu = DEFAULT_MTU;

static long long tx_packets, tx_bytes, rx_packets, rx_bytes;

static void throw_java(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static char *trim(char *s)
{
    char *end;
    while (*s == ' ' || *s == '\t')
        s++;
    end = s + strlen(s);
    while (end > s && (end[-1] == '\n' || end[-1] == '\r' || end[-1] == ' ' || end[-1] == '\t'))
        *--end = '\0';
    return s;
}

/* Reads "section:" lines and the indented "key: value" lines under them. */
static int read_config(const char *path, int *out_mtu, int *out_port, char *err, size_t err_len)
{
    char line[512];
    char section[64] = "";
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        snprintf(err, err_len, "cannot read %s: %s", path, strerror(errno));
        return -1;
    }
    *out_mtu = DEFAULT_MTU;
    *out_port = -1;
    while (fgets(line, sizeof(line), f) != NULL) {
        int indented = line[0] == ' ' || line[0] == '\t';
        char *text = trim(line);
        char *colon = strchr(text, ':');
        if (*text == '\0' || *text == '#' || colon == NULL)
            continue;
        *colon = '\0';
        if (!indented) {
            snprintf(section, sizeof(section), "%s", trim(text));
            continue;
        }
        char *key = trim(text);
        char *value = trim(colon + 1);
        if (strcmp(section, "tunnel") == 0 && strcmp(key, "mtu") == 0) {
            *out_mtu = atoi(value);
        } else if (strcmp(section, "socks5") == 0 && strcmp(key, "port") == 0) {
            *out_port = atoi(value);
        }
    }
    fclose(f);
    if (*out_mtu < 68 || *out_mtu > 65535) {
        snprintf(err, err_len, "%s: invalid tunnel mtu %d", path, *out_mtu);
        return -1;
    }
    if (*out_port < 1 || *out_port > 65535) {
        snprintf(err, err_len, "%s: missing or invalid socks5 port", path);
        return -1;
    }
    return 0;
}

/*
 * Counts the IP packets that start in what one read returned: a tun read gives one packet, a
 * regular file may give several and split the last one; *carry holds the bytes of a split packet
 * still to come.
 */
static long long count_packets(const unsigned char *buf, ssize_t len, ssize_t *carry)
{
    long long packets = 0;
    ssize_t off = *carry < len ? *carry : len;
    *carry -= off;
    while (off < len) {
        ssize_t rest = len - off;
        ssize_t size = rest;
        int version = buf[off] >> 4;
        if (version == 4 && rest >= 4)
            size = (buf[off + 2] << 8) | buf[off + 3];
        else if (version == 6 && rest >= 6)
            size = 40 + ((buf[off + 4] << 8) | buf[off + 5]);
        if (size <= 0)
            size = rest;
        if (size > rest) {
            *carry = size - rest;
            size = rest;
        }
        off += size;
        packets++;
    }
    return packets;
}

static void *tunnel_loop(void *arg)
{
    unsigned char *buf = malloc((size_t) mtu);
    ssize_t carry = 0;
    int idle = 0;
    (void) arg;
    if (buf == NULL)
        return NULL;
    for (;;) {
        struct pollfd fds[2] = {
            { .fd = wake_pipe[0], .events = POLLIN },
            { .fd = tun_fd, .events = POLLIN },
        };
        /* At end of a file or a closed pipe only the wake pipe is watched, with a timeout. */
        int n = poll(fds, idle ? 1 : 2, idle ? IDLE_WAIT_MS : -1);
        if (n < 0 && errno != EINTR)
            break;
        if (fds[0].revents)
            break;
        idle = 0;
        if (n <= 0 || fds[1].revents == 0)
            continue;
        ssize_t got = read(tun_fd, buf, (size_t) mtu);
        if (got > 0) {
            pthread_mutex_lock(&lock);
            tx_packets += count_packets(buf, got, &carry);
            tx_bytes += got;
            pthread_mutex_unlock(&lock);
        } else if (got == 0 || errno == EAGAIN || errno == EINTR) {
            idle = 1;
        } else {
            break;
        }
    }
    free(buf);
    return NULL;
}

static void stop_tunnel(void)
{
    if (!running)
        return;
    char b = 1;
    if (write(wake_pipe[1], &b, 1) < 0)
        perror("hev-socks5-tunnel stand-in: wake");
    pthread_join(worker, NULL);
    close(wake_pipe[0]);
    close(wake_pipe[1]);
    close(tun_fd);
    wake_pipe[0] = wake_pipe[1] = tun_fd = -1;
    running = 0;
}

JNIEXPORT void JNICALL
Java_com_fast_voicevpn_service_TProxyService_TProxyStartService(JNIEnv *env, jobject thiz,
                                                                jstring config_path, jint fd)
{
    char err[768];
    int cfg_mtu, cfg_port;
    (void) thiz;
    if (config_path == NULL) {
        throw_java(env, "java/lang/NullPointerException", "configPath");
        return;
    }
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    if (path == NULL)
        return;
    int rc = read_config(path, &cfg_mtu, &cfg_port, err, sizeof(err));
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (rc != 0) {
        throw_java(env, "java/lang/IllegalArgumentException", err);
        return;
    }
    pthread_mutex_lock(&control);
    stop_tunnel();
    int own_fd = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    if (own_fd < 0) {
        pthread_mutex_unlock(&control);
        snprintf(err, sizeof(err), "bad tun descriptor %d: %s", (int) fd, strerror(errno));
        throw_java(env, "java/lang/IllegalArgumentException", err);
        return;
    }
    if (pipe(wake_pipe) != 0) {
        close(own_fd);
        pthread_mutex_unlock(&control);
        throw_java(env, "java/lang/IllegalStateException", strerror(errno));
        return;
    }
    pthread_mutex_lock(&lock);
    tx_packets = tx_bytes = rx_packets = rx_bytes = 0;
    pthread_mutex_unlock(&lock);
    tun_fd = own_fd;
    mtu = cfg_mtu;
    if (pthread_create(&worker, NULL, tunnel_loop, NULL) != 0) {
        close(wake_pipe[0]);
        close(wake_pipe[1]);
        close(tun_fd);
        wake_pipe[0] = wake_pipe[1] = tun_fd = -1;
        pthread_mutex_unlock(&control);
        throw_java(env, "java/lang/IllegalStateException", "cannot start tunnel thread");
        return;
    }
    running = 1;
    pthread_mutex_unlock(&control);
}

JNIEXPORT void JNICALL
Java_com_fast_voicevpn_service_TProxyService_TProxyStopService(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&control);
    stop_tunnel();
    pthread_mutex_unlock(&control);
}

JNIEXPORT jlongArray JNICALL
Java_com_fast_voicevpn_service_TProxyService_TProxyGetStats(JNIEnv *env, jobject thiz)
{
    jlong values[4];
    (void) thiz;
    pthread_mutex_lock(&lock);
    values[0] = tx_packets;
    values[1] = tx_bytes;
    values[2] = rx_packets;
    values[3] = rx_bytes;
    pthread_mutex_unlock(&lock);
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result != NULL)
        (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
