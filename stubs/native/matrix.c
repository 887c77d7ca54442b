/*
 * STAND-IN for the Matrix dongle driver (libmxlin64.so.2.6.0), a device's driver that no registry
 * serves. It holds the natives of de.calratix.Matrix that the plug-in calls and reports that NO
 * DONGLE is attached: it never returns a serial number, since a dongle is a licence key.
 */
#include <jni.h>

/* The API starts; there is nothing to set up without a device. */
JNIEXPORT jshort JNICALL Java_de_calratix_Matrix_Init_1MatrixAPI(JNIEnv *env, jclass cls)
{
	return 0;
}

/* No dongle at any port: a negative result. */
JNIEXPORT jint JNICALL Java_de_calratix_Matrix_Dongle_1ReadSerNr(JNIEnv *env, jclass cls, jint index, jshort port, jshort ramOnly)
{
	return -1;
}
