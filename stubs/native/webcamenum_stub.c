/*
 * Stand-in for the webcam enumeration library of quarivia.webcamlister (built as
 * libwebcamenum.so). It lists the /dev/video* device nodes present, writing
 * "/dev/videoN\n" for each into buf (UTF-8, each name ended by a line break, as
 * webcamlister.run() splits them). webcamlister.run() reads the return value as
 * the number of bytes written, so that is what is returned: 0 when there are none.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *env, jclass c, jbyteArray buf)
{
    if (!buf) return 0;
    jsize cap = (*env)->GetArrayLength(env, buf);
    DIR *d = opendir("/dev");
    if (!d) return 0;
    char line[300];
    jint used = 0;
    struct dirent *ent;
    while ((ent = readdir(d)) != NULL) {
        if (strncmp(ent->d_name, "video", 5) != 0) continue;
        int n = snprintf(line, sizeof line, "/dev/%s\n", ent->d_name);
        if (n <= 0 || n >= (int)sizeof line || used + n > cap) continue;
        (*env)->SetByteArrayRegion(env, buf, used, n, (jbyte *)line);
        used += n;
    }
    closedir(d);
    return used;
}
