// Stand-in for Google's Firebase Remote Config value (Remote Config works only with Google's
// servers): the app only passes values on, so the type has no readers.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
}
