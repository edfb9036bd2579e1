/*
 * libpbwcsysprobe: the JNI library behind org.dalbelio.phonesentry.sysprobe.NativeProbe.
 * nativeDescribe: one line naming the kernel and machine; nativeVisibleProcessCount: the numeric
 * entries of /proc; nativeSampleCpuSnapshot: the text that ProcFsCpuReader.snapshot() produces
 * ("clk_tck=<n> ncpu=<n>", then "<pid> <uid> <utime+stime> <comm>" per process).
 */
#include <ctype.h>
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

static int is_pid(const char *name) {
    if (!*name) return 0;
    for (const char *p = name; *p; p++) if (!isdigit((unsigned char) *p)) return 0;
    return atoi(name) > 0;
}

JNIEXPORT jstring JNICALL
Java_org_dalbelio_phonesentry_sysprobe_NativeProbe_nativeDescribe(JNIEnv *env, jobject self) {
    struct utsname u;
    char line[512];
    if (uname(&u) != 0) return (*env)->NewStringUTF(env, "unknown system");
    snprintf(line, sizeof line, "%s %s %s, %ld CPUs online", u.sysname, u.release, u.machine,
             sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL
Java_org_dalbelio_phonesentry_sysprobe_NativeProbe_nativeVisibleProcessCount(JNIEnv *env, jobject self) {
    DIR *proc = opendir("/proc");
    if (!proc) return -1;
    int count = 0;
    struct dirent *e;
    while ((e = readdir(proc)) != NULL) if (is_pid(e->d_name)) count++;
    closedir(proc);
    return count;
}

/* Appends "<pid> <uid> <ticks> <comm>\n" for one process; returns 0 when it vanished or is unreadable. */
static int append_process(const char *pid, char **buf, size_t *len, size_t *cap) {
    char path[64], stat_text[1024];
    struct stat st;
    snprintf(path, sizeof path, "/proc/%s", pid);
    if (stat(path, &st) != 0) return 0;
    snprintf(path, sizeof path, "/proc/%s/stat", pid);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    size_t n = fread(stat_text, 1, sizeof stat_text - 1, f);
    fclose(f);
    stat_text[n] = '\0';
    char *open = strchr(stat_text, '('), *close = strrchr(stat_text, ')');
    if (!open || !close || close < open) return 0;
    *close = '\0';
    char comm[256];
    snprintf(comm, sizeof comm, "%s", open + 1);
    for (char *c = comm; *c; c++) if (isspace((unsigned char) *c)) *c = '_';
    if (!*comm) strcpy(comm, "?");
    /* after ")": state ppid pgrp session tty tpgid flags minflt cminflt majflt cmajflt utime stime */
    long long utime, stime;
    if (sscanf(close + 1, " %*s %*s %*s %*s %*s %*s %*s %*s %*s %*s %*s %lld %lld", &utime, &stime) != 2) return 0;
    if (utime < 0 || stime < 0) return 0;
    if (*cap - *len < 512) {
        *cap *= 2;
        char *grown = realloc(*buf, *cap);
        if (!grown) return 0;
        *buf = grown;
    }
    *len += snprintf(*buf + *len, *cap - *len, "%s %u %lld %s\n", pid, (unsigned) st.st_uid, utime + stime, comm);
    return 1;
}

JNIEXPORT jstring JNICALL
Java_org_dalbelio_phonesentry_sysprobe_NativeProbe_nativeSampleCpuSnapshot(JNIEnv *env, jobject self) {
    size_t cap = 64 * 1024, len = 0;
    char *buf = malloc(cap);
    if (!buf) return NULL;
    long clk = sysconf(_SC_CLK_TCK);
    long ncpu = sysconf(_SC_NPROCESSORS_ONLN);
    len += snprintf(buf, cap, "clk_tck=%ld ncpu=%ld\n", clk > 0 ? clk : 0, ncpu > 0 ? ncpu : 1);
    DIR *proc = opendir("/proc");
    if (proc) {
        struct dirent *e;
        while ((e = readdir(proc)) != NULL) if (is_pid(e->d_name)) append_process(e->d_name, &buf, &len, &cap);
        closedir(proc);
    }
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}
