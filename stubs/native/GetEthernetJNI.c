/*
 * Stand-in for the native library GetEthernetJNI, which the licence code loads
 * (com.bellano.archicad.studserialization.GetEthernetCardAddress) and which can't be had.
 * It reads this machine's real network interfaces (getifaddrs):
 *  - GetEthernetCardAddress.getFirstImp: the hardware address of the first network card that is
 *    up and not loopback, or null when there is none.
 *  - GetMachineIdentifiers.ctx_*: walks the machine identifiers, here the hardware address of
 *    every network card that is not loopback (type 1). GetMachineIdentifiers loads no library of
 *    its own; its natives are found here once GetEthernetCardAddress has loaded this one.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The licence file holds 16 address bytes, so the address is handed back zero-padded to 16. */
#define ADDRESS_BYTES 16
#define TYPE_NETWORK_CARD 1

static struct sockaddr_ll *hardwareAddress(struct ifaddrs *ifa, int upOnly)
{
    struct sockaddr_ll *ll;
    int i;
    if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_PACKET
            || (ifa->ifa_flags & IFF_LOOPBACK) || (upOnly && !(ifa->ifa_flags & IFF_UP)))
        return NULL;
    ll = (struct sockaddr_ll *) ifa->ifa_addr;
    for (i = 0; i < ll->sll_halen; i++)
        if (ll->sll_addr[i] != 0)
            return ll;
    return NULL;
}

static jbyteArray toByteArray(JNIEnv *env, struct sockaddr_ll *ll, int size)
{
    jbyte bytes[ADDRESS_BYTES];
    jbyteArray result = (*env)->NewByteArray(env, size);
    memset(bytes, 0, sizeof(bytes));
    memcpy(bytes, ll->sll_addr, ll->sll_halen < size ? ll->sll_halen : size);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, size, bytes);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_bellano_archicad_studserialization_GetEthernetCardAddress_getFirstImp(JNIEnv *env, jobject self)
{
    struct ifaddrs *list, *ifa;
    jbyteArray result = NULL;
    if (getifaddrs(&list) != 0)
        return NULL;
    for (ifa = list; ifa != NULL && result == NULL; ifa = ifa->ifa_next) {
        struct sockaddr_ll *ll = hardwareAddress(ifa, 1);
        if (ll != NULL)
            result = toByteArray(env, ll, ADDRESS_BYTES);
    }
    freeifaddrs(list);
    return result;
}

/* The iteration context: the interface list and the entry the walk stands on. */
typedef struct {
    struct ifaddrs *list;
    struct ifaddrs *current;
    int started;
} Context;

JNIEXPORT jlong JNICALL
Java_com_bellano_archicad_studserialization_GetMachineIdentifiers_ctx_1create(JNIEnv *env, jclass cls)
{
    Context *ctx = (Context *) calloc(1, sizeof(Context));
    if (getifaddrs(&ctx->list) != 0)
        ctx->list = NULL;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_com_bellano_archicad_studserialization_GetMachineIdentifiers_ctx_1destroy(JNIEnv *env, jclass cls, jlong handle)
{
    Context *ctx = (Context *) (intptr_t) handle;
    if (ctx->list != NULL)
        freeifaddrs(ctx->list);
    free(ctx);
}

JNIEXPORT jboolean JNICALL
Java_com_bellano_archicad_studserialization_GetMachineIdentifiers_ctx_1getNext(JNIEnv *env, jclass cls, jlong handle)
{
    Context *ctx = (Context *) (intptr_t) handle;
    struct ifaddrs *ifa = ctx->started ? (ctx->current != NULL ? ctx->current->ifa_next : NULL) : ctx->list;
    ctx->started = 1;
    while (ifa != NULL && hardwareAddress(ifa, 0) == NULL)
        ifa = ifa->ifa_next;
    ctx->current = ifa;
    return ifa != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_bellano_archicad_studserialization_GetMachineIdentifiers_ctx_1getData(JNIEnv *env, jclass cls, jlong handle)
{
    Context *ctx = (Context *) (intptr_t) handle;
    struct sockaddr_ll *ll = ctx->current != NULL ? hardwareAddress(ctx->current, 0) : NULL;
    return ll != NULL ? toByteArray(env, ll, ll->sll_halen) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_bellano_archicad_studserialization_GetMachineIdentifiers_ctx_1getType(JNIEnv *env, jclass cls, jlong handle)
{
    return TYPE_NETWORK_CARD;
}
