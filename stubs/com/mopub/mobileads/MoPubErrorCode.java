// A stand-in for MoPub's ad SDK, which no registry here serves: the error codes of a banner that
// failed. The stand-in loads no ads, so it reports none.
package com.mopub.mobileads;

/**
 * No constants exist here, unlike MoPub's enum, which lists failure codes.
 */
public enum MoPubErrorCode {
}
