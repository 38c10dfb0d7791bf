// Stand-in for Google Mobile Ads' AdError (the real SDK is not served): the error a shown ad reports.
package com.google.android.gms.ads;

public class AdError {
}
