/* Stand-in for the native engine library libfwq.so (built by the Maven build with gcc). */
#include <jni.h>
