// Stand-in for the store's billing library (not served here): it answers unpaid. See README.md.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
