/*
 * Stand-in for libhpe.so, the native push engine, which cannot be had here. It is not the engine:
 * it connects to no push server. Each native method of com.torlazo.hpe.jni.HpnsEngineAdapter
 * prints one line with its name and arguments through System.out (so the line is flushed in
 * order with Java's own output), and registration works in memory: an auth request makes a
 * registration id from the app id and account id, keeps it for that app id and reports it at
 * once, on the calling thread, through HpnsPlatformAdapter.SendNotificationToNS; an unregister
 * request drops it and reports that the same way. It starts no threads.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAX_APPS 64

static struct { int appId; char regId[128]; } apps[MAX_APPS];
static int appCount;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, line));
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "flush", "()V"));
}

/* the string's characters, or "(null)"; release with done() */
static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)";
}

static void done(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static int find(int appId)
{
	for (int i = 0; i < appCount; i++)
		if (apps[i].appId == appId)
			return i;
	return -1;
}

/* hands an SHpnsRegInfo to HpnsPlatformAdapter.SendNotificationToNS */
static void report(JNIEnv *env, int msgId, int appId, const char *regId)
{
	jclass infoClass = (*env)->FindClass(env, "com/torlazo/hpe/struct/SHpnsRegInfo");
	jobject info = (*env)->AllocObject(env, infoClass);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "msgId", "I"), msgId);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "appId", "I"), appId);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "code", "I"), 0);
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "regId", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, regId));
	jclass platform = (*env)->FindClass(env, "com/torlazo/hpe/jni/HpnsPlatformAdapter");
	(*env)->CallStaticVoidMethod(env, platform,
			(*env)->GetStaticMethodID(env, platform, "SendNotificationToNS", "(Ljava/lang/Object;)V"), info);
}

#define METHOD(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_com_torlazo_hpe_jni_HpnsEngineAdapter_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

METHOD(void, nmsSendAuthReqToEngine, jint appId, jstring accountId)
{
	const char *account = chars(env, accountId);
	say(env, "nmsSendAuthReqToEngine(%d, %s)", appId, account);
	int i = find(appId);
	if (i < 0 && appCount < MAX_APPS) {
		i = appCount++;
		apps[i].appId = appId;
	}
	if (i >= 0) {
		snprintf(apps[i].regId, sizeof apps[i].regId, "reg-%d-%s", appId, account);
		report(env, 1, appId, apps[i].regId);
	}
	done(env, accountId, account);
}

METHOD(void, nmsSendUnReqToEngine, jint appId, jstring accountId)
{
	const char *account = chars(env, accountId);
	say(env, "nmsSendUnReqToEngine(%d, %s)", appId, account);
	done(env, accountId, account);
	int i = find(appId);
	char regId[128] = "";
	if (i >= 0) {
		strcpy(regId, apps[i].regId);
		apps[i] = apps[--appCount];
	}
	report(env, 3, appId, regId);
}

METHOD(jstring, nmsQueryRegIdViaAppId, jint appId)
{
	say(env, "nmsQueryRegIdViaAppId(%d)", appId);
	int i = find(appId);
	return i < 0 ? NULL : (*env)->NewStringUTF(env, apps[i].regId);
}

METHOD(void, nmsSendMsgToEngine, jint appId, jstring msg)
{
	const char *c = chars(env, msg);
	say(env, "nmsSendMsgToEngine(%d, %s)", appId, c);
	done(env, msg, c);
}

METHOD(void, nmsRestPushSeverInfo, jstring dns, jstring addr, jint port, jint time, jint tcport)
{
	const char *d = chars(env, dns), *a = chars(env, addr);
	say(env, "nmsRestPushSeverInfo(%s, %s, %d, %d, %d)", d, a, port, time, tcport);
	done(env, dns, d);
	done(env, addr, a);
}

#define PRINT_ONLY(name) METHOD(void, name) { say(env, #name "()"); }
#define PRINT_INT(name) METHOD(void, name, jint value) { say(env, #name "(%d)", value); }
#define FIXED_INT(name, value) METHOD(jint, name) { say(env, #name "()"); return value; }
#define FIXED_STRING(name, value) METHOD(jstring, name) { say(env, #name "()"); return (*env)->NewStringUTF(env, value); }

PRINT_ONLY(nmSystemInit)
PRINT_ONLY(nmsSystemDestroy)
PRINT_ONLY(nmsInitLog)
PRINT_ONLY(nmsCloseLog)
PRINT_INT(nmsProcessNetworkStatechanged)
PRINT_INT(nmsSendTimerMsgToEngine)
PRINT_INT(nmsProcessDnsResult)
FIXED_INT(nmsGetchannelId, 1001)
FIXED_STRING(nmsGetVersion, "0.0.1-stub")
FIXED_STRING(nmsGetHID, "0000STUB")
FIXED_INT(nmsGetMajorVersion, 0)
FIXED_INT(nmsGetMinorVersion, 1)
FIXED_INT(nmsGetServerIP, 0)
FIXED_INT(nmsGetServerPort, 0)
FIXED_INT(nmsGetSessionId, 0)
FIXED_INT(nmsGetLocalSessionId, 0)
FIXED_INT(nmsGetStatus, 0)
FIXED_INT(nmsCheckUpgrade, 0)
FIXED_STRING(nmsGetDNSHost, "")
