/*
 * Stand-in for the agent's own Linux JNI library, a5native-linux-x64, which the first commit does not
 * hold: only the two calls the service makes on Linux, LinuxSysInfo.sysinfo (total memory) and
 * LinuxCpuId.cpuid (one cpuid leaf). The pom builds it into target/native on Linux, whatever the processor,
 * under the name the Java side loads on 64-bit machines; tools/service-demo.sh puts that folder on
 * java.library.path. A processor without the cpuid instruction (Arm) reports every cpuid call as failed.
 */
#include <jni.h>
#include <string.h>
#include <sys/sysinfo.h>
#if defined(__x86_64__) || defined(__i386__)
#include <cpuid.h>
#endif

/* systemInfoOut[0] = total memory in bytes; 0 on success, errno-style code otherwise */
JNIEXPORT jint JNICALL Java_com_jalvelio_host_linux_LinuxSysInfo_sysinfo(JNIEnv *env, jclass cls, jlongArray out)
{
    struct sysinfo info;
    if (sysinfo(&info) != 0) {
        return 1;
    }
    jlong total = (jlong) info.totalram * (jlong) info.mem_unit;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &total);
    return 0;
}

/* registers = EAX, EBX, ECX, EDX of leaf infoType, 4 bytes each in the machine's order; 1 where there is no such leaf */
JNIEXPORT jint JNICALL Java_com_jalvelio_host_linux_LinuxCpuId_cpuid(JNIEnv *env, jclass cls, jbyteArray registers, jint infoType)
{
#if defined(__x86_64__) || defined(__i386__)
    unsigned int regs[4];
    if (!__get_cpuid((unsigned int) infoType, &regs[0], &regs[1], &regs[2], &regs[3])) {
        return 1;
    }
    (*env)->SetByteArrayRegion(env, registers, 0, 16, (const jbyte *) regs);
    return 0;
#else
    return 1;
#endif
}
