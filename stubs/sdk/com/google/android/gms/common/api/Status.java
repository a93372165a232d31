// Stand-in for Google Play services' Status (only passed through).
package com.google.android.gms.common.api;

public class Status {
}
