/*
 * STAND-IN for the ARService access component's native client library (arsharelib), which is
 * outside code that can't be had here. It is a JNI library with exactly the native methods that
 * cn.com.syverio.hssweb.ARConnection declares, written from their callers, and it talks to the
 * ARService server stand-in (stubs/arservice/ARService.java) over TCP:
 *
 *   frame    = u32 length of the body, then the body (all integers big-endian)
 *   request  = u32 branch, u32 function, u64 sender id, pack
 *   answer   = u64 sender id, i32 error number, str error message, pack
 *   pack     = u32 field count, u32 record count, field names, then the values record by record
 *   str      = u32 byte length, then the bytes
 *
 * Each connection number owns one pack: it is filled by PackSetRange, PackAddField and the
 * PackAddValue natives before SendPack, and replaced by the answer's pack on ReceivePack, with the
 * cursor on its first record. Values are kept as strings. The DES password of ARConnectC is not
 * used: the stand-in does not encrypt the link.
 */
#include <jni.h>
#include "cn_com_syverio_hssweb_ARConnection.h"

#include <arpa/inet.h>
#include <ctype.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_com_syverio_hssweb_ARConnection_##name
#define MAX_CONN 256
#define MAX_FRAME (64 * 1024 * 1024)

typedef struct {
    int fields, records;   /* the declared range */
    char **names;          /* fields entries */
    char **values;         /* fields * records entries, record by record */
    int nnames, nvalues;   /* how many were added */
    int cur;               /* 0-based record under the cursor; records means past the end */
} Pack;

typedef struct {
    int used, fd;
    int branch, func;
    jlong senderId;
    int errorNo;
    char *errorMsg;
    Pack pack;
} Conn;

typedef struct {
    char *p;
    size_t n, cap;
} Buf;

typedef struct {
    pthread_mutex_t lock;
    Conn conns[MAX_CONN];
} Shared;

/* ARConnectionPool loads a fresh copy of this library on every init, and the JVM may bind each
 * native method to any loaded copy, so all copies in a process share one table: the first copy
 * loaded allocates it and leaves "pid:address" in the environment for the later ones. */
static Shared *shared;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    const char *anchor = getenv("ARSHARELIB_STATE");
    char text[64];
    unsigned long long pid = 0, address = 0;
    if (anchor != NULL && sscanf(anchor, "%llu:%llx", &pid, &address) == 2 && pid == (unsigned long long)getpid()) {
        shared = (Shared *)(uintptr_t)address;
    } else {
        shared = calloc(1, sizeof(Shared));
        pthread_mutex_init(&shared->lock, NULL);
        snprintf(text, sizeof(text), "%llu:%llx", (unsigned long long)getpid(), (unsigned long long)(uintptr_t)shared);
        setenv("ARSHARELIB_STATE", text, 1);
    }
    return JNI_VERSION_1_6;
}

static Conn *conn_of(jint no) {
    return no >= 0 && no < MAX_CONN && shared->conns[no].used ? &shared->conns[no] : NULL;
}

static void pack_clear(Pack *p) {
    int i;
    for (i = 0; i < p->nnames; i++) free(p->names[i]);
    for (i = 0; i < p->fields * p->records; i++) free(p->values[i]);
    free(p->names);
    free(p->values);
    memset(p, 0, sizeof(*p));
}

static void pack_range(Pack *p, int fields, int records) {
    pack_clear(p);
    p->fields = fields;
    p->records = records;
    p->names = calloc(fields + 1, sizeof(char *));
    p->values = calloc((size_t)fields * records + 1, sizeof(char *));
}

static char *copy_of(const char *s, size_t n) {
    char *c = malloc(n + 1);
    memcpy(c, s, n);
    c[n] = 0;
    return c;
}

static jint pack_add_value(Pack *p, const char *s, size_t n) {
    if (p->nvalues >= p->fields * p->records) return -1;
    p->values[p->nvalues++] = copy_of(s, n);
    return 0;
}

static const char *pack_value(Pack *p, int col) {
    const char *v;
    if (p->cur < 0 || p->cur >= p->records || col < 0 || col >= p->fields) return "";
    v = p->values[p->cur * p->fields + col];
    return v ? v : "";
}

static int pack_index(JNIEnv *env, Pack *p, jstring name) {
    int i, found = -1;
    const char *s;
    if (name == NULL) return -1;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; i < p->nnames && found < 0; i++) {
        if (p->names[i] && strcmp(p->names[i], s) == 0) found = i;
    }
    (*env)->ReleaseStringUTFChars(env, name, s);
    return found;
}

static const char *value_by_name(JNIEnv *env, jint no, jstring name) {
    Conn *c = conn_of(no);
    return c ? pack_value(&c->pack, pack_index(env, &c->pack, name)) : "";
}

static const char *value_by_col(jint no, jint col) {
    Conn *c = conn_of(no);
    return c ? pack_value(&c->pack, col) : "";
}

static jbyteArray bytes_of(JNIEnv *env, const char *s) {
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

/* ---- encoding ---- */

static void buf_put(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static void buf_u32(Buf *b, uint32_t v) {
    v = htonl(v);
    buf_put(b, &v, 4);
}

static void buf_str(Buf *b, const char *s) {
    size_t n = s ? strlen(s) : 0;
    buf_u32(b, (uint32_t)n);
    buf_put(b, s, n);
}

static void pack_encode(Pack *p, Buf *b) {
    int i;
    buf_u32(b, (uint32_t)p->fields);
    buf_u32(b, (uint32_t)p->records);
    for (i = 0; i < p->fields; i++) buf_str(b, i < p->nnames ? p->names[i] : "");
    for (i = 0; i < p->fields * p->records; i++) buf_str(b, p->values[i]);
}

typedef struct {
    const char *p;
    size_t left;
    int bad;
} Reader;

static uint32_t rd_u32(Reader *r) {
    uint32_t v = 0;
    if (r->left < 4) {
        r->bad = 1;
        return 0;
    }
    memcpy(&v, r->p, 4);
    r->p += 4;
    r->left -= 4;
    return ntohl(v);
}

static char *rd_str(Reader *r) {
    uint32_t n = rd_u32(r);
    char *s;
    if (r->bad || n > r->left) {
        r->bad = 1;
        return NULL;
    }
    s = copy_of(r->p, n);
    r->p += n;
    r->left -= n;
    return s;
}

/* ---- sockets ---- */

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static int open_socket(JNIEnv *env, jstring address, jstring port) {
    struct addrinfo hints, *res, *ai;
    const char *a, *p;
    int fd = -1;
    if (address == NULL || port == NULL) return -1;
    a = (*env)->GetStringUTFChars(env, address, NULL);
    p = (*env)->GetStringUTFChars(env, port, NULL);
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(a, p, &hints, &res) == 0) {
        for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, address, a);
    (*env)->ReleaseStringUTFChars(env, port, p);
    return fd;
}

static void conn_close(Conn *c) {
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
}

static void conn_free(Conn *c) {
    conn_close(c);
    pack_clear(&c->pack);
    free(c->errorMsg);
    memset(c, 0, sizeof(*c));
}

/* Reads n bytes before the deadline: 0, or -2 on timeout, -1 when the connection has gone. */
static int recv_full(int fd, char *d, size_t n, long deadline) {
    while (n > 0) {
        struct pollfd pfd = {fd, POLLIN, 0};
        long wait = deadline - now_ms();
        ssize_t got;
        int ready;
        if (wait <= 0) return -2;
        ready = poll(&pfd, 1, (int)wait);
        if (ready < 0) continue; /* interrupted */
        if (ready == 0) return -2;
        got = recv(fd, d, n, 0);
        if (got <= 0) return -1;
        d += got;
        n -= (size_t)got;
    }
    return 0;
}

static int send_all(int fd, const char *d, size_t n) {
    while (n > 0) {
        ssize_t sent = send(fd, d, n, MSG_NOSIGNAL);
        if (sent <= 0) return -1;
        d += sent;
        n -= (size_t)sent;
    }
    return 0;
}

/* ---- connections ---- */

FN(jint, ARInitC)(JNIEnv *env, jclass cls) {
    return 0;
}

FN(jint, ARUnInitC)(JNIEnv *env, jclass cls) {
    int i;
    pthread_mutex_lock(&shared->lock);
    for (i = 0; i < MAX_CONN; i++) {
        if (shared->conns[i].used) conn_free(&shared->conns[i]);
    }
    pthread_mutex_unlock(&shared->lock);
    return 0;
}

FN(jint, ARConnectC)(JNIEnv *env, jobject self, jstring address, jstring port, jstring desPass) {
    int i, fd = open_socket(env, address, port);
    if (fd < 0) return -1;
    pthread_mutex_lock(&shared->lock);
    for (i = 0; i < MAX_CONN && shared->conns[i].used; i++) {
    }
    if (i < MAX_CONN) {
        shared->conns[i].used = 1;
        shared->conns[i].fd = fd;
    }
    pthread_mutex_unlock(&shared->lock);
    if (i == MAX_CONN) {
        close(fd);
        return -2;
    }
    return i;
}

FN(jint, ARDisConnectC)(JNIEnv *env, jobject self, jint no) {
    Conn *c = conn_of(no);
    if (c == NULL) return -1;
    pthread_mutex_lock(&shared->lock);
    conn_free(c);
    pthread_mutex_unlock(&shared->lock);
    return 0;
}

FN(jint, ReConnectC)(JNIEnv *env, jobject self, jint no, jstring address, jstring port) {
    Conn *c;
    if (no < 0 || no >= MAX_CONN) return -1;
    c = &shared->conns[no];
    pthread_mutex_lock(&shared->lock);
    conn_close(c);
    c->used = 1;
    pthread_mutex_unlock(&shared->lock);
    c->fd = open_socket(env, address, port);
    return c->fd < 0 ? -1 : no;
}

FN(jint, SendPackC)(JNIEnv *env, jobject self, jint no, jint branchNo, jint funcNo, jlong senderId) {
    Conn *c = conn_of(no);
    Buf b = {NULL, 0, 0};
    int ret;
    if (c == NULL || c->fd < 0) return -1;
    c->branch = branchNo;
    c->func = funcNo;
    buf_u32(&b, 0);
    buf_u32(&b, (uint32_t)c->branch);
    buf_u32(&b, (uint32_t)c->func);
    buf_u32(&b, (uint32_t)((uint64_t)senderId >> 32));
    buf_u32(&b, (uint32_t)senderId);
    pack_encode(&c->pack, &b);
    *(uint32_t *)b.p = htonl((uint32_t)(b.n - 4));
    ret = send_all(c->fd, b.p, b.n);
    free(b.p);
    return ret;
}

FN(jint, ReceivePackC)(JNIEnv *env, jobject self, jint no, jint timeOut) {
    Conn *c = conn_of(no);
    long deadline = now_ms() + timeOut;
    uint32_t len;
    char *body;
    Reader r;
    uint64_t id;
    int ret, i, fields, records;
    if (c == NULL || c->fd < 0) return -1;
    ret = recv_full(c->fd, (char *)&len, 4, deadline);
    if (ret < 0) return ret;
    len = ntohl(len);
    if (len > MAX_FRAME) return -3;
    body = malloc(len + 1);
    ret = recv_full(c->fd, body, len, deadline);
    if (ret < 0) {
        free(body);
        return ret;
    }
    r.p = body;
    r.left = len;
    r.bad = 0;
    id = (uint64_t)rd_u32(&r) << 32;
    id |= rd_u32(&r);
    c->senderId = (jlong)id;
    c->errorNo = (int)rd_u32(&r);
    free(c->errorMsg);
    c->errorMsg = rd_str(&r);
    fields = (int)rd_u32(&r);
    records = (int)rd_u32(&r);
    if (r.bad || fields < 0 || records < 0 || (size_t)fields * records > len) {
        pack_clear(&c->pack);
        free(body);
        return -3;
    }
    pack_range(&c->pack, fields, records);
    for (i = 0; i < fields && !r.bad; i++) c->pack.names[c->pack.nnames++] = rd_str(&r);
    for (i = 0; i < fields * records && !r.bad; i++) c->pack.values[c->pack.nvalues++] = rd_str(&r);
    free(body);
    return r.bad ? -3 : 0;
}

FN(jlong, GetSenderIdC)(JNIEnv *env, jobject self, jint no) {
    Conn *c = conn_of(no);
    return c ? c->senderId : -1;
}

FN(jint, GetARErrorNoC)(JNIEnv *env, jobject self, jint no) {
    Conn *c = conn_of(no);
    return c ? c->errorNo : -1;
}

FN(jbyteArray, GetARErrorMsgC)(JNIEnv *env, jobject self, jint no) {
    Conn *c = conn_of(no);
    return bytes_of(env, c && c->errorMsg ? c->errorMsg : "");
}

/* ---- filling the pack ---- */

static jint clear_pack(jint no) {
    Conn *c = conn_of(no);
    if (c == NULL) return -1;
    pack_clear(&c->pack);
    return 0;
}

FN(jint, PackInitC)(JNIEnv *env, jobject self, jint no) {
    return clear_pack(no);
}

FN(jint, PackUnInitC)(JNIEnv *env, jobject self, jint no) {
    return clear_pack(no);
}

FN(jint, UnPackInitC)(JNIEnv *env, jobject self, jint no) {
    return clear_pack(no);
}

FN(jint, UnPackUnInitC)(JNIEnv *env, jobject self, jint no) {
    return clear_pack(no);
}

FN(void, PackResetC)(JNIEnv *env, jobject self, jint no) {
    clear_pack(no);
}

FN(void, SetHeadC)(JNIEnv *env, jobject self, jint no, jint branch, jint funcno) {
    Conn *c = conn_of(no);
    if (c == NULL) return;
    c->branch = branch;
    c->func = funcno;
}

FN(jint, PackSetRangeC)(JNIEnv *env, jobject self, jint no, jint fieldCount, jint recordCount) {
    Conn *c = conn_of(no);
    if (c == NULL || fieldCount < 0 || recordCount < 0) return -1;
    pack_range(&c->pack, fieldCount, recordCount);
    return 0;
}

/* Keeps recordCount records from the 0-based record startPos on; records past the old end are
 * empty, and values added later go after the last kept one. */
FN(jint, PackSetRecordCountC)(JNIEnv *env, jobject self, jint no, jint startPos, jint recordCount) {
    Conn *c = conn_of(no);
    Pack *p;
    char **values;
    int i, from, keep;
    if (c == NULL || startPos < 0 || recordCount < 0 || startPos > c->pack.records) return -1;
    p = &c->pack;
    from = startPos * p->fields;
    keep = p->nvalues - from;
    if (keep < 0) keep = 0;
    if (keep > recordCount * p->fields) keep = recordCount * p->fields;
    values = calloc((size_t)p->fields * recordCount + 1, sizeof(char *));
    for (i = 0; i < p->fields * p->records; i++) {
        if (i >= from && i < from + keep) {
            values[i - from] = p->values[i];
        } else {
            free(p->values[i]);
        }
    }
    free(p->values);
    p->values = values;
    p->records = recordCount;
    p->nvalues = keep;
    p->cur = 0;
    return 0;
}

FN(jint, PackAddFieldC)(JNIEnv *env, jobject self, jint no, jstring fieldName) {
    Conn *c = conn_of(no);
    const char *s;
    if (c == NULL || fieldName == NULL || c->pack.nnames >= c->pack.fields) return -1;
    s = (*env)->GetStringUTFChars(env, fieldName, NULL);
    c->pack.names[c->pack.nnames++] = copy_of(s, strlen(s));
    (*env)->ReleaseStringUTFChars(env, fieldName, s);
    return 0;
}

static jint add_bytes(JNIEnv *env, jint no, jbyteArray value, int trim) {
    Conn *c = conn_of(no);
    jsize n;
    jbyte *v;
    const char *s;
    jint ret;
    if (c == NULL) return -1;
    n = value ? (*env)->GetArrayLength(env, value) : 0;
    v = value ? (*env)->GetByteArrayElements(env, value, NULL) : NULL;
    s = (const char *)v;
    if (trim) {
        while (n > 0 && isspace((unsigned char)s[0])) {
            s++;
            n--;
        }
        while (n > 0 && isspace((unsigned char)s[n - 1])) n--;
    }
    ret = pack_add_value(&c->pack, s ? s : "", (size_t)n);
    if (v) (*env)->ReleaseByteArrayElements(env, value, v, JNI_ABORT);
    return ret;
}

FN(jint, PackAddValueStrC)(JNIEnv *env, jobject self, jint no, jbyteArray value) {
    return add_bytes(env, no, value, 0);
}

FN(jint, PackAddValueStrTrimC)(JNIEnv *env, jobject self, jint no, jbyteArray value) {
    return add_bytes(env, no, value, 1);
}

static jint add_text(jint no, const char *s) {
    Conn *c = conn_of(no);
    return c ? pack_add_value(&c->pack, s, strlen(s)) : -1;
}

FN(jint, PackAddValueIntC)(JNIEnv *env, jobject self, jint no, jint value) {
    char s[16];
    snprintf(s, sizeof(s), "%d", (int)value);
    return add_text(no, s);
}

FN(jint, PackAddValueFloatC)(JNIEnv *env, jobject self, jint no, jdouble value, jint decimals) {
    char s[400];
    snprintf(s, sizeof(s), "%.*f", decimals < 0 ? 0 : (int)decimals, (double)value);
    return add_text(no, s);
}

FN(jint, PackAddValueCharC)(JNIEnv *env, jobject self, jint no, jchar value) {
    char s[2] = {(char)value, 0};
    return add_text(no, s);
}

FN(jint, PackLenC)(JNIEnv *env, jobject self, jint no) {
    Conn *c = conn_of(no);
    Buf b = {NULL, 0, 0};
    if (c == NULL) return -1;
    pack_encode(&c->pack, &b);
    free(b.p);
    return (jint)b.n;
}

/* ---- reading the pack ---- */

static Pack *pack_of(jint no) {
    Conn *c = conn_of(no);
    return c ? &c->pack : NULL;
}

FN(void, PackFirstC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    if (p) p->cur = 0;
}

FN(void, PackLastC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    if (p) p->cur = p->records > 0 ? p->records - 1 : 0;
}

FN(jint, PackMoveByC)(JNIEnv *env, jobject self, jint no, jint distance) {
    Pack *p = pack_of(no);
    int to;
    if (p == NULL) return -1;
    to = p->cur + distance;
    p->cur = to < 0 ? 0 : to > p->records ? p->records : to;
    return p->cur == to ? 0 : -1;
}

FN(void, PackNextC)(JNIEnv *env, jobject self, jint no) {
    Java_cn_com_syverio_hssweb_ARConnection_PackMoveByC(env, self, no, 1);
}

FN(void, PackPriorC)(JNIEnv *env, jobject self, jint no) {
    Java_cn_com_syverio_hssweb_ARConnection_PackMoveByC(env, self, no, -1);
}

/* Record numbers are 1-based, as in ARDataSet. */
FN(jint, PackGetRecNoC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    return p ? p->cur + 1 : -1;
}

FN(jint, PackSetRecNoC)(JNIEnv *env, jobject self, jint no, jint recNo) {
    Pack *p = pack_of(no);
    if (p == NULL || recNo < 1 || recNo > p->records) return -1;
    p->cur = recNo - 1;
    return 0;
}

FN(jint, PackEofC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    return p == NULL || p->cur >= p->records;
}

FN(jint, PackBofC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    return p == NULL || p->cur == 0;
}

FN(jint, PackFieldCountC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    return p ? p->fields : -1;
}

FN(jint, PackRecordCountC)(JNIEnv *env, jobject self, jint no) {
    Pack *p = pack_of(no);
    return p ? p->records : -1;
}

FN(jbyteArray, PackGetFieldNameC)(JNIEnv *env, jobject self, jint no, jint col) {
    Pack *p = pack_of(no);
    return bytes_of(env, p && col >= 0 && col < p->nnames && p->names[col] ? p->names[col] : "");
}

FN(jbyteArray, PackValueStrC)(JNIEnv *env, jobject self, jint no, jint col) {
    return bytes_of(env, value_by_col(no, col));
}

FN(jint, PackValueIntC)(JNIEnv *env, jobject self, jint no, jint col) {
    return atoi(value_by_col(no, col));
}

FN(jdouble, PackValueFloatC)(JNIEnv *env, jobject self, jint no, jint col) {
    return atof(value_by_col(no, col));
}

FN(jchar, PackValueCharC)(JNIEnv *env, jobject self, jint no, jint col) {
    return (unsigned char)value_by_col(no, col)[0];
}

FN(jbyteArray, PackValueStrByNameC)(JNIEnv *env, jobject self, jint no, jstring fieldName) {
    return bytes_of(env, value_by_name(env, no, fieldName));
}

FN(jint, PackValueIntByNameC)(JNIEnv *env, jobject self, jint no, jstring fieldName) {
    return atoi(value_by_name(env, no, fieldName));
}

FN(jdouble, PackValueFloatByNameC)(JNIEnv *env, jobject self, jint no, jstring fieldName) {
    return atof(value_by_name(env, no, fieldName));
}

FN(jchar, PackValueCharByNameC)(JNIEnv *env, jobject self, jint no, jstring fieldName) {
    return (unsigned char)value_by_name(env, no, fieldName)[0];
}

/* Shifts each printable ASCII byte within the printable range by an amount that depends on the key
 * and the byte's position, so the result stays printable and the shift can be undone; other bytes
 * pass unchanged. */
FN(jbyteArray, EncodeC)(JNIEnv *env, jobject self, jbyteArray pwd, jint key) {
    jsize i, n = pwd ? (*env)->GetArrayLength(env, pwd) : 0;
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *b;
    if (n == 0) return out;
    b = (*env)->GetByteArrayElements(env, pwd, NULL);
    for (i = 0; i < n; i++) {
        int v = (unsigned char)b[i];
        if (v >= 0x20 && v <= 0x7e) {
            int shift = (int)(((long)key + i + 1) % 95 + 95) % 95;
            b[i] = (jbyte)(0x20 + (v - 0x20 + shift) % 95);
        }
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, pwd, b, JNI_ABORT);
    return out;
}
