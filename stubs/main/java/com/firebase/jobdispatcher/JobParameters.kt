/* Stand-in for firebase-jobdispatcher's JobParameters (the library is served by no registry): a due job. */
package com.firebase.jobdispatcher

interface JobParameters {
    val extras: android.os.Bundle?
    val tag: String
}
