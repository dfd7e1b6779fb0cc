/*
 * Stand-in for the phone's native sound layer: the natives of com.siemens.mp.media.NativePlayer.
 * The JVM loads it as an agent (-agentpath) and binds the natives from it. Nothing is heard: each
 * play prints one line through System.out, lasts LOOP_MILLIS a loop and posts the device's events,
 * which a thread of its own hands to NativePlayer.getPlayerListener().event().
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define LOOP_MILLIS 200
#define QUEUE_SIZE 64
#define STARTED 0
#define END_OF_MEDIA 2

static JavaVM *vm;
static jclass player;
static jmethodID getPlayerListener;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int queue[QUEUE_SIZE], first, queued;
static int playing;             /* a sound plays that ends at ends */
static struct timespec ends;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *jvm, char *options, void *reserved)
{
  vm = jvm;
  return 0;
}

/* Queues an event code; the caller holds the lock. */
static void post(int code)
{
  if(queued < QUEUE_SIZE)
  {
    queue[(first + queued++) % QUEUE_SIZE] = code;
    pthread_cond_signal(&wake);
  }
}

static int ended(void)
{
  struct timespec now;
  clock_gettime(CLOCK_REALTIME, &now);
  return now.tv_sec > ends.tv_sec || (now.tv_sec == ends.tv_sec && now.tv_nsec >= ends.tv_nsec);
}

/* The device's event thread: delivers the queued codes in order, and ends the playing sound. */
static void *events(void *unused)
{
  JNIEnv *env;
  (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
  pthread_mutex_lock(&lock);
  for(;;)
  {
    if(queued == 0)
    {
      if(playing && ended())
      {
        playing = 0;
        post(END_OF_MEDIA);
      }
      else if(playing)
        pthread_cond_timedwait(&wake, &lock, &ends);
      else
        pthread_cond_wait(&wake, &lock);
      continue;
    }
    int code = queue[first];
    first = (first + 1) % QUEUE_SIZE;
    queued--;
    pthread_mutex_unlock(&lock);
    jobject listener = (*env)->CallStaticObjectMethod(env, player, getPlayerListener);
    if(listener != NULL)
    {
      jclass type = (*env)->GetObjectClass(env, listener);
      (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, type, "event", "(I)V"), code);
      (*env)->DeleteLocalRef(env, type);
      (*env)->DeleteLocalRef(env, listener);
    }
    if((*env)->ExceptionCheck(env))
      (*env)->ExceptionDescribe(env);
    pthread_mutex_lock(&lock);
  }
  return NULL;
}

/* Prints a line through Java's System.out: the device's speaker. */
static void say(JNIEnv *env, const char *format, ...)
{
  char line[512];
  va_list args;
  va_start(args, format);
  vsnprintf(line, sizeof line, format, args);
  va_end(args);
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jobject out = (*env)->GetStaticObjectField(env, system,
      (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
  (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
      "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line));
}

/* Starts a sound in place of the one before: STARTED now, END_OF_MEDIA after its loops (never
   for 0). */
static jboolean play(JNIEnv *env, const char *what, jint type, jint loops, jint volume)
{
  say(env, "play %s type %d loops %d volume %d", what, type, loops, volume);
  pthread_mutex_lock(&lock);
  long millis = (long) LOOP_MILLIS * loops;
  clock_gettime(CLOCK_REALTIME, &ends);
  ends.tv_sec += millis / 1000 + (ends.tv_nsec + millis % 1000 * 1000000) / 1000000000;
  ends.tv_nsec = (ends.tv_nsec + millis % 1000 * 1000000) % 1000000000;
  playing = loops > 0;
  post(STARTED);
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_init(JNIEnv *env, jclass cls)
{
  pthread_t thread;
  player = (*env)->NewGlobalRef(env, cls);
  getPlayerListener = (*env)->GetStaticMethodID(env, cls, "getPlayerListener",
      "()Lcom/siemens/mp/media/NativePlayerListener;");
  pthread_create(&thread, NULL, events, NULL);
  pthread_detach(thread);
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundFile(JNIEnv *env,
    jobject self, jstring filename, jint type, jint loops, jint volume)
{
  const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
  FILE *file = fopen(name, "rb");
  long size = 0;
  if(file != NULL)
  {
    fseek(file, 0, SEEK_END);
    size = ftell(file);
    fclose(file);
  }
  jboolean played = size > 0 && play(env, name, type, loops, volume);
  (*env)->ReleaseStringUTFChars(env, filename, name);
  return played;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundData(JNIEnv *env,
    jobject self, jbyteArray data, jint type, jint loops, jint volume)
{
  char what[32];
  jsize size = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
  snprintf(what, sizeof what, "%d bytes", (int) size);
  return size > 0 && play(env, what, type, loops, volume);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_stopSound(JNIEnv *env, jclass cls)
{
  pthread_mutex_lock(&lock);
  playing = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_setVolume(JNIEnv *env, jclass cls,
    jint volume)
{
  say(env, "volume %d", volume);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_addSoundEvent(JNIEnv *env, jclass cls,
    jint event)
{
  pthread_mutex_lock(&lock);
  post(event);
  pthread_mutex_unlock(&lock);
}

/* Deletes the sound files that prefetch() writes into the file area, the working directory. */
JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_deleteSoundFiles(JNIEnv *env,
    jobject self)
{
  DIR *dir = opendir(".");
  struct dirent *entry;
  while(dir != NULL && (entry = readdir(dir)) != NULL)
  {
    const char *dot = strrchr(entry->d_name, '.');
    if(dot != NULL && (!strcmp(dot, ".wav") || !strcmp(dot, ".mid") || !strcmp(dot, ".seq")
        || !strcmp(dot, ".si3")))
      unlink(entry->d_name);
  }
  if(dir != NULL)
    closedir(dir);
}
