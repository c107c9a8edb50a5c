/*
 * Stand-in for libCommonDrive, the device's sensor driver, for CommonDrive's two native methods.
 * The sensors are files in the folder that stands in for the device, named by the system property
 * cit.device: "proximity" holds the proximity sensor's raw reading now, and a file
 * "accelerometer" means that the accelerometer is present.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static int device_file(JNIEnv *env, const char *name, char *path, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring dir = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "cit.device"));
    if (dir == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, size, "%s/%s", chars, name);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    return 1;
}

/* The raw reading that the proximity sensor holds now, or -1 where there is none. */
JNIEXPORT jint JNICALL Java_sim_android_cit_CommonDrive_proximityCalibration(JNIEnv *env,
        jobject self, jint sub)
{
    char path[4096];
    int value = -1;
    FILE *file;
    if (device_file(env, "proximity", path, sizeof path) && (file = fopen(path, "r")) != NULL) {
        if (fscanf(file, "%d", &value) != 1)
            value = -1;
        fclose(file);
    }
    return value;
}

/* 0 where the accelerometer is present, -1 where it is not. */
JNIEXPORT jint JNICALL Java_sim_android_cit_CommonDrive_motionsensorCalibration(JNIEnv *env,
        jobject self)
{
    char path[4096];
    if (device_file(env, "accelerometer", path, sizeof path) && access(path, F_OK) == 0)
        return 0;
    return -1;
}
