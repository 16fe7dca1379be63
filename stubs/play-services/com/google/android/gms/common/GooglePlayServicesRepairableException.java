// Stand-in for Google Play services' exception of the same name, which is not served here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
