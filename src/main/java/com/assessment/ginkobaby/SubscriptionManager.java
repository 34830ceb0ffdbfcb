/*
 * Holds one CompositeSubscription per manager; each added Subscription joins it, so the group can
 * be handled as one.
 */
package com.assessment.ginkobaby;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Keeps the Subscriptions of one owner's calls together.
 */
public class SubscriptionManager {

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }
}
